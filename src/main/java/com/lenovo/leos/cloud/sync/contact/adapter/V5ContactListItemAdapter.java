/*
 * Shows contacts grouped by sort letter in a ListView by flattening each ContactGroup into one
 * header row followed by its contact rows. getCount, getItem, getItemViewType and the section
 * methods all walk the group list with the same running position. With groups A (2 contacts) and B
 * (1 contact), the positions are 0 header A, 1–2 A's contacts, 3 header B and 4 B's contact.
 * Header rows have view type 1 and are disabled, and contact rows have type 0. Check state lives
 * in the ListView passed to the constructor; multiple mode only decides whether checkboxes are
 * drawn.
 */
package com.lenovo.leos.cloud.sync.contact.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.view.CustomSectionIndexer;
import com.lenovo.leos.cloud.sync.common.util.DeviceUtil;
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel.ContactGroup;
import com.lenovo.leos.cloud.sync.contact.task.vo.V5RecyclableContact;
import com.lenovo.leos.cloud.sync.contact.util.ContactPhotoAsyncLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class V5ContactListItemAdapter extends BaseAdapter implements CustomSectionIndexer {

    private static final String TAG = "V5ContactListItemAdapter";
	private static final boolean DEBUG = false;
	/**
	 * Groups in display order. The field is null until the first addContacts call, and the count
	 * methods return 0 while it is null.
	 */
	private List<ContactGroup> list;
    private Context context;
    /**
     * The ListView this adapter feeds. getCheckedArray, isSelectAll and getView read their check
     * state from it, so it must be the list that hosts this adapter.
     */
    private ListView parent;
    /**
     * 批量模式
     */
    private boolean isMultipleMode = false;
    /**
     * 分组高度
     */
    private int groupHeight = -1;

    /**
     * adapter构造方法
     * @param context
     *            上下文
     * @param parent
     *            父view
     */
    public V5ContactListItemAdapter(Context context, ListView parent) {
        // Both are required: context inflates rows and reads resources, and parent supplies the
        // check state.
        if (context == null || parent == null) {
            throw new RuntimeException("parent or context must not be null");
        }
        this.context = context;
        this.isPad = context.getResources().getBoolean(R.bool.is_pad);
        this.parent = parent;

        // The photo loader is static, so it is created from the first adapter's context and shared
        // by every later instance.
        if (V5ContactListItemAdapter.photoAsyncLoader == null) {
            V5ContactListItemAdapter.photoAsyncLoader = ContactPhotoAsyncLoader.getInstance(context);
        }

    }

	/**
	 * Cached child views of a contact row. They are stored under a keyed tag because the row's
	 * plain tag is later set to the contact itself.
	 */
	private static class ViewHolder {
		ImageView contactPhoto;
		TextView displayName;
		CheckBox checkBox;
		TextView defaultPhotoText;
		View divider;
	}

	private static ContactPhotoAsyncLoader photoAsyncLoader = null;

	/**
	 * On pads, getView inverts the divider rule.
	 */
	private boolean isPad = false;
	
    /**
     * 比较联系人
     */
    public static Comparator<V5RecyclableContact> mComparator = new Comparator<V5RecyclableContact>() {
        // Orders contacts with nulls first, then by sort letter with '#' after every other letter.
        // Within the same letter it orders by display name, then phone numbers, then display
        // value. For 'A' against 'C' the result is -2, and 'Z' against '#' gives -1.
        @Override
        public int compare(V5RecyclableContact lhs, V5RecyclableContact rhs) {
        	if(lhs == null && rhs == null) return 0;
        	if(lhs == null) return -1;
        	if(rhs == null) return 1;
            if (lhs == rhs) {
                return 0;
            }
            if (lhs.sortLetters == rhs.sortLetters) {
            	
            	int retValue = 0;
            	// Empty names sort after non-empty ones, so an empty lhs against a named rhs
            	// returns 1.
            	if(!TextUtils.isEmpty(lhs.displayName) && !TextUtils.isEmpty(rhs.displayName)) {
            		retValue = lhs.displayName.compareTo(rhs.displayName);
            	} else if(TextUtils.isEmpty(lhs.displayName) && TextUtils.isEmpty(rhs.displayName)) {
            		retValue = 0;	
            	} else if(TextUtils.isEmpty(lhs.displayName)) {
            		retValue = 1;
            	} else {
            		retValue = -1;
            	}
            	
            	if(retValue != 0) return retValue;
            	// Contacts without phone numbers come before contacts that have any. Two phone
            	// lists are compared element by element, and when one is a prefix of the other the
            	// shorter sorts first, so [111] comes before [111, 222].
            	if(lhs.phoneList != null && lhs.phoneList.size() > 0) {
            		if(rhs.phoneList == null || rhs.phoneList.size() == 0) return 1;
            		int total = Math.min(lhs.phoneList.size(), rhs.phoneList.size());
            		for(int i=0;i<total;i++) {
		            	retValue = lhs.phoneList.get(i).compareTo(rhs.phoneList.get(i));
		            	if(retValue != 0) return retValue;
            		}
            		return  Integer.compare(lhs.phoneList.size(), rhs.phoneList.size());
            	}
            	if(rhs.phoneList != null && rhs.phoneList.size() > 0) return -1;
            	
            	// Last tie-breaker, with empty display values placed after non-empty ones, as in
            	// the name rule.
            	if(!TextUtils.isEmpty(lhs.displayValue) && !TextUtils.isEmpty(rhs.displayValue)) {
            		retValue = lhs.displayValue.compareTo(rhs.displayValue);
            	} else if(TextUtils.isEmpty(lhs.displayValue) && TextUtils.isEmpty(rhs.displayValue)) {
            		retValue = 0;
            	} else if(TextUtils.isEmpty(lhs.displayValue)) {
            		retValue = 1;
            	} else {
            		retValue = -1;
            	}
            	
            	return retValue;
            }

            // '#' is placed after every other letter whatever its char code.
            if (rhs.sortLetters == '#') {
                return -1;
            }
            if (lhs.sortLetters == '#') {
                return 1;
            }
            return (lhs.sortLetters - rhs.sortLetters);
        }

    };

    /**
     * 设置批量模式
     * @param isMultipleMode
     *            批量模式
     */
    public void setMultipleMode(boolean isMultipleMode) {
        this.isMultipleMode = isMultipleMode;
        // Redraws the list so visible rows show or hide their checkboxes.
        notifyDataSetChanged();
    }

    /**
     * 返回被选中联系人
     * @return 被选中联系人list,可以为空
     */
    public List<V5RecyclableContact> getCheckedArray() {
        List<V5RecyclableContact> result = new ArrayList<V5RecyclableContact>();
        // Walks the ListView's sparse check map and tests each entry's value, since entries may
        // hold false. Every checked position must be a contact row, because its item is cast to
        // V5RecyclableContact.
        SparseBooleanArray checkedarray = parent.getCheckedItemPositions();
        int length = checkedarray.size();
        for (int i = 0; i < length; i++) {
            if (checkedarray.get(checkedarray.keyAt(i), false)) {
                result.add((V5RecyclableContact) getItem(checkedarray.keyAt(i)));
            }
        }
        return result;
    }

    /**
     * 获取批量模式状态 是否
     * 
     * @return isMulti ? 是否：否
     */
    public boolean isMultipleMode() {
        return isMultipleMode;
    }

    /**
     * 添加基础联系人
     * 
     * @param list
     *            联系人
     */
    public void addContacts(List<ContactGroup> list) {
        // A null list is ignored and keeps the current data. Otherwise the old groups are replaced
        // by a copy of the given list's entries.
        if(list == null) return;
        if (this.list == null) {
            this.list = new ArrayList<ContactGroup>();
        } else {
            this.list.clear();
        }
        this.list.addAll(list);
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        int size = 0;
        if (list != null) {
            for (ContactGroup sdLcpVoList : list) {
                size += sdLcpVoList.getSize();
            }
            // Adds one header row per group on top of the contacts.
            size += list.size();
        }
        return size;
    }

    /**
     * 获得子项item大小
     * 
     * @return 大小
     */
    public int getChildCount() {
        int size = 0;
        if (list != null) {

            for (ContactGroup sdLcpVoList : list) {
                size += sdLcpVoList.getSize();
            }
        }
        return size;
    }

    /**
     * 获得父类item大小
     * 
     * @return 大小
     */
    public int getGroupCount() {

        if (list != null) {
            return list.size();
        } else {
            return 0;
        }
    }

    /**
     * 获得联系人总数
     * 
     * @return 联系人总数
     */
    public int getContactSize() {
        int size = 0;
        if (list != null) {
            for (ContactGroup sdLcpVoList : list) {
                size += sdLcpVoList.getSize();
            }
        }
        return size;
    }

    /**
     * 判断是否全选
     * 
     * @return 全选；非全选
     */
    public boolean isSelectAll() {
        // Compares against contacts only, because header rows are disabled and excluded from the
        // count.
        return parent.getCheckedItemCount() == getContactSize();
    }

    @Override
    public Object getItem(int position) {
        // 每个分组先占一个标题位置，其后是分组内的联系人
        int start = -1;
        // Each pass ends with start on the group's last position. A position in (start,
        // start+size] maps to contact index position-start-1, so position 2 gives group A's
        // contact at index 1. A position past the end returns null.
        for (ContactGroup sdVovoList : list) {
            start += 1;
            if (start == position) {

                // Header rows yield the group's sort letter, which getView casts to Character.
                return sdVovoList.getSortLetters();
            } else if (start < position && position <= sdVovoList.getSize() + start) {
                int childPos = position - start;
                return sdVovoList.getContacts().get(childPos - 1);
            } else {
                start += sdVovoList.getSize();
            }
        }
        return null;

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view = convertView;

        V5RecyclableContact contactInfo = null;
        if (type == 0) {
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.v5_contact_list_item, parent,
                        false);
                holder.contactPhoto = (ImageView) view.findViewById(R.id.contact_photo);
                holder.displayName = (TextView) view.findViewById(R.id.contact_name);
                holder.checkBox = (CheckBox) view.findViewById(R.id.contact_check_box);
                holder.defaultPhotoText = (TextView) view.findViewById(R.id.contact_photo_default);
                holder.divider = view.findViewById(R.id.contact_photo_item_divider);

                // The keyed tag keeps the holder separate from the plain tag, which is set to the
                // contact further down.
                view.setTag(R.id.holder_in_convertview, holder);
            }
            holder = (ViewHolder) view.getTag(R.id.holder_in_convertview);

            contactInfo = (V5RecyclableContact) getItem(position);
            holder.displayName.setText(contactInfo.displayName);
            // The placeholder avatar shows the first character of the name, or U when the name is
            // empty.
            String defaultPhotoTextStr = "U";
            if (!TextUtils.isEmpty(contactInfo.displayName)) {
                defaultPhotoTextStr = contactInfo.displayName.substring(0, 1);
            }
            holder.defaultPhotoText.setText(defaultPhotoTextStr);

            if (isMultipleMode()) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // Check state comes from the ListView rather than the contact, so a recycled row
                // shows the state of its current position.
                holder.checkBox.setChecked(this.parent.isItemChecked(position));
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            
            // The first contact of a group (the previous row is a header) shows the divider on
            // phones and hides it on pads. Every other contact does the opposite.
            if(position > 0 && getItemViewType(position - 1) != 0) {
            	holder.divider.setVisibility(isPad ? View.GONE : View.VISIBLE);
            } else {
            	holder.divider.setVisibility(isPad ? View.VISIBLE : View.GONE);
            }
            

            // The photo view's tag holds the previous load task. Cancelling it stops a recycled
            // row from receiving the photo of the contact it showed before.
            Object task = holder.contactPhoto.getTag();
			if (task instanceof AsyncTask) {
				((AsyncTask) task).cancel(true);
			}

			// The photo stays hidden until the loader fills it, and the returned task is stored so
			// it can be cancelled when the row is reused.
			holder.contactPhoto.setVisibility(View.INVISIBLE);
			holder.contactPhoto.setTag(V5ContactListItemAdapter.photoAsyncLoader.loadContactPhoto(
					holder.contactPhoto, contactInfo));

            view.setTag(contactInfo);
        } else {

            if (view == null) {
                view = LayoutInflater.from(context).inflate(
                        R.layout.contact_array_group_item, parent, false);
            }

            TextView header = (TextView) view.findViewById(R.id.contact_group_item_text);
            // Two view types keep header views from being recycled into contact rows, so the
            // header text view is present here.
            Character text = (Character) getItem(position);
            header.setText(String.valueOf(text.charValue()));
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {

        // Contact rows are type 0 and group headers are type 1, so ListView only reuses a view for
        // a row of its own kind.
        return 2;
    }

    @Override
    public int getPositionForSection(int section) {
        // Returns the header position of a section: with groups A(2) and B(1), section 1 gives 3.
        // A section past the end returns the last position (4 here), and an empty list gives -1.
        int start = -1;

        for (int index = 0; index < list.size(); index++) {
            start = start + 1;
            if (section == index) {
                return start;
            } else {
                start += list.get(index).getSize();
            }
        }
        return start;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Maps a header or contact position to its group index, so position 3 or 4 gives 1.
        int start = -1;
        for (int index = 0; index < list.size(); index++) {
            start += 1;
            if (position >= start && position <= start + list.get(index).getSize()) {
                return index;
            } else {
                start += list.get(index).getSize();
            }
        }
        return start;
    }

    @Override
    public Object[] getSections() {

        return new Object[] {};
    }

    @Override
    public boolean isEnabled(int position) {
        // Only contact rows can be clicked or checked; headers are disabled.
        return getItemViewType(position) == 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same walk as getItem, and positions beyond the last group count as contacts.
        int start = -1;

        for (ContactGroup sdVovoList : list) {
            start += 1;
            if (start == position) {
                return 1;
            } else if (position > start && position <= (start + sdVovoList.getSize())) {
                return 0;
            } else {
                start += sdVovoList.getSize();
            }
        }
        return 0;
    }

    @Override
    public int getItemHeightByPosition(int position) {
        // Contact rows use a fixed dimension. Header height is measured once and cached in
        // groupHeight, on the assumption that every header has the same height.
        if (getItemViewType(position) == 0) {
            Resources r = context.getResources();
            return r.getDimensionPixelOffset(R.dimen.contact_list_child_item_height);
        } else {
            if (groupHeight <= 0) {
                // Inflates a throwaway header through getView with no parent and measures it,
                // bounded by the screen size.
                View v = getView(position, null, null);
                int[] size = DeviceUtil.getScreenSize(context);
                v.measure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.AT_MOST));
                groupHeight = v.getMeasuredHeight();
            }
            return groupHeight;
        }
    }

    @Override
    public String getSectionByPosition(int position) {

        // Uses a different walk from getItem: start is the header position of the current group,
        // and a group matches when position <= start + size. Position 3 checks A (2 + 0 >= 3, no),
        // then B with start 3 (1 + 3 >= 3) and returns B. A null list, or a position past every
        // group, returns an empty string.
        int start = 0;
        if (list != null) {
            for (ContactGroup item : list) {
                if (item.getSize() + start >= position) {
                    return String.valueOf(item.getSortLetters());
                }
                start += item.getSize() + 1;
            }
        }
        return "";
    }
}
