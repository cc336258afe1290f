/*
 * Lets the user browse cloud-disk folders and pick one as the destination for a move, and
 * optionally create a new folder along the way. The adapter and this activity share one
 * ExploreStack: the adapter's enter/back calls change it, and updatePath and the OK handler read
 * it afterwards. OK returns RESULT_OK with the shown folder's real path, while cancel, the
 * top-left button and back at root return RESULT_CANCELED. Both results carry mHasContentChanged
 * so the caller can refresh after a folder was created. Folder creation runs as a Job of three
 * steps: show progress, createDirectory, then report and reload.
 */
package com.lenovo.leos.cloud.sync.disk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.pipeline.IoJobStep;
import com.lenovo.leos.cloud.sync.common.pipeline.Job;
import com.lenovo.leos.cloud.sync.common.pipeline.NextStep;
import com.lenovo.leos.cloud.sync.common.pipeline.UiJobStep;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;
import com.lenovo.leos.cloud.sync.disk.manager.DiskManager;
import com.lenovo.leos.cloud.sync.disk.manager.DiskManager.Result;
import com.lenovo.leos.cloud.sync.disk.manager.impl.CloudDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.session.ExploreStack;
import com.lenovo.leos.cloud.sync.disk.view.AutoManageFileListViewAdapter;
import com.lenovo.leos.cloud.sync.disk.view.FileListItemContext;
import com.lenovo.leos.cloud.sync.disk.view.FileListView;
import com.lenovo.leos.cloud.sync.disk.view.FileListViewAdapter.OnFileItemClickListener;

public class MovePathSelectionActivity extends BaseActivity{
    /**
     * Singleton manager used in two ways: the adapter lists folders through it, and newDirectory
     * creates folders through it.
     */
    private DiskManager mDiskManager = CloudDiskMgrImpl.getInstance();
    
    private FileListView mFileListView;
    private TextView mPath;
    /**
     * Holds the dialog returned by showInputDialog, so the positive-button handler can find its
     * EditText and read the typed name.
     */
    private CustomDialog editDialog;

    private AutoManageFileListViewAdapter mFileListViewAdapter;
    /**
     * Current location. The adapter gets this same instance, so its enter/back calls move it. The
     * path bar, the returned destination and folder creation all read it.
     */
    private ExploreStack mExploreStack;
    
