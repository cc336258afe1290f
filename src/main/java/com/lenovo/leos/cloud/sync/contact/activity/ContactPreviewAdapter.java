/*
 * Flattens a map from change type to contacts into one list for a ListView, where each non-empty
 * group becomes a header string followed by its contacts. getItemViewType tells the two kinds of
 * entry apart by runtime class: a String is a header and a PrepareOperationContact is a row.
 * getView inflates or reuses a view and leaves the matching holder in a shared field, and bindData
 * then fills that holder, so both must run in that order for one position. Each header shows its
 * group's size, taken from counts computed once in the constructor.
 */
package com.lenovo.leos.cloud.sync.contact.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.contact.manager.vo.PrepareOperationContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactPreviewAdapter extends BaseAdapter {
    private Context mContext;

    private static final int VIEW_TYPE_NORMAL = 0;
    private static final int VIEW_TYPE_PREVIEW = 1;
    /**
     * Map keys the adapter recognises; a header equal to one of these gets a label and count, and
     * the same keys are looked up to size each group.
     */
    private static final String TYPE_DEL = "ptdelete";
    private static final String TYPE_ADD = "ptadd";
    private static final String TYPE_MODIF = "ptmodif";

    /**
     * Group sizes set once by getTypeGroupCount; a missing or null list counts as 0.
     */
    private int delCount;
    private int addCount;
    private int modifCount;

    /**
     * Mixed list of header keys (String) and contacts, grouped in the map's entry iteration order.
     */
    private List<Object> listDataSource;
    /**
     * Holders for the view last inflated or reused; getView sets one and bindData reads it right
     * after, so they only ever describe the current position.
     */
    private ViewHolderPreview holderPreview;
    private ViewHolderNormal holderNormal;

    public ContactPreviewAdapter(Context mContext, Map<String, List<PrepareOperationContact>> statistic) {
        this.mContext = mContext;
        buildListDataSource(statistic);
        getTypeGroupCount(statistic);
    }

    @Override
    public int getCount() {
        return listDataSource.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Object obj = listDataSource.get(position);
        if (obj instanceof PrepareOperationContact) {
            return VIEW_TYPE_NORMAL;
        } else {
            return VIEW_TYPE_PREVIEW;
        }
    }

    @Override
    public Object getItem(int i) {
        return listDataSource.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View result;

        int intViewType = getItemViewType(i);

        // A null view means nothing to recycle; a non-null one is reused, and since
        // getViewTypeCount is 2 the list only hands back views of the same type, so the tag cast
        // matches.
        if (view == null) {
            result = getViewFromXml(intViewType);
        } else {
            result = view;
            getHoderFromViewCache(view, intViewType);
        }

        bindData(intViewType, i);

        return result;
    }

    private View getViewFromXml(int viewType) {
        View targetView = null;
        switch (viewType) {
            case VIEW_TYPE_NORMAL: {
                targetView = LayoutInflater.from(mContext).inflate(R.layout.v4_contact_list_item, null);
                holderNormal = new ViewHolderNormal();
                holderNormal.name = (TextView) targetView.findViewById(R.id.name_text);
                holderNormal.phoneNum = (TextView) targetView.findViewById(R.id.content_text);
                View delView = targetView.findViewById(R.id.check_box);
                // The contact row layout includes a checkbox, hidden here so a preview row shows
                // only name and number.
                delView.setVisibility(View.GONE);
                targetView.setTag(holderNormal);
                break;
            }
            case VIEW_TYPE_PREVIEW: {
                targetView = LayoutInflater.from(mContext).inflate(R.layout.v4_contact_preview_list_item_type, null);
                holderPreview = new ViewHolderPreview();
                holderPreview.flag = (TextView) targetView.findViewById(R.id.prewviewType);
                targetView.setTag(holderPreview);
                break;
            }
        }
        return targetView;
    }

    private void getHoderFromViewCache(View view, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_NORMAL: {
                holderNormal = (ViewHolderNormal) view.getTag();
                break;
            }
            case VIEW_TYPE_PREVIEW: {
                holderPreview = (ViewHolderPreview) view.getTag();
                break;
            }
        }
    }

    private void bindData(int vieyType, int position) {
        switch (vieyType) {
            case VIEW_TYPE_NORMAL: {
                PrepareOperationContact p = (PrepareOperationContact) listDataSource.get(position);
                holderNormal.name.setText(p.getDisplayName());
                holderNormal.phoneNum.setText(p.getPhoneNum());
                break;
            }
            case VIEW_TYPE_PREVIEW: {
                StringBuilder sb = new StringBuilder();
                // Header text is the localised label plus the group size; two added contacts give
                // the add label followed by "(2)".
                String type = (String) listDataSource.get(position);
                if (TYPE_ADD.equals(type)) {
                    holderPreview.flag.setText(sb.append(mContext.getString(R.string.contact_flag_add)).append("(").append(addCount).append(")").toString());
                } else if (TYPE_DEL.equals(type)) {
                    holderPreview.flag.setText(sb.append(mContext.getString(R.string.contact_flag_del)).append("(").append(delCount).append(")").toString());
                } else if (TYPE_MODIF.equals(type)) {
                    holderPreview.flag.setText(sb.append(mContext.getString(R.string.contact_flag_modif)).append("(").append(modifCount).append(")").toString());
                }
                break;
            }
        }
    }

    private static class ViewHolderPreview {
        private TextView flag;
    }

    private static class ViewHolderNormal {
        private TextView name;
        private TextView phoneNum;
    }

    /**
     * Null or empty groups are skipped, so a header never appears without rows. Example: {ptadd:
     * [a, b], ptdelete: []} yields ["ptadd", a, b] and getCount returns 3.
     */
    private void buildListDataSource(Map<String, List<PrepareOperationContact>> statistic) {
        listDataSource = new ArrayList<Object>();
        for (Map.Entry<String, List<PrepareOperationContact>> en : statistic.entrySet()) {
            String typeName = en.getKey();
            List<PrepareOperationContact> temp = en.getValue();

            if (temp != null && temp.size() > 0) {
                listDataSource.add(typeName);
                listDataSource.addAll(temp);
            }
        }
    }

    /**
     * Sizes come from the map, not from listDataSource, and each lookup treats a null list as 0.
     */
    private void getTypeGroupCount(Map<String, List<PrepareOperationContact>> statistic) {
        this.delCount = statistic.get(TYPE_DEL) == null ? 0 : statistic.get(TYPE_DEL).size();
        this.addCount = statistic.get(TYPE_ADD) == null ? 0 : statistic.get(TYPE_ADD).size();
        this.modifCount = statistic.get(TYPE_MODIF) == null ? 0 : statistic.get(TYPE_MODIF).size();
    }
}
