/*
 * Reads and writes the photo auto-backup switches kept by SyncSwitcherManager: a master flag, a
 * Wi-Fi-only flag, camera and WeiXin flags, and a comma-joined list of other album ids, plus a
 * saved copy of that list that is restored when the master flag is turned back on.
 * wrapBackupDirInfos turns albums into BackupAlbumInfo rows whose backupFlag comes from those
 * switches, optionally OR'd with per-album toggles from LeSyncStatDao, and saveBackupFlags writes
 * rows back into the switches. getAutoBackupChoosers builds ImageChoosers for flagged albums.
 * startAutoBackupByAlbum posts a job to a background handler that checks server, network, battery,
 * login, pending count, cloud space and task status in that order before starting a
 * PhotoBackupPreTask. Albums are classified as camera, video, WeiXin or other by name, index image
 * path and id.
 */
package com.lenovo.leos.cloud.sync.photo.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.sync.common.util.BatteryUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.BackupAlbumInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoBackupPreTask;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.auto.NotifyUtils;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.TaskCenterManagerDecorator;
import com.lenovo.leos.cloud.sync.photo.task.StatisticsChooseSizeTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.syteza.cloudservice.sync.dao.LeSyncStat;
import com.syteza.cloudservice.sync.dao.LeSyncStatDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**-------------------------------------------------------------------------------
 *  function :操作自动备份的相册列表，相关的flag标记
 ------------------------------------------------------------------------------*/
public class PhotoAutoBackupUtils {

    private static final String TAG = "PhotoAutoBackupUtils";

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private PhotoAutoBackupUtils(){
    }

    /**
     * Lists every album, flagged or not, without sync-DB toggles; note that the passed list is
     * sorted in place.
     */
    public static List<BackupAlbumInfo> wrapBackupDirInfos(List<Album> albums) {
        return wrapBackupDirInfos(albums, false);
    }

    //根据某个相册，判断是否开启自动备份功能
    public static boolean isAlbumAutobackupEnabled(Album album) {
        // A null album is never enabled.
        if (null == album) {
            return false;
        }
        // The master switch overrides every per-album switch: when it is off, nothing is enabled.
        if (!getBackupTotalFlag()) {
            return false;
        }
        if (isCameraAlbum(album)) {
            // The default is the master flag, which is true at this point, so an unset camera or
            // WeiXin key counts as enabled.
            return SyncSwitcherManager.readBoolean("PHOTO_CAMERA_IS_AUTO_SYNC", getBackupTotalFlag());
        } else if (isWeiXinAlbum(album)) {
            return SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_WEIXIN_SYNC", getBackupTotalFlag());
        } else {
            // Other albums are enabled only when their id is in the stored list, e.g. "12,40" with
            // albumId "40" gives true.
            String other_album_ids = SyncSwitcherManager.readString("PHOTO_OTHER_IS_AUTO_SYNC", "");
            List<String> otherAlbums = Arrays.asList(other_album_ids.split(","));
            return otherAlbums.contains(album.albumId);
        }
    }

    /**
     * Returns syncToggle of the first stat whose albumName equals name ignoring case, or is the
     * same reference (which covers both being null); a null list or no match gives false.
     */
    private static boolean getFlagByName(List<LeSyncStat> stats, String name) {
        if (null == stats) {
            return false;
        }
        boolean autoSync = false;
        for (LeSyncStat stat : stats) {
            if (stat.albumName == name || (null != stat.albumName && stat.albumName.equalsIgnoreCase(name))) {
                autoSync = stat.syncToggle;
                break;
            }
        }
        return autoSync;
    }

    private static List<BackupAlbumInfo> wrapBackupDirInfos(List<Album> albums, boolean chooseAutoOnly) {
        return wrapBackupDirInfos(albums, chooseAutoOnly, false);
    }

