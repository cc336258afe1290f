/*
 * Shared base for the app's screens. It keeps one dialog at a time under the fragment tag
 * "dialog_tag", runs a consent step that ends in onCTAGranted, and colours the status and
 * navigation bars. It can also pin a one-time overlay over a given view and rebuild the options
 * menu as views inside a custom Toolbar. When needDecorateMenu is true, onCreatePanelMenu stores
 * every item in menuItems, passes the action-button items plus an overflow item to
 * setActionBarActions, which adds views to the toolbar and records them in actions, and the
 * overflow item later opens showOverflow with the remaining items. setActionBar must run before
 * the menu, edit and search methods, since they use toolbar, mActionBar and mActionBarTitle.
 */
package com.lenovo.leos.cloud.sync.clouddisk.base;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.view.ViewOverlay;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ui.StatusBarUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.ThirdLoginHelper;
import com.lenovo.leos.cloud.sync.UIv5.util.CTADialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.UIv5.util.LoadingDialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.util.PrivacyDialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.util.TipDialogFragment;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper;
import com.lenovo.leos.cloud.sync.common.activity.PermissionActivity;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.HideApiUtils;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.widget.FmSearchView;
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses change behaviour by overriding the hooks that return fixed defaults here, such as
 * needShowPrivacy, needDecorateMenu, createOverlayView, isFragmentConsumed and
 * onInterceptBackPressed.
 */
public abstract class BaseActivity extends PermissionActivity implements IFragmentInteractionListener, DialogHelper, CTADialogFragment.CTACallbacks, LenovoPsService.LsfOnThirdLoginListener {

    /**
     * Request code passed to requestPermissions in requestStoragePermissions, so the permission
     * result for storage can be told apart by this value.
     */
    protected static final int REQUEST_EXTERNAL_STORAGE = 1;
    protected ActionBar mActionBar;
    protected Toolbar toolbar;
    protected FmSearchView searchView;
    protected TextView mActionBarTitle;
    /**
     * Set in onCreate; true when the activity is being recreated from a saved state bundle rather
     * than started fresh.
     */
    protected boolean mRestoreFromBundle = false;

    /**
     * Every item of the last decorated options menu, in menu order, including ones shown as
     * toolbar buttons; showOverflow filters it each time the popup opens.
     */
    private ArrayList<MenuItem> menuItems = new ArrayList<>();
    /**
     * Views that setActionBarActions last added to the toolbar; the next call reuses ImageViews
     * from the front of this list and removes the rest, and edit or search mode hides the
     * ImageViews in it.
     */
    private ArrayList<View> actions = new ArrayList<>();

    /**
     * Maps a platform key to a login flow; any other key falls through the switch and does
     * nothing, and a null key throws NullPointerException because switch on a String calls
     * hashCode.
     */
    @Override
    public void chooseThridPlatform(String platform) {
         switch (platform) {
            case "qq":
                LogHelper.d("devdebug", "qq login");
                ThirdLoginHelper.startThirdLogin("qqsns", this);
                break;
            case "wechat":
                LogHelper.d("devdebug", "wechat login");
                // The API client is created and the app id registered before startWeChatLogin is
                // handed the client.
                final IWXAPI iApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
                iApi.registerApp("YOUR_WECHAT_APP_ID");
                ThirdLoginHelper.startWeChatLogin(this, iApi);
                break;
            case "weibo":
                LogHelper.d("devdebug", "weibo login");
                ThirdLoginHelper.startThirdLogin("sina", this);
                break;
        }
    }

