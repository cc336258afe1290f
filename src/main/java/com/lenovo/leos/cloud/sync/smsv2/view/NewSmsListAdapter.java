/*
 * Supplies an Android list with SMS rows, drawing received messages with the inbox layout and all
 * others with the sent layout. Row data and counts come from an SmsListProxy built from the
 * timestamp, callback and manager given at construction. initData seeds the proxy, and
 * updateDataIfPossible and recoverCacheData forward to it. Each bound row shows the contact name,
 * body and formatted time, plus a month header wherever the month changes from the row above.
 */
package com.lenovo.leos.cloud.sync.smsv2.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.smsv2.helper.SmsListProxy;
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NewSmsListAdapter extends BaseAdapter {
  private static final int VIEW_TYPE_INBOX = 0;
  private static final int VIEW_TYPE_SENT  = 1;
  
  private Context mContext;
  private SmsListProxy smsListProxy;
  private int allCount;
  private DateFormat dateFormat;
  private DateFormat monthFormat;
  
  /**
   * The date and month patterns are read from string resources once, and both formatters are
   * reused for every row.
   */
  public NewSmsListAdapter(Context context, long timeStamp, DataUpdatedCallback callback, SmsManage smsManage){
    this.mContext = context;
    this.smsListProxy = new SmsListProxy(timeStamp, callback, smsManage);
    dateFormat= new SimpleDateFormat(mContext.getString(R.string.sms_date_format));
    monthFormat = new SimpleDateFormat(mContext.getString(R.string.sms_month_format));
  }
  
  /**
   * allCount is unboxed into the int field, so it must not be null; the same count and list are
   * then passed to the proxy.
   */
  public void initData(List<Sms> smsList, Integer allCount){
    this.allCount = allCount;
    smsListProxy.setAllCount(allCount);
    smsListProxy.setSmsList(smsList);
  }
  
  /**
   * Returns the count from the last initData call, not the proxy's current count.
   */
  public int getCachedAllCount(){
    return allCount;
  }
  
  public void updateDataIfPossible(){
    smsListProxy.updateData();
  }

  public void recoverCacheData(){
    smsListProxy.recoverData();
  }
  
  @Override
  public int getCount() {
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
    return position;
  }
  
  @Override
  public int getViewTypeCount() { 
    return 2; 
  }

  @Override
  public int getItemViewType(int position) {
    // A position whose message is not available yet (null) is treated as sent.
    Sms sms = smsListProxy.getSms(position);
    // type 1 is an inbox message
    if(sms != null && sms.getType() == 1){
      return VIEW_TYPE_INBOX;
    }else{
      return VIEW_TYPE_SENT;   
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled convertView already has the right layout, because the list separates views by
    // getItemViewType.
    if(convertView == null){
      LayoutInflater inflater = LayoutInflater.from(mContext);
      if(getItemViewType(position) == VIEW_TYPE_INBOX){
        convertView = inflater.inflate(R.layout.v4_sms_list_item_inbox, parent, false);
      }else{
        convertView = inflater.inflate(R.layout.v4_sms_list_item_sent, parent, false);
      }
    } 
    // A new holder is built on every call, which looks up each child view by id again.
    OneSmsViewHolder smsViewHolder = new OneSmsViewHolder(convertView);
    Sms sms = smsListProxy.getSms(position);
    if(sms == null){
      return smsViewHolder.getEmptyView();
    }
    if(sms.getLocked() == 1){
      smsViewHolder.getImageFavorite().setVisibility(View.VISIBLE);
    }else{
      smsViewHolder.getImageFavorite().setVisibility(View.GONE);
    }
    // The checkbox and month header are hidden first, so a recycled row never keeps them from an
    // earlier bind.
    smsViewHolder.getCheckBox().setVisibility(View.GONE);
    smsViewHolder.getMonthText().setVisibility(View.GONE);
    String contactName = ContactNameCache.getInstance().getPhoneAndName(sms.getAddress());
    
    // A name longer than 11 characters keeps its first 11 characters followed by "...". For
    // example, a 15-character name becomes 14 characters.
    if(contactName.length() > 11){
      contactName = contactName.substring(0, 11) + "...";
    }
    smsViewHolder.getNameText().setText(contactName);
    String itemBodyText = sms.getBody();
    smsViewHolder.getContentText().setText(itemBodyText);
    Date smsDate = new Date(sms.getDate());
    smsViewHolder.getTimeText().setText(dateFormat.format(smsDate));
    // The first row always shows a month header; later rows show one only when their month differs
    // from the row above. If the previous message is not loaded, no header is shown.
    if(position == 0){
      smsViewHolder.getMonthText().setVisibility(View.VISIBLE);
      smsViewHolder.getMonthText().setText(monthFormat.format(smsDate));
    }else{
      Sms lastSms = smsListProxy.getSms(position - 1);
      if(lastSms != null){
        Date lastDate = new Date(lastSms.getDate());
        // The month and the year are both compared.
        int lastMonth = lastDate.getYear() * 12 + lastDate.getMonth();
        int currentMonth = smsDate.getYear() * 12 + smsDate.getMonth();
        if(lastMonth != currentMonth){
          smsViewHolder.getMonthText().setVisibility(View.VISIBLE);
          smsViewHolder.getMonthText().setText(monthFormat.format(smsDate));
        }
      }
    }
    return convertView;
  }

}
