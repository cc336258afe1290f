/*
 * Shows a screen where the user picks one of three contact sync baselines (default, cloud primary
 * or local primary, coded 1, 2 and 3) next to the local and cloud contact counts, then runs that
 * choice or returns it. On a fresh start it checks the account login, and only a successful login
 * starts the count query through ContactViewModel, whose result arrives in onGotCountResult. The
 * submit button starts a contact permission check whose result reaches onPermissionResult and,
 * when granted, doSyncNow. doSyncNow either hands the line code back as the activity result or
 * starts ContactSyncStub. Intent extras (skip, syncNow, needLeftBtn, setting, request, main,
 * status, topContent) decide the buttons, back handling and where nextStep leads.
 */
package com.lenovo.leos.cloud.sync.contact.activity.v5;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.UIv5.V5Conf;
import com.lenovo.leos.cloud.sync.UIv5.V5ProcessKt;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.UIv5.util.StandardDialogFragment;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel;
import com.lenovo.leos.cloud.sync.contact.view.ContactSyncStub;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class V52BaseLineActivity extends V52BaseActivity implements
        ContactSyncStub.SyncStubDelegate {

    private static final String TAG = "V52BaseLineActivity";
    private static final boolean DEBUG = false;
    /**
     * Cached account name, filled lazily by getUserName; null until its first call.
     */
    protected String currentUser;
    /**
     * Set from the "main" extra; when true, back and the left button open the main screen instead
     * of the normal back action.
     */
    private boolean backtoMain = false;
    /**
     * True while a sync waits on contact permission. It is set when the permission dialog opens
     * from the submit path and cleared once the sync runs or the user gives up; it is saved and
     * restored across recreation.
     */
    private boolean afterPermissionGrantedSync = false;
    /**
     * Obtained from Koin in onCreate; its permissionCheck, loginState and countWithPermission
     * LiveData drive this screen.
     */
    private ContactViewModel viewModel;

    /**
     * The three selectable rows; changeBaseLine keeps at most one selected, and doSyncNow maps
     * default to 1, cloud to 2 and any other case to 3.
     */
    private View defaultLine;

    private View localPrimary;

    private View cloudPrimary;

    private View localNumber;

    private View cloudNumber;

    private TextView localNumberShow;

    private TextView cloudNumberShow;

    /**
     * Submit button; changeBaseLine enables it when a row is selected and disables it when the
     * selected row is tapped off.
     */
    private TextView syncBtn;

    private TextView topContent;

    /**
     * Created in onCreate only when the skip or syncNow extra is set, so it stays null otherwise
     * and every use checks for null.
     */
    @DialogEvent(anchor = "FullSpace", func = "onFullDialogClick")
    private ContactSyncStub syncStub;



    /**
     * entry and impsrc come from query parameters of a hierarchical data Uri in checkIntent;
     * status is the count outcome reported to tracing.
     */
    private String entry;
    private String impsrc;
    private String status;

    /**
     * Saves the pending-sync flag and the launch Uri, so checkIntent can recover the query
     * parameters when there is no intent, then lets the stub save its own state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("afterPermissionGrantedSync", afterPermissionGrantedSync);
        Uri data = null;
        if(getIntent() != null) {
            data = getIntent().getData();
        }
        outState.putParcelable("Uri", data);
        ContactSyncStub syncStub = this.syncStub;
        if(syncStub != null) {
            syncStub.onSaveState(outState);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the needLeftBtn and syncNow extras it may add are already
        // on the intent when later steps read them.
        checkIntent(savedInstanceState);
        super.onCreate(savedInstanceState);
        setStatusBarWhite();
        afterPermissionGrantedSync = savedInstanceState != null && savedInstanceState.getBoolean("afterPermissionGrantedSync", false);
        V52BaseLineActivity activity = this;
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(ContactViewModel.class), null, null);
        // Each observer routes one LiveData to its handler: permission checks, login state and,
        // further down, the counts.
        viewModel.getPermissionCheck().observe(this, result -> activity.onPermissionResult(result));
        viewModel.getLoginState().observe(this, loginState -> {
            V52BaseLineActivity.this.onCheckAccountResult(loginState);
        });
        setContentView(R.layout.activity_v52_base_line);
        // Tablets hide the normal header and fill in the pad action bar instead; its home icon
        // follows needLeftBtn and its skip text leads to nextStep through onRightCheckChange.
        boolean isPad = getResources().getBoolean(R.bool.is_pad);
        showHeader(!isPad);
        if (isPad) {
            View actionBar = findViewById(R.id.action_bar);
            if (actionBar != null) {
                TextView titleView = (TextView) actionBar.findViewById(R.id.pad_title);
                titleView.setText(R.string.sync_contact);
                View homeIconView = actionBar.findViewById(R.id.home_icon);
                homeIconView.setVisibility(needLeftBtn() ? View.VISIBLE : View.GONE);
                homeIconView.setOnClickListener(v -> {
                    onLeftBtnClick();
                });
                TextView rightTextView = (TextView) actionBar.findViewById(R.id.skip_button);
                rightTextView.setVisibility(needRightBtn() ? View.VISIBLE : View.GONE);
                rightTextView.setText(getRightText(initRightChecked()));
                rightTextView.setOnClickListener(v -> onRightCheckChange(true));
            }
        } else {
            setCenterTitle(R.string.sync_contact);
        }
        LinearLayout panel = (LinearLayout) findViewById(R.id.base_line_root);
        if (panel != null) {
            // A value of 1 lays the two halves side by side, and the divider is stretched to full
            // height to separate them.
            int orientation = getResources().getInteger(R.integer.main_extra_content);
            boolean isDoubleColumn = orientation == 1;
            panel.setOrientation(isDoubleColumn ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            if (isDoubleColumn) {
                View divider = findViewById(R.id.page_divider);
                ViewGroup.LayoutParams lp = divider.getLayoutParams();
                if (lp != null) {
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    divider.setLayoutParams(lp);
                }
            }
        }
        syncBtn = (TextView) findViewById(R.id.sync_base_line_submit);
        topContent = (TextView) findViewById(R.id.top_content);
        localNumber = findViewById(R.id.sync_base_line_local_number);
        cloudNumber = findViewById(R.id.sync_base_line_cloud_number);
        localNumberShow = (TextView) findViewById(R.id.local_number);
        cloudNumberShow = (TextView) findViewById(R.id.cloud_number);
        syncBtn.setOnClickListener(this);
        defaultLine = findViewById(R.id.sync_base_line_default);
        defaultLine.setOnClickListener(this);
        localPrimary = findViewById(R.id.sync_base_line_local);
        localPrimary.setOnClickListener(this);
        cloudPrimary = findViewById(R.id.sync_base_line_cloud);
        cloudPrimary.setOnClickListener(this);
        // Each listener waits for the first layout, when the row and its parent have real sizes,
        // widens the row's touch area with a TouchDelegate on the parent, then removes itself so
        // this runs once.
        ViewTreeObserver vto = defaultLine.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewParent parent = defaultLine.getParent();
                if (parent instanceof View) {
                    TouchDelegate touchDelegate = new TouchDelegate(calcRect((ViewGroup) parent, defaultLine), defaultLine);
                    ((View) parent).setTouchDelegate(touchDelegate);
                }
                defaultLine.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        ViewTreeObserver vto1 = localPrimary.getViewTreeObserver();
        vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewParent parent = localPrimary.getParent();
                if (parent instanceof View) {
                    TouchDelegate touchDelegate = new TouchDelegate(calcRect((ViewGroup) parent, localPrimary), localPrimary);
                    ((View) parent).setTouchDelegate(touchDelegate);
                }
                localPrimary.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        ViewTreeObserver vto2 = cloudPrimary.getViewTreeObserver();
        vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewParent parent = cloudPrimary.getParent();
                if (parent instanceof View) {
                    TouchDelegate touchDelegate = new TouchDelegate(calcRect((ViewGroup) parent, cloudPrimary), cloudPrimary);
                    ((View) parent).setTouchDelegate(touchDelegate);
                }
                cloudPrimary.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // sync
        if (needRightBtn() || syncNow()) {
            if(needRightBtn()) {
                setRightBtnColor(getResources().getColor(R.color.new_style_color));
            }
            syncStub = new ContactSyncStub(this, (ViewStub) findViewById(R.id.base_line_sync_view));
            syncStub.setup(this);
            syncStub.onRestoreSavedState(savedInstanceState);
        }
        showTopContent();
        initDefault();
        // The progress view stays up until onGotCountResult hides it.
        showProcessView(true);
        Intent intent = getIntent();
        backtoMain = intent.getBooleanExtra("main", false);
        tranceExStart();
        viewModel.getCountWithPermission().observe(this, result -> activity.onGotCountResult(result));
        // The login check and its receiver run only on a fresh start; after recreation the
        // observers re-attach but no new check is issued.
        if (savedInstanceState == null) {
            checkLogin();
        }
    }

    /**
     * Reached only from onLoginSuccess; starts the asynchronous count query.
     */
    private void realStartPage() {
        initData();
    }

    /**
     * Reads entry and impsrc from the launch Uri, or from the saved "Uri" when there is no intent.
     * Any hierarchical Uri forces the needLeftBtn and syncNow extras, creating an intent if
     * needed, and an impsrc parameter also turns on the empty-count warning. A non-empty entry
     * records the start-up origin and an external event whose third value is "T" or "F" for the
     * login state.
     */
    private void checkIntent(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Uri data = null;
        if (intent != null) {
            data = intent.getData();
        } else if(savedInstanceState != null){
            data = savedInstanceState.getParcelable("Uri");
        }
        if(data != null && data.isHierarchical()) {
            entry = data.getQueryParameter("entry");
            impsrc = data.getQueryParameter("impsrc");
            if(impsrc != null) {
                needShowWaring = true;
            }
            if(intent == null) {
                intent = new Intent();
                setIntent(intent);
            }

            intent.putExtra("needLeftBtn", true);
            intent.putExtra("syncNow", true);
        }
        LogUtil.d(TAG, "impsrc " + impsrc + " entry " + entry);
        if(!TextUtils.isEmpty(entry)) {
            V5TraceEx.INSTANCE.setStartUpOrigin(V5TraceEx.StartUpOrigin.from_addressbook_l);
            V5TraceEx.INSTANCE.traceExternalEvent("Return", "addressbook_Export", LsfWrapper.isUserLogin()?"T":"F", "ZUIS_addressbook");
        }
    }

    /**
     * The receiver ends the screen if system dialogs are closed while no user is logged in; the
     * login answer itself arrives through the loginState observer.
     */
    private void checkLogin() {
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        viewModel.checkAccountLoginState("contact.cloud.lps.lenovo.com", this);
    }

    /**
     * The finally block re-attaches the observer after LiveDataKt.clear even when the base
     * handling throws, so later login results still reach this method.
     */
    @Override
    protected void onCheckAccountResult(BaseEntryViewModel.LoginState loginState) {
        try {
            super.onCheckAccountResult(loginState);
        } finally {
            LiveDataKt.clear(viewModel.getLoginState(), this);
            viewModel.getLoginState().observe(this, loginState1 -> {
                V52BaseLineActivity.this.onCheckAccountResult(loginState1);
            });
        }

    }

    /**
     * A failed login or an unreachable server ends the screen, while success starts the count
     * query.
     */
    @Override
    protected void onLoginFailed(int resultCode, String resultDesc) {
        super.onLoginFailed(resultCode, resultDesc);
        this.finish();
    }

    @Override
    protected void onLoginSuccess(String failUserAccount, String stringExtra) {
        super.onLoginSuccess(failUserAccount, stringExtra);
        realStartPage();
    }

    @Override
    protected void onServerUnReachable() {
        super.onServerUnReachable();
        finish();
    }

    /**
     * The receiver is registered only by checkLogin, which a recreated activity skips, so
     * unregistering can throw; the exception is caught and printed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            LogUtil.i(TAG, "onDestroy unregisterReceiver");
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the base right button onto the pad skip button, which may be absent, hence the null
     * check.
     */
    @Override
    protected void showRightBtn(boolean show) {
        super.showRightBtn(show);
        TextView rightTextView = (TextView) findViewById(R.id.skip_button);
        if (rightTextView != null) {
            rightTextView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same mirroring for the text color.
     */
    @Override
    protected void setRightBtnColor(int color) {
        super.setRightBtnColor(color);
        TextView rightTextView = (TextView) findViewById(R.id.skip_button);
        if (rightTextView != null) {
            rightTextView.setTextColor(color);
        }
    }

    /**
     * Builds a touch rectangle from the view's bounds in its parent. The horizontal inset is
     * negative when the view ends before the parent's right edge, so both sides grow by that gap;
     * the vertical inset grows top and bottom by half the height difference. Example: parent
     * 1000x200 and view 40,50 to 100,110 give dx -900 and dy -70, so the rect becomes left -860,
     * top -20, right 1000, bottom 180.
     */
    private Rect calcRect(ViewGroup parent, View view) {
        Rect rect = new Rect();
        rect.top = view.getTop();
        rect.bottom = view.getBottom();
        rect.right = view.getRight();
        rect.left = view.getLeft();

        rect.inset(rect.right - parent.getWidth(), (parent.getHeight() - view.getHeight()) / -2);
        return rect;
    }


    /**
     * Shows the topContent extra, or the default tip when that extra is empty or absent; nothing
     * changes when there is no intent.
     */
    private void showTopContent() {
        if (getIntent() != null) {
            String topContentStr = getIntent().getStringExtra("topContent");
            if (!TextUtils.isEmpty(topContentStr)) {
                if (topContent != null) {
                    topContent.setVisibility(View.VISIBLE);
                    topContent.setText(topContentStr);
                }
            } else {
                if (topContent != null) {
                    topContent.setVisibility(View.VISIBLE);
                    topContent.setText(R.string.v52_contact_baseline_tips);
                }
            }
        }

    }

    /**
     * Start time of the page view, from which tranceExEnd reports the elapsed milliseconds.
     */
    private long timeStamp;

    /**
     * Reports the page view with type "2" at start; tranceExEnd reports "3" with the elapsed time,
     * for example "4500" for a page left 4.5 seconds after it opened.
     */
    private void tranceExStart() {
        timeStamp = System.currentTimeMillis();
        V5TraceEx.INSTANCE.pageViewEvent("EsbaseLine",
                "2", null, getStatus());
    }

    private void tranceExEnd() {
        V5TraceEx.INSTANCE.pageViewEvent("EsbaseLine",
                "3", String.valueOf(System.currentTimeMillis() - timeStamp), getStatus());
    }

    /**
     * A status extra on the intent wins. Otherwise it uses the field set by onGotCountResult: "1"
     * when a count is positive, "2" when both are zero or below, and null before counts arrive.
     */
    private String getStatus() {
        if(getIntent() != null && getIntent().getStringExtra("status") != null) {
            return getIntent().getStringExtra("status");
        } else {
            return status;
        }
    }

    /**
     * Both the skip button and the end of a skip or settings sync lead here; the argument is
     * ignored and the screen always moves on through nextStep.
     */
    @Override
    protected boolean onRightCheckChange(boolean right) {
        nextStep();
        return true;
    }

    @Override
    protected String getRightText(boolean isChecked) {
        return getResources().getString(R.string.pt_skip);
    }

    @Override
    public boolean needLeftBtn() {
        // False in skip mode even when the needLeftBtn extra asks for the button.
        return getIntent() != null && getIntent().getBooleanExtra("needLeftBtn", false) && !needRightBtn();
    }

    private boolean syncNow() {
        return getIntent() != null && getIntent().getBooleanExtra("syncNow", false);
    }

    @Override
    protected boolean needRightBtn() {
        return getIntent() != null && getIntent().getBooleanExtra("skip", false);
    }

    private boolean isFromSetting() {
        return getIntent() != null && getIntent().getBooleanExtra("setting", false);
    }

    /**
     * The positive button asks for both contact permissions. Any other button drops a pending sync
     * but keeps the screen open, and closes the screen when no sync was pending.
     */
    @DialogEvent(anchor = "PermissionWarning")
    void onPermissionWarningClick(DialogFragment dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            V5TraceEx.INSTANCE.clickEventWindow("EsbaseLine", "To_Authorize", "Addressbook", "NO_Authority", null);
            String[] permission = {
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_CONTACTS
            };
            requestPermissions(permission, false);
        } else {
            V5TraceEx.INSTANCE.clickEventWindow("EsbaseLine", "Give_Up", "Addressbook", "NO_Authority", null);
            if (afterPermissionGrantedSync) {
                LogUtil.d(TAG, "onPermissionWarningClick click syncBtn");
                afterPermissionGrantedSync = false;
            } else {
                finish();
            }
        }
    }

    /**
     * Every result must be true for a grant, so an empty array counts as granted. On a grant the
     * counts are reloaded and a pending sync runs; on a refusal the screen closes only if no sync
     * was pending.
     */
    @Override
    public void onPermissionResult(String[] permissions, Boolean[] results) {
        LogUtil.d(TAG, "onPermissionResult " + TextUtils.join(",", permissions) + " " + TextUtils.join(",", results));
        boolean granted = true;
        for(Boolean p : results) {
            if(!p) {
                granted = false;
                break;
            }
        }
        if(granted) {
            initData();
            if (afterPermissionGrantedSync) {
                afterPermissionGrantedSync = false;
                doSyncNow();
            }
        } else {
            if (!afterPermissionGrantedSync) {
                finish();
            }
        }
    }

    /**
     * Forwards resume and pause to the stub when it exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ContactSyncStub syncStub = this.syncStub;
        if(syncStub != null) {
            syncStub.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ContactSyncStub syncStub = this.syncStub;
        if(syncStub != null) {
            syncStub.onPause();
        }
    }

    /**
     * Ends the page trace and leaves. From settings it returns to ContactMainActivityV2 with skip
     * set, clearing the activities above it, and finishes. Otherwise it opens the first app
     * restore when restore data exists, or else the main UI, without finishing this activity here.
     */
    private void nextStep() {
        tranceExEnd();
        if (isFromSetting()) {
            Intent intent = new Intent(this, ContactMainActivityV2.class);
            intent.putExtra("skip", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        if (V5Conf.INSTANCE.getHasAppRestoreData()) {
            V5ProcessKt.startFirstAppRestore(this);
        } else {
            V5ProcessKt.openMainUI(this);
        }
    }

    /**
     * Back is blocked when no left button is wanted or a sync is running. The running-sync toast
     * appears only outside skip mode, so in skip mode back does nothing.
     */
    @Override
    public void onBackPressed() {
        if (!needLeftBtn() || (syncStub != null && syncStub.isRunning())) {
            if (!needRightBtn()) {
                ToastUtil.showMessage(this, R.string.v52_sync_running_tips);
            }
        } else {
            tranceExEnd();
            if (backtoMain) {
                IntentUtil.startMain(this);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Unlike back, this is blocked only while a sync runs.
     */
    @Override
    public void onLeftBtnClick() {
        if (syncStub == null || !syncStub.isRunning()) {
            tranceExEnd();
            if (backtoMain) {
                IntentUtil.startMain(this);
            } else {
                super.onBackPressed();
            }
        } else {
            ToastUtil.showMessage(this, R.string.v52_sync_running_tips);
        }
    }

    /**
     * True when PrivateContactData holds a contact sid for the current user name; doSyncNow clears
     * that user's sid before syncing.
     */
    public static boolean isBuildBaseLine(Context context) {
        String currentUser = LsfWrapper.getUserName();
        return PrivateContactData.containsContactSid(currentUser);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Row ids map to line codes: default 1, cloud 2, local 3, the same codes doSyncNow sends.
        switch (view.getId()) {
            case R.id.sync_base_line_submit: {
                gotoContactMain();
                break;
            }
            case R.id.sync_base_line_default: {
                changeBaseLine(1);
                break;
            }
            case R.id.sync_base_line_local: {
                changeBaseLine(3);
                break;
            }
            case R.id.sync_base_line_cloud: {
                changeBaseLine(2);
                break;
            }
        }
    }

    /**
     * Handles the check started by gotoContactMain. A null result or a grant runs the sync at
     * once. A refusal shows the PermissionWarning dialog and marks the sync as pending, so
     * onPermissionWarningClick and the later permission result can resume or drop it. The finally
     * block re-attaches the observer after clearing, so the next check is delivered.
     */
    private void onPermissionResult(ContactViewModel.PermissionResult result) {
        dismissDialog();
        try {
            if (result == null || result.getGranted()) {
                doSyncNow();
            } else {
                Bundle args = new DialogHelper.ArgsBuilder()
                        .title(getResources().getString(R.string.v52_contact_permission_dialog_title))
                        .message(getString(R.string.v52_contact_permission_dialog_content))
                        .negativeBtn(getResources().getString(R.string.v52_contact_permission_dialog_cancle_sync))
                        .positiveBtn(getResources().getString(R.string.v52_contact_permission_dialog_confirm))
                        .btnStyle(1)
                        .anchor("PermissionWarning").build();
                StandardDialogFragment fg = new StandardDialogFragment();
                showDialog(fg, args);
                afterPermissionGrantedSync = true;
            }
        } finally {
            LiveDataKt.clear(viewModel.getPermissionCheck(), this);
            V52BaseLineActivity activity = this;
            viewModel.getPermissionCheck().observe(this, result1 -> activity.onPermissionResult(result1));
        }
    }

    /**
     * The loading dialog is dismissed when the check result arrives in onPermissionResult.
     */
    private void gotoContactMain() {
        showLoadingDialog(getString(R.string.contact_permission_checking));
        viewModel.canReadAndWriteContact(false, null);
    }

    /**
     * The selected row picks the line code: default 1, cloud 2, otherwise 3.
     */
    private void doSyncNow() {
        int line;
        if (defaultLine.isSelected()) {
            line = 1;
        } else if (cloudPrimary.isSelected()) {
            line = 2;
        } else {
            line = 3;
        }
        PrivateContactData.clearContactSid(getUserName());
        V5TraceEx.INSTANCE.clickEventPage("EsbaseLine", "ImmedSync", getStatus(), String.valueOf(line), null);
        Intent intent = getIntent();
        // A caller that passed "request" without skip or syncNow gets the line code as the result
        // code, for example 2 for cloud primary, and the screen closes.
        if (!needRightBtn() && !syncNow() && intent != null && intent.getStringExtra("request") != null) {
            tranceExEnd();
            setResult(line);
            finish();
            return;
        }
        // In skip or syncNow mode the stub runs the sync in place, and the right button hides only
        // if start reports true. With neither mode and no request extra, nothing follows the
        // trace.
        if (needRightBtn() || syncNow()) {
            if (syncStub != null && syncStub.start(line)) {
                showRightBtn(false);
            }
        }
    }

    /**
     * Fetches the name once and caches it; a null answer is fetched again on the next call.
     */
    public String getUserName(){
        if(currentUser == null){
            currentUser = LSFUtil.getUserName();
        }
        return currentUser ;
    }



    /**
     * Slides the cloud count left by half the width difference and fades the local count out over
     * 500 ms. Example: a 600-wide parent and 200-wide cloud panel move cloud to -200 while local
     * returns to 0 and fades to 0 alpha. It does nothing when localNumber has no ViewGroup parent.
     */
    private void selectCloudPrimary(){
        if(localNumber.getParent() == null || !(localNumber.getParent() instanceof ViewGroup)){
            return;
        }
        ViewGroup parent = (ViewGroup) localNumber.getParent();
        int parentWeight = parent.getWidth();
        int cloudWeight = cloudNumber.getWidth();
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(cloudNumber, "translationX", cloudNumber.getTranslationX(), (cloudWeight - parentWeight) / 2.0f);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(cloudNumber, "alpha", cloudNumber.getAlpha(), 1.0f);
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(localNumber, "translationX", localNumber.getTranslationX(), 0.0f);
        ObjectAnimator animator4 = ObjectAnimator.ofFloat(localNumber, "alpha", localNumber.getAlpha(), 0.0f);
        set.play(animator1).with(animator2).with(animator3).with(animator4);
        set.setDuration(500);
        set.start();
    }

    /**
     * Mirror of selectCloudPrimary: with a 600-wide parent and 200-wide local panel, local moves
     * to +200 at full opacity while cloud returns to 0 and fades out.
     */
    private void selectLocalPrimary(){
        if(localNumber.getParent() == null || !(localNumber.getParent() instanceof ViewGroup)){
            return;
        }
        ViewGroup parent = (ViewGroup) localNumber.getParent();
        int parentWeight = parent.getWidth();
        int localWeight = localNumber.getWidth();
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(cloudNumber, "translationX", cloudNumber.getTranslationX(), 0.0f);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(cloudNumber, "alpha", cloudNumber.getAlpha(), 0.0f);
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(localNumber, "translationX", localNumber.getTranslationX(), (parentWeight - localWeight) / 2.0f);
        ObjectAnimator animator4 = ObjectAnimator.ofFloat(localNumber, "alpha", localNumber.getAlpha(), 1.0f);
        set.play(animator1).with(animator2).with(animator3).with(animator4);
        set.setDuration(500);
        set.start();
    }

    /**
     * Brings both panels back to their home position at full opacity. With isNow true it returns
     * without animating, which is the path taken when the default row is tapped off.
     */
    private void selectDefault(boolean isNow){
        if(localNumber.getParent() == null || !(localNumber.getParent() instanceof ViewGroup)){
            return;
        }
        if(isNow){
            return;
        }
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(cloudNumber, "translationX", cloudNumber.getTranslationX(), 0.0f);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(cloudNumber, "alpha", cloudNumber.getAlpha(), 1.0f);
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(localNumber, "translationX", localNumber.getTranslationX(), 0.0f);
        ObjectAnimator animator4 = ObjectAnimator.ofFloat(localNumber, "alpha", localNumber.getAlpha(), 1.0f);
        set.play(animator1).with(animator2).with(animator3).with(animator4);
        set.setDuration(500);
        set.start();
    }

    /**
     * Tapping the selected row deselects it and disables submit; tapping another row selects it
     * alone, enables submit and animates. Deselecting cloud or local animates the panels back to
     * the default look, while deselecting default leaves them as they are.
     */
    private void changeBaseLine(int line){
        if((line == 1) && defaultLine.isSelected()){
            defaultLine.setSelected(false);
            syncBtn.setEnabled(false);
            selectDefault(true);
        }else if(line == 1) { //change to default
            selectDefault(false);
            defaultLine.setSelected(true);
            syncBtn.setEnabled(true);
            cloudPrimary.setSelected(false);
            localPrimary.setSelected(false);
        }else if((line == 2) && cloudPrimary.isSelected()){
            cloudPrimary.setSelected(false);
            syncBtn.setEnabled(false);
            selectDefault(false);
        }else if(line == 2){
            defaultLine.setSelected(false);
            syncBtn.setEnabled(true);
            cloudPrimary.setSelected(true);
            localPrimary.setSelected(false);
            selectCloudPrimary();
        }else if((line == 3) && localPrimary.isSelected()){
            localPrimary.setSelected(false);
            syncBtn.setEnabled(false);
            selectDefault(false);
        }else if(line == 3){
            defaultLine.setSelected(false);
            syncBtn.setEnabled(true);
            cloudPrimary.setSelected(false);
            localPrimary.setSelected(true);
            selectLocalPrimary();
        }

    }

    /**
     * Starts with default selected and both counts at 0 until real data arrives.
     */
    private void initDefault() {// 默认选择去并云
        defaultLine.setSelected(true);
        cloudPrimary.setSelected(false);
        localPrimary.setSelected(false);
        localNumberShow.setText(String.valueOf(0));
        cloudNumberShow.setText(String.valueOf(0));
    }

    private void initData() { //启动 async
        viewModel.queryCountWithPermission();
    }

    /**
     * Missing count data counts as zero. When both counts are zero or below, a launch whose Uri
     * had impsrc shows a blocking warning that closes the screen, and any other launch shows a
     * toast and moves on through nextStep. A non-success result shows -1 in both fields and offers
     * the permission dialog with no sync pending, so giving up there closes the screen.
     */
    private void onGotCountResult(Result<ContactViewModel.Count> countResult) {
        showProcessView(false);
        if (countResult instanceof Result.Success) {
            ContactViewModel.Count count = ((Result.Success<ContactViewModel.Count>) countResult).getData();
            int local = count != null ? count.getLocal() : 0;
            int cloud = count != null ? count.getCloud() : 0;
            if(local <= 0 && cloud <= 0){
                status = "2";
                if(needShowWaring) {
                    showWarningDialog();
                }else{
                    ToastUtil.showMessage(this, R.string.v52_cannot_build_base_line);
                    nextStep();
                }
                return;
            }
            status="1";
            localNumberShow.setText(String.valueOf(local));
            cloudNumberShow.setText(String.valueOf(cloud));
        } else {
            localNumberShow.setText("-1");
            cloudNumberShow.setText("-1");
            LogUtil.w(TAG, "onGotCountResult " + countResult);
            StandardDialogFragment fg = new StandardDialogFragment();
            Bundle args = new DialogHelper.ArgsBuilder()
                    .title(getResources().getString(R.string.v52_contact_permission_dialog_title))
                    .message(getString(R.string.v52_contact_permission_dialog_content))
                    .negativeBtn(getResources().getString(R.string.v52_contact_permission_dialog_cancle_sync))
                    .positiveBtn(getResources().getString(R.string.v52_contact_permission_dialog_confirm))
                    .btnStyle(1)
                    .anchor("PermissionWarning").build();
            showDialog(fg, args);
            afterPermissionGrantedSync = false;
        }
    }

    /**
     * Set by checkIntent when the launch Uri has an impsrc parameter.
     */
    private boolean needShowWaring = false;

    /**
     * Not cancelable, so the only way out is its OK button, which closes the screen.
     */
    private void showWarningDialog() {
        StandardDialogFragment fg = new StandardDialogFragment();
        Bundle args = new DialogHelper.ArgsBuilder()
                .title(getString(R.string.v6_base_line_both_empty))
                .positiveBtn(getResources().getString(R.string.text_ok))
                .cancelable(false)
                .btnStyle(1)
                .anchor("Import_warning").build();
        showDialog(fg, args);
    }

    @DialogEvent(anchor = "Import_warning")
    void onImportWarningDialogConfirmed(DialogFragment dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * In skip or settings mode a finished sync moves on through nextStep; otherwise the trace ends
     * and the screen closes.
     */
    @Override
    public void onSyncFinish() {
        if (needRightBtn() || isFromSetting()) {
            onRightCheckChange(true);
        } else {
            tranceExEnd();
            finish();
        }
    }

    /**
     * Skip is set and the screen was not entered from settings.
     */
    @Override
    public boolean isFirstIn() {
        return needRightBtn() && !isFromSetting();
    }

    @Override
    public void quitWithNoReason() {
        finish();
    }

    @Override
    public LifecycleOwner getLifecycleOwner() {
        return this;
    }

    @Override
    public ViewModelStoreOwner getViewModelStoreOwner() {
        return this;
    }

    /**
     * Registered in checkLogin for ACTION_CLOSE_SYSTEM_DIALOGS and unregistered in onDestroy.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                if (!LsfWrapper.isUserLogin(context)) {
                    finish();
                }
            }
        }
    };

}