    /**
     * The switches are read once before the loop so every row is judged against the same snapshot;
     * each backupFlag is the stored switch OR'd with the album's LeSyncStat toggle.
     */
    private static List<BackupAlbumInfo> wrapBackupDirInfos(List<Album> albums, boolean chooseAutoOnly, boolean userSyncDB) {
        List<BackupAlbumInfo> infos = new ArrayList<BackupAlbumInfo>();
        if (null == albums) {
            return infos;
        }
        // Sorts the caller's list in place by album name.
        Collections.sort(albums, new Album.AlbumNameComparator());
        boolean isCameraAutoSync = SyncSwitcherManager.readBoolean("PHOTO_CAMERA_IS_AUTO_SYNC", getBackupTotalFlag());
        boolean isWeixinAutoSync = SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_WEIXIN_SYNC", getBackupTotalFlag());
        String other_album_ids = SyncSwitcherManager.readString("PHOTO_OTHER_IS_AUTO_SYNC", "");
        List<String> otherAlbums = Arrays.asList(other_album_ids.split(","));
        //遍历相册，生成配置列表并计算默认选中flag
        List<LeSyncStat> syncStats = Collections.emptyList();
        // Stats are queried only when asked for and the DAO reports sync enabled; otherwise the
        // empty list makes getFlagByName return false for every album.
        if (userSyncDB && LeSyncStatDao.getInstance().isSyncEnable()) {
            syncStats = LeSyncStatDao.getInstance().queryAll();
        }
        boolean autoSync ;
        for (Album album : albums) {
            BackupAlbumInfo bi = new BackupAlbumInfo();
            bi.album = album;
            // Type 0 is camera, 1 video, 3 WeiXin, 2 other; video albums (type 1) fall through to
            // the id-list check below like other albums.
            bi.type = getAlbumType(album);
            autoSync = getFlagByName(syncStats, album.albumName);

            if (bi.type == 0) {
                bi.backupFlag = isCameraAutoSync || autoSync;
            } else if (bi.type == 3) {
                bi.backupFlag = isWeixinAutoSync || autoSync;
            } else {
                bi.backupFlag = otherAlbums.contains(album.albumId) || autoSync;
            }
            //根据标志位，显示已选中的列表还是所有列表
            if (!chooseAutoOnly || bi.backupFlag) {
                infos.add(bi);
            }
        }
        // The result is sorted again using BackupAlbumInfo's own ordering, so the name order above
        // only decides ties.
        Collections.sort(infos);
        return infos;
    }


    //自动备份想要获取选择器
    public static List<ImageChooser> getAutoBackupChoosers(Context context, boolean userSyncDB) {
        List<ImageChooser> images = new ArrayList<ImageChooser>();
        //这里获取 已经选择了的相册以及图片列表
        Map<String, Object> map_album = TaskFactory.getLocalMediaQueryTask(context)
                .getAlbumsList(null, false);
        if ((Integer) map_album.get("result") == 0) {
            List<Album> albums = (List<Album>) map_album.get("data");
            if (albums != null && albums.size() > 0) {
                // chooseAutoOnly is true, so only albums whose backupFlag is set become choosers.
                List<BackupAlbumInfo> infos = wrapBackupDirInfos(albums, true, userSyncDB);
                for (BackupAlbumInfo info : infos) {
                    ImageChooser ic = new ImageChooser(info.album);

                    // Unlike startAutoBackupByAlbum, which sets excludeManual to true, these
                    // choosers keep it false; both use chooser mode 2.
                    ic.setExcludeManual(false);
                    ic.setChooserMode(2);

                    //没有可备份图片的选择器不加入
                    if(ic.getChoiceCount()>0)
                        images.add(ic);
                }
            }
        }
        return images;
    }

    /**
     * Same as above without the per-album toggles from the sync database.
     */
    public static List<ImageChooser> getAutoBackupChoosers(Context context) {
        return getAutoBackupChoosers(context,false);
    }

    //获取当前上传需要传输的图片的总大小以及当前空间的剩余总大小，判断空间是否足够

