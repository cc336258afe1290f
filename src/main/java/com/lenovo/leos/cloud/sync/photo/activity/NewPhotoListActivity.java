/*
 * Lists local photos grouped by album in an always-expanded list. initView finds the list and
 * calls display(), which shows a loading view and queries the album list on a new thread. The
 * worker then signals mHandler, which binds the adapter or shows the empty view on the main
 * thread.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.photo.view.NewSelectablePhotoListAdapter;
import com.lenovo.leos.cloud.sync.photo.view.PhotoBackupCompnent;

import java.util.List;

public class NewPhotoListActivity extends BaseActivity {

    private PhotoBackupCompnent imageList;
    private NewSelectablePhotoListAdapter imagesAdapter;
    private MediaQueryTask localQueryTask;
    private ImageLoadTask imageLoadTask;
    private List<Album> albums;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there.
     * That lets it touch the views that the worker thread fills albums for.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (albums != null && albums.size() > 0) {
                // The adapter is built once and reused on later displays. It captures the two
                // tasks as they are at that moment.
                if (imagesAdapter == null) {
                    imagesAdapter = new NewSelectablePhotoListAdapter(NewPhotoListActivity.this, localQueryTask,
                            imageLoadTask, false);
                }
                imagesAdapter.setDefaultColumns(getResources().getInteger(R.integer.photo_main_columns));
                imagesAdapter.setGroupData(albums);
                imagesAdapter.setChoosers(ChooserUtils.getChoosers());
                imageList.setListAdapter(imagesAdapter);
                imageList.setOnScrollListener(imagesAdapter);
                // Opens every group by index, so each album's photos show without the user
                // expanding anything.
                for(int i=0;i<albums.size();i++){
                    imageList.expandGroup(i);
                }
                imageList.displayForHasPhotos();
            } else {
                // A null or empty album list shows the no-photos view.
                imageList.displayForNullPhotos();
            }
        };
    };

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_new_photo_list);
        initView();
        // These tasks are assigned after initView has already started the query. That is still in
        // time because the adapter that reads them is only created in the handler, which runs on
        // the main thread after onCreateBody returns.
        imageLoadTask = TaskFactory.getLocalImageLoadTask(this);
        localQueryTask = TaskFactory.getLocalMediaQueryTask(this);
    }

    protected void display() {
        imageList.displayLoadingView();
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                // albums is written here on the worker thread and read in handleMessage after the
                // message arrives.
                albums = LocalMediaManagerImpl.getInstance().getNewTimelineAlbumList();
                mHandler.sendEmptyMessage(0);
            }
        });
    }

    protected void initView() {
        setTitle(R.string.new_photo_list_title);
        imageList = (PhotoBackupCompnent) findViewById(R.id.photo_backup_compnent);
        imageList.disableListExpandable();
        display();
    }
}
