/*
 * Shows the stored operation log as a list and lets the user clear it. onCreate reads all rows
 * through OperateLogTools.getAll into a RenderSimpleAdapter, which binds the fromMapping keys to
 * the toMapping views and then restyles each row: status colour, local and cloud contact counts,
 * and hidden traffic and operation cells for canceled entries. The clear button opens a
 * ConfirmDialog; confirming deletes the records, empties the adapter and hides the button, and a
 * FinishDialog reports the result. Back and clear actions are also reported with
 * ReaperUtil.trackUserAction.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.view.ConfirmDialog;
import com.lenovo.leos.cloud.sync.common.view.FinishDialog;

import java.util.List;
import java.util.Map;

public class QueryLogActivity extends SyncReaperActivity
{

    public static final String TAG = "QueryLogActivity";

    private Button                 clearButton;

    /**
     * Key i is shown in view i of toMapping, so both arrays must keep the same length and order;
     * the adapter also reads the keys 状态标识 and 是否取消, which are not mapped.
     */
    private static final String[]  fromMapping    = { "时间", "状态", "流量", "操作" };

    private static final int[]     toMapping      = { R.id.time_text, R.id.status_text, R.id.flux_text, R.id.operate_text };

    protected MainTopBar _mainTopBar;

    private RenderSimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        QueryLogActivity.super.setContentView(R.layout.query_usr_log);
        super.setActivityName("setOperateLog");
        initMainTopBar();

        // Log rows are read once, synchronously, at creation; nothing reloads them later apart
        // from clearData emptying the list.
        adapter = new RenderSimpleAdapter(this, getDataSource(), R.layout.log_item, fromMapping, toMapping);

        ListView view = (ListView) QueryLogActivity.super.findViewById(android.R.id.list);
        view.setAdapter(adapter);
        registerClearButtonListener();
    }

    /**
     * Sets up this layout's mainTopBar; the back button finishes the activity and then reports the
     * action.
     */
    protected void initMainTopBar()
    {
        _mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
        _mainTopBar.initInflater();
        _mainTopBar.setTitle(R.string.setting_log);
        _mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
            
            @Override
            public void onClick(View clickTarget)
            {
                finish();
                ReaperUtil.trackUserAction("setOperateLogReturn", "setOperateLog");
            }
        }, R.string.top_bar_left_button);
    }
    
    /**
     * 注册清除日志按钮响应事件
     */
    private void registerClearButtonListener()
    {
        clearButton = (Button) QueryLogActivity.super.findViewById(R.id.clear_btn);
        // 设置确认对话框
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        // The single dialog instance is reused, so its texts and both button listeners are set
        // again on every click.
        clearButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view)
            {
                confirmDialog.setTitle(getString(R.string.setting_dialog_title));
                confirmDialog.setMessage(getString(R.string.log_clear_alert));
                confirmDialog.setConfirmButtonText(getString(R.string.log_clear_yes));
                confirmDialog.setCancelButtonText(getString(R.string.log_clear_no));
                confirmDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // Dismiss first, then delete the records, which shows the result dialog,
                        // and only then empty the list and hide the clear button.
                        confirmDialog.dismiss();
                        clearAllLog();
                        if (adapter != null) {
                            adapter.clearData();
                        }
                        clearButton.setVisibility(View.GONE);
                    }
                });
                confirmDialog.show();
                ReaperUtil.trackUserAction("setOperateLogClear", "setOperateLog");

            }
        });
    }

    /**
     * 清空数据库记录
     */
    private void clearAllLog()
    {
        final FinishDialog dialog = new FinishDialog(this);
        dialog.setTitle(getString(R.string.setting_dialog_title));
        // The row count returned by deleteAll picks the message: above 0 shows success and its OK
        // button closes this screen; 0 shows failure and OK only dismisses.
        int count = OperateLogTools.deleteAll(this);
        if (count > 0)
        {
            OperateLogTools.deleteAll(this);

            dialog.setMessage(getString(R.string.log_message_success));
            dialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    dialog.dismiss();
                    Log.i(QueryLogActivity.class.getSimpleName(), "clear log success!");
                    QueryLogActivity.this.finish();
                }
            });
        } else
        {
            dialog.setMessage(getString(R.string.log_message_fail));
            dialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    dialog.dismiss();
                }
            });

        }
        dialog.show();
    }

    /**
     * 从数据库获取数据
     * 
     * @return 由Map组成的列表，在Map通过“时间”，“状态”，“流量”为键来获取sql查询结果中的数据作为适配器显示的数据。
     */
    private List<Map<String, ?>> getDataSource()
    {
        List<Map<String, ?>> datalist = OperateLogTools.getAll(this);
        return datalist;
    }

    /**
     * Keeps its own reference to the row list so clearData can empty it and getView can read keys
     * outside fromMapping.
     */
    public class RenderSimpleAdapter extends SimpleAdapter
    {

        List<? extends Map<String, ?>> dataSource = null;
        private Context mContext;

        public RenderSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to)
        {
            super(context, data, resource, from, to);
            mContext = context;
            dataSource = data;
        }

        /**
         * Empties the list passed to the constructor, the one getDataSource returned, and redraws
         * the now empty list.
         */
        public void clearData()
        {
            dataSource.clear();
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // super.getView binds the four mapped texts first. Because rows are recycled, each
            // call resets the layouts below: operation shown, local and cloud hidden, before the
            // row's own data changes them.
            View view = super.getView(position, convertView, parent);
            Map<String, ?> map = dataSource.get(position);
            // Boolean.valueOf on the flag's text gives true only for "true" in any case, which
            // uses the blue link colour; any other value colours the status red.
            boolean flag = Boolean.valueOf(map.get("状态标识").toString());
            TextView statusView = (TextView) view.findViewById(R.id.status_text);
            if (!flag)
            {
                statusView.setTextColor(Color.RED);
            } else
            {
                statusView.setTextColor(getBaseContext().getResources().getColor(R.color.blueLink));
            }
            View operationLayout = view.findViewById(R.id.operation_item_layout);
            View localLayout = view.findViewById(R.id.local_layout);
            View cloudLayout = view.findViewById(R.id.cloud_layout);
            operationLayout.setVisibility(View.VISIBLE);
            localLayout.setVisibility(View.GONE);
            cloudLayout.setVisibility(View.GONE);
            String desc = (String) map.get("状态");
            if (!TextUtils.isEmpty(desc))
            {
                // For contact entries, the "操作" text is split on ';'. Each piece that contains the
                // local or cloud contact label fills that layout with the text right after the
                // label.
                if (desc.indexOf("通讯录") >= 0)
                {
                    String operate = (String) map.get("操作");
                    String[] allCount = operate.split(";");
                    if (allCount.length > 0)
                    {
                        TextView localText = (TextView) view.findViewById(R.id.local_text);
                        TextView cloudText = (TextView) view.findViewById(R.id.cloud_text);
                        for (String countInfo : allCount)
                        {
                            String localLabel = mContext
                                    .getString(R.string.sync_finish_box_title_local)
                                    + mContext.getString(R.string.tip_contact);
                            String cloudLabel = mContext
                                    .getString(R.string.sync_finish_box_title_cloud)
                                    + mContext.getString(R.string.tip_contact);
                            // For example, a piece made of the local label followed by "12" puts
                            // "12" in local_text and shows the local layout; one piece may match
                            // both labels.
                            int localCountIdx = countInfo.indexOf(localLabel);
                            int cloudCountIdx = countInfo.indexOf(cloudLabel);
                            if (localCountIdx >= 0)
                            {
                                localText.setText(countInfo.substring(localCountIdx + localLabel.length()));
                                localLayout.setVisibility(View.VISIBLE);
                            }
                            if (cloudCountIdx >= 0)
                            {
                                cloudText.setText(countInfo.substring(cloudCountIdx + cloudLabel.length()));
                                cloudLayout.setVisibility(View.VISIBLE);
                            }
                        } 
                        // The generic operation row is hidden once the split yields any piece,
                        // even if no piece matched a label.
                        operationLayout.setVisibility(View.GONE);
                    }
                }
            }

            int visibility;
            // Canceled entries hide the container of flux_text and, when the operation row is
            // still shown, of operate_text; other entries set them visible again, which matters
            // for recycled rows.
            boolean isCanceled = (Boolean)map.get("是否取消");
            if (isCanceled)
                visibility = View.GONE;
            else
                visibility = View.VISIBLE;
            findParentAndSetVisiable(view, R.id.flux_text, visibility);
            if(operationLayout.getVisibility() == View.VISIBLE){
                findParentAndSetVisiable(view, R.id.operate_text, visibility);
            }

            return view;
        }

        /**
         * Sets the visibility of the child's parent rather than the child, so the whole container
         * follows; a missing child or parent leaves the row unchanged.
         */
        void findParentAndSetVisiable(View view, int childId, int visibility)
        {
            View child = view.findViewById(childId);
            if (child != null && child.getParent() != null)
            {
                View parent = (View) child.getParent();
                parent.setVisibility(visibility);
            }
        }

    }

}
