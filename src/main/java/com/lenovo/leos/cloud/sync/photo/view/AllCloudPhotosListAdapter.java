/*
 * Specializes the photo list adapter for cloud albums: images load through the helper's cloud
 * loader, and rows reflect running photo tasks. updateState and the clear methods keep a list of
 * running PhotoTaskInfo. While a row's image matches one of these tasks, its check area is hidden,
 * a running marker is shown, and the image is registered as ignored with the choosers. Group
 * checkboxes show and set the selection for a whole album, using its ShortImageInfos when present
 * and its imagesList otherwise. remove rebuilds the group data from unchosen images only.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AllCloudPhotosListAdapter extends AllPhotosListAdapter {

    /**
     * Running tasks. At most one entry per task under PhotoTaskInfo.equals, because each update
     * removes an equal entry before adding.
     */
    private List<PhotoTaskInfo> infos = new ArrayList<PhotoTaskInfo>();
    private int trackPosition;
    private String trackPageName;
    /**
     * Ids already passed to reportImageView, so each id is added once.
     */
    private Set<Long> reportedIdSet = new HashSet<Long>();

    public AllCloudPhotosListAdapter(Context context,
                                     MediaQueryTask query, ImageLoadTask load, boolean canChoosed,
                                     boolean showCheck) {
        super(context, query, load, canChoosed, showCheck, 1);
    }

    /**
     * Removing first and then adding replaces an equal older entry and moves the task to the end.
     * notifyDataSetChanged redraws the rows so their running markers match the list.
     */
    public void updateState(PhotoTaskInfo info) {
        if (info == null) {
            return;
        }
        if (infos.contains(info)) {
            infos.remove(info);
        }
        infos.add(info);
        notifyDataSetChanged();
    }

    public void clearRunningState(PhotoTaskInfo info) {
        if (info == null) {
            return;
        }
        if (infos.contains(info)) {
            infos.remove(info);
        }
        notifyDataSetChanged();
    }

    public void clearAllRunningState() {
        infos.clear();
        notifyDataSetChanged();
    }

    /**
     * Same replace-then-append rule per task. A null array empties the running list and returns.
     */
    public void updateState(PhotoTaskInfo[] tasks) {
        if (tasks == null) {
            infos.clear();
            return;
        }
        for (PhotoTaskInfo info : tasks) {
            if (infos.contains(info)) {
                infos.remove(info);
            }
            infos.add(info);
        }
        notifyDataSetChanged();
    }

    private void updateGroupInfo(View view, int group, boolean isExpanded) {
        Album currentalbum = getGroup(group);
        if (currentalbum == null) {
            return;
        }
        view.setClickable(true);
        updateGroupText(view, currentalbum);
        updateCheckGroup(view, currentalbum);
    }

    @Override
    protected void initCheckImage(int groupPosition, final View rowView, ImageInfo image) {
        View runningView = rowView.findViewById(R.id.restore_running);
        CheckBox cb = (CheckBox) rowView.findViewById(R.id.item_check_image);
        RelativeLayout relative = (RelativeLayout) rowView.findViewById(R.id.item_check_relative);
        // An image with a running task gets no check area and skips updateCheckState, so it cannot
        // be toggled while its task is listed.
        if (updateRunningState(runningView, image)) {
            relative.setVisibility(View.GONE);
            return;
        }
        if (image != null && showCheck) {
            relative.setVisibility(View.VISIBLE);
        } else {
            relative.setVisibility(View.GONE);
        }
        updateCheckState(groupPosition, image, rowView, cb);
    }

    /**
     * Returns true on the first task whose image has both the same _id and the same orderTime. For
     * example, a task image with _id 42 and orderTime 1000 matches a row 42/1000 but not 42/2000.
     * Entries with no image are skipped. With no image or no loaded albums, the marker is hidden
     * and nothing is registered.
     */
    private boolean updateRunningState(View runningView, ImageInfo image) {
        if ((image == null) || (loadAlbum == null)) {
            runningView.setVisibility(View.GONE);
            return false;
        }

        for (PhotoTaskInfo taskInfo : infos) {
            if (taskInfo.getImageInfo() == null) {
                continue;
            }
            if (taskInfo.getImageInfo()._id == image._id
                    && taskInfo.getImageInfo().orderTime == image.orderTime) {
                runningView.setVisibility(View.VISIBLE);
                choosers.setCLoudIngoreImageIds(image);
                return true;
            } else {
                continue;
            }
        }

        // No task matched, so the image is taken back out of the ignored set. This keeps the set
        // in step with the rows as they are drawn.
        choosers.removeCloudIngoreImageIds(image);
        runningView.setVisibility(View.GONE);
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.v4_photo_group_timeline_item_new,
                    null);
        }
        updateGroupInfo(convertView, groupPosition, isExpanded);
        return convertView;
    }

    @Override
    protected void updateCheckGroup(View rowView, final Album currentalbum) {
        CheckBox checkBoxGroup = (CheckBox) rowView
                .findViewById(R.id.photo_group_item_select);
        // Without showCheck, the group box is hidden and no listener is attached.
        if (!showCheck) {
            checkBoxGroup.setVisibility(View.GONE);
            return;
        }

        checkBoxGroup.setVisibility(View.VISIBLE);

        // The listener is cleared so a recycled view keeps no handler bound to another album.
        if (currentalbum == null || currentalbum.imagesList == null) {
            checkBoxGroup.setOnCheckedChangeListener(null);
            return;
        }

        // the group counts as chosen when none of its images is unchosen
        boolean find = true;
        // An empty or null ShortImageInfos list falls back to the full ImageInfo list, and the two
        // branches check selection by object and by id respectively. find starts true, so an album
        // with no entries counts as chosen. An album of 3 with 2 chosen gives false.
        if (currentalbum.getShortImageInfos() == null || currentalbum.getShortImageInfos().size() <= 0){
            for (final ImageInfo image : currentalbum.imagesList) {
                if (!choosers.isChoseImage(image)) {
                    find = false;
                    break;
                }
                find = true;
            }
        } else{
            for (ShortImageInfo info : currentalbum.getShortImageInfos()) {
                if (!choosers.isChoseImage(info.get_id())) {
                    find = false;
                    break;
                }
                find = true;
            }
        }


        // The old listener is removed before setChecked so that setting the state from the model
        // does not fire it and change the selection.
        checkBoxGroup.setOnCheckedChangeListener(null);
        // The box is also checked when the choosers report check-all, whatever the per-image
        // result.
        checkBoxGroup.setChecked(find || choosers.isCheckedAll());

        checkBoxGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // && binds tighter than ||, so this returns only when the album is null or both
                // lists are null. Otherwise the same list choice as above is used.
                if (currentalbum == null || currentalbum.imagesList == null && currentalbum.getShortImageInfos() == null) {
                    return;
                }
                if (currentalbum.getShortImageInfos() == null || currentalbum.getShortImageInfos().size() <= 0){
                    for (final ImageInfo image : currentalbum.imagesList) {
                        if (isChecked) {
                            if (!choosers.isChoseImage(image)) {
                                choosers.chooseImage(image);
                            }
                        } else {
                            if (choosers.isChoseImage(image)) {
                                choosers.unChooseImage(image);
                            }
                        }
                    }
                } else{
                    for (ShortImageInfo info : currentalbum.getShortImageInfos()) {
                        if (isChecked) {
                            if (!choosers.isChoseImage(info.get_id())) {
                                choosers.chooseImage(info.get_id());
                            }
                        } else {
                            if (choosers.isChoseImage(info.get_id())) {
                                choosers.unChooseImage(info.get_id());
                            }
                        }
                    }
                }
                // The callback lets the owner update counts. The data change redraws the image
                // rows with their new check states.
                mCheckClickListener.onChange();
                notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void loadImages(Context context, long groupId, long count) {
        // groupId and count are passed straight to the helper's cloud loader.
        helper.loadCloudPhotos(context, groupId, count);
    }

    /**
     * Switches the choosers between mode 1 and mode 0, then redraws so group and row boxes read
     * the new mode.
     */
    public void setCheckAll(boolean checkAll) {
        if (checkAll) {
            choosers.setChooserMode(1);
        } else {
            choosers.setChooserMode(0);
        }
        notifyDataSetChanged();
    }

    /**
     * Each album is cloned, and every entry not chosen in the passed choices is appended to the
     * copy's list, using the same ShortImageInfos-or-imagesList choice as the group box. Both
     * counts are then set from the copy's list size. Copies that end up empty are left out. tmp
     * sums the kept sizes, so two albums keeping 3 and 0 give allcount 3 and a one-album result,
     * which also becomes the adapter's group data.
     */
    public List<Album> remove(CloudImageChoose chooses) {
        List<Album> albums = new ArrayList<Album>();
        int tmp = 0;
        for (Album album : loadAlbum) {
            Album copy = Album.clone(album);
            if(album.getShortImageInfos() == null || album.getShortImageInfos().size() <= 0 ){
                for (int i = 0; i < album.imagesList.size(); i++) {
                    if (!chooses.isChoseImage(album.imagesList.get(i))) {
                        copy.imagesList.add(album.getImagesList().get(i));
                    }
                }
                copy.setImagesCount(copy.imagesList.size());
                copy.setTotalImageCount(copy.getImagesList().size());
                tmp += copy.getImagesList().size();
                if (copy.getImagesList().size() > 0) {
                    albums.add(copy);
                }
            } else{
                for(int i = 0;i < album.getShortImageInfos().size();i++){
                    if(!chooses.isChoseImage(album.getShortImageInfos().get(i).get_id())){
                        copy.getShortImageInfos().add(album.getShortImageInfos().get(i));
                    }
                }
                copy.setImagesCount(copy.getShortImageInfos().size());
                copy.setTotalImageCount(copy.getShortImageInfos().size());
                tmp += copy.getShortImageInfos().size();
                if(copy.getShortImageInfos().size() > 0){
                    albums.add(copy);
                }
            }

        }
        // 刷新
        allcount = tmp;
        this.setGroupData(albums);
        return albums;
    }

    /**
     * Stores the page name and position passed by the caller.
     */
    public void setInitInfo(String trackPageName, int trackPosition) {
        this.trackPageName = trackPageName;
        this.trackPosition = trackPosition;
    }

    @Override
    protected void reportImageView(ImageInfo image) {

        if (!reportedIdSet.contains(image._id)) {
            reportedIdSet.add(image._id);
        }
    }

    @Override
    protected int getDefaultRowImage() {
        return 3;
    }
}
