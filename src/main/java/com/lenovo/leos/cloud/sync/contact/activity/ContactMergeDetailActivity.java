package com.lenovo.leos.cloud.sync.contact.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.clearup.SimpleContactInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.PhoneUtil;
import com.lenovo.leos.cloud.sync.common.util.TextUtil;
import com.lenovo.leos.cloud.sync.contact.util.AutoMergeHistoryUtil;
import com.lenovo.leos.cloud.sync.contact.view.MergeDetailBeforeItem;

/**
 * Lists automatic merges: each row shows the resulting contact and the contacts merged into it.
 * All data comes from static fields of AutoMergeHistoryUtil.
 */
public class ContactMergeDetailActivity extends BaseActivity {

    
    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_contact_merge_detail);
        setTitle(R.string.contact_merge_detail_title);
        init();
    }
    
    private void init(){
        TextView bar_detail=(TextView) findViewById(R.id.contact_merge_detail_bar_detail);
        // The format string takes the merge count first and the deleted count second.
        bar_detail.setText(getString(R.string.contact_merge_detail_tip, AutoMergeHistoryUtil.autoMergeCount,AutoMergeHistoryUtil.autoMergeDeleteCount));
        ListView mList=(ListView) findViewById(R.id.contact_merge_detail_list);
        ContactMergeDetailAdapter mAdapter=new ContactMergeDetailAdapter(ContactMergeDetailActivity.this);
        mList.setAdapter(mAdapter);
    }
    
    @Override
    protected void onHomePress() {
        super.onHomePress();
        finish();
    }
    
    @Override
    protected void onHomeLongPress() {
        super.onHomeLongPress();
        finish();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    
    /**
     * Balances the increaseBackgroundTask call that ContactMergeTipActivity makes before starting
     * this screen.
     */
    @Override
    public void onDestroy() {
        ApplicationUtil.decreaseBackgroundTask(this);
        super.onDestroy();
    }
    
    class ContactMergeDetailAdapter extends BaseAdapter {

        private Context mContext;

        public ContactMergeDetailAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // Row count comes from autoMergeCount, not from the lists. toData and fromData need at
            // least that many entries, or get(position) throws.
            return AutoMergeHistoryUtil.autoMergeCount;
        }

        @Override
        public SimpleContactInfo getItem(int position) {
            // Always null; getView reads the static lists directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            DataHolder holder = null;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.v4_contact_merge_detail_list_item, null, false);
                holder = createHolder(view);
            } else {
                holder = (DataHolder) view.getTag();
            }
            // If either list is empty, nothing is bound, and a recycled row keeps the previous
            // position's contents.
            if(AutoMergeHistoryUtil.toData.size()>0 && AutoMergeHistoryUtil.fromData.size()>0){
                SimpleContactInfo toContact=AutoMergeHistoryUtil.toData.get(position);
                CharSequence name="";
                if(!TextUtil.isNullOrEmptyWithTrim(toContact.name)){
                    name=TextUtil.getSubSequence(toContact.name, 8, true);
                }
                
                // Only the span from 0 to name.length() gets the larger size and green colour; the
                // phone number on the next line keeps the defaults. With an empty name, the span
                // is empty.
                CharSequence sb=TextUtil.foregroundColorForText(TextUtil.setTextSize(name+"\n"+PhoneUtil.formatEnterPhone(toContact.phoneNumber),
                        0, name.length(),
                        getResources().getDimensionPixelSize(R.dimen.text_size_m)),
                        0, name.length(),getResources().getColor(R.color.v4_list_item_text_green));
                
                holder.mNamePhone.setText(sb);
                
                if(AutoMergeHistoryUtil.fromData.get(position)!=null){
                    // Recycled rows still hold the old position's item views, so they are cleared
                    // before refilling.
                    holder.mContent.removeAllViews();
                    for(int i=0;i<AutoMergeHistoryUtil.fromData.get(position).size();i++){
                        SimpleContactInfo toContacts=AutoMergeHistoryUtil.fromData.get(position).get(i);
                        MergeDetailBeforeItem item=new MergeDetailBeforeItem(mContext);
                        item.setData(toContacts);
                        holder.mContent.addView(item);
                        // Dividers go between entries only: n entries get n-1 dividers.
                        if(i!=AutoMergeHistoryUtil.fromData.get(position).size()-1){
                            holder.mContent.addView(getDivider());
                        }
                    }
                }
            }
            
          
            return view;
        }
        
        private View getDivider(){
            View view=new View(mContext);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,mContext.getResources().getDimensionPixelOffset(R.dimen.divider_height)));
            view.setBackgroundColor(mContext.getResources().getColor(R.color.v4_item_seperator));
            return view;
        }

        private DataHolder createHolder(View view) {
            DataHolder holder=new DataHolder();
          
            holder.mNamePhone=(TextView) view.findViewById(R.id.after_namephone);
            // 1.2x line spacing separates the name line from the phone line.
            holder.mNamePhone.setLineSpacing(0f, 1.2f);
            holder.mContent=(LinearLayout) view.findViewById(R.id.merge_before_content);
            view.setTag(holder);
            return holder;
        }

        /**
         * Cached on the row view through setTag, so recycled rows skip findViewById.
         */
        private class DataHolder {
            TextView mNamePhone=null;
            LinearLayout mContent=null;
        }
    }

   
}
