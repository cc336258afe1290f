/*
 * Lets the user browse folders on the cloud disk, create a new folder in the current one, and save
 * the folder they are in as the upload path. onCreateBody rebuilds an ExploreStack from an intent
 * extra, builds the views, and binds an AutoManageFileListViewAdapter to the list view, the cloud
 * disk manager and that same stack. Tapping an item or pressing back calls the adapter, and then
 * the path bar is refreshed from mExploreStack. Creating a folder runs a three-step Job: show
 * progress, call createDirectory, then report the result and reload the list.
 */
package com.lenovo.leos.cloud.sync.disk.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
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
import com.lenovo.leos.cloud.sync.disk.manager.impl.CloudDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.session.DirectoryState;
import com.lenovo.leos.cloud.sync.disk.session.ExploreStack;
import com.lenovo.leos.cloud.sync.disk.util.DiskStorageUtil;
import com.lenovo.leos.cloud.sync.disk.view.AutoManageFileListViewAdapter;
import com.lenovo.leos.cloud.sync.disk.view.FileListItemContext;
import com.lenovo.leos.cloud.sync.disk.view.FileListView;
import com.lenovo.leos.cloud.sync.disk.view.FileListViewAdapter;

public class DiskSelectCloudDirActivity extends BaseActivity {
    private TextView mPath;
    private FileListView mListView;
    private AutoManageFileListViewAdapter mFileListViewAdapter;
    private CustomDialog editDialog;
    /**
     * Replaced in restoreExploreContext. The reference given to the adapter afterwards is the one
     * every later path read goes through.
     */
    private ExploreStack mExploreStack = new ExploreStack();

