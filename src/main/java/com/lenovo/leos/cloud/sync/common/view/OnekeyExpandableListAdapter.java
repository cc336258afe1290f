/*
 * Backs an expandable list of five fixed groups for a one-key backup or restore screen. Groups 0–2
 * are single on/off rows, while group 3 lists photo albums and group 4 lists apps, each with a
 * select-all row at child 0. The constructor asks an OnekeyDataLoader to start loading photos and
 * apps; setAlbumList/setAppList or the load-failed setters later record a loading, finished or
 * error state and refresh the list. Selection lives in three places that the methods read
 * together: the hasCheckeds flags per group, each AppInfo's selected flag, and one ImageChooser
 * per album id in choosers. Click handlers toggle that state, refuse changes while the matching
 * task is running, and call notifyDataSetChanged so rows rebind from it.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.util.icon.AsyncImageLoader;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.smsv2.util.DefaultSMSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class OnekeyExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Callback the adapter uses to start loading; both methods are called from the constructor,
     * and loadAlbum/loadApp call them again on a retry.
     */
    public interface OnekeyDataLoader {
        public void doLoadPhoto();

        public void doLoadApp();
    }

    /**
     * Load states kept in albumState and appState. initGroupView also passes 3, which is none of
     * these and so takes the default, shown-as-finished branch of updateDataView.
     */
    private static final int DATA_LOADING = 0;
    private static final int DATA_FINISH = 1;
    private static final int DATA_ERROR = 2;

    protected static final int APP_THRESHOLD = 100;

    /**
     * Not changed anywhere in this class; setSelectedAppSize is an empty hook that subclasses can
     * override.
     */
    protected double selectedAppSize = 0;
    private AsyncImageLoader imageLoader;
    private Bitmap iconHolder;

    protected Context mContext;
    protected LayoutInflater mInflater;

    private OnekeyDataLoader dataLoader;
    protected List<Album> albums;
    protected List<AppInfo> appList;
    protected double sdcardAvailable;
    /**
     * One flag per group, indexed by group position; its length of five is what getGroupCount
     * reports. Entries 3 and 4 are rewritten from the real selection by getHasChecked.
     */
    protected boolean[] hasCheckeds;
    /**
     * The three counts below are shown in brackets on rows 0–2 by updateGroupNumber and stay null
     * until the subclass's updateNumber fills them.
     */
    protected String contactNumber = null;
    protected String calllogNumber = null;
    protected String smsNumber = null;
    /**
     * Cache of choosers by album id, filled lazily by getChooser. It is not cleared when a new
     * album list arrives, so an album whose id reappears keeps its selection.
     */
    protected Map<String, ImageChooser> choosers;// key=albumId
    private ImageLoadTask imageLoadTask;
    private int albumState;// 0 loading ,1finish,2error
    private int appState;// 0 loading ,1finish,2error
    private boolean isRestore;
    /**
     * The retry counters grow on every reload call. While a list is still null, a count above zero
     * hides the group's arrow, and a count of zero makes a loading group look finished.
     */
    private int albumRetryCount = 0;
    private int appRetryCount = 0;


    /**
     * Toggles the group flag whose index is stored as an Integer tag on the clicked view. It
     * refreshes the list even when the tag is not an Integer.
     */
    protected OnClickListener oncheckedListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                Integer position = (Integer)v.getTag();
                if (position != null) {
                    hasCheckeds[position] = !hasCheckeds[position];
                }
            }
            notifyDataSetChanged();
        }
    };

    public OnekeyExpandableListAdapter(Context mContext, ImageLoadTask imageLoadTask,
            OnekeyDataLoader dataloader, boolean isRestore) {
        this.mContext = mContext;
        mInflater = LayoutInflater.from(mContext);
        this.imageLoadTask = imageLoadTask;
        this.dataLoader = dataloader;
        // hasCheckeds and choosers are set before loadData, because loading changes state and
        // calls notifyDataSetChanged, and the rendering methods read both fields.
        this.hasCheckeds = initCheckeds();
        this.isRestore = isRestore;
        this.choosers = new HashMap<String, ImageChooser>();
        imageLoader = AsyncImageLoader.getInstance(mContext);
        loadData();
        iconHolder = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.v4_default_icon);
    }

    /**
     * Groups 0–2 start checked only when the task that isTaskRunning pairs with that group (ids
     * 11, 1 and 2) is idle. Photos and apps start unchecked.
     */
    private boolean[] initCheckeds() {
        return new boolean[] {
                 !TaskHoldersManager.isTaskRunning(11), !TaskHoldersManager.isTaskRunning(1),
                !TaskHoldersManager.isTaskRunning(2), false, false };
    }

    /**
     * updateNumber is the subclass hook that fills the contact, SMS and call-log counts before the
     * first rows are drawn.
     */
    private void loadData() {
        updateNumber();
        loadApp();
        loadAlbum();
        getSDAvailable();
    }

    public void loadAlbum() {
        setAlbumState(DATA_LOADING);
        dataLoader.doLoadPhoto();
    }

    public void loadApp() {
        setAppState(DATA_LOADING);
        dataLoader.doLoadApp();
    }

    /**
     * A load starts again only from the error state, so a retry while loading or after success
     * does nothing except raise the counter.
     */
    public void reloadAlbum() {
        if (albumState == DATA_ERROR) {
            loadAlbum();
        }
        albumRetryCount++;
    }

    public void reloadApp() {
        if (appState == DATA_ERROR) {
            loadApp();
        }
        appRetryCount++;
    }

    /**
     * Notifies so the group row switches between progress bar, error text and counts.
     */
    public void setAlbumState(int state) {
        this.albumState = state;
        notifyDataSetChanged();
    }

    public void setAppState(int state) {
        this.appState = state;
        notifyDataSetChanged();
    }

    /**
     * An album counts as selected when its chooser is partly checked or when it is already fully
     * backed up. A null list gives false, while an empty list gives true. For example, albums with
     * backup/total counts of 5/5 (unchecked) and 3/8 (checked) give true.
     */
    private boolean isAlbumsAllSelected() {
        if (albums != null) {
            for (Album album : albums) {
                if (!getChooser(album).isCheckedPart()
                        && album.getBackupImagesCount() != album.getTotalImageCount()) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * True only when every album's backup count equals its total count. Null gives false, and an
     * empty list gives true.
     */
    private boolean isAlbumAllBackuped() {
        if (albums != null) {
            for (Album album : albums) {
                if (album.getBackupImagesCount() != album.getTotalImageCount()) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Mode 0 clears each album's chooser. Selecting uses mode 1 when restoring and mode 2
     * otherwise, the same choice the per-album click handler makes.
     */
    private void setAlbumAllSelectedState(boolean isAllSelected) {
        if (albums != null) {
            for (Album album : albums) {
                if (!isAllSelected) {
                    getChooser(album).setChooserMode(0);
                } else {
                    getChooser(album).setChooserMode(
                            (isRestore) ? 1 : 2);
                }
            }
        }
    }

    /**
     * Returns the one chooser per albumId, creating and caching it on first use so selection
     * survives rebinding of rows.
     */
    private ImageChooser getChooser(Album album) {
        ImageChooser chooser = choosers.get(album.albumId);
        if (chooser == null) {
            chooser = new ImageChooser(album);
            choosers.put(album.albumId, chooser);
        }
        return chooser;
    }

    /**
     * Moves the app group to the finished state and redraws. A null list is stored as is, which
     * leaves the group with no children.
     */
    public void setAppList(List<AppInfo> appList) {
        this.appList = appList;
        setAppState(1);
    }

    public void setAlbumList(List<Album> albumList) {
        this.albums = albumList;
        setAlbumState(1);
    }

    /**
     * Uses the root path saved in settings, or the external storage directory when that is empty.
     */
    private void getSDAvailable() {
        String sdcardPath = SDCardBackupUtil.getRootPathFromSetting();
        if (TextUtils.isEmpty(sdcardPath)) {
            sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        // The doubles are needed because the block count times the block size can pass the int
        // range. For example, 262144 blocks of 4096 bytes is 1073741824 bytes, and dividing by
        // 1048576 gives 1024.0 MB.
        StatFs stat = new StatFs(sdcardPath);
        // available space in MB
        sdcardAvailable = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize() / 1048576;
    }

    /**
     * True only for a non-empty list in which every app is selected. A null or empty list gives
     * false, so the select-all box stays unchecked.
     */
    protected boolean hasCheckAll() {
        if (appList != null && appList.size() != 0) {
            for (AppInfo appInfo : appList) {
                if (!appInfo.isSelected()) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets every app to the same state. It does not call notifyDataSetChanged; the callers do
     * that.
     */
    public void selectChange(boolean select) {
        if (appList != null && appList.size() != 0) {
            for (AppInfo appInfo : appList) {
                appInfo.setSelected(select);
            }

        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Only photos (3) and apps (4) have children, and only once their list has been set.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        if (appList != null && groupPosition == 4) {
            return getAppCount();
        } else if (albums != null && groupPosition == 3) {
            return getPhotoCount();
        } else {
            return 0;
        }
    }

    /**
     * One extra row for select-all at child 0. For example, 3 albums give 4 children, and an empty
     * list gives 0, with no select-all row.
     */
    private int getPhotoCount() {
        return (albums.size() > 0) ? albums.size() + 1 : 0;
    }

    private int getAppCount() {
        return (appList == null || appList.size() <= 0) ? 0 : appList.size() + 1;
    }

    /**
     * Maps a child row to a list index by skipping the select-all row, so child 1 is item 0. It is
     * only valid for children from 1 up.
     */
    protected int getAppPosition(int childPosition) {
        return childPosition - 1;
    }

    protected int getPhotoPosition(int childPosition) {
        return childPosition - 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return hasCheckeds.length;
    }

    /**
     * Child 0 would map to index -1; getChildView builds the select-all row without calling this
     * for child 0.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition == 4 && appList != null) {
            return appList.get(getAppPosition(childPosition));
        } else if (groupPosition == 3 && albums != null) {
            return albums.get(getPhotoPosition(childPosition));
        } else {
            return null;
        }
    }

    /**
     * Returns one constant for apps, one for photos and one shared by groups 0–2. getGroupView
     * compares it with a recycled view's id to decide whether that view can be reused.
     */
    @Override
    public long getGroupId(int groupPosition) {
        if (groupPosition == 4) {
            return 2131493487L;
        } else if (groupPosition == 3) {
            return 2131493399L;
        } else {
            return 2131493403L;
        }
    }

    /**
     * Photos and apps use the expandable group layout, and groups 0–2 use the plain row layout.
     */
    public int getGroupRes(int groupPosition) {
        int groupView = 0;
        switch (groupPosition) {
        case 3:
        case 4:
            groupView = R.layout.v4_onekey_group_row;
            break;
        default:
            groupView = R.layout.v4_onekey_row;
            break;
        }
        return groupView;
    }

    /**
     * Returns 0 for a position outside 0–4.
     */
    public int getGroupName(int groupPosition) {
        int groupName = 0;
        switch (groupPosition) {
        case 0:
            groupName = R.string.contact_text;
            break;
        case 1:
            groupName = R.string.sms_text;
            break;
        case 2:
            groupName = R.string.calllog_text;
            break;
        case 3:
            groupName = R.string.navigation_photo;
            break;
        case 4:
            groupName = R.string.navigation_app;
            break;
        }
        return groupName;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Holds the arrow image of an expandable group row. A new holder is made on each bind and is
     * not kept on the view.
     */
    public static class GroupHolder {
        private ImageView expandImage;

        public void setExpandImage(ImageView img) {
            expandImage = img;
        }

        public ImageView getExpandImage() {
            return expandImage;
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        // A recycled view is used only when its id matches this group's id; otherwise the group's
        // layout is inflated again.
        if (convertView == null || convertView.getId() != getGroupId(groupPosition)) {
            convertView = mInflater.inflate(getGroupRes(groupPosition), null);
        }
        GroupHolder holder = new GroupHolder();
        // In groups 3 and 4 the item_checkbox view is the expand arrow, not a checkbox.
        if (groupPosition == 3 || groupPosition == 4) {
            holder.setExpandImage((ImageView) convertView.findViewById(R.id.item_checkbox));
        }
        if (groupPosition == 3) {
            // Hides the arrow once a retry has been made and the albums are still null; otherwise
            // the arrow is shown.
            if (albums == null && albumRetryCount > 0) {
                convertView.findViewById(R.id.item_checkbox).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.item_checkbox).setVisibility(View.VISIBLE);
            }
        }
        if (groupPosition == 4) {
            if (appList  == null && appRetryCount > 0) {
                convertView.findViewById(R.id.item_checkbox).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.item_checkbox).setVisibility(View.VISIBLE);
            }
        }
        if (holder.getExpandImage() != null) {
            if (isExpanded) {
                holder.getExpandImage().setBackgroundResource(R.drawable.v4_arrow_up_gray);
            } else {
                holder.getExpandImage().setBackgroundResource(R.drawable.v4_arrow_down_gray);
            }
        }
        // The shared row fields, counts and load state are filled here for every group.
        initGroupView(groupPosition, convertView);
        return convertView;
    }

    /**
     * Base holder for child rows; the outer class writes its fields directly when building
     * select-all, app and photo rows.
     */
    protected static class ChildHolder {
        CheckBox checkBox;
        View itemLayout;

        public View getItemLayout() {
            return itemLayout;
        }

        public void setItemLayout(RelativeLayout itemLayout) {
            this.itemLayout = itemLayout;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public void setCheckBox(CheckBox checkBox) {
            this.checkBox = checkBox;
        }
    }

    /**
     * Views of one group row. progress, error and imageButtom have no accessors and are set and
     * read only by the outer class, for groups 3 and 4.
     */
    protected static class NoChildGroupHolder {
        private TextView groupName;
        private RelativeLayout rowLayout;
        private CheckBox selectCheckBox;
        private TextView groupText;
        private ImageView imageButtom;
        private TextView groupSlectText;
        private ProgressBar progress;
        private TextView error;

        public TextView getGroupName() {
            return groupName;
        }

        public void setGroupName(TextView groupName) {
            this.groupName = groupName;
        }

        public RelativeLayout getRowLayout() {
            return rowLayout;
        }

        public void setRowLayout(RelativeLayout rowLayout) {
            this.rowLayout = rowLayout;
        }

        public CheckBox getSelectCheckBox() {
            return selectCheckBox;
        }

        public void setSelectCheckBox(CheckBox selectCheckBox) {
            this.selectCheckBox = selectCheckBox;
        }

        public TextView getGroupText() {
            return groupText;
        }

        public void setGroupText(TextView groupText) {
            this.groupText = groupText;
        }

        public TextView getGroupSlectText() {
            return groupSlectText;
        }

        public void setGroupSlectText(TextView groupSlectText) {
            this.groupSlectText = groupSlectText;
        }
    }

    /**
     * Binds a group row to the current state. Rows 0–2 show their checkbox, while photo and app
     * rows show totals, the selected count and the load state. The counts for rows 0–2 are filled
     * last by updateGroupNumber.
     */
    public NoChildGroupHolder initGroupView(int groupPosition, View convertView) {
        NoChildGroupHolder holder = new NoChildGroupHolder();
        holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.item_row);
        holder.groupText = (TextView) convertView.findViewById(R.id.item_count);
        holder.groupSlectText = (TextView) convertView.findViewById(R.id.item_select_count);
        holder.groupName = (TextView) convertView.findViewById(R.id.item_name);
        holder.groupName.setText(getGroupName(groupPosition));
        holder.groupText.setVisibility(View.VISIBLE);
        if (groupPosition < 3) {
            // The position tag is what onGroupClick reads to find which flag to toggle.
            holder.rowLayout.setTag(groupPosition);
            holder.selectCheckBox = (CheckBox) convertView.findViewById(R.id.item_checkbox);
            holder.selectCheckBox.setChecked(hasCheckeds[groupPosition]);
        } else if (groupPosition == 4) {
            // 应用
            holder.progress = (ProgressBar) convertView.findViewById(R.id.item_loading);
            holder.error = (TextView) convertView.findViewById(R.id.item_error);
            holder.imageButtom = (ImageView) convertView.findViewById(R.id.item_checkbox);
            int selectCount = 0;
            // Until the list arrives, both count texts are hidden.
            if (appList == null) {
                holder.groupText.setVisibility(View.GONE);
                holder.groupSlectText.setVisibility(View.GONE);
            } else {
                // Counts selected apps to fill the two count strings. For example, 12 apps with 4
                // selected give the app_selected text with 12 and app_count_selected with 4.
                for (AppInfo info : appList) {
                    if (info.isSelected())
                        selectCount++;
                }
                holder.groupSlectText.setVisibility(View.VISIBLE);
                holder.groupText.setText(mContext.getString(R.string.app_selected, appList.size()));
                holder.groupSlectText.setText(mContext.getString(R.string.app_count_selected,
                        selectCount));
            }
            updateDataView(holder, appState);
            // Before any retry, a loading state is drawn as finished (state 3, the default
            // branch); after a retry the real state picks the spinner or the error text.
            if (appState == 0 && appRetryCount == 0) {
                updateDataView(holder, 3);
            } else {
                updateDataView(holder, appState);
            }
        } else if (groupPosition == 3) {
            // 照片
            holder.progress = (ProgressBar) convertView.findViewById(R.id.item_loading);
            holder.error = (TextView) convertView.findViewById(R.id.item_error);
            holder.imageButtom = (ImageView) convertView.findViewById(R.id.item_checkbox);
            int photoCount = 0;
            int photoSelectCount = 0;
            if (albums == null) {
                holder.groupText.setVisibility(View.GONE);
                holder.groupSlectText.setVisibility(View.GONE);
            } else {
                // Totals images across albums and sums each chooser's choice count. For example,
                // albums of 10 and 5 images with 3 and 0 chosen give 15 and 3.
                for (Album album : albums) {
                    photoCount += album.getImagesCount();
                    photoSelectCount += getChooser(album).getChoiceCount();
                }
                holder.groupSlectText.setVisibility(View.VISIBLE);
                holder.groupText.setText(mContext.getString(R.string.app_selected, photoCount));
                holder.groupSlectText.setText(mContext.getString(
                        R.string.app_count_selected, photoSelectCount));
            }
            // Uses the same first-load rule as the app group: loading with no retry shows the
            // finished layout.
            if (albumState == 0 && albumRetryCount == 0) {
                updateDataView(holder, 3);
            } else {
                updateDataView(holder, albumState);
            }
        }
        updateGroupNumber(holder, groupPosition);
        return holder;
    }

    /**
     * Shows exactly one of spinner (loading), error text (error) or selected count plus arrow (any
     * other value, including finished and 3).
     */
    private void updateDataView(NoChildGroupHolder holder, int dataState) {
        switch (dataState) {
        case DATA_LOADING:// loading
            holder.groupSlectText.setVisibility(View.GONE);
            holder.imageButtom.setVisibility(View.GONE);
            holder.error.setVisibility(View.GONE);
            holder.progress.setVisibility(View.VISIBLE);
            break;
        case DATA_ERROR:// error
            holder.groupSlectText.setVisibility(View.GONE);
            holder.imageButtom.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
            holder.error.setVisibility(View.VISIBLE);
            break;
        default:
            holder.progress.setVisibility(View.GONE);
            holder.error.setVisibility(View.GONE);
            holder.groupSlectText.setVisibility(View.VISIBLE);
            holder.imageButtom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wraps a known count in brackets, so "42" becomes "(42)", and shows an empty string while the
     * count is null. Groups 3 and 4 keep the counts set in initGroupView.
     */
    private void updateGroupNumber(NoChildGroupHolder holder, int groupPosition) {
        switch (groupPosition) {
        case 0:
            holder.getGroupText().setText(contactNumber == null ? "" : ("(" + contactNumber + ")"));
            break;
        case 1:
            holder.getGroupText().setText(smsNumber == null ? "" : ("(" + smsNumber + ")"));
            break;
        case 2:
            holder.getGroupText().setText(
                    calllogNumber == null ? "" : ("(" + calllogNumber + ")"));
            break;
        }
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        // Child 0 of each list group is the select-all row, and every later child is one app or
        // album. Other groups have no children, so convertView is returned unchanged.
        if (groupPosition == 4) {
            AppChildHoder holder = new AppChildHoder();
            if (childPosition == 0) {
                convertView = buildSelectAllAppRow(convertView, holder);
            } else {
                convertView = buildAppChildView(convertView, holder, groupPosition, childPosition);
            }
        } else if (groupPosition == 3) {
            PhotoChildHoder holder = new PhotoChildHoder();
            if (childPosition == 0) {
                convertView = buildSelectAllPhotoRow(convertView, holder);
            } else {
                convertView = null;
                convertView = buildPhotoChildView(convertView, holder, groupPosition, childPosition);
            }
        }
        return convertView;
    }

    /**
     * Reuses the recycled view only when its root id is select_all_row. The checkbox shows whether
     * every app is selected.
     */
    private View buildSelectAllAppRow(View convertView, ChildHolder holder) {
        if (convertView == null || convertView.getId() != R.id.select_all_row) {
            convertView = mInflater.inflate(R.layout.v4_onekey_frist_item, null);
        }
        holder.checkBox = (CheckBox) convertView.findViewById(R.id.group_all_checkbox);
        holder.checkBox.setChecked(hasCheckAll());
        holder.itemLayout = convertView.findViewById(R.id.select_all_row);
        holder.itemLayout.setOnClickListener(new AppSelectAllLister(holder.checkBox));
        return convertView;
    }

    /**
     * The box is unchecked when every album is already backed up, even though isAlbumsAllSelected
     * would return true then.
     */
    private View buildSelectAllPhotoRow(View convertView, ChildHolder holder) {
        if (convertView == null || convertView.getId() != R.id.select_all_row) {
            convertView = mInflater.inflate(R.layout.v4_onekey_frist_item, null);
        }
        holder.checkBox = (CheckBox) convertView.findViewById(R.id.group_all_checkbox);
        holder.checkBox.setChecked(
                isAlbumAllBackuped() ? false : isAlbumsAllSelected());
        holder.itemLayout = convertView.findViewById(R.id.select_all_row);
        holder.itemLayout.setOnClickListener(new PhotoSelectAllListener(holder.checkBox));
        return convertView;
    }

    /**
     * Select-all handler for albums. It is blocked while the task with id 4 is running and shows a
     * message when there is nothing left to back up. Otherwise it clears all albums if they all
     * count as selected, and selects them all if not.
     */
    protected class PhotoSelectAllListener implements OnClickListener {

        private CheckBox checkBox;

        public PhotoSelectAllListener(CheckBox appCheckBox) {
            checkBox = appCheckBox;
        }

        @Override
        public void onClick(View v) {
            if (TaskHoldersManager.isTaskRunning(4)) {
                ToastUtil.showMessage(mContext, mContext.getString(R.string.task_is_running,
                        mContext.getString(R.string.navigation_picture)));
            } else if (isAlbumAllBackuped()) {
                Toast.makeText(
                        mContext,
                        mContext.getString(R.string.all_album_has_backuped), Toast.LENGTH_LONG).show();
                checkBox.setChecked(false);
            } else {
                if (isAlbumsAllSelected()) {
                    setAlbumAllSelectedState(false);
                    checkBox.setChecked(false);
                } else {
                    setAlbumAllSelectedState(true);
                    checkBox.setChecked(true);
                }
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Reuses the recycled view only when its root id is item_layout. It fills the name, icon,
     * version and size of one app and sets a click handler that toggles that app.
     */
    private View buildAppChildView(View convertView, final AppChildHoder holder, int groupPosition,
            final int childPosition) {
        if (convertView == null || convertView.getId() != R.id.item_layout) {
            convertView = mInflater.inflate(R.layout.v4_onekey_app_item, null);
        }
        holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_layout);
        holder.checkBox = (CheckBox) convertView.findViewById(R.id.app_checkbox);
        holder.appName = (TextView) convertView.findViewById(R.id.app_name);
        holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
        holder.appVersion = (TextView) convertView.findViewById(R.id.app_version);
        holder.appSize = (TextView) convertView.findViewById(R.id.app_size);
        final AppInfo appInfo = (AppInfo) getChild(groupPosition, childPosition);
        if (appInfo != null) {
            if (appInfo instanceof LocalAppInfo) {
                LocalAppInfo info = ((LocalAppInfo) appInfo);
                // A local app's label is read from its own resources through labelRes. Any
                // exception there falls back to getName.
                try {
                    holder.appName.setText(info.getResources().getText(info.getAppInfo().labelRes));
                } catch (Exception ex) {
                    holder.appName.setText(info.getName());
                }
            } else if (appInfo instanceof CloudAppInfo) {
                CloudAppInfo info = ((CloudAppInfo) appInfo);
                holder.appName.setText(info.getName());
            }
            // The icon loads asynchronously, with iconHolder shown meanwhile.
            imageLoader.loadImage(appInfo, holder.appIcon, iconHolder);
            holder.appVersion.setText(mContext.getResources().getString(
                    R.string.app_recommend_version, appInfo.getVersionName()));

            holder.appSize.setText(mContext.getResources().getString(
                    R.string.app_recommend_size, appInfo.getMBSize())
                    + "MB");
            holder.appSize.setText(mContext.getResources().getString(
                    R.string.app_recommend_size, appInfo.getMBSize())
                    + "MB");
            // The selected state is captured when the row is bound. The click toggles relative to
            // that value, and notifyDataSetChanged then rebinds the row with the new one.
            final boolean checked = appList.get(getAppPosition(childPosition)).isSelected();
            holder.checkBox.setChecked(checked);
            holder.itemLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Changes are refused while the task with id 3 is running, the same id the app
                    // select-all handler checks.
                    if (TaskHoldersManager.isTaskRunning(3)) {
                        ToastUtil.showMessage(mContext, mContext.getString(R.string.task_is_running,
                                mContext.getString(R.string.navigation_app)));
                    } else {
                        AppInfo info = (appList.get(getAppPosition(childPosition)));
                        // The size hook runs with the new state before the app's flag is changed.
                        setSelectedAppSize(info, !checked);
                        info.setSelected(!checked);
                        CheckBox appCheckBox = (CheckBox) v.findViewById(R.id.app_checkbox);
                        appCheckBox.setChecked(checked ? false : true);
                        hasCheckAll();
                        notifyDataSetChanged();
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Empty hook called from an app row click with the app and its new selected state, before the
     * flag is set.
     */
    protected void setSelectedAppSize(AppInfo appInfo, boolean isCheck) {
    }

    /**
     * Default string id for the not-enough-space message; subclasses may return another.
     */
    protected int getSdcardFullString() {
        return R.string.sdcard_not_enough_space;
    }

    /**
     * Reuses any non-null recycled view without checking its id. It binds one album's cover, name,
     * image count and backed-up tag and sets a click handler that toggles the album.
     */
    private View buildPhotoChildView(View convertView, PhotoChildHoder holder, int groupPosition,
            final int childPosition) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.v4_onekey_photo_item, null);
        }
        holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.photo_row);
        holder.checkBox = (CheckBox) convertView.findViewById(R.id.photo_checkbox);
        holder.photoAlbumBg = (ImageView) convertView.findViewById(R.id.photo_album_picture);
        holder.albumName = (TextView) convertView.findViewById(R.id.group_name);
        holder.albumPhotoNumber = (TextView) convertView.findViewById(R.id.group_number);
        holder.albumBackuped = (TextView) convertView.findViewById(R.id.group_backuped);
        final Album album = (Album) getChild(groupPosition, childPosition);
        if (album != null) {
            // The cover thumbnail is requested only when the album has a cover image with a
            // non-empty data path.
            if (album.coverImage != null && !TextUtils.isEmpty(album.coverImage.dataPath)) {
                loadAlbumImage(album, holder);
            }
            holder.albumName.setText(album.albumName);
            holder.albumPhotoNumber.setText(mContext.getString(R.string.photo_album_number,
                    album.getImagesCount()));
            updateBackupedTag(holder, album);
            // The box shows a partly checked chooser as checked. The click below toggles relative
            // to this captured value.
            final boolean checked = getChooser(album).isCheckedPart();
            holder.checkBox.setChecked(checked);
            holder.itemLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (TaskHoldersManager.isTaskRunning(4)) {
                        ToastUtil.showMessage(mContext, mContext.getString(R.string.task_is_running,
                                mContext.getString(R.string.navigation_picture)));
                    } else {
                        // An album whose backup count equals its total cannot be toggled; a
                        // message is shown instead.
                        if (album.getBackupImagesCount() != album.getTotalImageCount()) {
                            if (checked) {
                                getChooser(album).setChooserMode(0);
                            } else {
                                getChooser(album).setChooserMode(
                                        isRestore ? 1 : 2);
                            }
                            holder.checkBox.setChecked(checked ? false : true);
                            notifyDataSetChanged();
                        } else {
                            Toast.makeText(mContext, R.string.photo_no_backup_image,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Shows the backed-up label only when every image of the album is backed up.
     */
    protected void updateBackupedTag(PhotoChildHoder holder, Album album) {
        if (album.getBackupImagesCount() == album.getTotalImageCount()) {
            holder.albumBackuped.setVisibility(View.VISIBLE);
        } else {
            holder.albumBackuped.setVisibility(View.GONE);
        }
    }

    /**
     * Tags the cover view with the album id and passes the same id to the callback. reloadImage
     * asks for the same album's thumbnail again with this same callback.
     */
    private void loadAlbumImage(final Album album, PhotoChildHoder holder) {
        holder.photoAlbumBg.setTag(album.albumId);
        imageLoadTask.loadAlbumThumbnail(album, new ImageSyncLoadCallBack(holder.photoAlbumBg,
                album.albumId, false, true) {

            @Override
            protected void reloadImage() {
                imageLoadTask.loadAlbumThumbnail(album, this);
            }
        });
    }

    /**
     * App row views. appInstall and secondListTitleDes are not set in this class.
     */
    protected static class AppChildHoder extends ChildHolder {
        private ImageView appIcon;
        private TextView appName;
        private TextView appVersion;
        private TextView appSize;
        private TextView appInstall;
        private TextView secondListTitleDes;

        public ImageView getAppIcon() {
            return appIcon;
        }

        public void setAppIcon(ImageView appIcon) {
            this.appIcon = appIcon;
        }

        public TextView getAppName() {
            return appName;
        }

        public void setAppName(TextView appName) {
            this.appName = appName;
        }

        public TextView getAppVersion() {
            return appVersion;
        }

        public void setAppVersion(TextView appVersion) {
            this.appVersion = appVersion;
        }

        public TextView getAppSize() {
            return appSize;
        }

        public void setAppSize(TextView appSize) {
            this.appSize = appSize;
        }

        public TextView getAppInstall() {
            return appInstall;
        }

        public void setAppInstall(TextView appInstall) {
            this.appInstall = appInstall;
        }

        public TextView getSecondListTitleDes() {
            return secondListTitleDes;
        }

        public void setSecondListTitleDes(TextView secondListTitleDes) {
            this.secondListTitleDes = secondListTitleDes;
        }
    }

    /**
     * Album row views. buildPhotoChildView writes the fields directly.
     */
    protected static class PhotoChildHoder extends ChildHolder {
        ImageView photoAlbumBg;
        TextView albumBackuped;
        TextView albumName;
        TextView albumPhotoNumber;

        public ImageView getPhotoAlbumBg() {
            return photoAlbumBg;
        }

        public void setPhotoAlbumBg(ImageView photoAlbumBg) {
            this.photoAlbumBg = photoAlbumBg;
        }

        public TextView getAlbumBackuped() {
            return albumBackuped;
        }

        public void setAlbumBackuped(TextView albumBackuped) {
            this.albumBackuped = albumBackuped;
        }

        public TextView getAlbumName() {
            return albumName;
        }

        public void setAlbumName(TextView albumName) {
            this.albumName = albumName;
        }

        public TextView getAlbumPhotoNumber() {
            return albumPhotoNumber;
        }

        public void setAlbumPhotoNumber(TextView albumPhotoNumber) {
            this.albumPhotoNumber = albumPhotoNumber;
        }
    }

    /**
     * Select-all handler for apps. If every app is selected it clears them all, otherwise it
     * selects them all. With an empty list nothing changes and the box stays unchecked.
     */
    protected class AppSelectAllLister implements OnClickListener {
        private CheckBox checkBox;

        public AppSelectAllLister(CheckBox appCheckBox) {
            checkBox = appCheckBox;
        }

        @Override
        public void onClick(View v) {
            if (TaskHoldersManager.isTaskRunning(3)) {
                ToastUtil.showMessage(mContext, mContext.getString(R.string.task_is_running,
                        mContext.getString(R.string.navigation_app)));
            } else {
                if (hasCheckAll()) {
                    selectChange(false);
                } else {
                    selectChange(true);
                }
                // The box is set from the recomputed state rather than by simple toggling.
                checkBox.setChecked(hasCheckAll());
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns null before the app list arrives and an empty list when nothing is selected. The
     * result is a new list holding the same AppInfo objects.
     */
    public List<AppInfo> getSelectedApp() {
        if (appList == null) {
            return null;
        } else {
            List<AppInfo> sellectApp = new ArrayList<AppInfo>();
            for (AppInfo appInfo : appList) {
                if (appInfo.isSelected()) {
                    sellectApp.add(appInfo);
                }
            }
            return sellectApp;
        }
    }

    /**
     * Syncs the photo and app flags with the current selection, then returns the live array. The
     * app flag is recomputed each time. The photo flag is true when any album is partly
     * checked and false otherwise, including while albums is null.
     */
    public boolean[] getHasChecked() {
        if (getSelectedApp() != null && getSelectedApp().size() > 0) {
            hasCheckeds[4] = true;
        } else {
            hasCheckeds[4] = false;
        }
        if (albums != null) {
            hasCheckeds[3] = false;
            for (Album album : albums) {
                if (getChooser(album).isCheckedPart()) {
                    hasCheckeds[3] = true;
                }
            }
        } else {
            hasCheckeds[3] = false;
        }
        return hasCheckeds;
    }

    /**
     * Checks the group flags first, then any selected app, then any partly checked album. Flags 3
     * and 4 are refreshed only by getHasChecked, so the two later scans read the current selection
     * directly.
     */
    public boolean isItemSelected() {
        for (boolean isSelect : hasCheckeds) {
            if (isSelect) {
                return true;
            }
        }
        if (appList != null) {
            for (AppInfo appInfo : appList) {
                if (appInfo.isSelected()) {
                    return true;
                }
            }
        }
        if (albums != null) {
            for (Album album : albums) {
                if (getChooser(album).isCheckedPart()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unselects every app and replaces the flag array with a new all-false array. Album choosers
     * keep their modes.
     */
    public void clearCheckState() {
        selectChange(false);
        hasCheckeds = new boolean[]{false, false, false, false, false};
        notifyDataSetChanged();
    }

    /**
     * Toggles the flag of the group whose row tag initGroupView set, which happens only for groups
     * 0–2. The view passed in must contain an item_row view.
     */
    public void onGroupClick(View v) {
        View view = v.findViewById(R.id.item_row);
        if (view.getTag() instanceof Integer) {
            Integer position = (Integer) view.getTag();
            if (position != null) {
                hasCheckeds[position] = !hasCheckeds[position];
                // If that group's task is running, the toggle is undone and a message is shown, so
                // the flag ends false.
                if (isTaskRunning(position)) {
                    hasCheckeds[position] = false;
                }
                // When restoring, turning SMS on without permission to write SMS shows the default
                // SMS prompt and leaves the flag false.
                if(isRestore && position == 1 && 
                        hasCheckeds[position] && !DefaultSMSUtil.hasWriteSMSPermission()){
                    DefaultSMSUtil.showDefaultSmsPrompt(mContext);
                    hasCheckeds[position] = false;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Maps groups 0, 1 and 2 to task ids 11, 1 and 2, showing a message naming the data type when
     * that task is running. Any other position returns false.
     */
    private boolean isTaskRunning(int position) {
        switch (position) {
        case 0:
            if (TaskHoldersManager.isTaskRunning(11)) {
                ToastUtil.showMessage(
                        mContext,
                        mContext.getString(R.string.task_is_running,
                                mContext.getString(R.string.navigation_contact)));
                return true;
            }
            break;
        case 1:
            if (TaskHoldersManager.isTaskRunning(1)) {
                ToastUtil.showMessage(
                        mContext,
                        mContext.getString(R.string.task_is_running,
                                mContext.getString(R.string.navigation_sms)));
                return true;

            }
            break;
        case 2:
            if (TaskHoldersManager.isTaskRunning(2)) {
                ToastUtil.showMessage(
                        mContext,
                        mContext.getString(R.string.task_is_running,
                                mContext.getString(R.string.head_calllog)));
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Moves the albums into the error state, so the group shows its error text and reloadAlbum can
     * start a new load.
     */
    public void setAlbumLoadFailed() {
        this.setAlbumState(DATA_ERROR);
    }

    public void setAppLoadFailed() {
        this.setAppState(DATA_ERROR);
    }

    /**
     * Returns a new list of the cached choosers. The ImageChooser objects themselves are the ones
     * the adapter keeps using.
     */
    public List<ImageChooser> getChoosers() {
        return new ArrayList<ImageChooser>(choosers.values());
    }

    /**
     * Subclasses fill contactNumber, smsNumber and calllogNumber here. It is called from the
     * constructor before the loaders start.
     */
    protected abstract void updateNumber();

}
