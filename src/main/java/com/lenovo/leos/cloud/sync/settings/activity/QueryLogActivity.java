/*
 * Shows the stored operation log as a list and lets the user clear it. Records from
 * OperateLogTools.getAll are bound by RenderSimpleAdapter: SimpleAdapter fills the four text views
 * from the keys in fromMapping, and getView then uses other keys in each record to decide which
 * blocks of the row are visible. The bottom button opens a "ClearWarning" confirmation dialog.
 * Confirming it deletes the stored log, empties the adapter's list and shows a "ClearSuccess"
 * dialog, and confirming that closes the activity; each dialog reaches its handler through the
 * @DialogEvent method with the same anchor.
 */
package com.lenovo.leos.cloud.sync.settings.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;

import java.util.List;
import java.util.Map;

public class QueryLogActivity extends BaseActivity {
    public static final String TAG = "QueryLogActivity";
    private RenderSimpleAdapter adapter;
    /**
     * Keys read from each record map, paired by index with toMapping, so key i fills view i; the
     * two arrays must keep the same length and order.
     */
    private static final String[] fromMapping = new String[] {"时间", "状态", "流量", "操作"};
    
    
    /**
     * Row view ids matching fromMapping by position: time, status, flux and operate text.
     */
    private static final int[] toMapping = {R.id.time_text, R.id.status_text,
            R.id.flux_text, R.id.operate_text};

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_setting_query_usr_log);
        setTitle(R.string.setting_oper_log);
        // The adapter keeps the same list object it is given, so clearData can later empty the
        // rows shown here in place.
        adapter = new RenderSimpleAdapter(this, getDataSource(),
                R.layout.v4_setting_log_item, fromMapping, toMapping);
        ((ListView)super.findViewById(android.R.id.list)).setAdapter(adapter);
        registerClearButtonListener();
    }
    
    /**
     * Runs for the dialog anchored "ClearWarning". The dialog is dismissed for any button, but
     * only the positive one deletes the stored log and then empties the visible list, so the
     * screen matches storage.
     */
    @DialogEvent(anchor="ClearWarning")
    private void onClearWarningDialogConfirmed(DialogFragment dialogFragment, int which){
        dialogFragment.dismiss();
        if(which == Dialog.BUTTON_POSITIVE){
            clearAllLog();
            if(adapter!=null){
                adapter.clearData();
            }
            
        }
    }

    /**
     * The button only asks for confirmation; deletion happens in onClearWarningDialogConfirmed,
     * which the "ClearWarning" anchor routes the answer to.
     */
    private void registerClearButtonListener(){
        initBottomBtn(getString(R.string.log_btn_clear_all), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTipDialog(new DialogHelper.ArgsBuilder()
                        .title(getString(R.string.setting_dialog_title))
                        .message(Html.fromHtml("<font color=\"#767c7e\">"+getString(R.string.log_clear_alert)+"</font>"))
                        .positiveBtn(getString(R.string.log_clear_yes))
                        .negativeBtn(getString(R.string.log_clear_no))
                        .cancelable(true)
                        .anchor("ClearWarning").build());
                
            }
        });
    }
    
    /**
     * Positive answer to the "ClearSuccess" dialog closes the activity, since its list has just
     * been emptied.
     */
    @DialogEvent(anchor="ClearSuccess")
    private void onClearSuccessDialogConfirmed(DialogFragment dialogFragment, int which){
        dialogFragment.dismiss();
        if(which == Dialog.BUTTON_POSITIVE){
            LogUtil.i(QueryLogActivity.class.getSimpleName(), "clear log success!");
            finish();
        }
    }
    /**
     * OperateLogTools.deleteAll returns a record count. Above zero shows the "ClearSuccess"
     * dialog, whose confirmation finishes the activity; zero or less shows a failure dialog with
     * no anchor and autoDismiss, so no handler here runs and the page stays open.
     */
    private void clearAllLog() {
        int record=OperateLogTools.deleteAll(this);
        if(record>0){
            OperateLogTools.deleteAll(this);
            showTipDialog(new DialogHelper.ArgsBuilder().title(getString(R.string.setting_dialog_title))
                    .message(Html.fromHtml("<font color=\"#767c7e\">"+getString(R.string.log_message_success)+"</font>"))
                    .positiveBtn(getString(R.string.exit_dialog_confirm))
                    .cancelable(true)
                    .anchor("ClearSuccess")
                    .build());
        }else{
            showTipDialog(new DialogHelper.ArgsBuilder()
            .title(getString(R.string.setting_dialog_title))
            .message(getString(R.string.log_message_fail))
            .positiveBtn(getString(R.string.exit_dialog_confirm))
            .cancelable(true)
            .autoDismiss(true)
            .build());
        }
    }

    /**
     * The list returned here becomes the adapter's backing list and is later emptied in place by
     * clearData, so it has to accept clear().
     */
    private List<Map<String, ?>> getDataSource() {
        return OperateLogTools.getAll(this);
    }

	/**
	 * An inner class rather than a static one, so getView can call the activity's getString for
	 * the resource texts it matches against.
	 */
	public class RenderSimpleAdapter extends SimpleAdapter {
        /**
         * The same list passed to SimpleAdapter, so dataSource.get(position) is the record that
         * super.getView bound to this row.
         */
        List<? extends Map<String, ?>> dataSource;
        private Context mContext;

        public RenderSimpleAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource, String[] from,
                int[] to) {
            super(context, data, resource, from, to);
            mContext = context;
            this.dataSource = data;
        }
        /**
         * Clearing the shared list and notifying makes the base adapter report zero rows on the
         * next layout.
         */
        public void clearData(){
            dataSource.clear();
            notifyDataSetChanged();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled through convertView, so every visibility changed below is
            // first reset to a default (flux and operation row shown, local, cloud and SD card
            // blocks hidden); otherwise a row could keep the layout of an earlier record.
            View retView = super.getView(position, convertView, parent);
            Map<String, ?> rec = dataSource.get(position);
            // Each record must carry "状态标识"; its string form gives true only when it reads "true"
            // in any letter case, and anything else gives false.
            boolean needFlag =  Boolean.valueOf(rec.get("状态标识").toString());
            View fluxView = retView.findViewById(R.id.flux_layout);
        	View fluxRowView = retView.findViewById(R.id.operation_item_layout);
        	View localView = retView.findViewById(R.id.local_layout);
        	View cloudView = retView.findViewById(R.id.cloud_layout);
        	fluxView.setVisibility(View.VISIBLE);
        	fluxRowView.setVisibility(View.VISIBLE);
        	localView.setVisibility(View.GONE);
        	cloudView.setVisibility(View.GONE);
            View sdcardView = retView.findViewById(R.id.sdcard_path_layout);
            TextView sdcardLabel = (TextView)retView.findViewById(R.id.sdcard_path_label);
            TextView sdcardText = (TextView)retView.findViewById(R.id.sdcard_path_text);
            sdcardView.setVisibility(View.GONE);
            sdcardLabel.setVisibility(View.GONE);
            sdcardText.setVisibility(View.GONE);

            //手机联系人处理
            String state = (String) rec.get("状态");
            // Contact records: "操作" is split on ';' and each piece is searched for the local and
            // cloud prefixes (section title plus contact tip). The text after a prefix goes into
            // the matching block, which is then shown. For example, if localStart were "AB" and a
            // piece "xAB12", the local text becomes "12"; when several pieces match the same
            // prefix, the last one wins. The flux row is hidden for these records.
            if(!TextUtils.isEmpty(state) && state.contains(getString(R.string.log_info_contact))){
            	String operate = (String) rec.get("操作");
            	String[] array = operate.split(";");
            	if(array.length>0){ 
            		TextView txtLocal = (TextView)retView.findViewById(R.id.local_text);
                    TextView txtCloud = (TextView)retView.findViewById(R.id.cloud_text);
                    
            		for(String line : array){
            			String localStart = mContext.getString(R.string.sync_finish_box_title_local)+mContext.getString(R.string.tip_contact);
            			String cloudStart = mContext.getString(R.string.sync_finish_box_title_cloud)+mContext.getString(R.string.tip_contact);
            			int localIndex = line.indexOf(localStart);
            			int cloudIndex = line.indexOf(cloudStart);
            			if(localIndex >= 0){
            				localIndex=localIndex+localStart.length();
                			txtLocal.setText(line.substring(localIndex));
                			localView.setVisibility(View.VISIBLE);
            			}
            			if(cloudIndex >= 0){
            				cloudIndex=cloudIndex+cloudStart.length();
                			txtCloud.setText(line.substring(cloudIndex));
            				cloudView.setVisibility(View.VISIBLE);
            			}
            			
            		}
            		fluxRowView.setVisibility(View.GONE);
            	}
            }else if(!TextUtils.isEmpty(state) && state.contains("SD") && state.contains(getString(R.string.log_info_backup))){
                sdcardText.setText(mContext.getString(R.string.sdcard_path));
                sdcardView.setVisibility(View.VISIBLE);
                sdcardLabel.setVisibility(View.VISIBLE);
                sdcardText.setVisibility(View.VISIBLE);
                fluxView.setVisibility(View.GONE);
            }
            //列表显示数据取消的日志
            boolean isCancel = (Boolean)rec.get("是否取消");
            // "是否取消" must hold a Boolean; cancelled records hide the containers of the flux and
            // operate texts.
            int visible=View.VISIBLE;
            if(isCancel){
            	visible=View.GONE;
            }
            // Applied only to blocks still visible, so a block hidden by the branches above is not
            // shown again.
            if(fluxView.getVisibility() == View.VISIBLE){
            	findParentAndSetVisiable(retView,R.id.flux_text,visible);
            }
            if(fluxRowView.getVisibility() == View.VISIBLE){
            	findParentAndSetVisiable(retView,R.id.operate_text,visible);
            }
            // Runs after the cancel step, so when needFlag is false the operate container is
            // hidden even for records that are not cancelled.
            if(needFlag == false && fluxRowView.getVisibility() == View.VISIBLE){
            	findParentAndSetVisiable(retView,R.id.operate_text,View.GONE);
            }
            
            return retView;
        }
        
        /**
         * 利用id找到对于控件
         * 并获取其父布局对象，设置visibility
         * @param parent 父控件名柄
         * @param id 子控件id
         * @param visiable 待设置的可见性
         * 
         */
		void findParentAndSetVisiable(View parent, int id,int visiable) {
			// The container is hidden rather than the view, so anything sharing that parent, such
			// as a label, goes with it; an id missing from the row, or a view with no parent,
			// leaves the row unchanged.
			View viewTemp = parent.findViewById(id);
			if (viewTemp != null) {
				if (viewTemp.getParent() != null) {
					View parentView = (View) viewTemp.getParent();
					parentView.setVisibility(visiable);
				} 
			}
		}
    }

}
