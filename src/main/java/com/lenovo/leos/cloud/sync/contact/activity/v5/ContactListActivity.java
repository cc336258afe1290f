/*
 * Shows local and cloud contact lists as two pages of a ViewPager inside the header frame from
 * V52BaseActivity. selectTab keeps the tab highlight, the pager page and the view trace event in
 * step. The current page is chosen from the launch intent, and later changes come from tab taps or
 * swipes. Attached fragments that implement ActionListener are collected, and the header's right
 * button and the back or left press are passed on to all of them. Contact counts arrive through
 * ContactViewModel live data and are written into the tab labels.
 */
package com.lenovo.leos.cloud.sync.contact.activity.v5;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.contact.adapter.V5ContactListPageAdapter;
import com.lenovo.leos.cloud.sync.contact.fragment.CloudArrayFragment;
import com.lenovo.leos.cloud.sync.contact.fragment.LocalArrayFragment;
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel;
import com.lenovo.leos.cloud.sync.contact.service.ActionListener;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class ContactListActivity extends V52BaseActivity implements ViewPager.OnPageChangeListener, CloudArrayFragment.OnFragmentInteractionListener {
    private static final String TAG = "ContactListActivity";

    private static final boolean DEBUG = false;

    private ViewGroup tabLocal;
    private ViewGroup tabCloud;
    /**
     * Page index shown now: 0 is local, 1 is cloud. It is set to -1 before the first selectTab so
     * that call is never skipped as a repeat.
     */
    private int currentPage;
    private ViewPager mViewPager;
    /**
     * Read by the base class through needRightBtn to decide whether right-button clicks act. Set
     * by onFragmentInteraction and cleared by close.
     */
    private boolean rightBtnClickable = false;
    /**
     * Created lazily by addActions, so it stays null until the first ActionListener fragment
     * attaches. Holds listeners in attach order with no duplicates.
     */
    private List<ActionListener> actions;
    private TextView localNumber;
    private TextView cloudNumber;
    private boolean isPad = false;
    private V5ContactListPageAdapter adapter;

    @Override
    protected void onCreate(Bundle bundle) {
        // Registered before super.onCreate, which re-attaches the fragments of a recreated
        // screen. addActions ignores duplicates, so a fragment that attaches again is not
        // registered twice.
        getSupportFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) -> {
            if (fragment instanceof ActionListener) {
                addActions((ActionListener) fragment);
            }
        });
        super.onCreate(bundle);
        setContentView(R.layout.activity_v52_contact_list);

        isPad = getResources().getBoolean(R.bool.is_pad);

        setStartTitle(R.string.dialog_button_show_contact);
        setRightBtnColor(getResources().getColor(R.color.new_style_color));
        setStatusBarWhite();

        mViewPager = findViewById(R.id.contact_list_array_content);
        tabLocal = findViewById(R.id.contact_list_tab_local);
        tabCloud = findViewById(R.id.contact_list_tab_cloud);

        localNumber = findViewById(R.id.contact_list_tab_local_number);
        cloudNumber = findViewById(R.id.contact_list_tab_cloud_number);

        tabLocal.setOnClickListener(this);
        tabCloud.setOnClickListener(this);
        mViewPager.addOnPageChangeListener(this);
        adapter = new V5ContactListPageAdapter(getSupportFragmentManager(), createFragments());
        mViewPager.setAdapter(adapter);
        Intent intent = getIntent();
        String specifiedTab = null;
        if (intent != null) {
            specifiedTab = intent.getStringExtra("JUMP_TO");
            if (TextUtils.isEmpty(specifiedTab)) {
                Uri uri = intent.getData();
                if (uri != null && uri.isHierarchical()) {
                    String url = uri.toString();
                    // A hierarchical data URI whose text contains "contact_cloud.do" opens on the
                    // cloud tab when no JUMP_TO extra is given.
                    if (url.contains("contact_cloud.do")) {
                        specifiedTab = "CLOUD_CONTACT";
                    }
                }
            }
        } else {
            specifiedTab = "LOCAL_CONTACT";
        }
        currentPage = -1;
        // Only the exact value "LOCAL_CONTACT" gives page 0. A missing extra with no matching URI
        // leaves specifiedTab null, which selects page 1.
        selectTab("LOCAL_CONTACT".equals(specifiedTab) ? 0 : 1, true);
        ContactViewModel viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(ContactViewModel.class), null, null);
        // The observer is bound to this activity's lifecycle. queryCount is then asked to produce
        // the counts that fill the tab labels.
        viewModel.getCountLiveData().observe(this, this::onRefreshNumber);
        viewModel.queryCount();
    }

    @Override
    protected boolean needRightBtn() {
        return rightBtnClickable;
    }

    @Override
    public void onClick(View v) {
        // The base class handles the header buttons. Tab ids fall through to the checks below.
        super.onClick(v);
        if (v.getId() == R.id.contact_list_tab_cloud) {
            tranceExClick(1);
            selectTab(1, true);
        } else if (v.getId() == R.id.contact_list_tab_local) {
            tranceExClick(0);
            selectTab(0, true);
        }
    }

    /**
     * List order sets the page indexes that selectTab, tranceExClick and tranceExView rely on:
     * local at 0, cloud at 1.
     */
    private List<Fragment> createFragments() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(LocalArrayFragment.newInstance());
        fragments.add(CloudArrayFragment.newInstance());
        return fragments;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // actions is still null if no ActionListener fragment ever attached.
        if (actions != null) {
            actions.clear();
        }
    }

    /**
     * buttonClick is true when the pager must be moved to match. It is false when called from
     * onPageSelected, where the pager is already there. Any page of 1 or more counts as the cloud
     * tab.
     */
    private void selectTab(int page, boolean buttonClick) {
        if (page == currentPage) {
            return;
        }
        if (page >= 1) {
            tabCloud.getChildAt(0).setSelected(true);
            tabLocal.getChildAt(0).setSelected(false);
            if (!isPad) {
                tabLocal.setBackgroundColor(Color.TRANSPARENT);
                tabCloud.setBackgroundResource(R.drawable.btn);
            }

        } else {
            tabCloud.getChildAt(0).setSelected(false);
            tabLocal.getChildAt(0).setSelected(true);
            if (!isPad) {
                tabCloud.setBackgroundColor(Color.TRANSPARENT);
                tabLocal.setBackgroundResource(R.drawable.btn);
            }
            // Switching to the local tab asks the listeners to close any open mode. If one does,
            // the right button is hidden.
            close();
        }
        // currentPage is updated before setCurrentItem, so any onPageSelected callback this
        // triggers finds the same page and returns at once.
        currentPage = page;
        if (buttonClick) {
            mViewPager.setCurrentItem(page == 0 ? 0 : 1, false);
        }
        tranceExView(currentPage);
    }

    private void tranceExView(int currentPage) {
        // The trace reports a 1-based page number: local is "1" and cloud is "2".
        V5TraceEx.INSTANCE.contentShowEvent("LinkMan", null, null, String.valueOf(currentPage + 1));
    }

    private void tranceExClick(int page) {
        V5TraceEx.INSTANCE.clickEventPage(page == 0 ? "L-Addressbook" : "N-Addressbook",
                page == 0 ? "C_tab" : "N_tab",
                null, null, null);
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onFragmentInteraction(int count) {
        // A negative count hides the right button and makes the base class ignore its clicks. Zero
        // or more shows it.
        rightBtnClickable = count >= 0;
        showRightBtn(count < 0 ? false : true);
    }

    @Override
    public void onCheckStateChange(Fragment source, boolean checkAll) {
        // Only the fragment the pager currently shows may relabel the right button. For example,
        // checkAll true stores false, so the label becomes the cancel text.
        if (adapter != null && source == adapter.getCurrentPrimaryItem()) {
            boolean checked = !checkAll;
            setRightBtnStatus(checked);
        }
    }

    @Override
    protected String getRightText(boolean checkAll) {
        String res;
        if (checkAll) {
            res = getResources().getString(R.string.select_all);
        } else {
            res = getResources().getString(R.string.cancel);
        }
        return res;
    }

    @Override
    protected boolean onRightCheckChange(boolean checkAll) {
        if (checkAll) {
            unSelectALl();
        } else {
            selectAll();
        }
        return true;
    }

    @Override
    protected void onLeftBtnClick() {
        // The header's left button finishes the activity only when no listener had something to
        // close.
        if (!close()) {
            super.onLeftBtnClick();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes any open mode in the fragments. Only when nothing was closed does the
        // normal back handling run.
        if (!close()) {
            super.onBackPressed();
        }
    }

    // Stops asking the remaining listeners once one of them has closed
    private boolean close() {
        // After a listener closes, the right button is hidden and its clicks are ignored until
        // onFragmentInteraction enables it again.
        boolean consumed = false;
        if (actions != null) {
            for (ActionListener actionListener : actions) {
                if (!consumed) {
                    consumed = actionListener.close();
                }
            }
        }
        if (consumed) {
            rightBtnClickable = false;
            showRightBtn(false);
        }
        return consumed;
    }


    private void unSelectALl() {
        if (actions != null) {
            // Every registered listener is told, on both pages, not only the one on screen.
            for (ActionListener action : actions) {
                action.unSelectALl();
            }
        }
    }

    private void selectAll() {
        if (actions != null) {
            for (ActionListener action : actions) {
                action.selectAll();
            }
        }
    }

    private void addActions(ActionListener action) {
        if (actions == null) {
            actions = new ArrayList<>();
        }
        // Null and already-registered listeners are skipped. contains compares with equals.
        if (!actions.contains(action) && action != null) {
            actions.add(action);
        }
    }

    private void onRefreshNumber(ContactViewModel.Count count) {
        // A null count leaves the labels as they are.
        if (count == null) {
            return;
        }
        // Each count is passed as the format argument of its tab's string resource.
        localNumber.setText(getResources().getString(R.string.local_contact_tab_text, count.getLocal()));
        cloudNumber.setText(getResources().getString(R.string.cloud_contact_tab_text, count.getCloud()));
    }
}
