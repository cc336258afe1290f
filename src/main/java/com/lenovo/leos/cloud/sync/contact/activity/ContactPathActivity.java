/*
 * Shows a full-screen set of contact tool buttons, animates them in on open, and animates them out
 * when the screen is dismissed. onCreate wires the buttons, then startInAnim shows them and hides
 * the sync task window. Back, a tap on the wrapper or a tap on the toggle icon runs startOutAnim;
 * its animation listener finishes the activity once areButtonsShowing is false. A button tap goes
 * to openContactTools, which opens merge, local check, the recycle bin (after a login check) or
 * SIM import. The exits set SHOW_RIGHTBTN_RESULT, except a merge that returns RESULT_OK, whose
 * data is passed back to the caller.
 */
package com.lenovo.leos.cloud.sync.contact.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.combine.activitys.CombineSelectActivity2;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.util.DrawableUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.PathAnimation;
import com.lenovo.leos.cloud.sync.common.view.v3.SyncTaskWindow;
import com.lenovo.leos.cloud.sync.contact.activity.v5.ContactMainActivityV2;
import com.lenovo.leos.cloud.sync.contact.icc.activity.IccContactActivity;

public class ContactPathActivity extends SyncReaperActivity {
    public static final String EXTRA_NEED_SHOW_SIM_TIP = "extra_need_show_sim_tip";
    /**
     * True after startInAnim; startOutAnim and openContactTools clear it. onAnimationEnd finishes
     * the activity only when it is false, so this flag decides whether the end of the out
     * animation closes the screen.
     */
    private boolean areButtonsShowing = false;
    private RelativeLayout pathRapper;
    private ImageView pathSwitchIcon;
    /**
     * Created in onCreate and used only by the recycle bin path when the user is not logged in.
     */
    private LoginAuthenticator loginAuthenticator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_stub_contact_path);
        loginAuthenticator = new LoginAuthenticator(this);

        initPath();
        startInAnim();
    }

    private void initPath() {
        pathRapper = (RelativeLayout) findViewById(R.id.path_buttons_wrapper);
        pathSwitchIcon = (ImageView) findViewById(R.id.path_show_hide_btn);
        pathSwitchIcon.setOnClickListener(animationClickListener);

        Intent intent = getIntent();

        // The tip dot is only ever made visible here; when the extra is absent or false, its
        // visibility stays as the layout defines it.
        if (intent.getBooleanExtra(EXTRA_NEED_SHOW_SIM_TIP, false)) {
            findViewById(R.id.right_dot_tip).setVisibility(View.VISIBLE);
        }

        setPathButtonImg();
        initPathListener();
    }

    private void initPathListener() {
        // Tapping empty space in the wrapper dismisses the screen the same way the back key does.
        pathRapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOutAnim();
            }
        });


        // Each direct child of the wrapper must be a ViewGroup whose child at index 1 is an
        // ImageView, or the casts fail. Both the group and that icon get the same listener, so
        // openContactTools can receive either id, which is why the switch cases come in pairs.
        for (int idx=0;idx<pathRapper.getChildCount();idx++) {
            View view = pathRapper.getChildAt(idx);
            ViewGroup parentView = null;
            if (view!=null){
                parentView = (ViewGroup) view;
            }
            if (parentView!=null){
                ((ImageView) parentView.getChildAt(1)).setOnClickListener(pathButtonCklickListener);
                parentView.setOnClickListener(pathButtonCklickListener);
            }

        }
    }



    /**
     * Back does not finish directly; it starts the out animation, and the end of that animation
     * finishes the activity.
     */
    @Override
    public void onBackPressed() {
        startOutAnim();
    }

    private View.OnClickListener pathButtonCklickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openContactTools(v);
        }
    };

    private View.OnClickListener animationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startOutAnim();
        }
    };

    /**
     * If OperationEnableTimer reports disabled, the call does nothing; otherwise the call disables
     * it for 500 and continues. The animation runs only while the buttons are showing. The flag is
     * cleared right after the animation starts, so onAnimationEnd sees false and finishes.
     */
    private void startOutAnim() {
        if (!OperationEnableTimer.isEnable()){
            return;
        }
        OperationEnableTimer.disableOperation(500);

        if (areButtonsShowing) {
            PathAnimation.startAnimationsOut(pathRapper, 300, animationListener);
            areButtonsShowing = false;
            SyncTaskWindow.setSyncTaskWindowVisible(this, true);
        }
    }

    /**
     * Hides the task window while the buttons cover the screen and marks them as showing, so the
     * first later dismissal animates them out.
     */
    private void startInAnim(){
        SyncTaskWindow.setSyncTaskWindowVisible(this, false);
        PathAnimation.startAnimationsIn(pathRapper, 300);
        areButtonsShowing = true;
    }

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!areButtonsShowing) {
                ContactPathActivity.this.setResult(ContactMainActivityV2.Companion.getSHOW_RIGHTBTN_RESULT());
                finish();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private void openContactTools(View view) {

        // While task 11 runs, no tool opens; the user gets a toast and the screen closes with the
        // usual result.
        if (TaskHoldersManager.isTaskRunning(11)) {
            ToastUtil.showMessage(ContactPathActivity.this, R.string.onekey_running_msg, Toast.LENGTH_LONG);
            ContactPathActivity.this.setResult(ContactMainActivityV2.Companion.getSHOW_RIGHTBTN_RESULT());
            ContactPathActivity.this.finish();
            return;
        }

        // Cleared up front, so if a login prompt is pending, a back press reaches startOutAnim,
        // finds nothing showing and does nothing. The login callbacks then close the screen.
        areButtonsShowing = false;
        Intent intent = null;
        switch (view.getId()) {
            // Merge is started for a result and this activity stays open; onActivityResult later
            // decides the result and finishes.
            case R.id.merge_contact:
            case R.id.merge_contact_btn:
                ContactMainActivityV2.Companion.setPATH_ACTION("V2_CONTACT_MAIN_MERGE_CLICK");
                Intent i = new Intent();
                i.setClass(ContactPathActivity.this, CombineSelectActivity2.class);
                startActivityForResult(i, ContactMainActivityV2.Companion.getCONTACT_PREVIEW_REQUSET_CODE());
                SyncTaskWindow.setSyncTaskWindowVisible(this, true);
                return;

            case R.id.check_local_contact:
            case R.id.check_local_contact_btn:
                ContactMainActivityV2.Companion.setPATH_ACTION("V2_CONTACT_MAIN_CHECKLOCAL_CLICK");
                intent = new Intent();
                intent.setClass(this, LocalContactCheckActivity.class);
                break;

            case R.id.recyclebin_btn:
            case R.id.operate_recyclebin:
                ContactMainActivityV2.Companion.setPATH_ACTION("V2_CONTACT_MAIN_FINDCONTACT_CLICK");
                // When the user is already logged in, the revert screen opens at once. Otherwise
                // each of the three login callbacks restores the task window, sets the result and
                // finishes, so the screen stays open until one of them fires.
                if (LsfWrapper.isUserLogin(this)) {
                    startActivity(new Intent(this, ContactRevertActivity.class));
                    SyncTaskWindow.setSyncTaskWindowVisible(this, true);
                    ContactPathActivity.this.setResult(ContactMainActivityV2.Companion.getSHOW_RIGHTBTN_RESULT());
                    ContactPathActivity.this.finish();
                    return;
                } else {
                    loginAuthenticator.hasLogin("contact.cloud.lps.lenovo.com", new LoginAuthenticator.Callback() {
                        @Override
                        public void onSuccess(String account, String ticket) {
                            startActivity(new Intent(ContactPathActivity.this, ContactRevertActivity.class));
                            SyncTaskWindow.setSyncTaskWindowVisible(ContactPathActivity.this, true);
                            ContactPathActivity.this.setResult(ContactMainActivityV2.Companion.getSHOW_RIGHTBTN_RESULT());
                            ContactPathActivity.this.finish();
                        }

                        @Override
                        public void onServerUnReachable() {
                            ToastUtil.showMessage(ContactPathActivity.this, R.string.net_not_connect, Toast.LENGTH_LONG);
                            SyncTaskWindow.setSyncTaskWindowVisible(ContactPathActivity.this, true);
                            ContactPathActivity.this.setResult(ContactMainActivityV2.Companion.getSHOW_RIGHTBTN_RESULT());
                            ContactPathActivity.this.finish();
                        }

                        @Override
                        public void onFail(int errCode, String errMsg) {
                            processAuthFail(errCode, errMsg);
                            SyncTaskWindow.setSyncTaskWindowVisible(ContactPathActivity.this, true);
                            ContactPathActivity.this.setResult(ContactMainActivityV2.Companion.getSHOW_RIGHTBTN_RESULT());
                            ContactPathActivity.this.finish();
                        }
                    });
                }
                // Returns before the common tail because the branches above finish the activity
                // themselves.
                return;

            case R.id.import_sim_contact:
            case R.id.import_sim_contact_btn:
                ContactMainActivityV2.Companion.setPATH_ACTION("V2_CONTACT_MAIN_IMPSIM_CLICK");
                intent = new Intent();
                intent.setClass(this, IccContactActivity.class);
                break;

            // An unknown id leaves intent null, so the tail below still closes the screen without
            // opening anything.
            default:
                break;
        }

        // Common tail for local check and SIM import: open the tool if one was chosen, restore the
        // task window, set the result and close.
        if (intent != null) {
            startActivity(intent);
        }
        SyncTaskWindow.setSyncTaskWindowVisible(this, true);
        ContactPathActivity.this.setResult(ContactMainActivityV2.Companion.getSHOW_RIGHTBTN_RESULT());
        ContactPathActivity.this.finish();
    }

    /**
     * Error codes other than 1 and 2 show errMsg only when it is non-empty; with a null or empty
     * errMsg nothing is shown.
     */
    private void processAuthFail(final int errCode, final String errMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 2: wrong password, 1: network error
                if (errCode == 2) {
                    String errString = RUtil.getString(R.string.lenovouser_psauthen_error9);
                    ToastUtil.showMessage(ContactPathActivity.this, errString);
                } else if (errCode == 1) { // only the network dialog, never errMsg
                    Utility.showNetDialog(ContactPathActivity.this);
                    return;
                } else if (!TextUtils.isEmpty(errMsg)) {
                    ToastUtil.showMessage(ContactPathActivity.this, errMsg);
                }
            }
        });
    }

    /**
     * Replaces the background of each of the four icons with a state drawable built from that
     * icon's image.
     */
    private void setPathButtonImg() {
        findViewById(R.id.merge_contact_btn).setBackgroundDrawable(DrawableUtil.getStateDrawable(this, R.drawable.v4_combine_contact_icon));
        findViewById(R.id.import_sim_contact_btn).setBackgroundDrawable(DrawableUtil.getStateDrawable(this, R.drawable.v4_improt_icc));
        findViewById(R.id.recyclebin_btn).setBackgroundDrawable(DrawableUtil.getStateDrawable(this, R.drawable.v4_recycle_bin));
        findViewById(R.id.check_local_contact_btn).setBackgroundDrawable(DrawableUtil.getStateDrawable(this, R.drawable.v4_check_local));
    }

    /**
     * Only the merge request is handled here. RESULT_OK is forwarded to the caller together with
     * its data; any other result code, such as a cancel, becomes SHOW_RIGHTBTN_RESULT. The
     * activity finishes in both cases.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ContactMainActivityV2.Companion.getCONTACT_PREVIEW_REQUSET_CODE()) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
            } else {
                ContactPathActivity.this.setResult(ContactMainActivityV2.Companion.getSHOW_RIGHTBTN_RESULT());
            }
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Every finish, including the ones in the login callbacks, goes through here, so each exit
     * uses the fade-in and fade-out transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.common_alpha_in, R.anim.common_alpha_out);
    }
}
