/*
 * Base activity for disk-file screens. It installs a fixed frame containing a MainTopBar, a
 * transparent layer, delete, download, move and share buttons, and a body container, then lets the
 * subclass build its body in onCreateBody. The overridden setContentView methods put subclass
 * layouts into that body container instead of replacing the frame. Thin wrappers forward title,
 * button and listener calls to the top bar or the operation views, so they need the fields that
 * initBar sets.
 */
package com.lenovo.leos.cloud.sync.disk.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v4.MainTopBar;

public abstract class DiskFileOperationBaseActivity extends SyncReaperActivity {

    protected MainTopBar mainTopBar;

    private View body;

    private View transparentLayout;

    private View mFileDeleteView;

    private View mFileDownloadView;

    private View mFileMoveView;

    private View mFileShareView;

    /**
     * Callbacks that receive the operation bar height; showCallBack is also told whether editing
     * mode is on.
     */
    public interface SelectBtnCallBack {
        public void hideCallback(int operateBarHeight);

        public void showCallBack(int operateBarHeight, boolean isEdittingMode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The super call is needed here: this class's own overrides look up R.id.body, which
        // exists only once this frame layout is set.
        super.setContentView(R.layout.v4_disk_file_op_base_layout);
        // Runs before onCreateBody so a subclass can already set titles and listeners while
        // building its body.
        initBar();
        transparentLayout = findViewById(R.id.transparent_layer);
        onCreateBody(savedInstanceState);
    }

    /**
     * An override must still assign mainTopBar and the operation views, otherwise every wrapper
     * below throws.
     */
    protected void initBar() {
        mainTopBar = (MainTopBar) findViewById(R.id.main_top_bar);
        mainTopBar.initInflater();
        // Pressing the left button finishes the activity by default; setOnClickTopLeftlistener
        // replaces this.
        mainTopBar.setOnClickLeftlistener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mFileDeleteView = findViewById(R.id.file_operation_delete);
        mFileDownloadView = findViewById(R.id.file_operation_download);
        mFileMoveView = findViewById(R.id.file_operation_move);
        mFileShareView = findViewById(R.id.file_operation_share);
    }

    /**
     * Create the body of this Activity.
     */
    protected abstract void onCreateBody(Bundle savedInstanceState);

    public void initTopRightTextButton(int resId, OnClickListener listener) {
        mainTopBar.initRightButtonText(resId, listener);
    }

    public void showTopRightImageBtn(boolean show) {
        mainTopBar.showRightImageBtn(show);
    }

    public void showTopRightTextBtn(boolean show) {
        mainTopBar.showRightTextBtn(show);
    }

    public void setOnClickTopLeftlistener(OnClickListener listener) {
        mainTopBar.setOnClickLeftlistener(listener);
    }

    public void setOnClickTopRightImagelistener(OnClickListener listener) {
        mainTopBar.setOnClickRightImagelistener(listener);
    }
    
    public void setOnClickFileShareButtonListener(View.OnClickListener listener) {
        mFileShareView.setOnClickListener(listener);
    }
    
    public void setOnClickFileDownloadButtonListener(View.OnClickListener listener) {
        mFileDownloadView.setOnClickListener(listener);
    }
    
    public void setOnClickFileDeleteButtonListener(View.OnClickListener listener) {
        mFileDeleteView.setOnClickListener(listener);
    }
    
    public void setOnClickFileMoveButtonListener(View.OnClickListener listener) {
        mFileMoveView.setOnClickListener(listener);
    }

    @Override
    public void setTitle(int titleId) {
        mainTopBar.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        mainTopBar.setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent, so the layout's own root params are dropped and getChildParams
        // supplies match-parent sizing instead.
        body = getLayoutInflater().inflate(layoutResID, null);
        // Goes through setContentView(View) and then setContentView(View, params), ending in the
        // body container.
        setContentView(body);
    }

    @Override
    public void setContentView(View v) {
        setContentView(v, getChildParams());
    }

    /**
     * Subclasses can override this to size their body differently.
     */
    protected LinearLayout.LayoutParams getChildParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams params) {
        // Each call adds another child and leaves earlier ones in place.
        LinearLayout vLayout = (LinearLayout) this.findViewById(R.id.body);
        vLayout.addView(v, params);
    }

    public void hideLeftArrows() {
        mainTopBar.hideLeftImage();
    }

    public void enableTopLeftButton(boolean flag) {
        mainTopBar.enableLeftButton(flag);
    }

    public void enableTopRightButton(boolean flag) {
        mainTopBar.enableRightButton(flag);
    }

    public void showTransparentLayer(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden layer takes no layout space.
        transparentLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setChecked(boolean isChecked) {
        mainTopBar.setChecked(isChecked);
    }  
    
}