    public static boolean checkAutoBackupSize(String imageTag, Context context, List<ImageChooser> choosers) {
        // Sums the chosen images' sizes and fetches the cloud space as [total, free]; an exception
        // in either call replaces the space with {-1, -1}, which makes the check below fail.
        long[] size ;
        long m_all_size = 0l;
        try {
            m_all_size = new StatisticsChooseSizeTask(context, choosers).getAllChoosesSize();
            size = UserSpaceUtil.getCloudSize();
        } catch (Exception e) {
            LogUtil.w(e);
            size = new long[]{-1l, -1l};
        }

        long total = size[0];
        long free = size[1];

        // Bad space figures return false without showing the space notification; free equal to 0
        // passes this test but fails the next one.
        if (total <= 0 || free < 0) {
            LogUtil.d(imageTag, "相册 获取空间信息 网络出错");
            return false;
        }

        LogUtil.d(TAG,"checkAutoBackupSize:"+m_all_size+","+free+","+total);

        // Space must strictly exceed the upload size, e.g. free 30 and need 40 (or exactly 30)
        // shows the notification and returns false.
        if (free > 0 && m_all_size < free) {
            //可以备份
            return true;
        } else {
            LogUtil.d(imageTag, "相册 待备份大小超过剩余空间 取消备份");
            NotifyUtils.showSpaceNotification(context);
            return false;
        }
    }

    /**
     * 判断当前用户是否可以备份。
     * 只要有一个相册的备份开关开了，就可以备份
     */
    public static boolean getBackupEnableStatus(List<BackupAlbumInfo> infos) {
        // An empty list gives false.
        for (BackupAlbumInfo info : infos) {
            if (info.backupFlag) {
                return true;
            }
        }
        return false;
    }

    //备份总开关
    public static boolean getBackupTotalFlag() {
        // When unset the master switch reads as off.
        return SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC", false);
    }

    //WiFi网络下开关
    public static boolean getBackupWifiOnlyFlag() {
        // When unset the Wi-Fi-only switch reads as on.
        return SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC_WLAN", true);
    }

    public static void setBackupWifiOnlyFlag(boolean value){
        // The flag is written both to the switch store and to LeSyncStatDao so the two stay in
        // step.
        SyncSwitcherManager.saveBoolean("PHOTO_IS_AUTO_SYNC_WLAN", value);
        LeSyncStatDao.getInstance().setWIFIEnable(value);
    }

    //设置自动备份总开关
    public static void setBackupTotalFlag(boolean flag) {
        // Turning on with enableDefalut true also switches on the camera, WeiXin and saved other
        // albums.
        setBackupTotalFlag(flag,true);
    }



    //设置自动备份总开关
    public static void setBackupTotalFlag(boolean flag,boolean enableDefalut) {

        // Turning on sets the master switch and, with enableDefalut, switches on camera and
        // WeiXin, restores the other-id list saved at the last turn-off and resets Wi-Fi-only to
        // true in both stores. Turning off clears all three album switches.
        if (flag) {

            SyncSwitcherManager.saveBoolean("PHOTO_IS_AUTO_SYNC", true);
            //默认所有的图片都开启了自动备份
            if(enableDefalut) {
                SyncSwitcherManager.saveBoolean("PHOTO_CAMERA_IS_AUTO_SYNC", true);
                SyncSwitcherManager.saveBoolean("PHOTO_IS_AUTO_WEIXIN_SYNC", true);
                SyncSwitcherManager.saveString("PHOTO_OTHER_IS_AUTO_SYNC", SyncSwitcherManager.readString("PHOTO_OTHER_IS_AUTO_SYNC_LAST", ""));

                SyncSwitcherManager.remove("PHOTO_IS_AUTO_SYNC_WLAN");
                setBackupWifiOnlyFlag(true);
            }
            // The saved list is dropped even when enableDefalut is false, so it is then discarded
            // without being restored.
            SyncSwitcherManager.remove("PHOTO_OTHER_IS_AUTO_SYNC_LAST");
        } else {
            SyncSwitcherManager.saveBoolean("PHOTO_IS_AUTO_SYNC", false);
            SyncSwitcherManager.saveBoolean("PHOTO_CAMERA_IS_AUTO_SYNC", false);
            SyncSwitcherManager.saveBoolean("PHOTO_IS_AUTO_WEIXIN_SYNC", false);
            // The current id list must be copied to the _LAST key before the next line empties it,
            // or a later turn-on would have nothing to restore.
            SyncSwitcherManager.saveString("PHOTO_OTHER_IS_AUTO_SYNC_LAST", SyncSwitcherManager.readString("PHOTO_OTHER_IS_AUTO_SYNC", ""));
            SyncSwitcherManager.saveString("PHOTO_OTHER_IS_AUTO_SYNC", "");
        }

    }