    private OnClickListener cancelListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            quit();
        }
    };
    
    private OnClickListener okListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Intent data = new Intent();
            // The destination is whatever folder the stack points at when OK is tapped, in the
            // same real-path form that the path bar shows.
            data.putExtra("EXTRA_MOVE_DESTINATION", mExploreStack.toRealPathString(true));
            // The flag is sent on confirm too, so a folder created before confirming still makes
            // the caller reload.
            data.putExtra("EXTRA_DISK_CONTENT_CHANGE", mHasContentChanged);
            setResult(RESULT_OK, data);
            finish();
        }
    };
    
    /**
     * Set only after a successful folder creation, and never reset. Both result paths return it.
     */
    private boolean mHasContentChanged = false;
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only BACK is acted on and consumed; other keys go to the superclass.
        if(KeyEvent.KEYCODE_BACK == keyCode){
            onBackKeyDown();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Goes up one level and refreshes the path bar, or exits as a cancel when already at root. The
     * top-left button shares this logic.
     */
    private void onBackKeyDown() {
        if(!mExploreStack.isRootDir()){
            mFileListViewAdapter.back();
            updatePath();
        }else{
            quit();
        }
    }

    /**
     * Sends no destination extra, so a caller that checks for EXTRA_MOVE_DESTINATION treats this
     * as "no move".
     */
    private void quit() {
        Intent data = new Intent();
        data.putExtra("EXTRA_DISK_CONTENT_CHANGE", mHasContentChanged);
        setResult(RESULT_CANCELED,data);
        finish();
    }

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_disk_select_cloud_dir);
        
        // Browsing always starts at root; no starting folder is read from the intent.
        mExploreStack = ExploreStack.createRootDir();
        
        // Order matters: initView must find mFileListView and mPath before initFileListView builds
        // the adapter and updatePath writes the bar.
        initView();
        initListener();
        initFileListView();

        updatePath();
    }

    private void initFileListView() {
        mFileListViewAdapter = new AutoManageFileListViewAdapter(mFileListView,mDiskManager, mExploreStack);
        if(mFileListView != null){
            mFileListView.getFileListViewTipWrapper().setNoItemText(R.string.disk_file_list_no_dir);
        }
        
        mFileListViewAdapter.setOnFileItemClickListener(new OnFileItemClickListener() {            
            @Override
            public void onClick(FileListItemContext context) {
                // Only folders are listed, so a tap always descends one level by name. The path
                // bar is refreshed right after.
                mFileListViewAdapter.enter(context.getFileItem().getName());
                updatePath();
            }
        });
        // 1: show directories only
        mFileListViewAdapter.setFilterType(1);
        // Loads the first listing, at root.
        mFileListViewAdapter.reloadPage();
    }
    
    private void initListener() {
        // Cancel goes on the left bottom button and OK on the right.
        initBottomBtn(getString(R.string.text_cancel), cancelListener, getString(R.string.text_ok), okListener);
        setOnClickTopRightImagelistener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mExploreStack.toPathString().length();
                // The top-right image button, set to the new-folder icon in initView, opens a
                // name-input dialog.
                editDialog = DialogUtil.showInputDialog(MovePathSelectionActivity.this, 
                        R.string.disk_new_directory_title,
                        getString(R.string.disk_new_directory_hint),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is dismissed first, whichever button was pressed;
                                // only the positive button goes on.
                                DialogUtil.dismissDialog();
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    EditText editText = (EditText) editDialog.findViewById(R.id.lenovo_dialog_edit_text);
                                    String editTextStr = editText.getText().toString();
                                    // Names with irregular characters get a tip dialog and no
                                    // request. Other names go to newDirectory, which still rejects
                                    // blank input.
                                    if(StringUtils.isFileNameContainsIrregularChar(editTextStr)){
                                        DialogUtil.showTipDialog(MovePathSelectionActivity.this,
                                                getString(R.string.disk_file_delte_confirm_title),
                                                getString(R.string.disk_tip_content_irregular_file_name),
                                                getString(R.string.text_ok), null, false, new DialogInterface.OnClickListener(){
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        DialogUtil.dismissDialog();
                                                    }
                                                });
                                    } else {
                                        newDirectory(editTextStr);
                                    }
                                }
                            }
                        }, true);
            }
        });
        setOnClickTopLeftlistener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackKeyDown();
            }
        });
    }
    
    private void newDirectory(final String name) {
        // Blank input is refused with a toast and no job; for example "   " trims to length 0.
        if(name == null || name.trim().length() <= 0){
            Toast.makeText(MovePathSelectionActivity.this, R.string.disk_tip_create_dir_include_space, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The Result returned by the createDirectory step becomes the input of the final step,
        // which reports it.
        new Job().addFirstSetp(new NextStep<Object, Object>() {
            @Override
            public Object execute(Object obj) {
                showProgressDialog(getString(R.string.disk_file_progress_content_new_dir));
                return null;
            }
        }, null).addNextStep(new IoJobStep<Object, Result<Object>>() {
            @Override
            public Result<Object> execute(Object obj) {
                // The folder is created under the stack's toPathString form, not the real-path
                // form used for display.
                Result<Object> result = mDiskManager.createDirectory(mExploreStack.toPathString(), name);
                return result;
            }
        }).addNextStep(new UiJobStep<Result<Object>, Object>() {
            @Override
            public Object execute(Result<Object> result) {
                hideProgressDialog();
                // A resultCode of 0 means success. Only then is the caller told the disk changed.
                if(result.resultCode == 0) {
                    Toast.makeText(MovePathSelectionActivity.this, R.string.disk_tip_create_dir_success, Toast.LENGTH_SHORT).show();
                    mHasContentChanged = true;
                } else {
                    // On failure the toast joins the generic fail text and the server message with
                    // a comma.
                    Toast.makeText(MovePathSelectionActivity.this, String.format("%s,%s", getString(R.string.disk_file_tip_operation_fail), result.message), Toast.LENGTH_SHORT).show();
                }
                // The listing is reloaded whether the request worked or failed.
                mFileListViewAdapter.reloadPage();
                return null;
            }
        }).beginJob();
    }
    
    private void showProgressDialog(String title){
        DialogUtil.showAutoRunProgressBarDialog(this, 
                getString(R.string.disk_file_progress_title), 
                title, 
                null, 
                null, 
                null, 
                null, 
                false, 
                0);
    }
    
    private void hideProgressDialog(){
        DialogUtil.dismissDialog();
    }
    
    /**
     * The bar shows toRealPathString(true), the same string OK returns as the destination.
     */
    private void updatePath() {
        mPath.setText(mExploreStack.toRealPathString(true));
    }
    /**
     * Sets up the template's bars: a title, an image button on the top right (turned into the
     * new-folder button below) and both bottom buttons enabled.
     */
    private void initView() {
        mFileListView = (FileListView) findViewById(R.id.listview);
        mFileListView.initTipWrapper();
        mPath = (TextView) findViewById(R.id.bar);
        
        setTitle(R.string.disk_file_move_title);
        showTopRightTextBtn(false);
        showTopRightImageBtn(true);
        showBottomLayout(true);
        showBottomLeftBtn(true);
        showBottomRightBtn(true);
        enableTopLeftButton(true);
        enableTopRightButton(true);
        enableBottomLeftButton(true);
        enableBottomRightButton(true);
        mainTopBar.setRightImageButtonDrawable(R.drawable.disk_file_new_dir);
    }
    
    @Override
    protected void onDestroy() {
        // The adapter is cleaned only if it was created.
        if(mFileListViewAdapter != null){
            mFileListViewAdapter.clean();
        }
        super.onDestroy();
    }
}
