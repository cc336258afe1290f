/*
 * Shows a paged list of SMS messages with checkboxes, month headers and case-insensitive keyword
 * highlighting. Paging and lookups go through SmsListProxy, and which messages are chosen is kept
 * by SmsChooser. Each change to the selection is reported to DataUpdatedCallback as a count.
 * Callers first fill the list with initData or updateData (or the older refreshData or doSearch),
 * and the list then pulls rows through getCount, getItem and getView. The selection can be written
 * to a Bundle with onSaveState and read back with onRestoreSavedState.
 */
package com.lenovo.leos.cloud.sync.smsv2.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.smsv2.helper.SmsChooser;
import com.lenovo.leos.cloud.sync.smsv2.helper.SmsListProxy;
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class SmsListAdapter extends BaseAdapter {

    private static final int VIEW_TYPE_INBOX = 0;
    private static final int VIEW_TYPE_SENT = 1;

    /**
     * Both formats get their patterns from string resources and are built once in the constructor,
     * so every row shares them.
     */
    private DateFormat dateFormat;
    private DateFormat monthFormat;

    private Context mContext;
    private Activity mActivity;
    private DataUpdatedCallback dataUpdatedCallback;
    /**
     * The total number of messages, cached for isSelectedAll and getCachedAllCount. It can be
     * larger than getCount when only some pages are loaded.
     */
    private int allCount;
    private SmsListProxy smsListProxy;
    private SmsChooser smsChooser;
    private long chooseType;
    /**
     * A null or empty keyword turns off highlighting in getView.
     */
    private String keyword = null;
    /**
     * Only the five-argument constructor sets this flag. When it is true, the rows hide their
     * checkboxes and get no click listeners.
     */
    private boolean isCloud = false;
    /**
     * On a pad every row uses the inbox layout, and the name line gets an in or out label.
     */
    private boolean isPad;
    /**
     * The Activity is kept for its layout inflater. The application context is used for the string
     * resources.
     */
    public SmsListAdapter(Activity activity, long chooseType,
            DataUpdatedCallback dataUpdateCallback, SmsManage manage) {
        this.mActivity = activity;
        this.isPad = activity.getResources().getBoolean(R.bool.is_pad);
        this.mContext = activity.getApplicationContext();
        this.chooseType = chooseType;
        smsListProxy = new SmsListProxy(chooseType, dataUpdateCallback, manage);
        this.dataUpdatedCallback = dataUpdateCallback;
        smsChooser = new SmsChooser(0, chooseType);
        dateFormat = new SimpleDateFormat(
                mContext.getString(R.string.sms_date_format));
        monthFormat = new SimpleDateFormat(
                mContext.getString(R.string.sms_month_format));
    }

    /**
     * When everything is selected, only one flag is stored. Otherwise the chooser's own select-all
     * flag is stored together with the ids of its result list, so onRestoreSavedState can rebuild
     * the same state.
     */
    public void onSaveState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        if (isSelectedAll()) {
            bundle.putBoolean("SelectedAll", true);
        } else {
            SmsChooseResult chooseResult = smsChooser.getChooseResult();
            bundle.putBoolean("SMS_CHOOSE_SELECTED_ALL", chooseResult.isSelectedAll());
            List<Integer> ids = new ArrayList<Integer>();
            for (int i = 0; i < chooseResult.getSmsList().size(); i++) {
                ids.add(chooseResult.getSmsList().get(i).getId());
            }
            bundle.putIntegerArrayList("SELECTED_IDS", (ArrayList<Integer>)ids);
        }
    }

    /**
     * If SelectedAll is set, everything is selected again. Otherwise the stored base flag is
     * applied first, and then each stored id that the proxy can still find is flipped to the
     * opposite of that flag. An id that is no longer loaded is skipped.
     */
    public void onRestoreSavedState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        LogUtil.d("SmsListAdapter " + bundle);
        boolean selectedAll = bundle.getBoolean("SelectedAll");
        try {
            if (selectedAll) {
                smsChooser.selectAll(true);
            } else {
                boolean smsChooseSelectedAll = bundle.getBoolean("SMS_CHOOSE_SELECTED_ALL");
                smsChooser.selectAll(smsChooseSelectedAll);
                ArrayList<Integer> ids = bundle.getIntegerArrayList("SELECTED_IDS");
                int size  = ids != null ? ids.size() : 0;
                for (int i = 0; i < size; i++) {
                    Integer id = ids.get(i);
                    Sms sms = findSmsById(id);
                    if (sms != null) {
                        smsChooser.select(sms,!smsChooseSelectedAll);
                    }
                }
            }
        } finally {
            // This runs in finally, so the callback hears the count even if the restore throws
            // part way through.
            dataUpdatedCallback.onCountChanged(smsChooser.getSelectedCount());
        }
    }

    private Sms findSmsById(int id) {
        return smsListProxy.findSmsById(id);
    }

    /**
     * The size argument must not be null, because it is unboxed into int fields. The list is
     * merged into the proxy at the loaded offset.
     */
    public void updateData(int loaded, List<Sms> list, Integer size, String keyword) {
        this.allCount = size;
        smsChooser.setAllSmsListSize(size);
        smsChooser.setChooseMode(chooseType);
        smsListProxy.setAllCount(size);
        smsListProxy.addSmsList(list, loaded);

        // Objects.equals treats two null keywords as equal. Only a real change of keyword clears
        // the selection and passes the new keyword on.
        if (!Objects.equals(this.keyword, keyword)) {
            this.keyword = keyword;
            smsChooser.selectAll(false);
            smsChooser.setKeyword(this.keyword);
        }
    }

    public SmsListAdapter(Activity activity, long chooseType,
            DataUpdatedCallback dataUpdateCallback, SmsManage manage, boolean isCloud){
        this(activity, chooseType, dataUpdateCallback, manage);
        this.isCloud = isCloud;
    }

    /**
     * Unlike updateData, this replaces the proxy's list and sets the keyword without clearing the
     * current selection.
     */
    public void initData(List<Sms> list,
                Integer allCount,String keyword) {

        this.allCount = allCount;
        this.keyword = keyword;
        smsChooser.setAllSmsListSize(allCount);
        smsChooser.setChooseMode(chooseType);
        smsListProxy.setAllCount(allCount);
        smsListProxy.setSmsList(list);
    }

    /**
     * The older pages' form: the adapter loads its own range through the proxy (call it off the
     * UI thread) and the chooser learns the total; the callback hears the end.
     */
    public void refreshData() {
        smsListProxy.refreshData();
        // The cached total and the chooser's size are updated only when the proxy reports data
        // from its query.
        if (smsListProxy.hasQueryData()) {
            allCount = smsListProxy.getCurrentCount();
            smsChooser.setAllSmsListSize(allCount);
            smsChooser.setChooseMode(chooseType);
        }
    }

    /** The older search: a new keyword clears the selection; the list then holds what matches. */
    public void doSearch(String keyword) {
        if (!Objects.equals(this.keyword, keyword)) {
            smsChooser.selectAll(false);
        }
        this.keyword = keyword;
        smsChooser.setKeyword(keyword);
        // The proxy returns the number of matches, and that number becomes the new total for the
        // chooser.
        allCount = smsListProxy.doSearch(keyword);
        smsChooser.setAllSmsListSize(allCount);
        smsChooser.setChooseMode(chooseType);
    }

    /** Loads the next page when the list nears its end. */
    public void updateDataIfPossible() {
        smsListProxy.updateData();
    }

    /** Loads again the pages above that are no longer cached. */
    public void recoverCacheData() {
        smsListProxy.recoverData();
    }

    public int getCachedAllCount() {
        return allCount;
    }


    public SmsChooseResult getChooseResult() {
        return smsChooser.getChooseResult();
    }

    public int getSelectedCount() {
        if (smsChooser != null) {
            return smsChooser.getSelectedCount();
        }
        return 0;
    }

    /**
     * notifyDataSetChanged redraws the visible checkboxes, and the callback then gets the new
     * count.
     */
    public void selectAll(boolean isSelected) {
        if (smsChooser != null) {
            smsChooser.selectAll(isSelected);
            notifyDataSetChanged();
            dataUpdatedCallback.onCountChanged(smsChooser.getSelectedCount());
        }
    }

    @Override
    public int getCount() {
        // This is the proxy's current count, not the cached total.
        return smsListProxy.getCurrentCount();
    }

    public boolean hasQueryData() {
        return smsListProxy.hasQueryData();
    }

    @Override
    public Object getItem(int position) {
        return smsListProxy.getSms(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Rows that are not loaded yet (null) get the sent view type, the same as any message
        // whose type is not 1.
        Sms sms = smsListProxy.getSms(position);
        // message type 1 is an inbox message
        if (sms != null && sms.getType() == 1) {
            return VIEW_TYPE_INBOX;
        } else {
            return VIEW_TYPE_SENT;
        }
    }

    /**
     * Marks every non-overlapping match of the keyword, ignoring case. For example, with body
     * "Abab" and keyword "ab", matches are found at 0 and 2, so 0..2 and 2..4 are colored. The
     * next search from 4 finds nothing and the method returns.
     */
    private SpannableStringBuilder highlightKeyword(String body) {

        String lowerCaseStr = body.toLowerCase();
        String lowerCaseKeyword = this.keyword.toLowerCase();
        SpannableStringBuilder spanner = new SpannableStringBuilder(body);
        int indx = 0;
        do {
            int from = lowerCaseStr.indexOf(lowerCaseKeyword,indx);
            if(from == -1){
                return spanner;
            }
            int to = from + keyword.length();
            spanner.setSpan(new ForegroundColorSpan(Color.parseColor("#ff7272")), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search restarts at the end of the match, so matches never overlap. The loop ends
            // through the return when indexOf gives -1.
            indx = to;
        }while(indx != -1);

        return spanner;
    }

    @Override
    public View getView(int position, View aView, ViewGroup viewGroup) {
        View itemView = aView;
        if (itemView == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();

            // A view is inflated only when no recycled view is passed in. The layout is chosen by
            // the type of this row, or is always the inbox layout on a pad.
            if (getItemViewType(position) == VIEW_TYPE_INBOX || isPad) {
                itemView = inflater.inflate(R.layout.v4_sms_list_item_inbox,
                        viewGroup, false);
            } else {
                itemView = inflater.inflate(R.layout.v4_sms_list_item_sent,
                        viewGroup, false);
            }
        }
        final OneSmsViewHolder holder = new OneSmsViewHolder(itemView);
        final Sms sms = smsListProxy.getSms(position);
        // A message that is not loaded yet gets the holder's empty view in place of a filled row.
        if (sms == null) {
            return holder.getEmptyView();
        }else {
            if (sms.getLocked() == 1) {
                holder.getImageFavorite().setVisibility(View.VISIBLE);
            } else {
                holder.getImageFavorite().setVisibility(View.GONE);
            }
        }
        if (smsChooser != null) {
            holder.getCheckBox().setChecked(smsChooser.isSmsSelected(sms));
        }
        // Both the checkbox and the whole row flip this message's selection, set the checkbox to
        // match, and report the new count.
        if(!isCloud){
            holder.getCheckBox().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean wasSelected = smsChooser.isSmsSelected(sms);
                    smsChooser.select(sms, !wasSelected);
                    ((CheckBox) view).setChecked(!wasSelected);
                    dataUpdatedCallback.onCountChanged(getSelectedCount());
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean wasSelected = smsChooser.isSmsSelected(sms);
                    smsChooser.select(sms, !wasSelected);
                    ((CheckBox)view.findViewById(R.id.sms_checkbox)).setChecked(!wasSelected);
                    dataUpdatedCallback.onCountChanged(getSelectedCount());
                }
            });
        }else{
            holder.getCheckBox().setVisibility(View.GONE);
        }
        // The month header is hidden first so that a recycled view does not keep an old header. It
        // is shown again below only when needed.
        holder.getMonthText().setVisibility(View.GONE);

        String address = ContactNameCache.getInstance().getPhoneAndName(
                sms.getAddress());

        // Long names are cut to 11 characters plus "...". For example, a 14-character number
        // becomes its first 11 characters followed by "...".
        if(address.length() > 11){
            address = address.substring(0, 11) + "...";
        }

        if (isPad){
            address = address + (getItemViewType(position) == VIEW_TYPE_INBOX ? mContext.getResources().getString(R.string.sms_in) : mContext.getResources().getString(R.string.sms_out));
        }


        holder.getNameText().setText(address);

        String body = sms.getBody();
        // Highlighting is used only when the keyword is set and the body contains it, ignoring
        // case. Otherwise the plain body is shown.
        if(TextUtils.isEmpty(keyword) || !body.toLowerCase().contains(keyword.toLowerCase())){
            holder.getContentText().setText(body);
        }else{
            holder.getContentText().setText(highlightKeyword(sms.getBody()));
        }
        Date date = new Date(sms.getDate());
        holder.getTimeText().setText(dateFormat.format(date));

        //set month field

        if(position == 0){
            // The first row always starts a month group, so it always shows a header.
            holder.getMonthText().setVisibility(View.VISIBLE);
            holder.getMonthText().setText(monthFormat.format(date));
        }else{
            Sms lastSms = smsListProxy.getSms(position - 1);
            if(lastSms != null){
                Date lastDate = new Date(lastSms.getDate());
                // The year and month fields are compared. If the previous message is not loaded,
                // no header is shown.
                if(lastDate.getYear() != date.getYear() || lastDate.getMonth() != date.getMonth()){
                    holder.getMonthText().setVisibility(View.VISIBLE);
                    holder.getMonthText().setText(monthFormat.format(date));
                }
            }
        }

        return itemView;
    }

    /**
     * This compares the chooser's count with the cached total. When the total is 0 and nothing is
     * selected, it is true.
     */
    public boolean isSelectedAll() {
        return getSelectedCount() == allCount;
    }
}