    /**
     * A null album or empty id leaves every switch unchanged.
     */
    public static void enableAutobackByAlbum(Album album){
        if(album == null) return;
        String albumId = album.albumId;
        if(TextUtils.isEmpty(albumId)){
            return;
        }

        // When the master switch is off it is turned on, Wi-Fi-only is cleared so it reads back as
        // true, and the saved id list is discarded; the camera and WeiXin switches are not touched
        // here.
        boolean isAutoSync = SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC", false);
        if(!isAutoSync){
            SyncSwitcherManager.saveBoolean("PHOTO_IS_AUTO_SYNC",true);
            SyncSwitcherManager.remove("PHOTO_IS_AUTO_SYNC_WLAN");
            SyncSwitcherManager.remove("PHOTO_OTHER_IS_AUTO_SYNC_LAST");
        }

        // Camera and WeiXin set their own flags; every other album is added to the id list.
        if(isCameraAlbum(album)){
           SyncSwitcherManager.saveBoolean("PHOTO_CAMERA_IS_AUTO_SYNC", true);
        }else if(isWeiXinAlbum(album)){
           SyncSwitcherManager.saveBoolean("PHOTO_IS_AUTO_WEIXIN_SYNC", true);
        }else {
            String other_album_ids = SyncSwitcherManager.readString("PHOTO_OTHER_IS_AUTO_SYNC", "");
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size and add
            // would throw.
            List<String> otherAlbums = new ArrayList<>();
            otherAlbums.addAll(Arrays.asList(other_album_ids.split(",")));
            // An id already present is not added twice and nothing is written; e.g. stored "12"
            // plus id 40 saves "12,40".
            if(!otherAlbums.contains(albumId)) {
                otherAlbums.add(albumId);
                SyncSwitcherManager.saveString("PHOTO_OTHER_IS_AUTO_SYNC", TextUtils.join(",", otherAlbums));
            }
        }
    }


    /**
     * After removal each read falls back to its default: master off, Wi-Fi-only on, camera and
     * WeiXin follow the master (off) and the id list is empty.
     */
    public static void resetBackupFlag() {
        SyncSwitcherManager.remove("PHOTO_IS_AUTO_SYNC");
        SyncSwitcherManager.remove("PHOTO_CAMERA_IS_AUTO_SYNC");
        SyncSwitcherManager.remove("PHOTO_OTHER_IS_AUTO_SYNC");
        SyncSwitcherManager.remove("PHOTO_OTHER_IS_AUTO_SYNC_LAST");
        SyncSwitcherManager.remove("PHOTO_IS_AUTO_SYNC_WLAN");
        SyncSwitcherManager.remove("PHOTO_IS_AUTO_WEIXIN_SYNC");
    }

