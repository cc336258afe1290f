/*
 * Shows a share sheet for a list of media URI strings passed in by the static share() launcher,
 * with buttons for two messaging packages, the system chooser and cancel. onCreate styles the
 * dialog from the type extra, hands setup to ShareHelper and reads the URI list, finishing at once
 * if it is absent or empty. Each click logs a trace event with an "images/videos" count, then
 * either builds a ShareData through generateData and passes it to ShareHelper, or builds an
 * ACTION_SEND / ACTION_SEND_MULTIPLE intent in share(). Rule violations in generateData are thrown
 * as exceptions whose localized message onClick shows as a toast. ShareHelper also receives new
 * intents and activity results, so it sees the whole share round trip.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.openapi.ShareData;
import com.lenovo.leos.cloud.sync.common.openapi.ShareHelper;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Checked only in share(), the chooser path; the two package-specific buttons do not apply
     * this limit.
     */
    public static final int MAX_SHARE_COUNT = 10;
    private static final String KEY_URI = "key_uri";
    private static final String KEY_TYPE = "key_type";
    private static final String KEY_TRACE = "key_trace";
    private static final String TAG = "ShareActivity";
    /**
     * One helper per activity instance; it gets onCreate, onNewIntent and onActivityResult so its
     * state follows this activity's lifecycle.
     */
    private ShareHelper mShareHelper = new ShareHelper();
    /**
     * Media URI strings from the launching intent, set by parseUri; every click handler reads it.
     */
    private ArrayList<String> uri = null;

    /**
     * Packs the URI list, the style type (0 selects the first drawable set in selectStyle) and the
     * trace flag into extras and starts the activity from the given context.
     */
    public static void share(Context context, ArrayList<String> uris, int type, boolean fromManager) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putStringArrayListExtra(KEY_URI, uris);
        intent.putExtra(KEY_TYPE, type);
        intent.putExtra(KEY_TRACE, fromManager);
        context.startActivity(intent);
    }

    private boolean isFromManager() {
        return getIntent().getBooleanExtra(KEY_TRACE, false);
    }

    /**
     * setContentView must run before the findViewById calls, and selectStyle and parseUri read the
     * intent extras, so the layout is built before any data is checked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        findViewById(R.id.wechat_circle).setOnClickListener(this);
        findViewById(R.id.wechat_icon).setOnClickListener(this);
        findViewById(R.id.qq_icon).setOnClickListener(this);
        findViewById(R.id.share_more).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        selectStyle();
        mShareHelper.handleActivityCreate(this, savedInstanceState);
        // An absent or empty list makes parseUri call finish(), so no share can start without
        // data.
        parseUri();
    }

    private void selectStyle() {
        // A missing type extra defaults to 0, which selects the isNightTheme resources.
        int style = getIntent().getIntExtra(KEY_TYPE, 0);
        boolean isNightTheme = style == 0;
        (findViewById(R.id.dialog_background)).setBackgroundResource(isNightTheme ? R.drawable.dialog_background : R.drawable.share_dialog_background);
        (findViewById(R.id.cancel)).setBackgroundResource(isNightTheme ? R.drawable.v5_radius_btn_bg_white_selector : R.drawable.share_dialog_btn_selector);
        findViewById(R.id.divider).setBackgroundColor(Color.parseColor(isNightTheme ? "#EDEDED" : "#959393"));
        TextView wechatCircleText = findViewById(R.id.wechat_circle_text);
        wechatCircleText.setTextColor(isNightTheme ? getResources().getColor(R.color.v5_text_color_balck) : getResources().getColor(R.color.share_item_text_color));
        TextView wehcatText = findViewById(R.id.wechat_icon_text);
        wehcatText.setTextColor(isNightTheme ? getResources().getColor(R.color.v5_text_color_balck) : getResources().getColor(R.color.share_item_text_color));
        TextView qqText = findViewById(R.id.qq_icon_text);
        qqText.setTextColor(isNightTheme ? getResources().getColor(R.color.v5_text_color_balck) : getResources().getColor(R.color.share_item_text_color));
        TextView more = findViewById(R.id.share_more_text);
        more.setTextColor(isNightTheme ? getResources().getColor(R.color.v5_text_color_balck) : getResources().getColor(R.color.share_item_text_color));
    }

    private void parseUri() {
        uri = getIntent().getStringArrayListExtra(KEY_URI);
        if (uri == null || uri.isEmpty()) {
            LogUtil.w(TAG, "no uri ");
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes parseUri and isFromManager read the new extras instead
        // of the first launch's.
        setIntent(intent);
        parseUri();
        mShareHelper.handleNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mShareHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts entries that are not under the external video content URI, so uri.size() minus this
     * is the video count; e.g. 3 photos and 1 video give 3, and onClick logs "3/1".
     */
    private int findImageCount() {
        int count = 0;
        for (int i = 0; i < uri.size(); i++) {
            if (!isVideo(uri.get(i))) {
                count++;
            }
        }
        return count;
    }

    private ShareData generateData(String packageName, boolean withTransform) throws
            Exception {
        ShareData shareData = new ShareData();
        shareData.shareType = 1;
        List<Uri> imagesUris = new ArrayList<>();
        // isLimited is false for com.tencent.mm only when withTransform is true and there is
        // exactly one URI, so with the callers here the else branch is reached only from the
        // circle button with a single item.
        if (isLimited(packageName, withTransform)) {
            boolean hasVideo = false, hasImage = false;
            for (int i = 0; i < uri.size(); i++) {
                hasVideo = hasVideo || isVideo(uri.get(i));
                hasImage = hasImage || !isVideo(uri.get(i));
                imagesUris.add(Uri.parse(uri.get(i)));
            }
            // For com.tencent.mm, a photo mixed with a video is rejected; the exception text is
            // what the user sees in the toast.
            if ("com.tencent.mm".equals(packageName) && hasVideo && hasImage) {
                throw new Exception(getResources().getString(R.string.wechat_not_surpport));
            }
            // Also for com.tencent.mm: any video together with a second item fails; e.g. two
            // videos pass the mixed check above but stop here.
            if ("com.tencent.mm".equals(packageName) && hasVideo && imagesUris.size() > 1) {
                throw new Exception(getResources().getString(R.string.wechat_not_surpport_more_video));
            }
            if (hasVideo && hasImage) {
                shareData.mimeType = "*/*";
            } else if (hasVideo) {
                shareData.mimeType = "video/*";
            } else if (hasImage) {
                shareData.mimeType = "image/*";
            }
            shareData.images = imagesUris;
        } else {
            // The single-item path for the circle button refuses a video.
            if (withTransform && isVideo(uri.get(0))) {
                throw new Exception(getResources().getString(R.string.wechat_circle_not_surpport_video));
            }
            if (withTransform) {
                imagesUris.add(Uri.parse(uri.get(0)));
                shareData.mimeType = "image/*";
                shareData.images = imagesUris;
            }
            // Set in this branch even when withTransform is false, so the target gets the first
            // URI as a path string.
            shareData.imageContentLocalPath = uri.get(0);
        }
        return shareData;
    }

    /**
     * A URI counts as video only if its string starts with the external video content URI; every
     * other string, including other content URIs, counts as image.
     */
    private boolean isVideo(String url) {
        return url.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
    }

    /**
     * Decides whether generateData sends the whole list: com.tencent.mobileqq is always limited,
     * com.tencent.mm is limited unless it is the transform case with one URI, and any other
     * package is not.
     */
    private boolean isLimited(String packageName, boolean withTransform) {
        switch (packageName) {
            case "com.tencent.mm":
                return !withTransform || uri.size() > 1;
            case "com.tencent.mobileqq":
                return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        try {
            // Computed before the switch so every button logs counts from the same list; it throws
            // if uri is null, and the catch below turns that into a toast.
            int imageCount = findImageCount();
            switch (view.getId()) {
                case R.id.wechat_circle:
                    // The fourth argument is images/videos, e.g. "2/0"; the last one is "6" when
                    // the launcher set the trace flag and "5" otherwise.
                    V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum", "Share_Entrance", "circle",
                            imageCount + "/" + (uri.size() - imageCount), isFromManager() ? "6" : "5");
                    ShareData shareData = generateData("com.tencent.mm", true);
                    // 1: WeChat timeline scene
                    shareData.scene = 1;
                    mShareHelper.shareToWechat(shareData);
                    break;
                case R.id.wechat_icon:
                    V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum", "Share_Entrance", "weixin",
                            imageCount + "/" + (uri.size() - imageCount), isFromManager() ? "6" : "5");
                    mShareHelper.shareToWechat(generateData("com.tencent.mm", false));
                    break;
                case R.id.qq_icon:
                    V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum", "Share_Entrance", "QQ",
                            imageCount + "/" + (uri.size() - imageCount), isFromManager() ? "6" : "5");
                    mShareHelper.shareToQQ(generateData("com.tencent.mobileqq", false));
                    break;
                case R.id.share_more:
                    V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum", "Share_Entrance", "more",
                            imageCount + "/" + (uri.size() - imageCount), isFromManager() ? "6" : "5");
                    share();
                    break;
                case R.id.cancel:
                    finish();
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            LogUtil.e(TAG, "share error " + e.getMessage());
        }
    }

    /**
     * Hands the list to the system chooser; the activity finishes only when the chooser starts, so
     * on failure the sheet stays open with a toast.
     */
    public void share() {
        // Example: 11 URIs stop here with a toast that carries the number 10, and nothing is sent.
        if (uri.size() > MAX_SHARE_COUNT) {
            Toast.makeText(this, getResources().getString(R.string.share_limit_exceed_msg, MAX_SHARE_COUNT),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<Uri> shareUriList = new ArrayList<>();
        boolean hasVideo = false, hasImage = false;
        for (int i = 0; i < uri.size(); i++) {
            hasVideo = hasVideo || isVideo(uri.get(i));
            hasImage = hasImage || !isVideo(uri.get(i));
            shareUriList.add(Uri.parse(uri.get(i)));
        }
        String mimeType = "*/*";
        if (hasVideo && hasImage) {
            mimeType = "*/*";
        } else if (hasImage) {
            mimeType = "image/*";
        } else if (hasVideo) {
            mimeType = "video/*";
        }
        Intent intent;
        // One URI goes as a single EXTRA_STREAM Uri with ACTION_SEND; two or more go as a
        // Parcelable list with ACTION_SEND_MULTIPLE.
        if (shareUriList.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, shareUriList.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUriList);
        }
        // Grants the receiving app read and write access to the content URIs for this intent;
        // setFlags replaces any flags already on it.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType(mimeType);
        intent.putExtra("supportMultipleTheme", true);
        try {
            // A RuntimeException from startActivity, such as ActivityNotFoundException, is caught
            // so the failure reaches the user as a toast.
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
            finish();
        } catch (RuntimeException e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.disk_file_tip_share_fail,
                    e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }
}
