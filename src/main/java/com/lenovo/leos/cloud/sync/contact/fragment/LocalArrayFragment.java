/*
 * Shows the device's local contacts in a list, fed by a ContactViewModel obtained through the
 * hosting activity. onCreate subscribes to the model's local-contacts LiveData, onCreateView
 * builds the list, scroll indicator, empty view and loading view, and onResume starts a query
 * unless a result with data has already arrived. Each result reaches onGotContactsResult, which
 * fills the adapter and switches between the loading, empty and list states. The query flag is
 * saved with the instance state, so a fragment restored after data loaded does not query again.
 */
package com.lenovo.leos.cloud.sync.contact.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.UIv5.view.ScrollbarIndicator;
import com.lenovo.leos.cloud.sync.common.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.contact.activity.v5.ContactDetailActivity;
import com.lenovo.leos.cloud.sync.contact.adapter.V5ContactListItemAdapter;
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel;
import com.lenovo.leos.cloud.sync.contact.task.vo.V5RecyclableContact;
import com.lenovo.leos.cloud.sync.contact.view.ScrollViewContact;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class LocalArrayFragment extends BaseFragment {

    private static final String TAG = "LocalArrayFragment";

    /**
     * Set only once a non-empty result has been added; while it is false, every onResume shows the
     * spinner and queries again, so an empty or failed result is retried on the next resume.
     */
    private boolean query = false;
    private V5ContactListItemAdapter v5ContactListItemAdapter;

    private ListView mListView;

    private View emptyView;
    private View processView;
    private ContactViewModel viewModel;

    private static final boolean DEBUG = false;

    public static LocalArrayFragment newInstance() {
        return new LocalArrayFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the flag written by onSaveInstanceState; a fresh start has no bundle and so
        // queries on its first resume.
        query = savedInstanceState != null && savedInstanceState.getBoolean("LOADED_DATA", false);
        // The activity is passed as the ViewModel owner, so the model and its last result belong
        // to the activity rather than to this fragment.
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), requireActivity(),
                JvmClassMappingKt.getKotlinClass(ContactViewModel.class), null, null);
        final LocalArrayFragment fragment = this;
        // The fragment is the lifecycle owner, so LiveData only delivers while it is started,
        // which comes after onCreateView has found the views that onGotContactsResult touches; a
        // new observer also gets the model's latest value.
        viewModel.getLocalContacts().observe(this, input -> fragment.onGotContactsResult(input));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("LOADED_DATA", query);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_local_array, container, false);
        init(v);
        return v;
    }

    private void init(View v) {
        ScrollViewContact scrollView = v.findViewById(R.id.contact_scroll_view);
        mListView = v.findViewById(R.id.contact_list);
        // The adapter is handed the ListView and is also given to the scroll view, so the list and
        // its scrollbar indicator work from one data source.
        v5ContactListItemAdapter = new V5ContactListItemAdapter(getActivity(), mListView);
        mListView.setAdapter(v5ContactListItemAdapter);
        scrollView.setListView(mListView, v5ContactListItemAdapter, 4);
        scrollView.setIndicator(new ScrollbarIndicator(getActivity()));

        // Every click is reported to V5TraceEx, but only rows whose view tag is a
        // V5RecyclableContact open ContactDetailActivity, with that contact passed as an extra.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            V5TraceEx.INSTANCE.clickEventPage("LinkMan", "C_Sigontacts",null, null, "local");
            Object tag = view.getTag();
            if (tag instanceof V5RecyclableContact) {
                V5RecyclableContact v5RecyclableContact = (V5RecyclableContact) tag;
                Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
                intent.putExtra("contact_type", 0);
                intent.putExtra("contact_object", v5RecyclableContact);
                startActivity(intent);
            }
        });

        emptyView = v.<View>findViewById(2131362136);
        TextView phoneContact = emptyView.<TextView>findViewById(2131362135);

        ImageView phoneContactImg = emptyView.<ImageView>findViewById(2131362134);
        phoneContactImg.setImageResource(R.drawable.contact_empty);
        phoneContact.setText(R.string.tip_contact_backup_no_number);
        // The empty view starts hidden and is shown only by showEmpty, after an empty or failed
        // result.
        hideEmpty();

        processView = v.findViewById(R.id.app_loading_tab);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped once data has loaded, so coming back to the fragment neither reloads nor shows
        // the spinner again.
        if (!query) {
            showProcessView();
            viewModel.queryLocalContacts();
        }
    }

    private void addContacts(List<ContactViewModel.ContactGroup> contacts) {
        // The list goes to the adapter before the check, even when it is null or empty; the
        // spinner is hidden on both branches.
        v5ContactListItemAdapter.addContacts(contacts);
        if (contacts != null && contacts.size() > 0) {
            query = true;
            hideEmpty();
        } else {
            showEmpty();
        }
        hideProcessView();
    }

    /**
     * Result.Success hands its data to addContacts; any other Result is logged as an error and
     * shows the empty view, which also hides the spinner. The finally block logs the time taken on
     * both paths, including the early return.
     */
    private void onGotContactsResult(Result<List<ContactViewModel.ContactGroup>> result) {
        long start = System.currentTimeMillis();
        try {
            if (result instanceof Result.Success) {
                Result.Success<List<ContactViewModel.ContactGroup>> succ = (Result.Success<List<ContactViewModel.ContactGroup>>) result;
                addContacts(succ.getData());
                return;
            }
            LogUtil.e(TAG, "onGotContactsResult " + result);
            showEmpty();
        } finally {
            LogUtil.d(TAG, "onGotContactsResult cost " + (System.currentTimeMillis() - start));
        }
    }

    private void showProcessView() {
        processView.setVisibility(View.VISIBLE);
    }

    private void hideProcessView() {
        processView.setVisibility(View.GONE);
    }

    /**
     * Hides the spinner as well, so the failure path in onGotContactsResult needs no separate
     * hideProcessView call.
     */
    private void showEmpty() {
        processView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmpty() {
        emptyView.setVisibility(View.GONE);
    }

}
