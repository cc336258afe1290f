/*
 * A RelativeLayout widget that inflates a download button layout and turns a status string into
 * the label's text and colour, the background, whether the progress bar shows, and the enabled
 * state. setStatus compares the given string with the localized DownloadStatus constants to choose
 * a branch. setProgress and setSecondaryProgress only store values and push them to the bar; the
 * stored progress becomes a percentage label on the next downloading status. The progress bar and
 * credit hint views come from ViewStubs that are inflated lazily and guarded by flags. The text
 * colour chosen by setStatus is cached so that setBtnClickable can restore it after greying the
 * label.
 */
package com.lenovo.leos.cloud.sync.common.widget.progressbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;

public class AppProgressBarButton extends RelativeLayout implements AppItemProgressBarInterface {
    /** progress */
    private boolean progressBarInited = false;
    /**
     * Starts false, so setLightProgressBarStyle does nothing until setDimProgressBarStyle has run
     * once.
     */
    private boolean progressBarDimed = false;
    /**
     * Last value given to setProgress; it is compared to skip repeated updates, and setStatus
     * reads it to show a percentage while downloading.
     */
    private int progressBarValue = 0;
    private int secondaryProgressBarValue = 0;

    private Drawable lightProgressDrawable;
    private Drawable dimedProgressDrawable;
    private boolean creditLayoutInited = false;
    /**
     * Status label colour as last left by setStatus (or taken from the layout at construction),
     * restored by setBtnClickable(true).
     */
    private int currentStatusColor = 0;

    /**
     * Static, so it is shared by all instances and rewritten from resources by every constructor.
     */
    private static int unClickableButtonTextColor;

    private View[] views;
    private TextView prizeDownloadBtn;
    private String prizeDownloadBtnText;
    /**
     * Must hold at least two views: index 0 is shown while the prize button is hidden, and index 1
     * while it is shown.
     */
    private View[] prizeDownloadViews;
    /**
     * Records which of the two prize views is shown; it is reset to false whenever a new array is
     * set.
     */
    private boolean prizeDownloadViewsVisible;
    private boolean prizeDownloadBtnVisible;


    /**
     * Protected so a subclass can supply other colours; it is used for the download, wait download
     * and installing states, and for downloading with no progress yet.
     */
    protected ColorStateList getCommonTextColor(Context context) {
        return context.getResources().getColorStateList(R.color.app_download_button_text_color_selector);
    }

    private static int getProgressTextColor(Context context) {
        return context.getResources().getColor(R.color.app_download_button_text_blue);
    }

    private static ColorStateList getWaitTextColor(Context context) {
        return context.getResources().getColorStateList(R.color.app_download_button_text_wait_install_text_color_selector);
    }

    private static int getFinishTextColor(Context context) {
        return context.getResources().getColor(R.color.app_download_button_text_finish);
    }

    private static int getPauseTextColor(Context context) {
        return context.getResources().getColor(R.color.app_download_button_text_pause);
    }

    private static void setUnClickableTextColor(Context context) {
        unClickableButtonTextColor = context.getResources().getColor(R.color.text_clickable_false);
    }

    protected Drawable getLightProgressDrawable() {
        return this.getResources().getDrawable(R.drawable.app_download_item_progress_horizontal);
    }


    /** title */
    private TextView status;
    private View rootview;

    /** credit layout */
    private TextView creditHint;
    private ImageView creditHintImage;

