/*
 * Shows the user's cloud photo albums as a single-choice list so one can be picked as the
 * destination, and lets a new album be created from the top bar. onCreateBody restores any saved
 * choice, and init builds the adapter, subscribes to the PhotoViewModel album-list and
 * create-album results, then starts a query. onGetCloudAlbums sorts, filters and preselects the
 * albums before showing the list; onCreateAlbumResult puts a newly created album into that list.
 * The confirm button passes the choice to AlbumUtils.setSelectedAlbum and closes the screen. Two
 * static flags keep their values across instances of this activity.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.base.lib.ui.StatusBarUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.UIv5.util.InputDialogFragment;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.BottomInputDialog;
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel;
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class PhotoSelectAlbumActivity extends BaseActivity implements View.OnClickListener,
    BottomInputDialog.ClickListenerInterface {

    private ListView mListView;
    private List<Album> mAlbumDatas;
    private AlbumListAdapter mAdapter;
    private View mLoadingView;
    private View mErrorView;
    private PhotoViewModel viewModel; // 相册管理viewModel
    /**
     * Album id to preselect on loads after the first; it is overwritten in onCreateBody, and only
     * consulted when mFirstChoose is false.
     */
    private String selectedAlbumId = "0"; // 保存选中相册的Id
    private TextView bottomText;

    /**
     * Reset to false on every create and set true after the confirm button closes the screen;
     * being static, the value outlives this instance.
     */
    public static Boolean mClickBackupButton = false;
    /**
     * True until the first successful album load, which preselects the album whose id is "0";
     * later loads preselect selectedAlbumId instead.
     */
    public static Boolean mFirstChoose = true;


    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_photo_dialog_select_album);
        // Bundle.getString gives null when the key is absent, which happens when no album was
        // selected at save time; a null id then matches no album.
        selectedAlbumId = savedInstanceState != null ? savedInstanceState.getString("SELECTED_ALBUM") : "0";
        bottomText = findViewById(R.id.select_album_comfirm);
        bottomText.setOnClickListener(this);
        mClickBackupButton = false;
        initTopBar();
        init(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mAdapter is created in init during onCreateBody, so it exists by the time state is
        // saved.
        Album selectAlbum = mAdapter.getSelectAlbum();
        if (selectAlbum != null) {
            outState.putString("SELECTED_ALBUM", selectAlbum.albumId); // 保存当前选中的收藏夹
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        // Only the confirm button reaches finish(); any other id returns early. Confirming with no
        // selection still closes the screen, just without updating AlbumUtils.
        if (id == R.id.select_album_comfirm) {
            if (mAdapter != null) {
                Album selectAlbum = mAdapter.getSelectAlbum();
                if (selectAlbum != null) {
                    albumSelected(selectAlbum); // 选定相册，设置并终止Activity
                }
            }
        } else {
            return;
        }

        mClickBackupButton = true;
        finish();
    }

    private void initTopBar() {
        int color = getResources().getColor(R.color.pt_bg_color);
        StatusBarUtil.setStatusBarColor(getWindow(), color, true);
        XUIUtil.setNavbarColor(this);

        initZuiStyle();

        final String title = getString(R.string.backup_photo);
        setV52StartTitle(title);
    }

    @Override
    protected boolean onV52RightCheckChange(boolean checked) {
        // Toggling the top-right control opens the create-album dialog; that control is only shown
        // by showNormalView, so creation is offered once the list has loaded.
        showBottomDialog();
        return super.onV52RightCheckChange(checked);
    }

    @Override
    protected String getV52RightText(boolean checked) {
        return getString(R.string.photo_create_title);
    }

    /**
     * Checks run in order: empty name, then more than 20 characters, then an exact match with an
     * existing album name. Each failure shows a toast and stops. Only a name that passes all three
     * starts creation.
     */
    private void onUserInput(String input) {
        if ("".equals(input)) {
            ToastUtil.showMessage(this, R.string.photo_album_name_not_be_null);
            return;
        }
        if (!TextUtils.isEmpty(input) && input.length() > 20) {
            ToastUtil.showMessage(this, R.string.dialog_edit_hint);
            return;
        }
        // Case-sensitive comparison against the adapter's current items, so "Trip" and "trip"
        // count as different names.
        if (mAdapter.findAlbum(input)) {
            ToastUtil.showMessage(this, R.string.photo_album_name_dup);
            return;
        }
        // Operation 0 is the only one startOperation handles, namely creating an album.
        startOperation(0, input);
    }

    private void showBottomDialog() {
        DialogHelper.ArgsBuilder argsBuilder = new DialogHelper.ArgsBuilder();
        argsBuilder.title(getString(R.string.photo_create_title_new))
                .anchor("InputText")
        ;
        showDialog(new InputDialogFragment(), argsBuilder.build());
    }


    public void init(Bundle savedInstanceState) {
        mLoadingView = findViewById(R.id.photo_loading);
        mErrorView = findViewById(R.id.photo_error);
        TextView netSet = (TextView) mErrorView.findViewById(R.id.network_set);
        // Error view offers two ways out: open the system network settings, or retry the same
        // query.
        netSet.setOnClickListener(v -> NetworksUtil.opentNetworkSettingActivity(PhotoSelectAlbumActivity.this));
        TextView netRefresh = (TextView) mErrorView.findViewById(R.id.network_refresh);
        netRefresh.setOnClickListener(v -> startLoadAlbum());
        mListView = (ListView) findViewById(R.id.album_list);
        List<Album> data = new ArrayList<Album>();
        // The adapter starts with an empty list and is filled later by setData from
        // onGetCloudAlbums.
        mAdapter = new AlbumListAdapter(this, R.layout.v56_photo_select_album_item, R.id.photo_album_title, data);
        mListView.setAdapter(mAdapter);

        PhotoSelectAlbumActivity activity = this;

        // Fetches PhotoViewModel through Koin with no qualifier or parameters.
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(PhotoViewModel.class), null, null);
        viewModel.getCloudAlbumList().observe(this, result->{
            activity.onGetCloudAlbums(result);
        });
        viewModel.getCreateAlbum().observe(this, result -> {
            activity.onCreateAlbumResult(result);
        });

        // A new query starts only on a fresh start, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) {
            startLoadAlbum();
        }
    }

    /**
     * 开始加载相册
     */
    private void startLoadAlbum() {
        // Loading view hides the list, error view, confirm text and top-right control until a
        // result arrives.
        showLoadingView();
        // Marks the cloud-photo preload entry dirty before querying; startOperation does the same
        // after a create.
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
        viewModel.queryCloudAlbumList();
    }


    protected void albumSelected(Album album) {
        AlbumUtils.setSelectedAlbum(album);
    }

    @Override
    public void doConfirm(String content) {
        onUserInput(content);
    }

    @Override
    public void doCancel() {
        LogUtil.d("PermissionActivity", "input cancel");
    }

    private void onGetCloudAlbums(Result<List<Album>> result) {
        // Any non-Success result, and a Success carrying null data, both lead to the error view.
        if (!(result instanceof Result.Success)) {
            // 数据异常时显示错误页面
            showErrorView();
            return;
        }

        mAlbumDatas = ((Result.Success<List<Album>>) result).getData();
        if (mAlbumDatas == null) {
            showErrorView();
            return;
        }

        // The default album and the current selection, or the normal album when nothing is
        // selected, sort ahead of the other albums; albums of the same kind compare equal.
        Collections.sort(mAlbumDatas, (o1, o2) -> {
            // The selection read here is the previous one, because reselection happens below.
            // Example: no selection, normal id N, default id D, input [A, D, B, N]; D and N
            // compare as front, and Collections.sort is stable, giving [D, N, A, B].
            Album selectAlbum = mAdapter.getSelectAlbum();
            Album defaultAlbum1 = AlbumUtils.getNormalAlbum();
            Album defaultAlbum2 = AlbumUtils.getDefaultAlbum();
            String frontId = selectAlbum != null ? selectAlbum.albumId : defaultAlbum1.albumId;
            boolean front1 = defaultAlbum2.albumId.equals(o1.albumId) || frontId.equals(o1.albumId);
            boolean front2 = defaultAlbum2.albumId.equals(o2.albumId) || frontId.equals(o2.albumId);
            return front1 == front2 ? 0 : (front1 ? -1 : 1);
        });

        // 更新相册适配器数据
        if (mAdapter == null) {
            return;
        }

        mAdapter.clear();
        // 重新设置选中的收藏夹
        List<Album> list = new ArrayList<>();
        if(mFirstChoose){
            for (int i = 0; i < mAlbumDatas.size(); ++i) {
                // No break, so if several albums share the id, the last match becomes the
                // selection.
                if (mAlbumDatas.get(i).albumId.equals("0")) {
                    mAdapter.setSelectAlbum(mAlbumDatas.get(i));
                }
            }

        }else{
            for (int i = 0; i < mAlbumDatas.size(); ++i) {
                if (mAlbumDatas.get(i).albumId.equals(selectedAlbumId)) {
                    mAdapter.setSelectAlbum(mAlbumDatas.get(i));
                }
            }
        }

        for (int i = 0; i < mAlbumDatas.size(); ++i) {
            // Albums whose name equals the v56_notify_stop_server string are left out of the shown
            // list. Selection is chosen before this filter runs.
            if(!mAlbumDatas.get(i).albumName.equals(getResources().getString(R.string.v56_notify_stop_server))){
                list.add(mAlbumDatas.get(i));
            }
        }
        mAlbumDatas = list;
        mFirstChoose = false;
        // mAlbumDatas is now the new filtered list, not the adapter's backing list, so setData can
        // clear the adapter and copy it in.
        mAdapter.setData(mAlbumDatas);
        showNormalView();
    }


    public void showNormalView() {
        // The three show*View methods are mutually exclusive. Only the normal state shows the
        // confirm text and the top-right create control.
        showBottomLayout(false);
        showTopRightImageBtn(true);
        mListView.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        bottomText.setVisibility(View.VISIBLE);
    }

    public void showLoadingView() {
        showBottomLayout(false);
        showTopRightImageBtn(false);
        mListView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        bottomText.setVisibility(View.GONE);

    }

    public void showErrorView() {
        showBottomLayout(false);
        showTopRightImageBtn(false);
        mListView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        bottomText.setVisibility(View.GONE);
    }

    /**
     * Renders album rows with an icon, a name, an image count and a checkbox, and tracks the row
     * the user tapped in mSelectAlbum.
     */
    protected class AlbumListAdapter extends ArrayAdapter<Album> implements View.OnClickListener {
        private int mResource;
        private LayoutInflater inflater;
        private Album mSelectAlbum;

        /**
         * Same list given to the constructor, which the ArrayAdapter's own add and clear also fill
         * and empty, so findAlbum sees the current items.
         */
        private List<Album> albumList;

        public AlbumListAdapter(Context context, int resource, int textViewResourceId, List<Album> objects) {
            super(context, resource, textViewResourceId, objects);
            mResource = resource;
            inflater = LayoutInflater.from(context);
            this.albumList = objects;
        }

        public void setData(List<Album> albums) {
            // Turning off auto-notify stops clear and each add from refreshing the list one by
            // one; the single notifyDataSetChanged at the end refreshes once and turns auto-notify
            // back on.
            setNotifyOnChange(false);
            clear();
            if (albums != null) {
                for (Album album : albums) {
                    add(album);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(mResource, parent, false);
            }
            Album album = getItem(position);
            if (album == null) {
                return convertView;
            }

            TextView textView = (TextView) convertView.findViewById(R.id.photo_album_title);
            ImageView photoIcon = (ImageView) convertView.findViewById(R.id.photo_icon);

            String albumStr;
            // Album id "0" shows a localized name and a different icon instead of its stored name.
            if (album.albumId.equals("0")) {
                albumStr = getResources().getString(R.string.v56_album_same_name)+"   "+"("+album.getImagesCount()+")";
                photoIcon.setImageResource(R.drawable.v56_pic_set);
            } else {
                albumStr = album.albumName+"   "+"("+album.getImagesCount()+")";
                photoIcon.setImageResource(R.drawable.v56_pic_file);
            }

            // 名称之后的数量部分使用灰色小字
            int createEndIndex = TextUtils.isEmpty(album.albumName) ? 0 : album
                    .albumName.length();

            if (album.albumId.equals("0")) {

                // For id "0" the visible name is the resource string, so its length sets the
                // boundary.
                createEndIndex = getResources().getString(R.string.v56_album_same_name).length();
            }


            int strSize = albumStr.length();
            SpannableString sp = new SpannableString(albumStr);
            sp.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), createEndIndex, strSize,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int textSize = getResources().getDimensionPixelOffset(R.dimen.photo_select_dest_album_item_sub_text_size);
            sp.setSpan(new AbsoluteSizeSpan(textSize), createEndIndex, strSize,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            textView.setText(sp);
            ImageView albumCoverImageView = (ImageView) convertView.findViewById(R.id.photo_album_selected);

            // The flag only records whether the adapter holds a selection. Without one, the row
            // matching AlbumUtils.getSelectedAlbum() is checked instead, so the last confirmed
            // choice shows until the user taps a row.
            boolean selected = false;

            if (mSelectAlbum != null) {
                selected = true;
                if (album.albumId.equals(mSelectAlbum.albumId)) {
                    albumCoverImageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_checkbox_selected));
                } else {
                    albumCoverImageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_checkbox_unselected));
                }
            }else{
                albumCoverImageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_checkbox_unselected));
            }
            if (!selected && album.albumId.equals(AlbumUtils.getSelectedAlbum().albumId)) {
                albumCoverImageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_checkbox_selected));
            }

            // The row carries its album as a tag, so a tap lets onClick below make it the
            // selection.
            convertView.setTag(album);
            convertView.setOnClickListener(this);
            return convertView;
        }

        public boolean findAlbum(String name) {
            if (albumList == null) {
                return false;
            }
            for (Album album : albumList) {
                if (album.albumName.equals(name)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
                // A row with no tag keeps the previous selection, but the list is still redrawn.
                mSelectAlbum = (Album) tag;
            }
            notifyDataSetChanged();
        }

        public Album getSelectAlbum() {
            return mSelectAlbum;
        }

        public void setSelectAlbum(Album album) {
            mSelectAlbum = album;
        }
    }

    private void startOperation(int operation, String albumName) {
        // The loading dialog is dismissed in onCreateAlbumResult's finally block, on success and
        // failure alike.
        showLoadingDialog(
            getString(R.string.loading_dialog_text)); // 显示正在打开提示
        if (operation == 0) {
            // Only the name is set; the returned album comes back through the create-album
            // LiveData.
            Album album = new Album();
            album.albumName = albumName;

            viewModel.createAlbum(album);
        }
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
    }

    private void onCreateAlbumResult(Result<Album> result) {
        try {
            // 数据异常提示创建相册失败
            String operateTip = getString(R.string.photo_album_operate_create);
            if (!(result instanceof Result.Success)) {
                ToastUtil.showMessage(this,
                    getString(R.string.photo_album_operate_failed, operateTip));
                return;
            }

            // Success shows a toast even when the list below is empty and the new album is not
            // added.
            Album album = ((Result.Success<Album>) result).getData();
            ToastUtil.showMessage(this,
                getString(R.string.photo_album_operate_success, operateTip));
            if (mAlbumDatas == null || mAlbumDatas.size() < 1) {
                return;
            }

            // Index 1 places the new album after the first entry, which after sorting is a front
            // album, and the size check keeps the index valid. The new album also becomes the
            // selection.
            mAlbumDatas.add(1, album);
            mAdapter.setSelectAlbum(album);
            mAdapter.setData(mAlbumDatas);
        } finally {
            // 隐藏正在创建提示
            dismissDialog();
            LiveDataKt.clear(viewModel.getCreateAlbum(), this);
            viewModel.getCreateAlbum().observe(this, result1 -> {
                onCreateAlbumResult(result1);
            });
        }
    }
}
