/*
 * Base for fragments that list SMS conversations per contact for selection. After the view exists,
 * initData shows the loading layout when isAddLayout allows, takes the SmsManage from the subclass
 * and calls onQueryData. The subclass then passes its result to bindData, which builds the adapter
 * and picks the list, empty or network layout. The select helpers and buildBackupSmsList work on
 * that adapter and list, and the select helpers do nothing until bindData has created an adapter.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache;
import com.lenovo.leos.cloud.sync.smsv2.util.OnSmsCountChangedListener;
import com.lenovo.leos.cloud.sync.smsv2.view.SmsContactListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseContactFragment extends BaseFragment {
    public static final String TAG = "Fragment.";

    protected SmsManage smsService;
    protected SmsContactListAdapter adapter;
    protected View root;
    protected List<SmsConversation> smsList;
    protected List<SmsConversation> mergeList;

    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.v4_sms_contact_fragment, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
    }

    @Override
    public void initData() {
        if (isAddLayout()) {
            showLoadLayout();
        }
        smsService = getSmsService();
        smsList = new ArrayList<>();
        mergeList = new ArrayList<>();
        onQueryData();
    }

    @Override
    public void notifyChangeName() {
    }

    protected abstract void onQueryData();

    protected abstract SmsManage getSmsService();

    /**
     * The method reference binds to this instance, so selection-count changes from the adapter
     * reach onSmsSelectCountChanged of the concrete fragment.
     */
    protected OnSmsCountChangedListener onSmsCountChangedListener = this::onSmsSelectCountChanged;

    /**
     * list holds one flag per position of smsList and must be at least as long. A selected row
     * whose address ContactNameCache maps to more than one conversation is replaced by all of
     * them, e.g. selecting a row whose set is {A, B} adds A and B; two selected rows in the same
     * set add that set twice.
     */
    public List<SmsConversation> buildBackupSmsList(List<Boolean> list, List<SmsConversation> smsList) {
        ContactNameCache contactNameCache = ContactNameCache.getInstance();
        List<SmsConversation> smsListSelected = new ArrayList<>();
        SmsConversation item;
        Set<SmsConversation> set;
        for (int index = 0; index < smsList.size(); index++) {
            if (list.get(index)) {
                item = smsList.get(index);
                set = contactNameCache.getSameConversation(item.getAddress());
                // A null set or one of size 1 keeps the row itself.
                if(set != null && set.size() > 1){
                    for(SmsConversation c : set){
                        smsListSelected.add(c);
                    }
                }else{
                    smsListSelected.add(item);
                }

            }
        }
        return smsListSelected;
    }

    @Override
    protected boolean isSelectedAll() {
        if (adapter == null) {
            return false;
        } else {
            return adapter.isSelectedAll();
        }
    }

    @Override
    protected void selectAll() {
        if (adapter == null) {
            return;
        }
        adapter.selectAll();
    }

    @Override
    protected void selectNone() {
        if (adapter == null) {
            return;
        }
        adapter.selectNone();
    }

    /**
     * Only the "normal" entry of the map is shown. A new adapter is built on every successful
     * call, so selection is reset to isDefaultSelectAll; an empty or missing list gives the empty
     * layout, and any non-Success result the network layout.
     */
    protected void bindData(Result<Map<String, List<SmsConversation>>> result) {
        LogUtil.e("loadCallback", "onFinish running");
        if (result instanceof Result.Success) {
            Map<String, List<SmsConversation>> datas = ((Result.Success<Map<String, List<SmsConversation>>>) result).getData();
            smsList = datas.get("normal");
            if (smsList != null && smsList.size() > 0) {
                showListLayout();
                adapter = new SmsContactListAdapter(context, smsList, onSmsCountChangedListener);
                if (isDefaultSelectAll()) {
                    adapter.selectAll();
                } else {
                    adapter.selectNone();
                }
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                showCheckAllButton(true);
            } else {
                showCheckAllButton(false);
                showEmptyBlankLayout();
            }
        } else {
            showCheckAllButton(false);
            showNetworkLayout();
        }
    }
}