    /**
     * Intent extra key under which a caller passes an ExploreStack as a string.
     * restoreExploreContext parses it with ExploreStack.readFromString.
     */
    public static final String EXPLORE_SESSION_CONTENT_NAME_SELECT = "explore_session_content_name_select";

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        // Order matters here. restoreExploreContext reassigns mExploreStack, so the adapter built
        // in initFileListView must come after it to hold the same object. initFileListView also
        // needs mListView from initView, and updatePath needs mPath.
        setContentView(R.layout.v4_disk_select_cloud_dir);
        restoreExploreContext();
        initView();
        initFileListView();
        updatePath();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to directory navigation and is reported as handled. Other keys go to the superclass.
        if(KeyEvent.KEYCODE_BACK == keyCode) {
            onBackKeyDown();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared by the hardware back key and the top-left button. Below the root it steps back one
     * folder and refreshes the path bar; at the root it closes the screen.
     */
    private void onBackKeyDown() {
        if(!mExploreStack.isRootDir()) {
            mFileListViewAdapter.back();
            updatePath();
        } else {
            finish();
        }
    }

    private void initView() {
        setTitle(R.string.disk_select_upload_path_title);
        mPath = (TextView) findViewById(R.id.bar);

        mListView = (FileListView) findViewById(R.id.listview);
        mListView.initTipWrapper();

        // 处理返回键事件
        setOnClickTopLeftlistener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackKeyDown();
            }
        });

        initBottomBtn(getString(R.string.text_ok), mBottomClickListener);
        initTopRightImageButton(R.drawable.disk_file_new_dir, mAddNewFileListener);
    }

    private View.OnClickListener mAddNewFileListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // filenameMax is computed but never read.
            int filenameMax = mExploreStack.toPathString().length();
            // editDialog is kept so the positive-button handler can read the typed name from this
            // dialog's edit text.
            editDialog = DialogUtil.showInputDialog(DiskSelectCloudDirActivity.this, R.string.disk_new_directory_title,
                    DiskSelectCloudDirActivity.this.getString(R.string.disk_new_directory_hint),
                    newDialogClickListener, true);

        }
    };

    private View.OnClickListener mBottomClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Saves the same real-path string the path bar shows, so the user gets exactly what
            // they see, then closes.
            DiskStorageUtil.setUploadPath(mExploreStack.toRealPathString(true));
            finish();
        }
    };

    private DialogInterface.OnClickListener newDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The input dialog is dismissed for every button. Only the positive button goes on to
            // validate and create.
            DialogUtil.dismissDialog();
            if(DialogInterface.BUTTON_POSITIVE == which) {
                EditText filename = (EditText) editDialog.findViewById(R.id.lenovo_dialog_edit_text);
                String name = filename.getText().toString();
                // A name with irregular characters only shows a tip dialog whose OK button
                // dismisses it. No folder is created and the input dialog is not reopened.
                if(StringUtils.isFileNameContainsIrregularChar(name)){
                    DialogUtil.showTipDialog(DiskSelectCloudDirActivity.this,
                            getString(R.string.disk_file_delte_confirm_title),
                            getString(R.string.disk_tip_content_irregular_file_name),
                            getString(R.string.text_ok), null, false, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogUtil.dismissDialog();
                                }
                            });
                }else{
                    newDirectory(name);
                }
            }

        }
    };

    private void newDirectory(final String name) {
        // Empty names are rejected before any request is made. For example, "   " trims to "",
        // whose length is 0, so a toast is shown and nothing else happens.
        if(name == null || name.trim().length() <= 0) {
            Toast.makeText(this, R.string.disk_tip_create_dir_include_space, Toast.LENGTH_SHORT).show();
            return;
        }
        // The first step only shows the progress dialog and passes null on. The IO step makes the
        // disk call, and the UI step hides the progress, shows a toast and reloads.
        new Job().addFirstSetp(new NextStep<Object, Object>() {

            @Override
            public Object execute(Object input) {
                showProgressDialog(getString(R.string.disk_file_progress_content_new_dir));
                return null;
            }
        }, null).addNextStep(new IoJobStep<Object, DiskManager.Result<Object>>() {

            @Override
            public DiskManager.Result<Object> execute(Object input) {
                DiskManager diskMgr = CloudDiskMgrImpl.getInstance();
                // The path is read when the step runs. It uses toPathString, not the real-path
                // form shown in the bar, and is the parent that the new name is created under.
                String path = mExploreStack.toPathString();
                return diskMgr.createDirectory(path, name);
            }
        }).addNextStep(new UiJobStep<DiskManager.Result<Object>, Object>() {

            @Override
            public Object execute(DiskManager.Result<Object> result) {
                hideProgressDialog();
                // A resultCode of 0 means success. Any other code shows the failure text and the
                // server message joined by a comma, for example "<fail text>,<message>".
                if(result.resultCode == 0) {
                    Toast.makeText(DiskSelectCloudDirActivity.this,
                            R.string.disk_tip_create_dir_success,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(DiskSelectCloudDirActivity.this,
                            String.format("%s,%s",getString(R.string.disk_file_tip_operation_fail), result.message),
                            Toast.LENGTH_SHORT).show();
                }
                // The list reloads after failure as well as success, so it matches the server
                // either way.
                mFileListViewAdapter.reloadPage();
                return null;
            }

        }).beginJob();
    }

    private void showProgressDialog(String content) {
        DialogUtil.showAutoRunProgressBarDialog(this,
                getString(R.string.disk_file_progress_title),
                content,
                null,
                null, null, null, false, 0);
    }

    private void hideProgressDialog() {
        // DialogUtil.dismissDialog is the same call used for the input and tip dialogs.
        DialogUtil.dismissDialog();
    }

    private void toastSuccess() {
        Toast.makeText(this, R.string.disk_file_tip_operation_success, Toast.LENGTH_SHORT).show();
    }

    private void toastFail() {
        Toast.makeText(this, R.string.disk_file_tip_operation_fail, Toast.LENGTH_SHORT).show();
    }

    private void updatePath() {
        // Called after every enter or back so the bar follows the current stack.
        mPath.setText(mExploreStack.toRealPathString(true));
    }

    private boolean isListViewInitialized() {
        return mFileListViewAdapter != null && mFileListViewAdapter.isListViewInitialized();
    }

    private void restoreExploreContext() {
        DirectoryState rootDir = new DirectoryState();
        rootDir.fileName = "";
        mExploreStack.push(rootDir);
        String exploreStackStub = getIntent().getStringExtra(EXPLORE_SESSION_CONTENT_NAME_SELECT);
        // A missing or empty extra starts browsing from a new root stack. Otherwise the stack is
        // rebuilt from the string, which can open the screen inside a nested folder.
        if(TextUtils.isEmpty(exploreStackStub)) {
            mExploreStack = ExploreStack.createRootDir();
        } else {
            mExploreStack = ExploreStack.readFromString(exploreStackStub);
        }
    }

    private void initFileListView() {
        mFileListViewAdapter = new AutoManageFileListViewAdapter(mListView, CloudDiskMgrImpl.getInstance(),
                mExploreStack);
        mFileListViewAdapter.setFilterType(1);
        // Tapping an item enters it by name and refreshes the path bar.
        mFileListViewAdapter.setOnFileItemClickListener(new FileListViewAdapter.OnFileItemClickListener() {

            @Override
            public void onClick(FileListItemContext itemContext) {
                String dirName = itemContext.getFileItem().getName();
                mFileListViewAdapter.enter(dirName);
                updatePath();
            }
        });
        mFileListViewAdapter.reloadPage();
    }

    @Override
    protected void onDestroy() {
        // The adapter is assigned only in initFileListView, so it is null-checked before being
        // cleaned.
        if (mFileListViewAdapter != null) {
            mFileListViewAdapter.clean();
        }
        super.onDestroy();
    }
}
