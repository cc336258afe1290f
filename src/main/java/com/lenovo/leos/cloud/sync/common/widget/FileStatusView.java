/*
 * Inflates a status layout into this frame and switches its five child indicators between visible
 * and gone according to an integer status. The constructor looks up all five children before
 * calling setFileStatus, since each branch writes every one of them, and then starts in
 * STATUS_NONE with everything hidden. Callers drive the view through setFileStatus and, while a
 * transfer runs, update the progress child returned by getProgressView.
 */
package com.lenovo.leos.cloud.sync.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lenovo.leos.cloud.sync.R;

/**
 * Row status indicator that shows at most one of the arrow, upload, download, on-server or
 * round-progress views, chosen by setFileStatus.
 */
public class FileStatusView extends FrameLayout {

    private ImageView ivDirArrow;
    private ImageView ivFileUp;
    private ImageView ivFileDown;
    private RoundProgress rProgressView;
    private ImageView ivOnServer;

    /**
     * Status codes accepted by setFileStatus. Any other int, for example 7, matches no case and
     * leaves the previous visibilities in place.
     */
    public static final int STATUS_NONE = -1;
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_WAIT_UP = 1;
    public static final int STATUS_WAIT_DOWN = 2;
    public static final int STATUS_CHOICE = 3;
    public static final int STATUS_UPLOADING = 4;
    public static final int STATUS_DOWNLOADING = 5;
    public static final int STATUS_ON_SERVER = 6;

    public FileStatusView(Context context) {
        this(context, null);
    }

    public FileStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // attachToRoot is true, so the inflated children sit directly under this frame and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.widget_choice_type, this, true);
        ivDirArrow = (ImageView) findViewById(R.id.file_list_arrow);
        ivFileUp = (ImageView) findViewById(R.id.file_list_up);
        ivFileDown = (ImageView) findViewById(R.id.file_list_down);
        ivOnServer = (ImageView) findViewById(R.id.file_list_on_server);
        rProgressView = (RoundProgress) findViewById(R.id.file_list_progress);

        // With STATUS_NONE the on-server check is false, so all five children start GONE.
        setFileStatus(STATUS_NONE);
    }

    /**
     * Returned even while hidden; progress set on it shows only once the status is UPLOADING or
     * DOWNLOADING.
     */
    public RoundProgress getProgressView() {
        return rProgressView;
    }

    /**
     * Each branch sets all five children, so a switch from UPLOADING to WAIT_DOWN hides the
     * progress ring with no separate reset.
     */
    public void setFileStatus(int fileStatus) {
        switch (fileStatus) {
            case STATUS_NONE:  // 不设置
            case STATUS_CHOICE:  // 列表选择模式
            // ON_SERVER shares the all-hidden branch but shows its on-server icon.
            case STATUS_ON_SERVER:
                ivDirArrow.setVisibility(GONE);
                ivFileUp.setVisibility(GONE);
                ivFileDown.setVisibility(GONE);
                ivOnServer.setVisibility(fileStatus == STATUS_ON_SERVER ? VISIBLE : GONE);
                rProgressView.setVisibility(GONE);
                break;
            case STATUS_NORMAL:   // 普通无图标状态
                ivDirArrow.setVisibility(VISIBLE);
                ivFileUp.setVisibility(GONE);
                ivFileDown.setVisibility(GONE);
                ivOnServer.setVisibility(GONE);
                rProgressView.setVisibility(GONE);
                break;
            case STATUS_WAIT_UP: // 等待上传
                ivDirArrow.setVisibility(GONE);
                ivFileUp.setVisibility(VISIBLE);
                ivFileDown.setVisibility(GONE);
                ivOnServer.setVisibility(GONE);
                rProgressView.setVisibility(GONE);
                break;
            case STATUS_UPLOADING:  //  上传进度
                ivDirArrow.setVisibility(GONE);
                ivFileUp.setVisibility(GONE);
                ivFileDown.setVisibility(GONE);
                ivOnServer.setVisibility(GONE);
                rProgressView.setVisibility(VISIBLE);
                // Both transfer states share one progress ring, and only its middle drawable tells
                // upload from download, so each of these branches sets it again.
                rProgressView.setMidDrawable(R.drawable.item_icon_progress_mid_upload);
                break;
            case STATUS_WAIT_DOWN:  // 等待下载
                ivDirArrow.setVisibility(GONE);
                ivFileUp.setVisibility(GONE);
                ivFileDown.setVisibility(VISIBLE);
                ivOnServer.setVisibility(GONE);
                rProgressView.setVisibility(GONE);
                break;
            case STATUS_DOWNLOADING: // 下载进度
                ivDirArrow.setVisibility(GONE);
                ivFileUp.setVisibility(GONE);
                ivFileDown.setVisibility(GONE);
                ivOnServer.setVisibility(GONE);
                rProgressView.setVisibility(VISIBLE);
                rProgressView.setMidDrawable(R.drawable.cloud_item_icon_download_progress_mid);
                break;
        }
    }
}