    /**
     * Overwrites the camera, WeiXin and other-id switches from the rows; if several rows share
     * type 0 or 3 the last one wins. Returns whether any row is flagged, and when none is the
     * master switch is turned off; it is never turned on here.
     */
    public static boolean saveBackupFlags(List<BackupAlbumInfo> infos) {
        boolean flag = false;
        List<String> others = new ArrayList<String>();
        boolean isCameraChecked = false;
        boolean isWeiXinChecked = false;
        for (BackupAlbumInfo info : infos) {
            if (info.type == 0) {
                isCameraChecked = info.backupFlag;
                if (info.backupFlag) {
                    flag = true;
                }
            } else if (info.type == 3) {
                isWeiXinChecked = info.backupFlag;
                if (info.backupFlag) {
                    flag = true;
                }
            } else {
                if (info.backupFlag) {
                    // Only flagged rows are kept, so any album id absent from infos is dropped
                    // from the stored list.
                    others.add(info.album.albumId);
                    flag = true;
                }
            }
        }
        SyncSwitcherManager.saveBoolean("PHOTO_CAMERA_IS_AUTO_SYNC", isCameraChecked);
        SyncSwitcherManager.saveBoolean("PHOTO_IS_AUTO_WEIXIN_SYNC", isWeiXinChecked);
        SyncSwitcherManager.saveString("PHOTO_OTHER_IS_AUTO_SYNC", TextUtils.join(",", others));
        //如果没有需要备份的，将总的自动备份关闭
        if (!flag) {
            SyncSwitcherManager.saveBoolean("PHOTO_IS_AUTO_SYNC", flag);
        }
        return flag;
    }

    //相册类型：0 相机，1 视频，3 微信，2 其他
    public static int getAlbumType(Album album) {
        // Camera is checked before the video id, then WeiXin; anything else is type 2.
        if (PhotoAutoBackupUtils.isCameraAlbum(album)) { //camera
            return 0;
        } else if (isVideoAlbum(album)) {
            return 1;
        } else if (isWeiXinAlbum(album)) {
            return 3;
        } else {
            return 2;
        }
    }

