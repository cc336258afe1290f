/*
 * Backs the contact-merge selection list. It lays out three kinds of rows in one flat position
 * space: groups already merged, auto-merge candidate groups and manual candidate groups, with a
 * title row before each non-empty candidate section. showMergeData loads the candidate lists from
 * a keyed map and switches the host activity between its list and blank layouts, while showResult
 * moves a finished group out of its section into the merged rows at the top. getItem,
 * getItemViewType, removeGroup and the splitter index all repeat the same position arithmetic, so
 * a layout change must be made in each of them. Each group row reports its list position to the
 * shared click listener, which starts a batch merge, opens CombineActivity for a manual merge, or
 * asks the activity to ignore the group.
 */
package com.lenovo.leos.cloud.sync.combine.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.combine.activitys.CombineActivity;
import com.lenovo.leos.cloud.sync.combine.activitys.CombineSelectActivity2;
import com.lenovo.leos.cloud.sync.combine.activitys.MyCheckGroupLayout;
import com.lenovo.leos.cloud.sync.combine.model.CheckItem;
import com.lenovo.leos.cloud.sync.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.combine.util.MergeContactUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CombineSelectListAdapter extends BaseAdapter {
	private static final boolean DEBUG = false;
	private static final String TAG = CombineSelectListAdapter.class.getSimpleName();
	private CombineSelectActivity2 mContext;
	private LayoutInflater inflater;
	/**
	 * Auto candidate groups. When this list is non-empty, its groups take positions m+1..m+a after
	 * a title at m, where m is mergedItem.size() and a is this list's size.
	 */
	private List<List<ContactSimpleInfo>> autoMergeContactList = new ArrayList<List<ContactSimpleInfo>>();
	/**
	 * Manual candidate groups, placed after the auto section and its title. For example, with m=1
	 * and a=2 the manual title sits at 4 and the first manual group at 5.
	 */
	private List<List<ContactSimpleInfo>> manualCombineList = new ArrayList<List<ContactSimpleInfo>>();
	private List<List<ContactSimpleInfo>> thirdCombineList = new ArrayList<List<ContactSimpleInfo>>();
	/**
	 * Rows for groups already merged, each a one-element list holding a finished CheckItem. They
	 * take positions 0..m-1, so adding one shifts every later row down by one.
	 */
	private List<List<CheckItem>> mergedItem = new ArrayList<List<CheckItem>>();
	/**
	 * Shared by every group row. The clicked button's tag is cast to an Integer and used as the
	 * list position of its group.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int groupId = (Integer) view.getTag();
			switch (view.getId()) {
			case R.id.combine_button:
				int autoMergeSplitterIndicator = getAutoMergeSplitterIndicator(groupId); // 下标为此的位置是自动合并分割条的位置
				// The row just before the splitter is the last auto group, and its button means
				// batch merge. That click hands off to the activity and skips the tracking and the
				// per-group intent below.
				if (autoMergeSplitterIndicator > 0) {
					if (groupId == (autoMergeSplitterIndicator - 1)) { // 批量合并
						mContext.startMerge();
						return ;
					}
				}
				V5TraceEx.INSTANCE.clickEvent("__Page__", "Combine", "Manual_Cb", null, null, null);
						// XXX 手动合并
				ArrayList<Integer> ids = new ArrayList<Integer>();
				// Work goes ahead only while OperationEnableTimer reports enabled, and it is
				// disabled before the intent is built.
				if(OperationEnableTimer.isEnable()){
					OperationEnableTimer.disableClickBackOperation();
					Intent intent = new Intent();
					ids.clear();
					intent.setClass(mContext, CombineActivity.class);
					// Candidate rows hold ContactSimpleInfo and merged rows hold CheckItem, and
					// both give their ids. Title rows are Strings and add nothing.
					Object item = getItem(groupId);
					if (item instanceof List<?>) {
						for (Object object : (List<?>) item) {
							if (object instanceof ContactSimpleInfo) {
								ContactSimpleInfo info = (ContactSimpleInfo) object;
								ids.add(info.getRawContactId());
							} else if (object instanceof CheckItem) {
								CheckItem checkItem = (CheckItem) object;
								ids.add(checkItem.getCheckItemId());
							}
						}
					}
					intent.putIntegerArrayListExtra("ids", ids);
					intent.putExtra("groupId", groupId);
					// CombineActivity is started only for two or more contacts, and its result
					// returns to the activity under MyCheckGroupLayout.combineReturn.
					if (ids.size() > 1) {
						mContext.startActivityForResult(intent, MyCheckGroupLayout.combineReturn);
					} else {
						ToastUtil.showMessage(mContext, mContext.getString(R.string.at_least_select_two));
					}
				}
				break;
			case R.id.ignore_button:
				V5TraceEx.INSTANCE.clickEvent("__Page__", "Combine", "ignore", null, null, null);
						// XXX 忽略
				ArrayList<Integer> ignoreIds = new ArrayList<Integer>();
				List<Map<String, Integer>> unitInfo = new ArrayList<Map<String, Integer>>();
				if(OperationEnableTimer.isEnable()){
					OperationEnableTimer.disableClickBackOperation();
					Object item = getItem(groupId);
					if (item instanceof List<?>) {
						for (Object object : (List<?>) item) {
							if (object instanceof ContactSimpleInfo) {
								ContactSimpleInfo info = (ContactSimpleInfo) object;
								ignoreIds.add(info.getRawContactId());
								// Names and phone numbers are tallied alongside the ids so that a
								// key common to the group can be derived.
								collectUnitKeyInfo(info.getName(), info.getAllPhoneNumber(), unitInfo);
							} else if (object instanceof CheckItem) {
								CheckItem checkItem = (CheckItem) object;
								ignoreIds.add(checkItem.getCheckItemId());
								collectUnitKeyInfo(checkItem.getUserName(), checkItem.getPhoneNumber(), unitInfo);
							}
						}
					}
					
					// Ids are put in ascending order, so the same group yields the same list
					// whatever order its rows came in.
					Collections.sort(ignoreIds, new Comparator<Integer>() {
						@Override
						public int compare(Integer arg0, Integer arg1) {
							return arg0 - arg1;
						}
					});
					// The key is derived before the size check, but only groups of two or more
					// reach ignoredCombineGroup. unionKey is null when no name or number count
					// matches the group size.
					String unionKey = calcUnitKey(unitInfo, ignoreIds.size());
					if (ignoreIds.size() > 1) {
						mContext.ignoredCombineGroup(groupId, unionKey, ignoreIds);
					} else {
						ToastUtil.showMessage(mContext, mContext.getString(R.string.at_least_select_two));
					}
				} 
				break;
			default:
				break;
			}
		}
	};
	private View headerView;

	/**
	 * Empties all four backing lists, including the third-party groups, and redraws, leaving
	 * getCount at zero.
	 */
	public void clearAutoMergeData() {
		autoMergeContactList.clear();
		manualCombineList.clear();
		thirdCombineList.clear();
		mergedItem.clear();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Replaces the group at itemPosition with one finished CheckItem in the merged rows. The
	 * removal must run first, because it resolves itemPosition against the current layout, and
	 * appending to mergedItem beforehand would shift every candidate position by one.
	 */
	public void showResult(int itemPosition ,String name, String number,int Id) {
		CheckItem item = new CheckItem();
		item.setFinish(true);
		item.setUserName(name);
		item.setPhoneNumber(number);
		item.setCheckItemId(Id);
		List<CheckItem> list = new ArrayList<CheckItem>();
		list.add(item);
		removeGroup(itemPosition);
		mergedItem.add (list);
		this.notifyDataSetChanged();
	}

	/**
	 * Tallies names into a count map at index 0 of unitInfo and phones into a map at index 1,
	 * creating both lazily. The phone branch also creates index 0 when it is missing, so phones
	 * never land there. The phone string is split on commas and each part is normalized with
	 * MergeContactUtil.buildPhoneNumber, so a member with "a,b" adds 1 to both a and b. Empty
	 * names or numbers are skipped, and a null unitInfo does nothing.
	 */
	private static void collectUnitKeyInfo(String name, String phoneNumber, List<Map<String, Integer>> unitInfo) {
		if (unitInfo == null) {
			return ;
		}
		if (!TextUtils.isEmpty(name)) { // 联系人名
			if (unitInfo.size() < 1) {
				unitInfo.add(0, new HashMap<String, Integer>());
			}
			Map<String, Integer> userNames = unitInfo.get(0);
			if (userNames.get(name) == null) {
				userNames.put(name, 1);
			} else {
				userNames.put(name, userNames.get(name)+1);
			}
		}
		if (!TextUtils.isEmpty(phoneNumber)) { // 联系人电话
			String[] phoneNumbers = phoneNumber.split(",");
			if (unitInfo.size() < 2) {
				if (unitInfo.size() < 1) {
					unitInfo.add(0, new HashMap<String, Integer>());
				}
				unitInfo.add(new HashMap<String, Integer>());
			}
			Map<String, Integer> phoneNumbers_ = unitInfo.get(1);
			for (String phone : phoneNumbers) {
				String p = MergeContactUtil.buildPhoneNumber(phone);
				if (phoneNumbers_.get(p) == null) {
					phoneNumbers_.put(p, 1);
				} else {
					phoneNumbers_.put(p, phoneNumbers_.get(p)+1);
				}
			}
		}
	}

	/**
	 * 相同的联系人名，或者相同的手机号码才能忽略，区别是前者unionKey为A_名称，
	 * 后者unionKey为B_号码
	 */
	private static String calcUnitKey(List<Map<String, Integer>> unitInfo, int groupSize) {
		if (unitInfo == null) {
			return null;
		}
		// Names are scanned before phones, so a matching name wins. For a 3-member group where
		// "Li" counts 3, the key is "A_Li". Only when no name reaches 3 is a phone counted 3 times
		// returned as "B_" plus the number. Among several hits in one map, HashMap order decides.
		for (int i = 0; i < unitInfo.size(); i++) {
			Map<String, Integer> map = unitInfo.get(i);
			String prefix = i == 0 ? "A_" : "B_";
			Set<String> keySet = map.keySet();
 			for (String key : keySet) {
				Integer count = map.get(key);
				if (count == groupSize) {
					return prefix + key;
				}
			}
		}
		return null;
	}
	
	/**
	 * Gives one set of raw contact ids per auto group, in list order, skipping null entries.
	 * Duplicate ids within a group collapse to one.
	 */
	public ArrayList<Set<Integer>> getGroups() {
		ArrayList<Set<Integer>> result = new ArrayList<Set<Integer>>();
		int size = autoMergeContactList.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				Set<Integer> unionGroup = new HashSet<Integer>();
				List<ContactSimpleInfo> list = autoMergeContactList.get(i);
				for (ContactSimpleInfo contactSimpleInfo : list) {
					if (contactSimpleInfo != null) {
						unionGroup.add(contactSimpleInfo.getRawContactId());
					}
				}
				result.add(unionGroup);
			}
		}
		return result;
	}

	/**
	 * Maps a list position back to its backing list using the same layout as getItem. Title rows
	 * and positions past the manual section match no branch, so nothing is removed. With m=1 and
	 * a=2, position 3 removes auto index 1, and position 5 removes manual index 5-1-2-1-1=0. The
	 * list is not notified here.
	 */
	public void removeGroup(int position) {
		if (position < 0) {
			return ;
		}
		if (position < mergedItem.size()) {
			mergedItem.remove(position);
		} else if (position > mergedItem.size() + 0
				&& position < mergedItem.size() + autoMergeContactList.size() + (autoMergeContactList.size() > 0 ? 1 : 0)) {
			autoMergeContactList.remove(position - mergedItem.size() - 1);
		} else if (position > mergedItem.size() + autoMergeContactList.size() + (autoMergeContactList.size() > 0 ? 1 : 0)
				&& position < mergedItem.size() + autoMergeContactList.size() + (autoMergeContactList.size() > 0 ? 1 : 0) + manualCombineList.size() + (manualCombineList.size() > 0 ? 1 : 0)) {
			manualCombineList.remove(position - mergedItem.size() - autoMergeContactList.size() - (autoMergeContactList.size() > 0 ? 1 : 0) - 1);
		}
	}
	
	/**
	 * Only logs the section sizes; no lists are combined.
	 */
	private void addAllMergeList() {
		LogUtil.i(" manualList size = " + manualCombineList.size() + "/n autoMergeContactList size = " + autoMergeContactList.size());
	}
	
	/**
	 * When a header view was given, it is shown only while auto groups exist. After redrawing, the
	 * host shows the list if any row remains and its blank layout otherwise.
	 */
	public void showMergeData(Map<String, List<List<ContactSimpleInfo>>> showList){
		splitCombineList(showList);
		if (headerView != null) {
			View header_container = headerView.findViewById(R.id.header_container);
			if (autoMergeContactList.size() > 0) {
				headerView.setVisibility(View.VISIBLE);
				header_container.setVisibility(View.VISIBLE);
			} else {
				headerView.setVisibility(View.GONE);
				header_container.setVisibility(View.GONE);
			}
		}
		this.notifyDataSetChanged();
		if(this.getCount() > 0){
			mContext.showListView();
		} else {
			mContext.showBlankLayout();
		} 
	}
	
	//进行分类
	private void splitCombineList(Map<String, List<List<ContactSimpleInfo>>> showList) {
		// Each section is replaced only when its key is present. A missing key leaves that
		// section's previous contents in place.
		List<List<ContactSimpleInfo>> autoCombinList = showList.get("auto_merge_list");
		if(autoCombinList != null){
			autoMergeContactList.clear();
			autoMergeContactList.addAll(autoCombinList);}
		List<List<ContactSimpleInfo>> manualcombineList= showList.get("manual_merge_list");
		if (manualcombineList != null) {
			manualCombineList.clear();
			manualCombineList.addAll(manualcombineList);}
		List<List<ContactSimpleInfo>> thirdlist = showList.get("third_merge_list");
		if (thirdlist != null) {
			thirdCombineList.clear();
			thirdCombineList.addAll(thirdlist);}
		addAllMergeList();
	}	
	
	public CombineSelectListAdapter(CombineSelectActivity2 ctx, MergeContactDao dao){
		// No header view is passed, so showMergeData leaves header visibility alone.
		this(ctx, dao, null);
	}
	
	private CombineSelectListAdapter(CombineSelectActivity2 ctx, MergeContactDao dao, View headerView){
		this.mContext = ctx;
		this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); //提前inflate
		this.headerView = headerView;
	}
	
	@Override
	public int getCount() {
		// Each non-empty candidate section adds its groups plus one title row, while merged rows
		// add no title. For example, m=1, a=2 and 3 manual groups give 1+3+4=8. Third-party groups
		// are not counted.
		return (autoMergeContactList.size() > 0 ? (autoMergeContactList.size() + 1) : 0) + 
			(manualCombineList.size() > 0 ? (manualCombineList.size() + 1) : 0) + mergedItem.size();
	}
	
	/**
	 * Counts candidate groups only, leaving out title rows and merged rows.
	 */
	public int getRealCount() {
		return autoMergeContactList.size() + manualCombineList.size();
	}

	@Override
	public Object getItem(int position) {
		// Branch order matters here. Position m is the auto title when auto groups exist and the
		// manual title otherwise, and the manual title moves to m+a+1 when they do. A position in
		// no section returns null.
		if (position < mergedItem.size()) {
			return mergedItem.get(position);
		} else if (autoMergeContactList.size() > 0 && position == mergedItem.size()) {
			return mContext.getResources().getString(R.string.auto_merge_tip);
		} else if (position == mergedItem.size()) { 
			return mContext.getResources().getString(R.string.manual_merge_tip);
		}  else if (autoMergeContactList.size() > 0 && position == autoMergeContactList.size() + 1 + mergedItem.size()) {
			return mContext.getResources().getString(R.string.manual_merge_tip);
		} else {
			
			if (position > mergedItem.size()
					&& position <= autoMergeContactList.size() + mergedItem.size()) {
				return autoMergeContactList.get(position - 1 - mergedItem.size());
			}
			// Subtracting (a>0?1:0) skips the auto title and the extra 1 skips the manual title.
			// For example, m=1, a=2 and position 5 give manual index 0.
			if (position > (autoMergeContactList.size() 
						+ (autoMergeContactList.size() > 0 ? 1 : 0) + mergedItem.size())) {
				return manualCombineList.get(position - autoMergeContactList.size() - 1 - mergedItem.size() 
						- (autoMergeContactList.size() > 0 ? 1 : 0));
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Only group rows react to taps; title rows are type 1 and stay disabled.
		return getItemViewType(position) == 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Title rows sit at m and at m+(a>0?1:0)+a. When a is 0, both collapse to m, which is then
		// the manual title.
		if (position == mergedItem.size() //整个自动合并的标题栏,以及（有手动合并数据）手动合并列表的标题栏的位置
				|| position == (mergedItem.size() + (autoMergeContactList.size() > 0 ? 1 : 0) + autoMergeContactList.size())) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * Returns m+(a>0?1:0)+a, the position just after the last auto group, which is the manual
	 * title. For example, m=1 and a=2 give 4, and with no auto groups the result equals m.
	 */
	private int getAutoMergeSplitterIndicator (int position) {
		//自动合并列表后面的一个分隔标题栏的position，如果这个位置没有有效值，说明没有自动合并列表 
		int autoMergeIndex = mergedItem.size() + (autoMergeContactList.size() > 0 ? 1 : 0) + autoMergeContactList.size();
		return autoMergeIndex;
	}

	
	@Override
	public View getView(int position, View oldView, ViewGroup parent) {
		int type = getItemViewType(position); 
		View result = null;
		switch (type) {
		case 0: {
			View view = oldView;
			if (view == null)
				view = new MyCheckGroupLayout(mContext);
			MyCheckGroupLayout groupLayout = (MyCheckGroupLayout) view;
			// A recycled layout still holds the previous group's items, so it is cleared before
			// refilling.
			groupLayout.clearItem();
			groupLayout.findViewById(R.id.combine_item_line).setVisibility(View.GONE);
			
			// XXX 包含合并按钮的列表项
			int autoMergeSplitterIndicator = getAutoMergeSplitterIndicator(position); // 下标为此的位置是自动合并分割条的位置
			// Buttons are reset on each bind. The last auto group row gets one batch-merge button,
			// and every other group row calls showButtons(3) with the manual merge label.
			groupLayout.hideButtons();
			if (position == autoMergeSplitterIndicator - 1) { // 批量合并
				groupLayout.showButtons(1);
				groupLayout.setButtonText(R.string.batch_combine);
			} else {
				groupLayout.showButtons(3);
				groupLayout.setButtonText(R.string.manual_merge);
			}
			
			Object object = getItem(position);
			// Counts the drawn contacts. The click handler still collects every id in the group
			// from getItem, not only the drawn ones.
			int count=0;

			if (object instanceof List<?>) {
				for (Object item : (List<?>) object) {
					if (item instanceof ContactSimpleInfo) {
						CheckItem checkItem = new CheckItem();
						ContactSimpleInfo info = (ContactSimpleInfo) item;
						checkItem.setCheckItemId(info.getRawContactId());
						checkItem.setUserName(info.getName());
						checkItem.setPhoneNumber(info.getAllPhoneNumber());
						
						// 最多显示20个联系人
						if (count<20) {
						groupLayout.setItems(checkItem);
						} else {
							break;
						}
						count++;
						
						if (checkItem.isFinish()) {
							groupLayout.hideButtons();
						}
					} else if (item instanceof CheckItem) {
						CheckItem checkItem = (CheckItem) item;
						groupLayout.setItems(checkItem);
						
						// Merged rows carry finished CheckItems, so their buttons are hidden again
						// after the earlier reset.
						if (checkItem.isFinish()) {
							groupLayout.hideButtons();
						}
					}
				}
			}
			groupLayout.hideCheckboxes();
			// onClick reads this position back as the group's index, so it must stay the raw list
			// position.
			groupLayout.setOnButtonClickListener(buttonClickListener, position);
			groupLayout.setGroupId(position);
			result = groupLayout;
			break;
		}
		case 1: {
			View view = oldView;
			// ListView hands back a recycled view of the same type here, since getViewTypeCount
			// reports two types.
			if (view == null) view = inflater.inflate(R.layout.v4_merge_splite_layout, parent, false);
			// XXX 标题栏
			TextView tvSpliteContent = (TextView) view.findViewById(R.id.splite_content);
			Object obj = getItem(position);
			if (null != obj) tvSpliteContent.setText(obj.toString());
			result = view;
			break;
		}
		}
		return result;
	}
	
}
