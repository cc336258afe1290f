/*
 * Lists groups of contacts that are kept apart from merging, one list row per group, and lets the
 * user undo that for a group. onCreate wires the views, subscribes replace to the view model's
 * ignored-merge data, and starts the query only on a fresh start. replace picks the empty page or
 * the list and hands the data to the inner adapter. When a row's button is pressed, the adapter
 * calls removeIgnoredMerge, which forwards the group to the view model and sets RESULT_OK, and
 * then drops the row locally. The progress bar, list and empty page are switched by three methods
 * that each leave exactly one of them visible.
 */
package com.lenovo.leos.cloud.sync.combine.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.combine.model.CheckItem;
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseActivity;
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

/**
 * 类名：  IgnoreMergeActivity
 * 描述：  显示不合并的联系人名单，可以解除不合并关系
 */
public class IgnoreMergeActivity extends V52BaseActivity implements ISupportPageReport {

    private View emptyView;
    private View progressLayout;
    private IgnoreMergeAdapter ignoreMergeAdapter;
    private ListView lvGroup;
    private ContactViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Koin supplies a ContactViewModel scoped to this activity, with no qualifier and no
        // parameters (the two nulls).
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(ContactViewModel.class), null, null);
        setContentView(R.layout.activity_v52_ignore_merge_content);
        setStartTitle(R.string.v52_ignore_merge_list_title);
        setStatusBarWhite();
        // 空页面提示
        emptyView = findViewById(R.id.v52_ignored_merge_empty_ll);
        TextView emptyText = emptyView.findViewById(R.id.v52_merge_contact_empty_text);
        emptyText.setText(R.string.v52_ignore_merge_empty);
        // The empty page starts hidden and the progress bar visible, so nothing flashes before the
        // first result arrives.
        emptyView.setVisibility(View.GONE);
        // 设置适配器
        ignoreMergeAdapter = new IgnoreMergeAdapter(this);
        lvGroup = findViewById(R.id.ignore_merge_list);
        lvGroup.setAdapter(ignoreMergeAdapter);
        // 进度条
        progressLayout = findViewById(R.id.app_loading_tab);
        progressLayout.setVisibility(View.VISIBLE);

        // The observer is registered before the query is started so that the result reaches
        // replace.
        viewModel.getIgnoredMergeContacts().observe(this, this::replace);
        // The query runs only on a fresh creation; after recreation, the list depends on what the
        // observed source delivers.
        if (savedInstanceState == null) {
            showProgressBar();
            viewModel.queryIgnoredMergeContacts();
        }
    }

    /**
     * 刷新数据源
     *
     * @param array 数据
     */
    private void replace(List<List<ContactSimpleInfo>> array) {
        // A null list and an empty list are treated the same; the adapter still receives the null,
        // and getCount then returns 0.
        if (array == null || array.size() == 0)
            showBlankLayout(); // 没有数据
        else showListView(); // 有数据

        // The group count is reported as a string, and "0" when the data is null.
        V5TraceEx.INSTANCE.contentShowEvent("Ignored_list", null, null, String.valueOf(array != null ? array.size() : 0));
        ignoreMergeAdapter.replace(array);
    }

    /**
     * 类型： InnerClass
     * 描述： 列表适配器
     */
    private static class IgnoreMergeAdapter extends BaseAdapter {
        /**
         * Each element is one group of contacts; a row position is the index of its group in this
         * list.
         */
        private List<List<ContactSimpleInfo>> ignoreArray;
        private IgnoreMergeActivity context;

        IgnoreMergeAdapter(IgnoreMergeActivity context) {
            this.context = context;
        }

        /**
         * The user name is read from LSFUtil on the first call and cached in currentUser after
         * that.
         */
        public String getUserName() {
            if (currentUser == null) {
                currentUser = LSFUtil.getUserName();
            }
            return currentUser;
        }

        protected String currentUser;

        public void replace(List<List<ContactSimpleInfo>> data) {
            ignoreArray = data;
            notifyDataSetChanged();
        }

        /**
         * The list is created on demand; null data is ignored and causes no refresh.
         */
        public void add(List<ContactSimpleInfo> data) {
            if (ignoreArray == null)
                ignoreArray = new ArrayList<>();
            if (data != null) {
                ignoreArray.add(data);
                notifyDataSetChanged();
            }
        }

        /**
         * "解除不合并"按钮点击监听回调
         */
        private View.OnClickListener buttonClickListener = v -> {
            // The tag holds the row position that getView stored through setOnButtonClickListener.
            int index = (int) v.getTag();
            // Clicks are acted on only while OperationEnableTimer reports enabled, and the gate is
            // closed before any work starts.
            if (OperationEnableTimer.isEnable()) {
                OperationEnableTimer.disableClickBackOperation();
                List<ContactSimpleInfo> list = (List<ContactSimpleInfo>) getItem(index);
                // A group must still hold two or more contacts; for a group of one, a toast is
                // shown and the row stays.
                if (list != null && list.size() > 1) {
                    // The view model is told first, and then the row is removed from the local
                    // list.
                    context.removeIgnoredMerge(list);
                    remove(index);
                } else {
                    ToastUtil.showMessage(context, context.getString(R.string.at_least_select_two));
                }
            }
        };

        private void remove(int index) {
            // 点击了解除不合并操作的监控
            if (context != null) {
                // The click is tracked under the activity's page name before the row is removed.
                V5TraceEx.INSTANCE.clickEventPage(context.pageNameReport(), "Cancel_ignore", null, null, null);
            }
            // Any exception from the removal, such as an index that is out of range, is printed,
            // and the empty check below still runs.
            try {
                ignoreArray.remove(index);
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Removing the last group switches the screen to the empty page.
            if (ignoreArray == null || ignoreArray.size() == 0)
                context.showBlankLayout();
        }

        @Override
        public int getCount() {
            return ignoreArray == null ? 0 : ignoreArray.size();
        }

        @Override
        public Object getItem(int position) {
            return ignoreArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids shift after a row is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 一条数据使用一个组布局
            if (convertView == null)
                convertView = new MyCheckGroupLayout(context);
            // Recycled views come only from this method, so every row view is a
            // MyCheckGroupLayout.
            MyCheckGroupLayout viewGroup = (MyCheckGroupLayout) convertView;

            // 清除之前布局的数据
            viewGroup.clearItem();
            // 隐藏掉分割线
            View divide = viewGroup.findViewById(R.id.combine_item_line);
            // Both buttons are hidden, and then only button 1 is shown with the ignore-list label,
            // so that button acts as the undo action.
            divide.setVisibility(View.GONE);
            viewGroup.hideButtons();
            viewGroup.showButtons(1);
            viewGroup.setButtonText(R.string.v52_ignore_merge_list_btn);

            // 读取数据
            Object object = getItem(position);

            if (object instanceof List<?>) {
                // 组内的每个联系人生成一个CheckItem对象并加入布局，最多20个
                int count = 0;
                // Entries that are not ContactSimpleInfo are skipped. At most 20 contacts are
                // added: for a group of 25, the first 20 are shown, and the loop breaks when it
                // reaches the 21st.
                for (Object o : (List<?>) object) {
                    if (o instanceof ContactSimpleInfo) {
                        CheckItem item = new CheckItem();
                        ContactSimpleInfo info = (ContactSimpleInfo) o;
                        item.setCheckItemId(info.getRawContactId());
                        item.setUserName(info.getName());
                        item.setPhoneNumber(info.getAllPhoneNumber());
                        if (count < 20) {
                            viewGroup.setItems(item);
                            count++;
                            // A single finished contact hides the buttons for the whole group.
                            if (item.isFinish()) {
                                viewGroup.hideButtons();
                            }
                        } else break;
                    }
                }
            }

            viewGroup.hideCheckboxes();
            // 设置按钮监听器
            viewGroup.setOnButtonClickListener(buttonClickListener, position);
            // The group id is set to the row position, the same value as the button tag.
            viewGroup.setGroupId(position);
            return convertView;
        }
    }

    /**
     * 空页面
     */
    public void showBlankLayout() {
        progressLayout.setVisibility(View.GONE);
        lvGroup.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    public void showListView() {
        emptyView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        lvGroup.setVisibility(View.VISIBLE);
    }

    /**
     * 显示进度
     */
    public void showProgressBar() {
        lvGroup.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 添加数据
     *
     * @param data 新数据
     */
    public void addAll(List<ContactSimpleInfo> data) {
        // Forwards to the adapter, which ignores null and appends the group as a new row.
        ignoreMergeAdapter.add(data);
    }

    /**
     * 移除不合并
     *
     * @param data 要解除不合并的联系人
     */
    private void removeIgnoredMerge(List<ContactSimpleInfo> data) {
        viewModel.removeIgnoredMerge(data);
        // RESULT_OK tells the caller that at least one group was released.
        setResult(Activity.RESULT_OK);
    }

    @Override
    protected boolean needRightBtn() {
        return false;
    }

    @Override
    protected boolean onRightCheckChange(boolean isChecked) {
        return false;
    }

    @Override
    public String pageNameReport() {
        // This name is used both here and for the click events sent by the adapter.
        return "Ignored_list";
    }
}