    //判断是否为Camera相册
    public static boolean isCameraAlbum(Album album) {
        // Camera means the name is "Camera" ignoring case, the index path starts with the external
        // storage root (case-sensitive) and the lowercased path contains "dcim"; any exception,
        // such as a null name or path, gives false.
        boolean isCamera = false;
        try {
            String path = album.indexImagePath;
            path = path.toLowerCase();
            if (album.albumName.equalsIgnoreCase("Camera") && album.indexImagePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) && path.contains("dcim")) {
                isCamera = true;
            }
        } catch (Exception e) {
        }
        return isCamera;
    }

    //判断是否为WeiXin相册
    public static boolean isWeiXinAlbum(Album album) {
        boolean isWeiXin = false;
        try {
            String path = album.indexImagePath;
            // Here "tencent" and "MicroMsg" are matched case-sensitively on the raw path;
            // exceptions give false.
            if (album.albumName.equalsIgnoreCase("WeiXin") && path.contains("tencent") && path.contains("MicroMsg")) {
                isWeiXin = true;
            }
        } catch (Exception e) {
        }
        return isWeiXin;
    }

    //判断是否为ScreenShots相册
    public static boolean isScreenShotsAlbum(Album album) {
        boolean isScreenShots = false;
        try {
            String path = album.indexImagePath;
            // ScreenShots means the name matches ignoring case, the path starts with the external
            // storage root and contains "Pictures"; exceptions give false.
            if (album.albumName.equalsIgnoreCase("ScreenShots") && path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) && path.contains("Pictures")) {
                isScreenShots = true;
            }
        } catch (Exception e) {
        }
        return isScreenShots;
    }

    //视频相册
    public static boolean isVideoAlbum(Album album) {
        // Unlike the other checks this one has no catch, so a null album throws.
        String albumId = album.albumId;
        return "-2".equals(albumId);
    }

    /**
     * Volatile so a write from one thread is seen by the others.
     */
    public static volatile boolean autoBackupAllRunning = false;


    public static  void startAutoBackupByAlbum(final List<Album> albums) {
        if (albums == null) {
            LogUtil.d(TAG,"autoBackupByAlbum:参数为空");
            return;
        }
        // The checks and task start run on the Business0 handler's thread, so this method returns
        // at once and reports nothing to the caller.
        HandlerHelper.getBusiness0Handler().post(new Runnable() {

            @Override
            public void run() {
                Context context = ApplicationUtil.getAppContext();

                //检查网络环境是否可用
                if (!NetWorkUtil.isServerReachable()) {
                    LogUtil.d(TAG,"autoBackupByAlbum:相册 检查网络连接未通过");
                    return;
                }
                int networkEnv = 0;
                // On Wi-Fi the env comes from the switches; on mobile the run stops if Wi-Fi-only
                // is set, otherwise photo uploads are marked not Wi-Fi-only and the env stays 0.
                if (Networks.isWIFI(context)) {
                    networkEnv = getNetworkEnvFlagForWifi();
                } else {
                    //检查备份的网络
                    boolean backup_wlan_flag = getBackupWifiOnlyFlag();
                    if (backup_wlan_flag) {
                        LogUtil.d(TAG,"autoBackupByAlbum:run相册 WiFi未连接:" + backup_wlan_flag);
                        return;
                    }
                    UploadRuleUtil.setJustWifi(UploadRuleUtil.PHOTO,false);
                }

                //检查电量
                int def = SettingTools.readInt("PHOTO_AUTO_SYNC_START_BATTERY_SERVER_CONFIG", 30);
                if (!BatteryUtil.checkCurrentBattery(def)) {
                    LogUtil.d(TAG,"autoBackupByAlbum:run相册 电量不达标:" + def);
                    return;
                }

                if (!LsfWrapper.isUserLogin(context)) {
                    LogUtil.d(TAG,"autoBackupByAlbum:用户未登录，相册任务不触发");
                    return;
                }


                List<ImageChooser> choosers = new ArrayList<>();
                int totalCount = 0;
                for(Album album:albums){
                    ImageChooser ic = new ImageChooser(album);
                    ic.setChooserMode(2);

                    // These choosers set excludeManual to true, unlike those from
                    // getAutoBackupChoosers.
                    ic.setExcludeManual(true);
                    choosers.add(ic);

                    totalCount += ic.getChoiceCount();

                }

                // Stops before the cloud space query when no album has anything to back up.
                if(totalCount<=0){
                    LogUtil.d(TAG,"autoBackupByAlbum:没有需要备份的相片");
                    return;
                }
                //检查空间是否满

                if (!checkAutoBackupSize("PhotoAutoBackupUtils", context, choosers)) {
                    LogUtil.d(TAG,"autoBackupByAlbum:相册 检查空间未通过");
                    return;
                }

                // When TaskStatusManager.getTaskStatus(4) is true the run stops after logging the
                // tip string.
                if (TaskStatusManager.getTaskStatus(4)) {
                    LogUtil.d(context.getResources().getString(R.string.v54_task_is_running__by_others_tips));
                    return;
                }

                TrackEvent event = new TrackEvent();
                TaskParams params = new TaskParams.Default(context, event);
                params.setTaskType(TaskHolder.TaskType.BACK);
                params.setNetworkEnv(networkEnv);
                LogUtil.d(TAG,"autoBackupByAlbum:networkEnv:"+networkEnv);
                params.setAuto(true);

                PhotoBackupPreTask backupTask = null;
                // Each run gets a fresh UUID, and the target album id comes from
                // AlbumUtils.getAutoAlbum().
                backupTask = new PhotoBackupPreTask(context, AlbumUtils.getAutoAlbum().albumId, choosers,null,UUID.randomUUID().toString(),2);

                TaskCenterManagerDecorator.INSTANCE.startSync(params,backupTask);


            }
        });
    }

    public static int getNetworkEnvFlagForWifi(){
        //如果允许数据网络，则使用所有网络环境
        if(SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC",false) && !getBackupWifiOnlyFlag()){
            return 0;
        }
        return 1;
    }

}