    public AppProgressBarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // initViews must run before parseAttributeSet, which writes to the status label that
        // initViews looks up.
        initViews(context);
        parseAttributeSet(context, attrs);
    }

    public AppProgressBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        parseAttributeSet(context, attrs);
    }

    public AppProgressBarButton(Context context) {
        super(context);
        // Without an AttributeSet no text attribute is read, so the label keeps the layout's own
        // text.
        initViews(context);
    }

    /**
     * 允许子类修改inflate的布局文件
     *
     * @return R.layout.xxx
     */
    protected int getInflateSource() {
        // A replacement layout must still contain app_item_download_status, because initViews
        // reads its colour right away. The layout is inflated from the constructor, before any
        // subclass fields are assigned.
        return R.layout.app_download_button;
    }

    private void initViews(Context context) {

        // Attaches the layout directly to this view, so the findViewById calls below search its
        // children.
        LayoutInflater.from(context).inflate(this.getInflateSource(), this, true);

        status = (TextView) findViewById(R.id.app_item_download_status);
        // Captured before any status is set, so calling setBtnClickable(true) before the first
        // setStatus restores the layout's own colour.
        currentStatusColor = status.getCurrentTextColor();
        setUnClickableTextColor(context);
        prizeDownloadBtn = (TextView) findViewById(R.id.prizedownload_btn);
        rootview = this;

        // Inflates the progress stub during construction, so progressBar is already set, if the
        // layout has it, before any setter runs.
        initProgressBar();

    }

    private void parseAttributeSet(Context context, AttributeSet attrs) {
        // Reads an unprefixed text attribute only when it references a resource; a literal string
        // or a missing attribute yields 0 and leaves the label unchanged.
        int resId = attrs.getAttributeResourceValue(null, "text", 0);
        if (resId != 0) {
            CharSequence text = context.getResources().getText(resId);
            if (!TextUtils.isEmpty(text)) {
                status.setText(text);
            }
        }
    }

    protected boolean isCustomizedWhiteBackground() {
        return false;
    }

    @Override
    public void setLightProgressBarStyle() {
        // Work happens only on a switch away from the dim style, so repeated calls do nothing; the
        // drawable is loaded once and then cached.
        if (progressBarDimed) {
            progressBarDimed = false;
            initProgressBar();
            if (null == lightProgressDrawable)
                this.lightProgressDrawable = getLightProgressDrawable();
            if (null != progressBar)
                progressBar.setProgressDrawable(lightProgressDrawable);
        }

    }

    @Override
    public void setDimProgressBarStyle() {
        // Like setLightProgressBarStyle, it acts only on a change to dim and caches the drawable
        // on first use.
        if (!progressBarDimed) {
            progressBarDimed = true;
            initProgressBar();
            if (null == dimedProgressDrawable)
                this.dimedProgressDrawable = getLightProgressDrawable();
            if (null != progressBar)
                progressBar.setProgressDrawable(dimedProgressDrawable);
        }
    }

    private void initProgressBar() {
        // The flag limits the lookup to the first call; once inflated, a ViewStub is removed from
        // the hierarchy, so a later lookup of the stub returns null.
        if (!progressBarInited) {
            ViewStub stub = (ViewStub) findViewById(R.id.progress_layout_stub);
            if (null != stub) {
                stub.inflate();
            }
            // Stays null if the layout lacks this id, which is why every use of progressBar checks
            // for null first.
            progressBar = (ProgressBar) findViewById(R.id.app_item_download_progress);
            progressBarInited = true;
        }
    }

    private void initCreditLayout() {
        // The credit views are inflated only on the first hint request, so buttons that never show
        // a hint never create them.
        if (!creditLayoutInited) {
            ViewStub stub = (ViewStub) findViewById(R.id.credit_layout_stub);
            if (null != stub) {
                stub.inflate();
            }
            creditHint = (TextView) findViewById(R.id.credit_hint);
            creditHintImage = (ImageView) findViewById(R.id.credit_hint_image);
            creditLayoutInited = true;
        }
    }

    @Override
    public void showValidCreditHint(int amount) {
        initCreditLayout();
        creditHintImage.setVisibility(View.VISIBLE);
        creditHint.setVisibility(View.VISIBLE);
    }

    @Override
    public void showInvalidCreditHint(int amount) {
        initCreditLayout();
        creditHintImage.setVisibility(View.VISIBLE);
        creditHint.setVisibility(View.VISIBLE);
    }

    @Override
    public void disappearCreditHint() {
        // If no hint was ever shown, the views were never looked up and the fields are null, so
        // there is nothing to hide.
        if (creditLayoutInited) {
            creditHint.setText("");
            creditHintImage.setImageDrawable(null);
            creditHint.setVisibility(View.GONE);
            creditHintImage.setVisibility(View.GONE);
        }
    }

    public void setStatus() {
        if (!TextUtils.isEmpty(statusText)) {
            this.status.setText(statusText);
        }
    }

    private static boolean isStatusDownloadOrUpdate(String status) {
        // Statuses are matched by their localized display text, so callers must pass the
        // DownloadStatus strings themselves or text equal to them.
        return TextUtils.equals(status, DownloadStatus.DOWNLOAD);
    }

    private static boolean isStatusWaitDownload(String status) {
        return TextUtils.equals(status, DownloadStatus.WAIT_DOWNLOAD);
    }

    private static boolean isStatusDownloading(String status) {
        return TextUtils.equals(status, DownloadStatus.DOWNLOADING);
    }

    private static boolean isStatusWaitInstall(String status) {
        return TextUtils.equals(status, DownloadStatus.WAIT_INSTALL);
    }

    private static boolean isStatusInstalling(String status) {
        return TextUtils.equals(status, DownloadStatus.INSTALLING);
    }

    private static boolean isStatusRestoreFinish(String status) {
        return TextUtils.equals(status, DownloadStatus.RESTORE_FINISH);
    }

    private static boolean isStatusPausing(String status) {
        return TextUtils.equals(status, DownloadStatus.PAUSING);
    }


    @Override
    public void setStatus(String text) {
        LogUtil.d("app-progress", ", setStatus text : " + text);

        // A waiting download is labelled as downloading. A downloading status sets no text here,
        // because its branch below writes either a percentage or the downloading label.
        if (isStatusWaitDownload(text)) {
            status.setText(DownloadStatus.DOWNLOADING);
        } else if (!isStatusDownloading(text)) {
            status.setText(text);
        }

        // Both statuses get the blue click style and common colour, but the button is enabled only
        // for DOWNLOAD.
        if (isStatusDownloadOrUpdate(text) || isStatusWaitDownload(text)) {
            if (null != progressBar) {
                progressBar.setVisibility(View.GONE);
            }
            rootview.setBackgroundResource(R.drawable.app_download_button_click_blue_style);
            status.setTextColor(getCommonTextColor(this.getContext()));
            // rootview is this object, so the overridden setEnabled runs and enables or disables
            // the status label as well.
            rootview.setEnabled(isStatusDownloadOrUpdate(text));
        } else if (isStatusDownloading(text)) {
            if (null != progressBar) {
                progressBar.setVisibility(View.VISIBLE);
                status.setTextColor(getProgressTextColor(this.getContext()));
                rootview.setBackground(null);
            } else {
                rootview.setBackgroundResource(R.drawable.app_download_button_click_blue_style);
                status.setTextColor(getCommonTextColor(this.getContext()));
            }

            // For example, progressBarValue 40 gives the label "40%" in the progress colour; a
            // value of 0 or less falls back to the downloading text in the common colour,
            // overriding the colour chosen just above.
            if (progressBarValue > 0) {
                status.setTextColor(getProgressTextColor(this.getContext()));
                status.setText(String.format("%d%%", progressBarValue));
            } else {
                status.setTextColor(getCommonTextColor(this.getContext()));
                status.setText(DownloadStatus.DOWNLOADING);
            }
            rootview.setEnabled(false);
        } else if (isStatusWaitInstall(text)) {
            if (null != progressBar) {
                progressBar.setVisibility(View.GONE);
            }
            rootview.setBackgroundResource(R.drawable.app_download_button_wait_bg_selector);
            status.setTextColor(getWaitTextColor(this.getContext()));
            rootview.setEnabled(true);
        } else if (isStatusInstalling(text)) {
            if (null != progressBar) {
                progressBar.setVisibility(View.GONE);
            }
            rootview.setBackgroundResource(R.drawable.app_download_btn_round_boarder_bg_installing);
            status.setTextColor(getCommonTextColor(this.getContext()));
            rootview.setEnabled(false);
        } else if (isStatusRestoreFinish(text)) {
            if (null != progressBar) {
                progressBar.setVisibility(View.GONE);
            }
            rootview.setBackgroundResource(R.drawable.app_download_btn_round_boarder_bg_finish);
            status.setTextColor(getFinishTextColor(this.getContext()));
            rootview.setEnabled(false);
        } else if (isStatusPausing(text)) {
            if (null != progressBar) {
                progressBar.setVisibility(View.GONE);
            }
            rootview.setBackgroundResource(R.drawable.app_download_btn_round_boarder_bg_pause);
            status.setTextColor(getPauseTextColor(this.getContext()));
            rootview.setEnabled(true);
        } else {
            // Any other text keeps the previous background, colour and bar visibility and only
            // re-enables the button.
            rootview.setEnabled(true);
        }
        // Caches the colour this call left on the label, for setBtnClickable(true).
        currentStatusColor = status.getCurrentTextColor();
    }

    @Override
    public void setProgress(int progress) {
        LogHelper.d("app-progress", " setProgress : " + progress + ", progressBarValue : " + progressBarValue);
        // An equal value skips both the bar update and the lazy init. The label is not touched
        // here, so a new percentage appears only on the next setStatus call with DOWNLOADING.
        if (progressBarValue != progress) {
            progressBarValue = progress;
            initProgressBar();
            if (null != progressBar) {
                progressBar.setProgress(progress);
            }
        }
    }

    @Override
    public void setSecondaryProgress(int progress) {
        // Uses the same change check as setProgress, but this value never appears in the label.
        if (secondaryProgressBarValue != progress) {
            secondaryProgressBarValue = progress;
            initProgressBar();
            if (null != progressBar) {
                progressBar.setSecondaryProgress(progress);
            }
        }
    }

    /**** other ****/

    public void setAppVersionToVisible() {

    }

    public void setAppSizeToNormal() {

    }

    public void setAppSizeToSpecial() {

    }

    public void setAppDescriptionToVisible() {

    }

    @Override
    public void setPrizeDownloadViews(View[] prizeDownloadViews) {
        // A fresh array is treated as being in the hidden state (index 0 visible), so the next
        // setPrizeDownloadBtnVisible(true) swaps the pair, while false leaves it unchanged.
        prizeDownloadViewsVisible = false;
        this.prizeDownloadViews = prizeDownloadViews;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the state on to the label so its colour selector follows the button's enabled
        // state.
        super.setEnabled(enabled);
        status.setEnabled(enabled);
    }

    /**
     * Greys the label with the shared unclickable colour, or restores the colour cached by the
     * last setStatus; the enabled state is left unchanged.
     */
    public void setBtnClickable(boolean clickable) {
        if (clickable) {
            setClickable(true);
            status.setTextColor(currentStatusColor);
        } else {
            setClickable(false);
            status.setTextColor(unClickableButtonTextColor);
        }
    }

    private String statusText;

    private ProgressBar progressBar;

    @Override
    public void setPrizeDownloadText(String text, int color) {
        // Empty text, or text equal to the last one set, is skipped, so the background colour
        // changes only together with new text.
        if (!TextUtils.isEmpty(text) && !TextUtils.equals(prizeDownloadBtnText, text)) {
            this.prizeDownloadBtnText = text;
            if (prizeDownloadBtn != null) {
                // The button's background must be a GradientDrawable, or this cast throws.
                GradientDrawable bgShape = (GradientDrawable) prizeDownloadBtn.getBackground();
                bgShape.setColor(color);
                // The text is parsed as HTML, so any markup in it is rendered rather than shown
                // literally.
                prizeDownloadBtn.setText(Html.fromHtml(text));
            }
        }
    }


    @Override
    public void setPrizeDownloadBtnVisible(boolean visible) {
        // prizeDownloadBtnVisible starts false, so a first call with false leaves the button at
        // its layout visibility.
        if (prizeDownloadBtnVisible != visible) {
            prizeDownloadBtnVisible = visible;
            if (prizeDownloadBtn != null) {
                if (visible) {
                    prizeDownloadBtn.setVisibility(View.VISIBLE);
                } else {
                    prizeDownloadBtn.setVisibility(View.GONE);
                }
            }
        }
        // Uses a flag separate from the button's, so the two views swap only when their own state
        // changes; after any swap, index 0 and index 1 have opposite visibility.
        if (prizeDownloadViews != null && prizeDownloadViewsVisible != visible) {
            prizeDownloadViewsVisible = visible;
            if (visible){
                prizeDownloadViews[0].setVisibility(View.GONE);
                prizeDownloadViews[1].setVisibility(View.VISIBLE);
            } else {
                prizeDownloadViews[0].setVisibility(View.VISIBLE);
                prizeDownloadViews[1].setVisibility(View.GONE);
            }
        }
    }
}
