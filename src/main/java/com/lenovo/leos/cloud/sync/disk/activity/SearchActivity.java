/*
 * Searches one cloud-disk folder by file name as the user types. The folder comes as a serialized
 * ExploreStack in EXTRA_SEARCH_PATH. One text button acts as "search" while a keyword is present
 * and as "cancel" when the box is empty, and the clear button's visibility records which mode is
 * active. Tapping a result opens DiskPreviewActivity for a result. If that returns a move
 * destination, a Job moves either the single file it names or the adapter's selection, then
 * reloads. mHasContentChanged gathers every reported change and is returned on cancel.
 */
package com.lenovo.leos.cloud.sync.disk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.AndroidBug5497Workaround;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.pipeline.IoJobStep;
import com.lenovo.leos.cloud.sync.common.pipeline.Job;
import com.lenovo.leos.cloud.sync.common.pipeline.NextStep;
import com.lenovo.leos.cloud.sync.common.pipeline.UiJobStep;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.disk.manager.DiskManager.Result;
import com.lenovo.leos.cloud.sync.disk.manager.impl.CloudDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.session.DirectoryState;
import com.lenovo.leos.cloud.sync.disk.session.ExploreStack;
import com.lenovo.leos.cloud.sync.disk.view.AutoManageFileListViewAdapter;
import com.lenovo.leos.cloud.sync.disk.view.FileListItemContext;
import com.lenovo.leos.cloud.sync.disk.view.FileListView;
import com.lenovo.leos.cloud.sync.disk.view.FileListViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends SyncReaperActivity {
    /**
     * Opens a preview of the tapped item. The preview gets a fresh one-entry ExploreStack as a
     * string, not the search folder's stack.
     */
    private FileListViewAdapter.OnFileItemClickListener mOnFileItemClickListener = new FileListViewAdapter.OnFileItemClickListener() {
        
        @Override
        public void onClick(FileListItemContext context) {
            Intent intent = new Intent();
            intent.setClass(SearchActivity.this, DiskPreviewActivity.class);
            intent.putExtra("extra_file_item", context.getFileItem());
            ExploreStack exploreStack = new ExploreStack();
            DirectoryState state = new DirectoryState();
            state.fileName = "";
            exploreStack.push(state);
            intent.putExtra("preview_explor_stack", exploreStack.writeToString());
            startActivityForResult(intent, REQUEST_CODE_PREVIEW);
        }
    };

    public static final String EXTRA_SEARCH_PATH = "EXTRA_SEARCH_PATH";
    /**
     * Request code 1024 for the preview activity.
     */
    private static final int REQUEST_CODE_PREVIEW = 1 << 10;

    private TextView mCancelView;
    private EditText mEditText;
    private FileListView mListView;
    private AutoManageFileListViewAdapter mFileListViewAdapter;
    private ExploreStack mExploreStack;
    private View mClearView;
    
    /**
     * Turns true after a successful move, or whenever the preview reports a change. It is returned
     * when the user leaves through cancel.
     */
    private boolean mHasContentChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_search_activity);
        AndroidBug5497Workaround.assistActivity(this, getStatusBarHeight());
        // Rebuilds the search folder from its serialized form. The adapter is built on this stack
        // in initListener.
        mExploreStack = ExploreStack.readFromString(getIntent().getStringExtra(EXTRA_SEARCH_PATH));
        initView();
        initListener();
    }

    private boolean shouldSearch() {
        // The clear button is visible exactly while the trimmed keyword is non-empty, because the
        // text watcher keeps the two in step.
        return mClearView.getVisibility() == View.VISIBLE;
    }

    private void initListener() {
        mFileListViewAdapter = new AutoManageFileListViewAdapter(mListView, CloudDiskMgrImpl.getInstance(), mExploreStack);
        mFileListViewAdapter.setOnFileItemClickListener(mOnFileItemClickListener);
        mCancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a keyword this button searches again; with an empty box it exits as a
                // cancel and passes the change flag.
                if (SearchActivity.this.shouldSearch()) {
                    search();
                } else {
                    Intent data = new Intent();
                    data.putExtra("EXTRA_DISK_CONTENT_CHANGE", mHasContentChanged);
                    setResult(RESULT_CANCELED, data);
                    finish();
                }
            }
        });
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is trimmed for this check only, so whitespace such as "  " counts as
                // empty and switches back to cancel mode.
                String keyWords = mEditText.getText().toString().trim();
                if (TextUtils.isEmpty(keyWords)) {
                    mCancelView.setText(R.string.lenovouser_btn_cancel);
                    mClearView.setVisibility(View.GONE);
                } else {
                    // The label and clear button change only on the empty-to-non-empty transition,
                    // but a search runs on every change.
                    if (!SearchActivity.this.shouldSearch()) {
                        mCancelView.setText(R.string.disk_search);
                        mClearView.setVisibility(View.VISIBLE);
                    }
                    search();
                }
            }
        });
        mClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with an empty keyword, which restores
                // cancel mode.
                mEditText.getText().clear();
            }
        });
    }

    private void search() {
        // The filter uses the untrimmed text, so leading and trailing spaces are part of the
        // query.
        mFileListViewAdapter.setFilterByFileName(mEditText.getText().toString());
        mFileListViewAdapter.reloadPage();
    }

    private void initView() {
        mCancelView = (TextView) findViewById(R.id.search_cancel);
        mEditText = (EditText) findViewById(R.id.search_content);
        mListView = (FileListView) findViewById(R.id.disk_file_list);
        mListView.initTipWrapper();
        mListView.getFileListViewTipWrapper().setNoItemText(R.string.disk_tip_search_no_result);
        mClearView = findViewById(R.id.search_clear);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No result data means nothing to move and no change to record.
        if(data == null)
         return;
        // A non-null destination means the user confirmed a target folder further down the chain.
        // MovePathSelectionActivity sets this extra only on OK.
        final String destination = data.getStringExtra("EXTRA_MOVE_DESTINATION");
        if(destination != null) {
            new Job().addFirstSetp(new NextStep<Object, Object>() {
                @Override
                public Object execute(Object obj) {
                    showProgressDialog(getString(R.string.disk_file_progress_content_move_file));
                    return null;
                }
            }, null).addNextStep(new IoJobStep<Object, Result<Object>>() {
                @Override
                public Result<Object> execute(Object obj) {
                    String currentDir = mExploreStack.toPathString();
                    List<String> paths = new ArrayList<String>();
                    // A single path from EXTRA_FILE_TO_MOVE wins. Otherwise each selected item
                    // becomes currentDir + "/" + name, for example "/a" and "b.txt" give
                    // "/a/b.txt".
                    if(data.hasExtra("EXTRA_FILE_TO_MOVE")) {
                        paths.add(data.getStringExtra("EXTRA_FILE_TO_MOVE"));
                    } else {
                        for(Object item : mFileListViewAdapter.getSelection()) {
                            paths.add(currentDir + "/" + ((FileListItemContext) item).getFileItem().getName());
                        }
                    }
                    // All collected paths are sent in one moveFile call with the same destination.
                    return CloudDiskMgrImpl.getInstance().moveFile(paths.toArray(new String[paths.size()]), destination);
                }
            }).addNextStep(new UiJobStep<Result<Object>, Object>() {
                @Override
                public Object execute(Result<Object> result) {
                    hideProgressDialog();
                    // On success the list is reloaded, and moved files drop out of the results.
                    if(result.resultCode == 0) {
                        toastSuccess();
                        mHasContentChanged = true;
                        mFileListViewAdapter.reloadPage();
                    } else {
                        toastFail(result.message);
                        // Even when the move fails, a change reported by the child, such as a
                        // folder it created, still triggers a reload and sets the flag.
                        if(data.getBooleanExtra("EXTRA_DISK_CONTENT_CHANGE", false)) {
                            mHasContentChanged = true;
                            mFileListViewAdapter.reloadPage();
                        }
                    }
                    return null;
                }
            }).beginJob();
            
        } else if(data.getBooleanExtra("EXTRA_DISK_CONTENT_CHANGE", false)) {
            mHasContentChanged = true;
            mFileListViewAdapter.reloadPage();
        }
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
    
    private void toastSuccess() {
        Toast.makeText(this, R.string.disk_file_tip_operation_success, Toast.LENGTH_SHORT).show();
    }
    
    private void toastFail() {
        Toast.makeText(this, R.string.disk_file_tip_operation_fail, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * A null message falls back to the plain fail text; otherwise the toast reads "fail
     * text,message".
     */
    private void toastFail(String msg) {
        if(msg == null) {
            toastFail();
        } else {
            Toast.makeText(this, String.format("%s,%s", getString(R.string.disk_file_tip_operation_fail), msg), Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    protected void onDestroy() {
        if(mFileListViewAdapter != null){
            // The adapter is cleaned only if it was created.
            mFileListViewAdapter.clean();
        }
        super.onDestroy();
    }
}