    /**
     * Uses commitNowAllowingStateLoss so closing the dialog still works after onSaveInstanceState,
     * where the commitNow used by the show methods would throw IllegalStateException.
     */
    @Override
    public void dismissDialog() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment old = manager.findFragmentByTag("dialog_tag");
        if (old != null) {
            manager.beginTransaction().remove(old).commitNowAllowingStateLoss();
        }
    }

    @Override
    public void showDialog(DialogFragment fragment) {
        showDialog(fragment, null);
    }

    /**
     * Packs the five strings into a Bundle through ArgsBuilder and defers to showDialog(fragment,
     * args), so they are merged into any arguments the fragment already has.
     */
    @Override
    public void showDialog(DialogFragment fragment, String title, String message, String negativeBtn, String positiveBtn, String anchor) {
        Bundle args = new ArgsBuilder().title(title).message(message).negativeBtn(negativeBtn).
                positiveBtn(positiveBtn).anchor(anchor).build();
        showDialog(fragment, args);
    }

    /**
     * Keeps a single dialog slot: the fragment under "dialog_tag" is removed synchronously first,
     * so the new one can take the same tag. A non-null args is merged with putAll into existing
     * arguments, so its keys overwrite equal keys there; a fragment without arguments receives
     * args itself. A null args leaves the arguments untouched.
     */
    @Override
    public void showDialog(DialogFragment fragment, Bundle args) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment old = manager.findFragmentByTag("dialog_tag");
        if (old != null) {
            manager.beginTransaction().remove(old).commitNow();
        }
        if (args != null) {
            Bundle bundle = fragment.getArguments();
            if (bundle != null) {
                bundle.putAll(args);
            } else {
                fragment.setArguments(args);
            }
        }
        fragment.show(manager, "dialog_tag");
    }

    /**
     * Same single-slot replacement, but always with a new TipDialogFragment whose arguments are
     * exactly args.
     */
    @Override
    public void showTipDialog(Bundle args) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment old = manager.findFragmentByTag("dialog_tag");
        if (old != null) {
            manager.beginTransaction().remove(old).commitNow();
        }
        TipDialogFragment fragment = new TipDialogFragment();
        fragment.setArguments(args);
        fragment.show(manager, "dialog_tag");
    }

    @Override
    public void showTipDialog(String title, CharSequence message, String negativeBtn, String positiveBtn, String anchor) {
        // Delegates with Gravity.CENTER as the gravity value stored in the arguments.
        showTipDialog(title, message, negativeBtn, positiveBtn, anchor, Gravity.CENTER);
    }

    /**
     * With a null message the fragment gets no arguments at all; either way it goes through
     * showDialog, which replaces any dialog already shown.
     */
    @Override
    public void showLoadingDialog(String message) {
        LoadingDialogFragment f = new LoadingDialogFragment();
        if (message != null) {
            f.setArguments(new DialogHelper.ArgsBuilder().message(message).build());
        }
        showDialog(f);
    }

    /**
     * Builds a fresh TipDialogFragment whose arguments carry the texts, the gravity and the
     * anchor, after removing whatever occupied "dialog_tag".
     */
    @Override
    public void showTipDialog(String title, CharSequence message, String negativeBtn, String positiveBtn, String anchor, int gravity) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment old = manager.findFragmentByTag("dialog_tag");
        if (old != null) {
            manager.beginTransaction().remove(old).commitNow();
        }
        Bundle args = new ArgsBuilder().title(title).message(message).negativeBtn(negativeBtn).
                positiveBtn(positiveBtn).gravity(gravity).anchor(anchor).build();
        TipDialogFragment fragment = new TipDialogFragment();
        fragment.setArguments(args);
        fragment.show(manager, "dialog_tag");
    }

    /**
     * Returns null when nothing holds "dialog_tag"; the cast throws ClassCastException if some
     * other Fragment type was added under that tag.
     */
    @Override
    public DialogFragment findDialog() {
        FragmentManager manager = getSupportFragmentManager();
        return (DialogFragment) manager.findFragmentByTag("dialog_tag");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Devices where the is_pad boolean resource is false are locked to portrait; tablets keep
        // the default orientation.
        if (!getResources().getBoolean(R.bool.is_pad)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mRestoreFromBundle = savedInstanceState != null;
        if (isDecorStatusBar()) {
            StatusBarUtil.setStatusBarColor(getWindow(), getResources().getColor(R.color.pt_bg_color), true);
        }
        XUIUtil.setNavbarColor(this);
        // The timestamp is stored before trackPageStart runs, so subclass tracking hooks can read
        // start to measure time on the page.
        start = System.currentTimeMillis();
        trackPageStart();
    }

    /**
     * With preload true or both storage permissions granted, the privacy dialog is used when
     * needShowPrivacy returns true and BackgroundDataTools.CTAConfirm otherwise. Without preload
     * and without storage permission nothing is asked and onCTAGranted runs at once. Example:
     * preload false and no permission leads straight to onCTAGranted.
     */
    protected void checkCTA(boolean preload) {
        if (preload || ExternalStorageHelper.hasStoragePermissions(this)) {
            if (needShowPrivacy()) {
                showPrivacyDialogIfNeed();
            } else {
                BackgroundDataTools.CTAConfirm(getSupportFragmentManager(), this);
            }
        } else {
            LogUtil.w("BaseActivity", "cta ignord on nopreload ");
            onCTAGranted();
        }
    }


    /**
     * Passing true sets LIGHT_STATUS_BAR, which draws dark icons. Before 6.0 a reflective call is
     * tried instead, and failures are only printed.
     */
    public static void setDarkStatusIcon(Window window, boolean isDark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            if (decorView != null) {
                int vis = decorView.getSystemUiVisibility();
                if (isDark) {
                    // Example: if vis is 0 and LIGHT_STATUS_BAR is 0x2000, OR-ing gives 0x2000;
                    // the else branch masks just that bit off and keeps every other flag.
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(vis);
            }
        } else {
            try {
                // vendor-specific hidden Window API on older releases
                Method setDarkStatusIcon = Window.class.getDeclaredMethod("setDarkStatusIcon", boolean.class);
                setDarkStatusIcon.invoke(window, isDark);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onCTAGranted() {
        SettingTools.saveBoolean("system_paramter_get", true);
        BackgroundDataTools.CTAImeiForceInit();
        BackgroundDataTools.CTAReaperForceInit();
    }

    @Override
    public void onCTADenied() {

    }

    @DialogEvent(anchor = "privacyDialog")
    void onPrivacyDialogClick(DialogFragment dialog, int which) {
        if (Dialog.BUTTON_POSITIVE == which) {
            V5TraceEx.INSTANCE.clickEventWindow("Privacy_agreement", "System", "agree", null, null);
            BackgroundDataTools.setConfirmHidden(true);
            BackgroundDataTools.setAllowSYNCitBackgroundData(true);
            SettingTools.saveBoolean("PRIVACY_DIALOG", true);
            onCTAGranted();
        } else if (Dialog.BUTTON_NEGATIVE == which) {
            V5TraceEx.INSTANCE.clickEventWindow("Privacy_agreement", "System", "Cancel", null, null);
            onCTADenied();
        }
        dialog.dismiss();
    }

    /**
     * Shows the privacy dialog only while PRIVACY_DIALOG is false; once it is true, the flag is
     * saved again and consent is granted without any UI.
     */
    private void showPrivacyDialogIfNeed() {
        if (!SettingTools.readBoolean("PRIVACY_DIALOG", false)) {

            String privacyTips = getResources().getString(R.string.privacy_dialog_content_privacy);
            String serviceTips = getResources().getString(R.string.privacy_dialog_content_service);
            // Both link texts are formatted into the full message, and their offsets are then
            // found with indexOf; each span assumes its text appears in content.
            String content = getResources().getString(R.string.privacy_dialog_content, privacyTips, serviceTips);

            SpannableString spanSupTips = new SpannableString(content);

            // 隐私政策
            int indexPrivacy = content.indexOf(privacyTips);
            // Clicking this span opens the bundled asset page through IntentUtil.
            ClickableSpan privacySpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    String privacyCnUrl = "file:///android_asset/www/privacy.html";
                    IntentUtil.onClickGoTarget(view.getContext(), privacyCnUrl);
                    LogUtil.d("BaseActivity", "privacySpan");
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(getResources().getColor(R.color.new_style_color));
                }
            };
            // The span covers exactly the privacy text, from its first index to index plus length,
            // so it becomes the clickable region inside the dialog message.
            spanSupTips.setSpan(privacySpan, indexPrivacy, indexPrivacy + privacyTips.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // 服务协议
            int indexService = content.indexOf(serviceTips);
            // Clicking this span opens the service agreement page through IntentUtil.
            ClickableSpan serviceSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    LogUtil.d("BaseActivity", "serviceSpan");
                    String serviceCnClickUrl = "https://static.example/android/html/agreement.html";
                    IntentUtil.onClickGoTarget(view.getContext(), serviceCnClickUrl);

                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(getResources().getColor(R.color.new_style_color));
                }
            };
            // Same range rule as the privacy span, applied to the service text.
            spanSupTips.setSpan(serviceSpan, indexService, indexService + serviceTips.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // The spannable message is passed as the CharSequence message, so the clickable spans
            // travel with the dialog arguments.
            Bundle args = new ArgsBuilder().anchor("privacyDialog")
                    .title(getResources().getString(R.string.privacy_dialog_title))
                    .message(spanSupTips)
                    .negativeBtn(getResources().getString(R.string.privacy_dialog_negative_button))
                    .positiveBtn(getResources().getString(R.string.privacy_dialog_positive_button)).build();
            showDialog(new PrivacyDialogFragment(), args);
            // The show event is tracked only on this branch, when the dialog really appears.
            V5TraceEx.INSTANCE.windowShowEvent("Privacy_agreement", "System", null, null);
        } else {
            SettingTools.saveBoolean("PRIVACY_DIALOG", true);
            onCTAGranted();
        }
    }

    /**
     * Default false, so checkCTA uses the CTAConfirm path unless a subclass opts in.
     */
    protected boolean needShowPrivacy() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // trackPageEnd runs after the superclass has finished onDestroy, pairing with
        // trackPageStart in onCreate.
        trackPageEnd();
    }

    protected void trackPageStart() {

    }

    protected void trackPageEnd() {

    }

    /**
     * Set in onCreate to the wall-clock time in milliseconds when the page was created.
     */
    protected long start;

    protected String getPageInfo() {
        return "";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On API 18 and later, a finger-down while the decor overlay's isEmpty reports false clears
     * the overlay and consumes the event, so the first tap only dismisses a coach mark from
     * addOver. Otherwise the event reaches the window only while HideApiUtils reports the activity
     * resumed; when it does not, the touch is swallowed by returning true.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!isOverViewVisible()) {
                    getWindow().getDecorView().getOverlay().clear();
                    return true;
                }
            }
        }
        if (HideApiUtils.isResumed(this)) {
            return super.dispatchTouchEvent(event);
        }
        return true;
    }

    public void setDarkStatusIcon(boolean dark) {
        setDarkStatusIcon(getWindow(), dark);
    }

    protected boolean isDecorStatusBar() {
        return true;
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setNavigationBarColor to take effect;
     * below API 21 only the flag is added.
     */
    protected void setNavbarColor(@ColorInt int navColor) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= 21) {
            window.setNavigationBarColor(navColor);
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so true is returned without checking;
     * from API 23 both read and write must be granted.
     */
    public boolean hasStoragePermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;

    }

    /**
     * Requests both storage permissions together only when at least one is missing; below API 23
     * nothing is requested.
     */
    public void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
    }

    /**
     * Calls the hidden isEmpty method, looked up on the superclass of the overlay's runtime class,
     * and returns its result. If reflection fails for any reason, the result is true, so
     * dispatchTouchEvent leaves the overlay and the touch alone.
     */
    private boolean isOverViewVisible() {
        ViewOverlay overlay = getWindow().getDecorView().getOverlay();
        try {
            Method m = overlay.getClass().getSuperclass().getDeclaredMethod("isEmpty");
            m.setAccessible(true);
            return (boolean) m.invoke(overlay);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Converts dp to pixels with the display density and truncates; example: 15 dp at density 2.75
     * gives 41.25, returned as 41.
     */
    public int dpTodx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Puts the view from createOverlayView over the whole window and lines it up with coveredView;
     * with the default null view nothing happens.
     */
    protected void addOver(final View coveredView) {
        final View img = createOverlayView();
        if (img == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Measuring with UNSPECIFIED specs gives the children measured sizes, which the layout
            // listener below needs to place the description.
            img.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            ((ViewGroupOverlay) getWindow().getDecorView().getOverlay()).clear();
            ((ViewGroupOverlay) getWindow().getDecorView().getOverlay()).add(img);
        } else {
            ((ViewGroup) getWindow().getDecorView()).addView(img);
            // Before API 18 the view is added as a real child of the decor, so it removes itself
            // on click instead of via the touch handling in dispatchTouchEvent.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ViewGroup) getWindow().getDecorView()).removeView(v);
                }
            });
        }
        // After the next layout pass the overlay covers the decor, R.id.button is laid over
        // coveredView's visible rectangle, and R.id.desc sits up and to the left of it. Its right
        // edge is frame.left plus getLeftOffset and its bottom is frame.top minus getTopOffset.
        // Example: frame left 100 and top 400, a 200 by 50 description and zero offsets give desc
        // bounds (-100, 350, 100, 400).
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                coveredView.getGlobalVisibleRect(frame);
                img.layout(0, 0, getWindow().getDecorView().getRight(), getWindow().getDecorView().getBottom());
                img.findViewById(R.id.button).layout(frame.left, frame.top, frame.right, frame.bottom);
                View v = img.findViewById(R.id.desc);
                v.layout(frame.left + getLeftOffset() - v.getMeasuredWidth(), frame.top - v.getMeasuredHeight() - getTopOffset(),
                        frame.left + getLeftOffset(), frame.top - getTopOffset());
                // The listener removes itself so the placement happens once; the API 16 check
                // picks the newer removal method name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    protected int getTopOffset() {
        return 0;
    }

    protected int getLeftOffset() {
        return 0;
    }

    protected View createOverlayView() {
        return null;
    }

    /**
     * Must run after the content view holding R.id.toolbar and R.id.action_bar_title is set. The
     * up arrow is shown and the built-in title hidden, so titles reach the custom TextView through
     * onTitleChanged.
     */
    protected void setActionBar() {
        toolbar = findViewById(R.id.toolbar);
        mActionBarTitle = (TextView) findViewById(R.id.action_bar_title);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(false);
        }
    }


    /**
     * Mirrors every setTitle into the custom title view once setActionBar has found it.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (mActionBarTitle != null) {
            mActionBarTitle.setText(title);
        }
    }

    /**
     * Entering edit mode hides the title and icon actions. On API 21 and later it also zeroes the
     * start inset, and in either case it zeroes the end inset. Leaving restores
     * content_insert_start and the overflow end padding. Example: on true at API 19 keeps the
     * start inset but sets the end inset to 0.
     */
    @Override
    public void setEditMode(boolean on) {
        hideOtherElementInToolbar(on);
        if (toolbar != null) {
            int startInset = (int) ((on && Build.VERSION.SDK_INT >= 21) ? 0 : getResources().getDimension(R.dimen.content_insert_start));
            int endInset = (int) (!on ? getResources().getDimension(R.dimen.action_bar_overflow_padding_end) : 0);
            toolbar.setContentInsetsAbsolute(startInset, endInset);
        }
    }

    /**
     * Search mode hides the up arrow and the icon actions and switches the end inset to
     * content_insert_end; mActionBar must already be set by setActionBar.
     */
    @Override
    public void setSearchMode(boolean on) {
        mActionBar.setDisplayHomeAsUpEnabled(!on);

        hideOtherElementInToolbar(on);
        int endInset = (int) (on ? getResources().getDimension(R.dimen.content_insert_end) : getResources().getDimension(R.dimen.action_bar_overflow_padding_end));
        if (toolbar != null) {
            toolbar.setContentInsetsAbsolute((int) getResources().getDimension(R.dimen.content_insert_start), endInset);
        }
    }

    protected int getOverflowMenuIcon() {
        return R.drawable.selector_action_overflow;
    }

    /**
     * Default false, so onCreatePanelMenu uses the standard menu unless a subclass opts in.
     */
    protected boolean needDecorateMenu() {
        return false;
    }

    /**
     * Items that require an action button become toolbar buttons. When any item is left over, an
     * overflow item is created and put first, and then the menu is cleared so the framework shows
     * no items itself. Example: 5 items with 2 action buttons give menuItems of 5 and an array of
     * 3 with the overflow item at index 0.
     */
    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (needDecorateMenu() && featureId == Window.FEATURE_OPTIONS_PANEL) {

            boolean res = super.onCreatePanelMenu(featureId, menu);
            menuItems.clear();
            ArrayList list = new ArrayList();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (requiresActionButton(item)) {
                    list.add(item);
                }
                menuItems.add(item);
            }
            if (menuItems.size() > list.size()) {
                MenuItem moreItem = menu.add(Menu.NONE, R.id.menu_item_overflow, Menu.NONE, "overflow");
                moreItem.setIcon(getOverflowMenuIcon());
                // Index 0 makes the overflow item the one that gets the first-item margin in
                // setActionBarActions.
                list.add(0, moreItem);
            }
            setActionBarActions((MenuItem[]) list.toArray(new MenuItem[]{}));
            menu.clear();
            return res;
        }
        return super.onCreatePanelMenu(featureId, menu);
    }

    /**
     * Reads the hidden requiresActionButton method of the item's concrete class by reflection; any
     * failure yields false, which sends the item to the overflow list.
     */
    protected boolean requiresActionButton(MenuItem item) {
        boolean res;
        try {
            Class clazz = item.getClass();
            Method method = clazz.getDeclaredMethod("requiresActionButton");
            res = (boolean) method.invoke(item);
        } catch (Exception e) {
            res = false;
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The overflow item has its own id, so it opens the popup here instead of reaching the
        // subclass's handler.
        if (item.getItemId() == R.id.menu_item_overflow) {
            showOverflow(item); // show overflow menu
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * The anchor is the toolbar view whose id setActionBarActions set to the overflow item's id;
     * without it nothing is shown.
     */
    private void showOverflow(MenuItem item) {
        View anchor = toolbar.findViewById(item.getItemId());
        if (anchor == null) {
            LogUtil.e("showOverflow", "no anchor view");
            return;
        }
        getResources().getBoolean(R.bool.is_pad);
        ListView lst = new ListView(this);
        lst.setDivider(new ColorDrawable(getResources().getColor(R.color.cloud_pop_menu_divider_color)));
        lst.setSelector(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        final PopupWindow pop = new PopupWindow(this);
        // Holds the inverse of the toolbar selection: visible items that do not require an action
        // button, in menu order.
        final List<MenuItem> visible = new ArrayList();
        for (MenuItem menu : menuItems) {
            if (!requiresActionButton(menu) && menu.isVisible()) {
                visible.add(menu);
            }
        }
        // The adapter reads the visible list by position, and isEnabled mirrors each item's
        // enabled state so disabled entries cannot be clicked.
        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return visible.size();
            }

            @Override
            public Object getItem(int i) {
                return visible.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public boolean isEnabled(int position) {
                return visible.get(position).isEnabled();
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Inflates a row only when no recycled view is given, then fills icon and title
                // each time; the icon view is gone for items without an icon.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.overflow_pop_item, viewGroup, false);
                }
                TextView label = (TextView) view.findViewById(R.id.overflow_pop_item_name);
                ImageView icon = (ImageView) view.findViewById(R.id.overflow_pop_item_icon);
                if (visible.get(i).getIcon() != null) {
                    icon.setImageDrawable(visible.get(i).getIcon());
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
                label.setText(visible.get(i).getTitle());
                return view;
            }
        };
        lst.setAdapter(adapter);
        lst.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.action_bar_popup_dropdown_item_divider_height));

        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Selection is routed through onMenuItemSelected like a normal options item before
                // the popup closes.
                onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, visible.get(pos));
                pop.dismiss();
            }
        });
        // Measuring unbounded yields the list's natural width, which becomes the popup width.
        lst.measure(View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.UNSPECIFIED));
        // real width
        pop.setContentView(lst);
        int width = lst.getMeasuredWidth();
        pop.setWidth(width);
        pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pop.setOverlapAnchor(false);
            pop.setElevation(getResources().getDimensionPixelOffset(R.dimen.action_bar_popup_floating_window_z));
        }
        // Subtracting the width shifts the popup left by its own width from the anchor; example: a
        // fix of 8 px and width 200 give an offset of -192.
        int offset = getResources().getDimensionPixelOffset(R.dimen.action_bar_popup_dropdown_horizontal_offset_fix) - width;
        LogUtil.d("showOverflow", "width " + width + " offset " + offset);
        pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.overflow_menu_background));
        pop.showAsDropDown(anchor, offset, getResources().getDimensionPixelOffset(R.dimen.action_bar_popup_dropdown_vertical_offset_fix));
    }

    /**
     * Back is handled by the first of three steps that consumes it: the fragment hook, closing a
     * search, then the intercept hook; only when none does is the default called.
     */
    @Override
    public void onBackPressed() {
        if (!isFragmentConsumed() && !closeSearchIfNeed() && !onInterceptBackPressed()) {
            super.onBackPressed();
        }

    }

    protected boolean isFragmentConsumed() {
        return false;
    }

    /**
     * @return true only if intercept finish
     */
    protected boolean onInterceptBackPressed() {
        return false;
    }


    /**
     * Looks up R.id.action_mode_bar in the current layout and returns it as the edit container, or
     * null when the layout has none.
     */
    @Override
    public ViewGroup getEditView() {
        return (ViewGroup) findViewById(R.id.action_mode_bar);
    }


    /**
     * Closes only a search view that is iconified by default. It is collapsed, forgotten and
     * search mode is left; always-expanded search views are not closed here.
     */
    @Override
    public boolean closeSearchIfNeed() {
        if (searchView != null && searchView.isIconifiedByDefault()) {
            searchView.setIconified(true);
            searchView = null;
            setSearchMode(false);
            return true;
        }
        return false;
    }

    /**
     * mActionBarTitle must be set; only ImageView actions are toggled, so custom action views stay
     * visible in edit and search mode.
     */
    private void hideOtherElementInToolbar(boolean on) {
        mActionBarTitle.setVisibility(on ? View.GONE : View.VISIBLE);
        for (View action : actions) {
            if (action instanceof ImageView) {
                action.setVisibility(on ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the toolbar actions from items, skipping invisible ones. Items with their own
     * action view are added as they are, and other items get an ImageView that is reused from the
     * old actions list where possible. Old views that were not reused are removed from their
     * parent, and actions then holds only the new views. A null array leaves everything unchanged.
     */
    @Override
    public void setActionBarActions(final MenuItem[] items) {
        if (items == null) {
            return;
        }
        ArrayList newActions = new ArrayList();
        for (int i = 0; i < items.length; i++) {
            final MenuItem item = items[i];
            if (!item.isVisible()) {
                continue;
            }
            View action = item.getActionView();
            if (action != null) {
                // The item's own action view is added directly and aligned to the end; a search
                // view is set to manual mode, its hint is the item title and it starts collapsed.
                action.setEnabled(item.isEnabled());
                toolbar.addView(action);
                Toolbar.LayoutParams params = (Toolbar.LayoutParams) action.getLayoutParams();
                if (params != null) {
                    params.gravity = Gravity.END;
                    action.setLayoutParams(params);
                }

                if (action instanceof FmSearchView) {
                    FmSearchView searchView = (FmSearchView) action;
                    searchView.setManualMode();
                    searchView.setQueryHint(item.getTitle());
                    searchView.setIconified(true);
                    // Opening the search remembers this view, so closeSearchIfNeed and back press
                    // can collapse it, then enters search mode and reports the item as selected.
                    searchView.setOnSearchClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BaseActivity.this.searchView = (FmSearchView) item.getActionView();
                            setSearchMode(true);
                            onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                        }
                    });
                    // always expanded
                    if (!searchView.isIconifiedByDefault()) {
                        BaseActivity.this.searchView = (FmSearchView) item.getActionView();
                        setSearchMode(true);
                    }
                }
                newActions.add(action);
            } else {

                // Takes the oldest previous action; an ImageView is reused, and any other view is
                // detached and dropped.
                ImageView iv = null;
                if (actions.size() > 0) {
                    View view = actions.remove(0);
                    if (view instanceof ImageView) {
                        iv = (ImageView) view;
                    } else if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                }
                if (iv == null) {
                    iv = (ImageView) LayoutInflater.from(this).inflate(R.layout.action_bar_action, toolbar, false);
                } else {
                    if (iv.getParent() != null) {
                        ((ViewGroup) iv.getParent()).removeView(iv);
                    }
                }
                iv.setEnabled(item.isEnabled());
                iv.setVisibility(View.VISIBLE);
                // The view id equals the item id, so showOverflow can find the overflow button by
                // id.
                iv.setId(item.getItemId());
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                    }
                });
                iv.setImageDrawable(items[i].getIcon());
                Toolbar.LayoutParams params = (Toolbar.LayoutParams) iv.getLayoutParams();
                if (params == null) {
                    params = new Toolbar.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.action_bar_action_width),
                            getResources().getDimensionPixelOffset(R.dimen.action_bar_action_height));
                }
                // Only the first array entry gets the start margin.
                if (i == 0) {
                    params.setMargins(getResources().getDimensionPixelOffset(R.dimen.action_bar_actions_margin), 0, 0, 0);
                }
                params.gravity = Gravity.END;
                iv.setLayoutParams(params);
                toolbar.addView(iv);
                newActions.add(iv);
            }
        }
        // Views left in actions were not reused in this pass and are detached from their parent.
        for (View v : actions) {
            if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
        }
        // Collapses an open iconifiable search before the action list is replaced.
        closeSearchIfNeed();
        actions.clear();
        actions.addAll(newActions);
    }


}
