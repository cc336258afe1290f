/*
 * Shows the user's cloud photo albums: a grid of folder albums, a row of intelligent albums and a
 * "time album" card whose cover images play in turn. initView fetches an activity-scoped
 * PhotoViewModel and observes five LiveData streams: the cloud album list, the intelligent albums,
 * and the results of create, rename and delete. Those callbacks update the shared mAlbums list,
 * the adapter and the visibility of each section. Album edits run from the grid's context menu
 * through dialogs, whose button events come back via @DialogEvent anchors. onConfirmed checks the
 * input and startOperation calls the view model. The TimeAlbumPlayHelper in helper is stopped and
 * rebuilt across resume, pause and new data.
 */
package com.lenovo.leos.cloud.sync.photo.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.IntelligentAlbums;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimeAlbum;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimePhotoCover;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimePhotoInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.UIv5.util.V4InputDialogFragment;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.activity.LoginPopWindow;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.constants.AppConstants;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.photo.activity.CloudGridActivity;
import com.lenovo.leos.cloud.sync.photo.activity.PhotoCloudActivity;
import com.lenovo.leos.cloud.sync.photo.activity.PhotosBackupActivity;
import com.lenovo.leos.cloud.sync.photo.model.PhotoRepository;
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.photo.util.TimeAlbumPlayHelper;
import com.lenovo.leos.cloud.sync.photo.util.checksum.AutoImageChecksumFactory;
import com.lenovo.leos.cloud.sync.photo.view.CommonContainerView;
import com.lenovo.leos.cloud.sync.photo.view.PhotoGridView;
import com.lenovo.leos.cloud.sync.photo.view.PhotoIntelligentAlbumView;
import com.lenovo.leos.cloud.sync.photo.view.V6EditGridViewAdapter;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class PhotoManagerFragment extends BaseFragment implements ISupportPageReport, View.OnClickListener{

    /**
     * Request code for opening an album in PhotoCloudActivity from onGridItemClickListener.
     */
    final public static int REQUEST_CODE_CLICK_ALBUM = 3;

    private PhotoViewModel viewModel;
    private PhotoGridView cloudGridView;
    private V6EditGridViewAdapter adapter;
    /**
     * Working copy of the cloud albums from the last successful load. Create, rename and delete
     * results edit it in place and push it back into the adapter, so the grid changes without a
     * full reload. It stays null until the first non-empty load.
     */
    private List<Album> mAlbums;
    private CommonContainerView mContainer;

    private TextView albumNumber;
    private TextView albumNumberSub;
    /**
     * Time of the last click accepted by isDoubleClick, in milliseconds since the epoch. It starts
     * at zero, so the first click is never treated as a double click.
     */
    private Long lastClickTime = 0L;
    private ImageView timeAlbumPlay;
    private ImageView timeAlbumPlayOne;
    private RelativeLayout albumLayout;
    private TextView firstTitle;
    private TextView secondTitle;
    private TextView timeAlbumNumber;
    private TextView timeAlbumNumberSub;
    private LinearLayout timeAlbumShowMoreLayout;
    private LinearLayout showCloudAlbumLayout;


    /**
     * Cover thumbnails of the first time album, kept so that onResume and startPlay can rebuild
     * the play helper with the same images.
     */
    List<TimePhotoCover> covers = null;
    private View timeAlbumLayout;
    /**
     * Time album data from the last successful cloud album load. onResume reads it to decide
     * whether to show the time album card again.
     */
    private TimePhotoInfo photoInfo;
    /**
     * Origin time string of the first time album. It is used to build titles, the single-album web
     * URL and the report labels.
     */
    private String date;
    /**
     * Plays the time album covers. It is replaced rather than restarted, and the old instance is
     * always stopped before a new one is built.
     */
    private TimeAlbumPlayHelper helper;
    private PhotoIntelligentAlbumView mIntelligentAlbumView;
    /**
     * Set once the time album display has been reported. onResume clears it, so the report fires
     * at most once per resume.
     */
    private boolean mTimeAlbumDisplayReportFlag;
    private String mDisplayTimeAlbumTitle;

    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v55_photo_cloud_layout, container, false);
    }

    /**
     * The view model comes from Koin with requireActivity() as its owner, so other fragments of
     * the same activity share it. Observers are bound to the view lifecycle, so they stop when the
     * view is destroyed.
     */
    @Override
    protected void initView(View v) {

        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), requireActivity(),
                JvmClassMappingKt.getKotlinClass(PhotoViewModel.class), null, null);
        viewModel.getCloudAlbums().observe(getViewLifecycleOwner(), this::onGetCloudAlbums);
        viewModel.getIntelligentAlbums().observe(getViewLifecycleOwner(), this::onGetIntelligentAlbums);
        viewModel.getCreateAlbum().observe(getViewLifecycleOwner(), this::onCreateAlbumResult);
        viewModel.getRenameAlbum().observe(getViewLifecycleOwner(), this::onUpdateAlbumResult);
        viewModel.getDeleteAlbum().observe(getViewLifecycleOwner(), this::onDeleteAlbumResult);

        ImageLoadTask cloudImageLoadTask = TaskFactory.getCloudImageLoadTask(getActivity());
        cloudGridView = v.findViewById(R.id.cloud_gridLayout);
        // Each grid cell carries its ViewHolder as the view tag. The adapter's special "add album"
        // entry opens the create dialog, and any other album opens its contents.
        cloudGridView.getGridView().setOnItemClickListener((parent, v1, pos, id) -> {
            V6EditGridViewAdapter.ViewHolder holder = (V6EditGridViewAdapter.ViewHolder) v1.getTag();
            if (holder.album != null) {
                if (V6EditGridViewAdapter.isAddAlbum(holder.album)) {
                    onCreateAlbum();
                } else {
                    onGridItemClickListener.onClickListener(holder.album);
                }
            }
        });

        // Long-pressing a grid cell opens the rename/delete menu built in onCreateContextMenu.
        registerForContextMenu(cloudGridView.getGridView());

        mContainer = v.findViewById(R.id.container_view);
        albumNumber = v.findViewById(R.id.album_number);
        albumNumberSub = v.findViewById(R.id.album_number_sub);
        TextView albumShowMore = v.findViewById(R.id.album_show_more);
        albumShowMore.setOnClickListener(this);

        v.findViewById(R.id.time_image_layout).setOnClickListener(this);
        timeAlbumPlay = v.findViewById(R.id.time_image);
        timeAlbumPlayOne = v.findViewById(R.id.time_image_one);
        v.findViewById(R.id.time_album_layout).setOnClickListener(this);
        albumLayout = v.findViewById(R.id.album_layout);
        firstTitle = v.findViewById(R.id.first_title);
        secondTitle = v.findViewById(R.id.second_title);
        timeAlbumNumber = v.findViewById(R.id.time_album_number);
        timeAlbumNumberSub = v.findViewById(R.id.time_album_number_sub);
        timeAlbumShowMoreLayout = v.findViewById(R.id.time_show_more_layout);
        showCloudAlbumLayout = v.findViewById(R.id.cloud_photo_show_more_layout);

        cloudGridView.setFocusable(false);

        mContainer.setOnNetErrorBtnClickListener(new CommonContainerView.OnNetErrorClickListener() {
            @Override
            public void onNetSet() {
                NetworksUtil.opentNetworkSettingActivity(getActivity());

            }

            @Override
            public void onNetRefresh() {
                PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
                boolean isSyncStatus = SettingTools.readBoolean("system_paramter_get", false);
                if (!BackgroundDataTools.isNeedConfirm()) {
                    if(isSyncStatus){
                        display();
                    }
                }
            }
        });

        // The adapter starts with an empty list. It is filled by onGetCloudAlbums once the view
        // model delivers data.
        List<Album> list = new ArrayList<>();
        adapter = new V6EditGridViewAdapter(getActivity(), list, cloudImageLoadTask, null, false);
        cloudGridView.setAdapter(adapter);
        cloudGridView.setQueryTask(null);

        // The first load happens only if background data needs no user confirmation and the
        // "system_paramter_get" flag is set. Otherwise the container stays as it is until a
        // refresh.
        boolean isSyncStatus = SettingTools.readBoolean("system_paramter_get", false);
        if (!BackgroundDataTools.isNeedConfirm()) {
            if(isSyncStatus){
                display();
            }
        }

        // These two views must be assigned before adjustPadView, because it calls
        // setTimeAlbumVisible, which uses both.
        mIntelligentAlbumView = v.findViewById(R.id.intelligentAlbumView);
        timeAlbumLayout = v.findViewById(R.id.time_album_view);

        adjustPadView(v);
    }

    /**
     * Shows or hides the time album card. On large devices (the main_extra_content integer is 1)
     * the card shares the row with the grids. So when it is visible both grids drop to 3 columns
     * with no side margin. When it is hidden they widen to 6 columns with the
     * photo_manager_content_grid_other_inner margin. Other devices only change visibility.
     */
    private void setTimeAlbumVisible(boolean visible) {

        timeAlbumLayout.setVisibility(visible? View.VISIBLE: View.GONE);

        boolean isLargeDevice = getResources().getInteger(R.integer.main_extra_content) == 1;
        if(isLargeDevice) {
            if(visible) {
                cloudGridView.setNumColumns(3);
                cloudGridView.setGridViewMarginHorizontal(0);
                mIntelligentAlbumView.setNumColumns(3);
                mIntelligentAlbumView.setGridViewMarginHorizontal(0);
            } else {
                int gridViewMarginHorizontal = getResources().getDimensionPixelSize(R.dimen.photo_manager_content_grid_other_inner);
                cloudGridView.setNumColumns(6);
                cloudGridView.setGridViewMarginHorizontal(gridViewMarginHorizontal);
                mIntelligentAlbumView.setNumColumns(6);
                mIntelligentAlbumView.setGridViewMarginHorizontal(gridViewMarginHorizontal);
            }
        }
    }



    private V6EditGridViewAdapter.OnGridItemClickListener onGridItemClickListener = new V6EditGridViewAdapter.OnGridItemClickListener() {

        @Override
        public void onClickListener(final Album album) {
            // Empty albums are rejected with a toast before any tracking or navigation.
            if (album.getImagesCount() == 0) { //空相册不许看
                ToastUtil.showMessage(getActivity(), R.string.photo_album_nodata);
                return;
            }

            // Video and photo albums are tracked as different events. For photo albums the album
            // name is sent as well.
            if (isVideoAlbum(album)) {
                V5TraceEx.INSTANCE.clickEventPhoto("PhotoAlbum_N",
                        "Click_Video","0",null,"6");
            } else {
                V5TraceEx.INSTANCE.clickEvent("__PHOTO__",
                        "PhotoAlbum_N", "Click_Photo","0", album.albumName, String.valueOf(6));
            }

            // The album is handed over through CloudAlbumHolder rather than the Intent. It is set
            // just before the activity starts, and only when the click is not within 500 ms of the
            // previous one.
            if(!isDoubleClick()){
                Intent intent = new Intent(getActivity(), PhotoCloudActivity.class);
                CloudAlbumHolder.setCurrentAlbum(album);
                startActivityForResult(intent, REQUEST_CODE_CLICK_ALBUM);
            }
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // Item ids 1 (rename) and 2 (delete) are the ids onContextItemSelected switches on.
        menu.add(0, 1, 0, R.string.photo_album_rename);
        menu.add(0, 2, 1, R.string.photo_dialog_delete_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The long-pressed cell's ViewHolder comes from the menu info's target view. Its album
            // is stored as the adapter's current album, and onRenameAlbum and startOperation then
            // read it back through getSelectedAlbum.
            case 1:
                AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                V6EditGridViewAdapter.ViewHolder holder = (V6EditGridViewAdapter.ViewHolder) mi.targetView.getTag();
                adapter.setCurAlbum(holder.album);
                onRenameAlbum();
                return true;
            case 2:
                AdapterView.AdapterContextMenuInfo mi2 = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                V6EditGridViewAdapter.ViewHolder holder2 = (V6EditGridViewAdapter.ViewHolder) mi2.targetView.getTag();
                adapter.setCurAlbum(holder2.album);
                onDeleteAlbum();
                return true;
            default:
                return super.onContextItemSelected(item);
        }

    }

    /**
     * On large devices the time album view is moved out of its layout parent and added to
     * content_view with weight 1, so it sits beside the album grids. The card always starts hidden
     * and is shown once time album data arrives.
     */
    private void adjustPadView(View v) {
        boolean isLargeDevice = getResources().getInteger(R.integer.main_extra_content) == 1;
        if (isLargeDevice) {
            LinearLayout timeAlbumLayout = v.findViewById(R.id.time_album_view);
            LinearLayout contentView = v.findViewById(R.id.content_view);
            LinearLayout parent = (LinearLayout) timeAlbumLayout.getParent();
            parent.removeView(timeAlbumLayout);
            LinearLayout.LayoutParams timeAlbumLp = (LinearLayout.LayoutParams) timeAlbumLayout.getLayoutParams();
            timeAlbumLp.weight = 1.0f;
            contentView.addView(timeAlbumLayout, timeAlbumLp);
        }
        setTimeAlbumVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyFolderAlbumDataChanged();

        if(photoInfo != null && photoInfo.getTimeAlbums() != null && photoInfo.getTimeAlbums().size() > 0) {
            setTimeAlbumVisible(true);
        }

        if(helper != null) {
            helper.stopPlay();

            if(timeAlbumPlay != null && timeAlbumPlayOne != null) {
                helper = new TimeAlbumPlayHelper(covers, timeAlbumPlay, timeAlbumPlayOne, getActivity());
                helper.startPlay();
            }
        }

        mTimeAlbumDisplayReportFlag = false;
    }

    private void controlLookAllCloudAlbumsEntrance(){
        // The "show all" entrance appears only when there are more albums than
        // V6EditGridViewAdapter.LIMIT_COLUMNS and the adapter shows fewer than the full list. For
        // example, with a limit of 5, 8 albums and 5 shown, it becomes visible.
        if(mAlbums != null && mAlbums.size() > V6EditGridViewAdapter.LIMIT_COLUMNS && adapter.getCount() < mAlbums.size()){
            showCloudAlbumLayout.setVisibility(View.VISIBLE);
        } else {
            showCloudAlbumLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.time_album_layout:
                showAllTimeAlbumWeb();
                break;
            case R.id.time_image_layout:
                showOneTimeAlbumWeb();
            break;
            case R.id.album_show_more:
                showAllAlbum();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(helper != null) {
            helper.stopPlay();
        }
    }

    /**
     * Opens the all-time-albums web page only when there is more than one time album. The click is
     * tracked in either case.
     */
    private void showAllTimeAlbumWeb() {
        if (photoInfo != null && photoInfo.getCount() > 1) {
            Bundle bundle = new Bundle();
            bundle.putString("realType", "photo");
            IntentUtil.onClickGoTarget(getActivity(), Config.getTimeAllAlbumUrl(), bundle);
        }
        V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum_N", "More_TimeAlbum",
                null, null, null);
    }

    /**
     * Opens the page for the displayed time album by appending the stored date string to the base
     * URL. Double clicks are ignored, and the tracking label combines the main title and the date.
     */
    private void showOneTimeAlbumWeb() {
        if(!isDoubleClick()){
            if (!StringUtils.isEmptyOrNull(date)) {
                Bundle bundle = new Bundle();
                bundle.putString("realType", "photo");
                IntentUtil.onClickGoTarget(getActivity(), Config.getTimeAlbumUrl() + date, bundle);
            }
            V5TraceEx.INSTANCE.clickEventPhoto("PhotoAlbum_N",
                    "Click_Photo","0",
                    "TimeAlbum_" + mDisplayTimeAlbumTitle  + "_" + date, null);
        }
    }


    /**
     * A successful but empty result shows the empty page and hides both album sections. Otherwise
     * the list is copied into mAlbums, the content view is shown, and the adapter is told whether
     * a time album with a positive count exists. Then the folder grid and the time card are
     * refreshed. Any non-success result shows the error view.
     */
    private void onGetCloudAlbums(Result<PhotoRepository.CloudAlbum> result) {
        if (result instanceof Result.Success) {
            PhotoRepository.CloudAlbum albums =((Result.Success<PhotoRepository.CloudAlbum>) result).getData();
            if (albums == null || albums.getAlbums() == null || albums.getAlbums().isEmpty()) {
                displayEmptyView();
                albumLayout.setVisibility(View.GONE);
                setTimeAlbumVisible(false);
                return;
            }

            mAlbums = new ArrayList<>();
            mAlbums.addAll(albums.getAlbums());
            adapter.setAlbumList(mAlbums, true);
            mContainer.displayContentView();
            cloudGridView.displayForDisappear();
            photoInfo = albums.getTimeAlbum();
            albumLayout.setVisibility(View.VISIBLE);
            if (photoInfo != null && photoInfo.getCount() > 0) {
                adapter.setHasTimeAlbum(true);
            } else {
                adapter.setHasTimeAlbum(false);
            }
            notifyFolderAlbumDataChanged();
            showTimeView(photoInfo);

        } else  {
            mContainer.displayForException();
            albumLayout.setVisibility(View.GONE);
            setTimeAlbumVisible(false);
        }
    }

    /**
     * Only Success results are handled; other results leave the intelligent album view as it is.
     * Its visibility is set here, and notifyFolderAlbumDataChanged then reads that visibility to
     * update the folder adapter.
     */
    private void onGetIntelligentAlbums(Result<IntelligentAlbums> result) {
        if (result instanceof Result.Success) {
            IntelligentAlbums intelligentAlbums =((Result.Success<IntelligentAlbums>) result).getData();
            if(intelligentAlbums == null || intelligentAlbums.getAlbums() == null || intelligentAlbums.getAlbums().size() <= 0){
                mIntelligentAlbumView.setVisibility(View.GONE);
            } else {
                mIntelligentAlbumView.setVisibility(View.VISIBLE);
                mIntelligentAlbumView.setData(intelligentAlbums);
                intelligentAlbumContentShowReport(intelligentAlbums);
            }
            notifyFolderAlbumDataChanged();
        }
    }

    /**
     * Puts the container into its loading state and starts both loads. The results arrive through
     * the observers registered in initView.
     */
    public void display() {
        mContainer.displayLoadingView();
        viewModel.loadCloudAlbums();
        viewModel.loadIntelligentAlbums();
    }

    /**
     * Builds a "title:count" entry for each intelligent album, joined by semicolons with no
     * trailing separator. A null thumbnail list counts as 0. For example, two albums "A" with 3
     * thumbnails and "B" with none give "A:3;B:0".
     */
    private void intelligentAlbumContentShowReport(IntelligentAlbums intelligentAlbums) {
        if(intelligentAlbums != null && intelligentAlbums.getAlbums() != null && intelligentAlbums.getAlbums().size() > 0){
            List<IntelligentAlbums.IntelligentAlbum> intelligentAlbumList = intelligentAlbums.getAlbums();
            StringBuilder infoBuilder = new StringBuilder();
            int lenght = intelligentAlbumList.size();
            for(int i = 0; i < lenght; i++){
                IntelligentAlbums.IntelligentAlbum album = intelligentAlbumList.get(i);
                infoBuilder.append(album.getTitle());
                infoBuilder.append(":");
                infoBuilder.append(album.getThumbnails() == null ? 0 : album.getThumbnails().size());
                if(i < (lenght - 1)){
                    infoBuilder.append(";");
                }
            }
            LogUtil.d("PhotoManagerFragment", " intelligentAlbum >>> infoBuilder : "+ infoBuilder.toString());
            V5TraceEx.INSTANCE.contentShowEventWithTab("PhotoAlbum_N",
                    "Album","Album_AI", infoBuilder.toString(), null);
        }
    }

    /**
     * The adapter's intelligent-album flag follows the intelligent view's current visibility.
     * notifyDataSetChanged is called only when that view is visible. Afterwards the "show all"
     * entrance and the album count are recalculated from mAlbums.
     */
    private void notifyFolderAlbumDataChanged(){
        if(mIntelligentAlbumView.getVisibility() == View.VISIBLE) {
            adapter.setHasIntelligentAlbum(true);
            adapter.notifyDataSetChanged();
        } else {
            adapter.setHasIntelligentAlbum(false);
        }
        controlLookAllCloudAlbumsEntrance();
        showAlbumNumber(mAlbums);
    }

    private void showTimeView(TimePhotoInfo info) {
        // Nothing is drawn if the fragment is detached, because the title code below uses
        // getString.
        if(info == null || !isAdded()) {
            setTimeAlbumVisible(false);
            return;
        }

        List<TimeAlbum> timeAlbums = info.getTimeAlbums();
        if (timeAlbums != null && timeAlbums.size() > 0) {

            // Only the first time album is shown: its covers, titles, location and date.
            covers = timeAlbums.get(0).getThumbnails();
            mDisplayTimeAlbumTitle = timeAlbums.get(0).getMainTitle();
            String location = timeAlbums.get(0).getLocation();
            date = timeAlbums.get(0).getOriginTime();
            String first = timeAlbums.get(0).getFirstTitle();
            String second = timeAlbums.get(0).getSecondTitle();

            // The title uses the first of these that is present. It is the explicit first and
            // second titles, or the main title with date and location joined, or a title built
            // from the date alone.
            if (!StringUtils.isEmptyOrNull(first)) {
                firstTitle.setText(first);
                secondTitle.setText(second);
            } else if (!StringUtils.isEmptyOrNull(mDisplayTimeAlbumTitle)) {
                firstTitle.setText(mDisplayTimeAlbumTitle);

                String title2 = "";
                if (!StringUtils.isEmptyOrNull(date)) {
                    title2 += date;
                }
                if (!StringUtils.isEmptyOrNull(location)) {
                    title2 += location;
                }
                secondTitle.setText(title2);

            } else if (!StringUtils.isEmptyOrNull(date)) {
                // The date is split on dots into year, month and day parts, and a single leading
                // zero is dropped from month and day. For example, parts "07" and "09" become "7"
                // and "9". With a location, the full year-month-day goes on the first line and the
                // location on the second. Without one, month-day goes first and the year second.
                String[] dateArr = date.split("\\.");
                String month = dateArr[1];
                if (month.startsWith("0") && month.length() > 1) {
                    month = month.substring(1, month.length());
                }
                String day = dateArr[2];
                if (day.startsWith("0") && day.length() > 1) {
                    day = day.substring(1, day.length());
                }

                if (!StringUtils.isEmptyOrNull(location)) {
                    firstTitle.setText(String.format("%s%s%s%s%s%s",
                            dateArr[0], getString(R.string.v61_year), month, getString(R.string.v61_month), day, getString(R.string.v61_day)));
                    secondTitle.setText(location);
                } else {
                    firstTitle.setText(String.format("%s%s%s%s",
                            month, getString(R.string.v61_month), day, getString(R.string.v61_day)));
                    secondTitle.setText(String.format("%s%s",
                            dateArr[0], getString(R.string.v61_year)));
                }
            }

            // The count suffix and the "show more" row appear only for more than one time album. A
            // single album shows just the card and its label.
            if (info.getCount() > 0) {
                setTimeAlbumVisible(true);
                timeAlbumNumber.setVisibility(View.VISIBLE);

                String subTitle = getString(R.string.V61_time_album);
                if (info.getCount() > 1) {
                    timeAlbumNumberSub.setVisibility(View.VISIBLE);
                    timeAlbumNumberSub.setText("( " + info.getCount() + " )");
                }

                timeAlbumNumber.setText(subTitle);
                if (info.getCount() > 1) {
                    timeAlbumShowMoreLayout.setVisibility(View.VISIBLE);
                } else {
                    timeAlbumShowMoreLayout.setVisibility(View.GONE);
                }
            }

            // The previous helper is stopped before it is replaced, so two helpers never play into
            // the same image views.
            if(helper != null) {
                helper.stopPlay();
            }

            helper = new TimeAlbumPlayHelper(covers, timeAlbumPlay, timeAlbumPlayOne, getActivity());
            helper.startPlay();
        } else {
            setTimeAlbumVisible(false);
        }
    }

    /**
     * Called when the host's page selection lands on this fragment. It reports the time album
     * display at most once until the next onResume.
     */
    public void onPageSelected() {
        if(!mTimeAlbumDisplayReportFlag) {
            timeAlbumDisplayReport();
        }
    }

    /**
     * Reports only while the time album card is visible, and sets the flag only when a report is
     * actually sent.
     */
    public void timeAlbumDisplayReport() {
        //上报时间线显示
        if(timeAlbumLayout != null && timeAlbumLayout.getVisibility() == View.VISIBLE) {
            mTimeAlbumDisplayReportFlag = true;
            V5TraceEx.INSTANCE.contentShowEventWithTab("PhotoAlbum_N",
                    "TimeAlbum",null, mDisplayTimeAlbumTitle + "_" + date, String.valueOf(6));
        }
    }

    @Override
    public void showCheckAllButton() {
        // Sets up the host activity's top bar: album title, no right button, a back arrow, and the
        // task and more buttons.
        context.setTitle(getString(R.string.v6_photo_album));
        context.showV6RightBtn(false);
        context.getTopV6LeftButton().setImageDrawable(context.getResources().getDrawable(R.drawable.pt_left_arrow_selector));
        context.showTopV6TaskAndMoreButton(true);

    }

    private void showInputDialog(int which, String val) {
        String title = "";
        switch (which) {
            case 0:
                title = getString(R.string.photo_create_title);
                break;
            case 1:
                title = getString(R.string.photo_album_rename);
                break;
            default:
                break;
        }

        Bundle args = new DialogHelper.ArgsBuilder()
                .title(title)
                .inputHint(getString(R.string.dialog_edit_hint))
                .inputDefault(val)
                .positiveBtn(getString(R.string.exit_dialog_confirm))
                .negativeBtn(getString(R.string.exit_dialog_cancel))
                .cancelable(false)
                .anchor("User_Input")
                .build();

        args.putInt("State", which);
        showDialog(new V4InputDialogFragment(), args);

    }

    public void onCreateAlbum() { //新建相册
        showInputDialog(0, null);
    }

    /**
     * Rename needs an album chosen from the context menu first. Its current name is used as the
     * default input.
     */
    public void onRenameAlbum() {
        if (adapter != null && adapter.getSelectedAlbum() != null) {
            showInputDialog(1, adapter.getSelectedAlbum().albumName);
        }
    }

    /**
     * The delete confirmation uses the "DELETE" anchor, so its buttons are handled by
     * onDeleteConfirmed.
     */
    public void onDeleteAlbum() {
        Bundle args = new DialogHelper.ArgsBuilder()
                .title(getString(R.string.photo_album_delete))
                .message(Html.fromHtml(getString(R.string.v53_photo_album_delete_all)))
                .positiveBtn(getString(R.string.exit_dialog_confirm))
                .negativeBtn(getString(R.string.exit_dialog_cancel))
                .cancelable(false)
                .gravity(Gravity.CENTER)
                .btnStyle(4)
                .anchor("DELETE")
                .build();

        showTipDialog(args);
    }

    @DialogEvent(anchor="DELETE")
    void onDeleteConfirmed(DialogFragment fragment, int which) {
        fragment.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            onConfirmed(2, null);
        }
    }

    @DialogEvent(anchor="User_Input")
    void onInputDialogConfirmed(DialogFragment fragment, int which) {
        fragment.dismiss();
        String anchor = "User_Input";
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The typed name is read from the dialog arguments under the same "User_Input" key as
            // the anchor.
            String name = fragment.requireArguments().getString(anchor);
            onConfirmed(fragment.requireArguments().getInt("State"), name);
        }
    }

    /**
     * Create (0) and rename (1) are checked in order: empty name, more than 20 characters, then a
     * duplicate name in the adapter. Each failure shows a toast and breaks out. A name that passes
     * falls through into default and runs startOperation. For example, a 21-character name stops
     * at the length check.
     */
    private void onConfirmed(int type, String name) {
        switch (type) {
            case 0:
            case 1:
                if ("".equals(name)) {
                    ToastUtil.showMessage(getActivity(), R.string.photo_album_name_not_be_null);
                    break;
                }
                if (!TextUtils.isEmpty(name) && name.length() > 20) {
                    ToastUtil.showMessage(getActivity(), R.string.dialog_edit_hint);
                    break;
                }
                if (adapter.findAlbum(name)) {
                    ToastUtil.showMessage(getActivity(), R.string.photo_album_name_dup);
                    break;
                }
            default:
                startOperation(type, name);
                break;
        }
    }

    private void startOperation(int type, String albumName) {
        // The selected album is read for rename and delete. Create ignores it and builds a new
        // Album holding only the name.
        Album curAlbum = adapter.getSelectedAlbum();
        switch (type) {
            case 0: {
                // 创建相册
                Album newAlbum = new Album();
                newAlbum.albumName = albumName;
                viewModel.createAlbum(newAlbum);
            }
            break;
            case 1: {
                // 重命名相册
                if (curAlbum != null) {
                    // The rename is sent on a clone, so the album held by mAlbums and the adapter
                    // is not renamed until onUpdateAlbumResult succeeds.
                    Album newAlbum = Album.clone(curAlbum);
                    newAlbum.albumName = albumName;
                    viewModel.updateAlbum(newAlbum);
                }
            }
            break;
            case 2: {
                // 删除相册
                if (curAlbum != null) {
                    V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum_N",
                            "DP_Album",null,String.valueOf(curAlbum.getTotalImageCount()),null);
                    V5TraceEx.INSTANCE.performanceEvent("PhotoAlbum_N", "Start_de",
                            curAlbum.albumName,null,null,null,null,null,
                            null,"1",null, String.valueOf(6));
                    viewModel.deleteAlbum(curAlbum.albumId);
                }
            }
            break;
        }

        // Both the recycle-bin and cloud photo preloads are marked dirty after every operation,
        // including when no album was selected.
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_RECYCLE_PHOTO");
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
    }

    /**
     * Configures the container's empty page and points its button at mEmptyBtnClickListener.
     */
    private void displayEmptyView() {
        mContainer.displayEmptyView(true).setEmptyIcon(R.drawable.pic_empty_photo).
                setEmptyTips(this.context.getString(R.string.v55_photo_empty_page_title)).
                setEmptySubTips(this.context.getString(R.string.v55_photo_empty_page_tips)).
                setEmptyBtnText(this.context.getString(R.string.v55_photo_empty_page_btn_text)).
                setOnEmptyBtnClickListener(mEmptyBtnClickListener);
    }

    private View.OnClickListener mEmptyBtnClickListener = new View.OnClickListener (){

        @Override
        public void onClick(View v) {
            // Users who are not logged in get the login window with type 11. Users who are logged
            // in go to the backup screen.
            if(!LsfWrapper.isUserLogin()){
                Intent intent = new Intent(context, LoginPopWindow.class);
                intent.putExtra("type", 11);
                startActivity(intent);
            }else{
                Intent intent = new Intent(context, PhotosBackupActivity.class);
                startActivity(intent);

            }
        }};

    /**
     * On success the new album is appended to mAlbums and the adapter, a toast confirms it, and
     * the view model reloads its data. Afterwards the create LiveData gets a fresh observer in the
     * order described below, in both the success and failure paths.
     */
    private void onCreateAlbumResult(Result<Album> result) {
        String operate = getString(R.string.photo_album_operate_create);
        if (result instanceof Result.Success) {
            Album newAlbum = ((Result.Success<Album>) result).getData();
            ToastUtil.showMessage(getActivity(), getString(R.string.photo_album_operate_success, operate));
            mAlbums.add(newAlbum);
            adapter.setAlbumList(mAlbums, true);

            viewModel.loadData();
        } else  {
            ToastUtil.showMessage(getActivity(), getString(R.string.photo_album_operate_failed, operate));
        }
        // Order matters here: remove the observers, reset the version, then observe again. The new
        // observer is bound to the view lifecycle owner, as in
        // initView.
        viewModel.getCreateAlbum().removeObservers(getViewLifecycleOwner());
        viewModel.resetVersion(viewModel.getCreateAlbum());
        viewModel.getCreateAlbum().observe(getViewLifecycleOwner(), this::onCreateAlbumResult);
    }

    private void onUpdateAlbumResult(Result<Album> result) {
        String operate = getString(R.string.photo_album_operate_rename);
        if (result instanceof Result.Success) {
            Album newAlbum = ((Result.Success<Album>) result).getData();
            ToastUtil.showMessage(getActivity(), getString(R.string.photo_album_operate_success, operate));
            // The result is matched to the stored album through Album.equals. Only the name is
            // copied onto the existing instance, so the rest of the stored album is kept. If
            // nothing matches, the grid is left alone, but the data still reloads.
            if (mAlbums.contains(newAlbum)) {
                int index = mAlbums.indexOf(newAlbum);
                Album oldAlbum = mAlbums.get(index);
                oldAlbum.albumName = newAlbum.albumName;
                adapter.setAlbumList(mAlbums, true);
            }

            viewModel.loadData();
        } else  {
            ToastUtil.showMessage(getActivity(), getString(R.string.photo_album_operate_failed, operate));
        }
        // Same remove, reset, re-observe sequence as for album creation, again bound to the
        // view lifecycle owner.
        viewModel.getRenameAlbum().removeObservers(getViewLifecycleOwner());
        viewModel.resetVersion(viewModel.getRenameAlbum());
        viewModel.getRenameAlbum().observe(getViewLifecycleOwner(), this::onUpdateAlbumResult);
    }

    /**
     * 提交相册刷新动作
     */
    private void delAlbumReloadChecksum(Context context) {
        AutoImageChecksumFactory.getInstance().startChecksumCompare(context, true);
    }

    /**
     * errorId stays -1 on failure and becomes 0 on success, and the final report turns it into "1"
     * or "0". On success the deleted id also clears the stored normal album if it matches. The id
     * is removed from mAlbums, a local photo-changed broadcast is sent, a checksum comparison
     * starts, and everything reloads. On failure the id comes from the error's extra.
     */
    private void onDeleteAlbumResult(Result<String> result) {
        int errorId = -1;

        String albumId;
        String msg;
        if (result instanceof Result.Success) {
            albumId = ((Result.Success<String>) result).getData();
            msg = getString(R.string.batch_deleted_success);
            errorId = 0;
            if (albumId != null && albumId.equals(AlbumUtils.getNormalAlbum().albumId)) {
                AlbumUtils.clearNormalAlbum();
            }
            // The removal passes a new Album holding only the id, so mAlbums.remove matches
            // through Album.equals.
            Album oldAlbum = new Album();
            oldAlbum.albumId = albumId;

            if(mAlbums != null){
                mAlbums.remove(oldAlbum);
                adapter.setAlbumList(mAlbums, true);
                showAlbumNumber(mAlbums);
            }
            Intent intent = new Intent(AppConstants.getPhotoCloudChangedAction(getActivity()));
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

            delAlbumReloadChecksum(getActivity());
            viewModel.loadData();
            display();

        } else {
            albumId = (String) ((Result.Error) result).getExtra();
            msg = getString(R.string.batch_deleted_fail_network);
        }
        ToastUtil.showMessage(getActivity(), msg);

        // Clears the delete LiveData for this owner before observing again, bound to the view
        // lifecycle owner.
        LiveDataKt.clear(viewModel.getDeleteAlbum(), getViewLifecycleOwner());
        viewModel.getDeleteAlbum().observe(getViewLifecycleOwner(), this::onDeleteAlbumResult);

        // 找不到对应相册时上报相册id
        String albumName = albumId;
        for (Album album: mAlbums) {
            if (album.albumId.equals(albumName)) {
                albumName = album.albumName;
            }
        }
        V5TraceEx.INSTANCE.performanceEvent("PhotoAlbum_N", "End_de",
                albumName,null,null,errorId == 0 ? "1" : "0",null,
                msg,null,"1",null, String.valueOf(6));
    }

    @Override
    public void toggleChecked() {

    }

    /**
     * Returns true when this call comes within 500 ms of the previous call. lastClickTime is
     * updated on every call, even a rejected one. For example, calls at 0, 300 and 700 ms return
     * false, true and true, because each gap is 400 ms or less.
     */
    private boolean isDoubleClick(){

        // 判断事件时间, 防止点击太快或横竖屏切换重复点击最入相册

        Long now = System.currentTimeMillis();
        boolean isdouble = (now - lastClickTime <= 500L);
        lastClickTime = now;
        return isdouble;
    }

    private void showAllAlbum() {

        // 判断事件时间, 防止点击太快或横竖屏切换重复点击最入相册
        if(!isDoubleClick()){
            if(getActivity() != null){
                Intent intent = new Intent();
                intent.setClass(getActivity(), CloudGridActivity.class);
                startActivity(intent);
                V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum_N", "More_Folder",
                        null, null, null);
            }
        }
    }

    /**
     * Skipped while the fragment is detached, because it reads resources. The count suffix shows
     * the size of mAlbums only when the list is longer than LIMIT_COLUMNS.
     */
    private void showAlbumNumber(List<Album> albums){
        if(!isAdded()){
            LogUtil.e("photoManagerFragment", "showAlbumNumber not add");
            return;
        }
        if(albums != null && albums.size() > V6EditGridViewAdapter.LIMIT_COLUMNS){
            albumNumberSub.setVisibility(View.VISIBLE);
            albumNumberSub.setText(getResources().getString(R.string.v55_photo_album_count,
                    mAlbums.size()));
        } else {
            albumNumberSub.setVisibility(View.GONE);
        }
        albumNumber.setText(getResources().getString(R.string.v61_file_album));
    }

    @Override
    public String pageNameReport() {
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(helper != null) {
            helper.stopPlay();
        }
    }

    /**
     * Lets the host stop the cover playback without a lifecycle change.
     */
    public void stopPlay() {
        if(helper != null) {
            helper.stopPlay();
        }
    }

    /**
     * Restarts playback with a new helper built from the stored covers. It does nothing unless a
     * helper already exists and the fragment has an activity.
     */
    public void startPlay() {
        if(helper != null && getActivity() != null) {
            helper.stopPlay();

            if(timeAlbumPlay != null && timeAlbumPlayOne != null) {
                helper = new TimeAlbumPlayHelper(covers, timeAlbumPlay, timeAlbumPlayOne, getActivity());
                helper.startPlay();
            }
        }
    }

    /**
     * Video albums are recognised only by the album id "-2".
     */
    private boolean isVideoAlbum(Album album) {
        String videoAlbumId = "-2";
        return album.albumId.equals(videoAlbumId);
    }

}
