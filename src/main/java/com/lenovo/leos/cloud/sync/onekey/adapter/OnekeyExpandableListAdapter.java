/*
 * Backs a five-group expandable list (contacts, messages, call log, photos, apps) whose per-group
 * selection lives in the hasCheckeds array. Clicks on rows toggle those flags, but the flags are
 * vetoed when a related task is running or a permission is missing. The constructor computes the
 * first flags, reads free storage and asks the subclass for counts, then starts app and photo
 * loading through OnekeyDataLoader. The loader reports back through setAppList/setAlbumList or the
 * load-failed methods, which move the section state and refresh the list. Only the photos group
 * has children: a select-all row, then one row per album, each album's selection held in an
 * ImageChooser keyed by album id. isRestore switches every permission check between write
 * (restore) and read (backup) permissions.
 */
package com.lenovo.leos.cloud.sync.onekey.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper;
import com.lenovo.leos.cloud.sync.appv2.util.icon.AsyncImageLoader;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.ImageSyncLoadCallBack;
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseLineActivity;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.smsv2.util.DefaultSMSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class OnekeyExpandableListAdapter extends BaseExpandableListAdapter {
	
	protected static final int APP_THRESHOLD = 100;
	
	/**
	 * Values for albumState and appState. updateDataView switches on them, and any other value
	 * falls into the DATA_FINISH branch.
	 */
	protected static final int DATA_LOADING = 0;
	protected static final int DATA_FINISH = 1;
	protected static final int DATA_ERROR = 2;
	
	/**
	 * Starts the asynchronous loads. The results are expected back through setAlbumList/setAppList
	 * or setAlbumLoadFailed/setAppLoadFailed, and until then the section stays in DATA_LOADING.
	 */
	public static interface OnekeyDataLoader {
		public void doLoadPhoto();
		public void doLoadApp();
	}
	
	protected LayoutInflater mInflater;
	protected Context mContext;
	protected List<AppInfo> appList;
	/**
	 * Besides choosing read or write permission checks, this picks chooser mode 1 (restore) or 2
	 * (backup) when albums are selected.
	 */
	private boolean isRestore ;// 用來判斷是備份還是恢復
	private ImageLoadTask imageLoadTask;
	
	protected List<Album> albums;
	protected double selectedAppSize =0;
	/**
	 * Free space in MiB, computed once by getSDAvailable during construction. It stays 0 if StatFs
	 * throws.
	 */
	protected double sdcardAvailable;
	
	private OnekeyDataLoader dataLoader;
	//组是否已经被选中
	protected boolean[] hasCheckeds;
	
	/**
	 * One of the DATA_* values. Change it through setAlbumState/setAppState so that the list is
	 * refreshed too.
	 */
	protected int albumState;
	protected int appState;
	private AsyncImageLoader imageLoader;
	private Bitmap iconHolder;
	/**
	 * Count texts filled by the subclass in updateNumber. While one is null, its group shows an
	 * empty count.
	 */
	protected String contactNumber = null;
	protected String calllogNumber = null;
	protected String smsNumber = null;
	protected String appNumber = null;
	/**
	 * Keyed by albumId and filled lazily by getChooser. Because setAlbumList does not clear it, a
	 * selection carries over to a reloaded album with the same id.
	 */
	protected Map<String, ImageChooser> choosers;
	/**
	 * Bumped by reloadAlbum/reloadApp on every call, even when no reload happens. A non-zero album
	 * count changes how the photo row shows loading and a missing album list.
	 */
	protected int albumRetryCount = 0;
	protected int appRetryCount = 0;
	
	//切换被点击组的选中状态
	protected View.OnClickListener oncheckedListener = new View.OnClickListener() {
		
		// The tag is the group position that initGroupView stores on the row. The flag is flipped
		// here without the task and permission checks that onGroupClick applies. The list is
		// refreshed even when the tag is absent.
		@Override
		public void onClick(View v) {
			if(v.getTag() instanceof Integer){
				Integer tag = (Integer) v.getTag();
				if(tag != null){
					hasCheckeds[tag] = !hasCheckeds[tag];
				}
			}
			notifyDataSetChanged();
		}
	};
	
	/**
	 * Invoked from showPermissionTip's callback, and only after the user grants the requested
	 * permission.
	 */
	private OnGetPermission getPermissionListener;
	/**
	 * dataLoader and hasCheckeds must be assigned before loadData, because loadApp calls the
	 * loader and setAppList writes hasCheckeds[4]. loadData calls the abstract updateNumber while
	 * this constructor is still running, so a subclass's own field initializers and constructor
	 * body have not run yet at that point.
	 */
	public OnekeyExpandableListAdapter(Context context, ImageLoadTask imageLoadTask, OnekeyDataLoader dataLoader, boolean isRestore){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.imageLoadTask = imageLoadTask;
		this.dataLoader = dataLoader;
		hasCheckeds = initCheckeds();
		this.isRestore = isRestore;
		choosers = new HashMap<String, ImageChooser>();
		imageLoader = AsyncImageLoader.getInstance(context);
		loadData();
		iconHolder = BitmapFactory.decodeResource(context.getResources(),R.drawable.v4_default_icon);
	}
	
	public String getCallLogsNum(){
		return calllogNumber;
	}
	public String getSmsNum(){
		return smsNumber;
	}
	
	public String getContactNum(){
		return contactNumber;
	}
	
	/**
	 * Contacts start selected only if task 11 is idle and a baseline exists; messages and call log
	 * start selected unless tasks 1 and 2 are running. Photos and apps start unselected. Apps
	 * become selected later when setAppList receives a non-empty list.
	 */
	protected boolean[] initCheckeds() {
		//通讯录
		boolean isContactSelect = !TaskHoldersManager.isTaskRunning(11) && V52BaseLineActivity.isBuildBaseLine(mContext);
       //短信
       boolean isSmsSelect = !TaskHoldersManager.isTaskRunning(1);
       //通话记录
       boolean isCalllogSelect = !TaskHoldersManager.isTaskRunning(2);
       //照片
       boolean isPhotoSelect = false;
       //应用
       boolean isAppSelect = false;
       return new boolean[] { isContactSelect, isSmsSelect, isCalllogSelect, isPhotoSelect, isAppSelect };
	}
	
	/**
	 * Only position 0 is handled; other positions are ignored. With isCancel true the contacts
	 * flag is cleared. Otherwise it is set only when contacts are readable and writable, tasks 11
	 * and 13 are idle and a baseline exists. For example, freshCheckState(false, 0) with write
	 * permission missing leaves hasCheckeds[0] false.
	 */
	public void freshCheckState(boolean isCancel,int... groupPositions){
		if(groupPositions == null || groupPositions.length == 0){
			return;
		}
		for(int groupPosition: groupPositions){
			switch (groupPosition) {
			case 0: //联系人
                boolean isContactSelect = !isCancel && PermissionHelper.isContactCanWrite(mContext) && PermissionHelper.isContactCanRead(mContext)
                        && !TaskHoldersManager.isTaskRunning(11) &&  !TaskHoldersManager.isTaskRunning(13)
                        && V52BaseLineActivity.isBuildBaseLine(mContext);
                hasCheckeds[0] = isContactSelect;
                notifyDataSetChanged();
				break;
			default:
				break;
			}
			
		}
	}
	
	
	
	/**
	 * Storage and counts are read before the loads start, so the first rows drawn already have the
	 * counts.
	 */
	private void loadData() {
		
		getSDAvailable();
		updateNumber();
		loadApp();
		loadAlbum();
	}

	/**
	 * The state is set to loading before the loader is called. A loader that finishes
	 * synchronously can then set DATA_FINISH without being overwritten afterwards.
	 */
	public void loadAlbum(){
		setAlbumState(DATA_LOADING);
		dataLoader.doLoadPhoto();
	}
	public void loadApp(){
		setAppState(DATA_LOADING);
		dataLoader.doLoadApp();
	}
	
	/**
	 * A reload happens only from DATA_ERROR. The retry count still rises on every call, and once
	 * it is non-zero, later loading states show the spinner in the photo row.
	 */
	public void reloadAlbum(){
		if(albumState == DATA_ERROR){
			loadAlbum();
		}
		albumRetryCount ++;
	}
	
	public void reloadApp(){
		if(appState == DATA_ERROR){
			loadApp();
		}
		appRetryCount ++;
	}
	
	public void setAlbumState(int albumState) {
		this.albumState = albumState;
		notifyDataSetChanged();
	}
	public synchronized void setAppState(int appState) {
		this.appState = appState;
		notifyDataSetChanged();
	}

	public void setSelectedAppSize(double selectedAppSize) {
		this.selectedAppSize = selectedAppSize;
		
	}
	
	/**
	 * An album counts as selected if its chooser is partly checked or all its images are already
	 * backed up. For example, albums with 10/10 backed up (unchecked) and 3/8 (checked) give true.
	 * A null list gives false; an empty list gives true.
	 */
	private boolean isAlbumsAllSelected(){
		if(albums == null){
			return false;
		}
		for(Album album : albums){
			ImageChooser chooser = getChooser(album);
			if(!chooser.isCheckedPart() && album.getBackupImagesCount() != album.getTotalImageCount()){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A null list gives false, while an empty list gives true because no album fails the check.
	 */
	private boolean isAlbumAllBackuped(){
		if (albums == null) {
			return false;
		}
		for(Album album : albums){
			if (album.getBackupImagesCount() != album.getTotalImageCount()) {
				return false ;
			}	
		}
		return true;
	}
	
	/**
	 * Every album, including fully backed-up ones, gets mode 0 when clearing. When selecting, each
	 * gets mode 1 in restore or mode 2 in backup.
	 */
	private void setAlbumAllSelectedState(boolean isToRestore){
		if(albums == null){
			return;
		}
		for(Album album : albums){
			if(!isToRestore){
			   getChooser(album).setChooserMode(0);
			}else{
				getChooser(album).setChooserMode(isRestore ? 1 : 2);
			}
		}
	}
	
	/**
	 * A chooser is created and cached on first use, so repeated calls for the same album id return
	 * the same object.
	 */
	protected ImageChooser getChooser(Album album){
		ImageChooser chooser =  choosers.get(album.albumId);
		if(chooser == null){
			chooser = new ImageChooser(album);
			choosers.put(album.albumId, chooser);
		}
		return chooser;
	}
	
	/**
	 * The app group becomes selected exactly when the list is non-empty, overwriting any earlier
	 * choice. Setting DATA_FINISH then refreshes the list.
	 */
	public void setAppList(List<AppInfo> result) {
		this.appList = result;
		hasCheckeds[4] = appList != null && appList.size() > 0;
		setAppState(DATA_FINISH);
	}
	
	public void setAlbumList(List<Album> result){
		this.albums = result;
		setAlbumState(DATA_FINISH);
	}
	
	
	
	public abstract void updateNumber();
	
	/**
	 * An empty path from the settings falls back to external storage. Both factors are long, so
	 * the product does not overflow before the division. Example: 1,000,000 free blocks of 4096
	 * bytes is 4,096,000,000 bytes, divided by 1,048,576, giving 3906.25 MiB. Exceptions from
	 * StatFs are only logged.
	 */
	private void getSDAvailable(){
		String sdPath = SDCardBackupUtil.getRootPathFromSetting();
		
		if (TextUtils.isEmpty(sdPath)) {
			sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		long blockSize = 0;
		long availCount = 0;
		try{
			StatFs sf = new StatFs(sdPath);
			blockSize = sf.getBlockSize();
			availCount = sf.getAvailableBlocks();
			sdcardAvailable =  (availCount * blockSize)/(1024.0 * 1024);
		}catch (Exception e) {
			LogUtil.w(e);
		}
	
		

	}
	
	public double getSdcardAvailable(){
		return sdcardAvailable;
	}
	
	/** One group per item kind: contacts, messages, call log, photos, apps. */
	@Override
	public int getGroupCount() {
		// clearCheckState replaces the array with another of length 5, so the count does not
		// change.
		return hasCheckeds.length;
	}

	@Override
	public boolean hasStableIds() {
		// False, so the list view does not rely on ids to keep rows across refreshes. Child ids
		// are all 0.
		return false;
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		// No group object is exposed. Group views are built from the position alone.
		return null;
	}

	
	/**
	 * Groups 0 to 2 share one fixed value, and groups 3 and 4 each have their own. getGroupView
	 * compares a recycled view's id with this value to decide whether it can reuse the view.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		if(groupPosition == 4){
			return 2131362029L;
		}else if(groupPosition == 3){
			return 2131363408L;
		}else{
			return 2131363282L;
		}
	}

	
	/**
	 * Any position outside 0 to 4 returns 0.
	 */
	public int getGroupName(int groupPosition){
		switch(groupPosition){
			case 0:
				return R.string.contact_text;
			case 1:
				return R.string.sms_text;
			case 2:
				return R.string.calllog_text;
			case 3:
				return R.string.navigation_photo;
			case 4:
				return R.string.navigation_app;
			default:
				return 0;
		}
	} 
	
	/**
	 * A null or empty app list counts as not all selected.
	 */
	protected boolean hasCheckAll(){
		if(appList == null || appList.size() == 0){
			return false;
		}
		for(AppInfo appinfo : appList){
			if(!appinfo.isSelected()){
				return false ;
			}
		}
		
		return true ;
	}
	
	/**
	 * Only the apps' own flags change; hasCheckeds[4] and the list display are left for the caller
	 * to update.
	 */
	public void selectChange(boolean isSelect){
		if(appList == null || appList.size() == 0){
			return;
		}
		for(AppInfo appinfo : appList){
			appinfo.setSelected(isSelect);
		}
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		if(albums == null ||groupPosition != 3 ){
			return 0;
		}
		return getPhotoCount();
	}
	
	protected int getAppCount(){
		if(appList == null || appList.size() <= 0){
			return 0;
		}
		return appList.size();
	}
	
	/**
	 * One extra child holds the select-all row. For example, 3 albums give 4 children, and an
	 * empty list gives 0, with no select-all row. Callers must ensure albums is non-null.
	 */
	protected int getPhotoCount(){
		if(albums.size() > 0){
			return albums.size()+1;
		}
		return 0;
	}

	
	/**
	 * The child position is shifted down by one to skip the select-all row. For example, child 2
	 * in group 3 returns albums.get(1). Position 0 maps to index -1, so callers pass only
	 * positions of 1 or more.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if(groupPosition ==4&& appList != null ){
			return appList.get(getAppPosition(childPosition));
		}
		
		if(groupPosition ==3&& albums != null ){
			return albums.get(getPhotoPosition(childPosition));
		}
		
		return null;
	}
	
	
	/**
	 * Created fresh on each getGroupView call and not stored on the view, so it lives only for
	 * that call.
	 */
	public static class GroupHolder{
		private ImageView expandImage;
		
		public void setExpandImage(ImageView expandImage){
			this.expandImage = expandImage;
		}
		
		public ImageView getExpandImage(){
			return expandImage;
		}
		
	}
	
	
	/**
	 * Built anew by each initGroupView call. Only group 3 fills progress, error and imageButtom.
	 */
	protected static class NoChildGroupHolder{
		protected RelativeLayout rowLayout;
		protected TextView groupName;
		protected ProgressBar progress;
		protected TextView error;
		protected ImageView imageButtom;
		protected CheckBox selectCheckBox;
		protected TextView groupText;
		protected TextView groupSlectText;
		
		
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
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
		if(view==null ||view.getId() != getGroupId(groupPosition)){
			view = mInflater.inflate(getGroupRes(groupPosition),null);
		}
		GroupHolder groupHolder = new GroupHolder();
		//紀錄相冊的展開佈局
		if(groupPosition==3){
			// In the photos layout this id is an ImageView used as the expand arrow. In the other
			// groups the same id is a CheckBox.
			ImageView expandImage =  (ImageView) view.findViewById(R.id.item_checkbox);
			groupHolder.setExpandImage(expandImage);
		}
		
		//此處的groupPosition==3表示的相冊的資料
		if(groupPosition==3){
			// The arrow is hidden only after a retry has been made and albums are still missing.
			if(albums == null && albumRetryCount > 0){
				view.findViewById(R.id.item_checkbox).setVisibility(View.GONE);
			}else{
				view.findViewById(R.id.item_checkbox).setVisibility(View.VISIBLE);
			}
		}
		
		//此處設置相冊展開和收縮
		if(groupHolder.getExpandImage() != null){
			// The arrow points up while the group is expanded and down while it is collapsed.
			if(isExpanded){
				groupHolder.getExpandImage().setBackgroundResource(R.drawable.v4_arrow_up_gray);
			}else{
				groupHolder.getExpandImage().setBackgroundResource(R.drawable.v4_arrow_down_gray);
			}
		}
		
		initGroupView(groupPosition, view);
		return view;
	}
	
	
	public NoChildGroupHolder initGroupView( int groupPosition,final View view) {
		NoChildGroupHolder holder = new NoChildGroupHolder();
		holder.rowLayout = (RelativeLayout) view.findViewById(R.id.item_row);
		holder.groupText = (TextView) view.findViewById(R.id.item_count);
		holder.groupSlectText = (TextView) view.findViewById(R.id.item_select_count);
		holder.groupName = (TextView) view.findViewById(R.id.item_name);
		holder.groupName.setText(getGroupName(groupPosition));
		holder.groupText.setVisibility(View.VISIBLE);
		// Groups 0 to 2 and 4 tag the row with their position, which onGroupClick and
		// oncheckedListener read. The photos row gets no tag, so onGroupClick only refreshes for
		// it.
		if (groupPosition < 3) {
			holder.rowLayout.setTag(Integer.valueOf(groupPosition));
			holder.selectCheckBox = (CheckBox) view.findViewById(R.id.item_checkbox);
			holder.selectCheckBox.setChecked(hasCheckeds[groupPosition]);
		} else if (groupPosition == 4) {
			holder.rowLayout.setTag(Integer.valueOf(groupPosition));
			holder.selectCheckBox = (CheckBox) view.findViewById(R.id.item_checkbox);
			holder.selectCheckBox.setChecked(hasCheckeds[groupPosition]);
		} else if (groupPosition == 3) {
			holder.progress = (ProgressBar) view.findViewById(R.id.item_loading);
			holder.error = (TextView) view.findViewById(R.id.item_error);
			holder.imageButtom = (ImageView) view.findViewById(R.id.item_checkbox);
			
			// Counts are hidden until albums arrive.
			if(albums == null){
				holder.groupText.setVisibility(View.GONE);
				holder.groupSlectText.setVisibility(View.GONE);
			}else{
				// Totals cover all albums. For example, albums of 10 and 5 images whose choosers
				// report 4 and 0 chosen show 15 as the count and 4 as the selected number.
				int selected = 0;
				int count = 0;
				for(Album album : albums){
					count += album.getImagesCount();
					selected +=getChooser(album).getChoiceCount();
				}
				holder.groupSlectText.setVisibility(View.VISIBLE);
				holder.groupText.setText(mContext.getString(R.string.app_selected,count));
				holder.groupSlectText.setText(mContext.getString(R.string.app_count_selected,selected));
			}
			// Status 3 is not a DATA_* value, so updateDataView treats it as finished. The first
			// load therefore shows no spinner; the spinner appears only once a retry has been
			// made.
			if(albumState == DATA_LOADING && albumRetryCount == 0){
				updateDataView(holder, 3);
			}else{
				updateDataView(holder ,albumState);
			}
			
			/**
			 * 首次进入照片项的时候提示用户手机的权限
			 */
			if(isRestore && !PermissionUtil.checkPermissionGranted(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				holder.error.setText(R.string.v53_no_permission);
			}else if(!isRestore && !PermissionUtil.checkPermissionGranted(mContext, android.Manifest.permission.READ_EXTERNAL_STORAGE)){
				holder.error.setText(R.string.v53_no_permission);
			}else{

				holder.error.setText(R.string.cloud_onekey_item_error);
			}
			
			// Clicking the error text only asks for the missing storage permission. It does not
			// restart loading.
			holder.error.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isRestore && !PermissionUtil.checkPermissionGranted(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						showPermissionTip(mContext.getString(R.string.photo_restore_title),new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
					}
					if(!isRestore && !PermissionUtil.checkPermissionGranted(mContext, android.Manifest.permission.READ_EXTERNAL_STORAGE)){
						showPermissionTip(mContext.getString(R.string.photo_backup_title),new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE});
					}
					
					
				}
			});
		} 

		// The count text is updated for every group, but updateGroupNumber has no case for the
		// photos group.
		updateGroupNumber(holder, groupPosition);
		return holder;
	}
	
	


	/**
	 * Expects a holder built for the photos group, because only that group sets progress, error
	 * and imageButtom.
	 */
	protected void updateDataView(NoChildGroupHolder holder,int status) {
		switch(status){
		case DATA_LOADING:
			holder.groupSlectText.setVisibility(View.GONE);
			holder.imageButtom.setVisibility(View.GONE);
			holder.error.setVisibility(View.GONE);
			holder.progress.setVisibility(View.VISIBLE);
			break;
		case DATA_FINISH:
		default:
			holder.progress.setVisibility(View.GONE);
			holder.error.setVisibility(View.GONE);
			holder.groupSlectText.setVisibility(View.VISIBLE);
			holder.imageButtom.setVisibility(View.VISIBLE);
			break;
		case DATA_ERROR:
			holder.groupSlectText.setVisibility(View.GONE);
			holder.imageButtom.setVisibility(View.GONE);
			holder.progress.setVisibility(View.GONE);
			holder.error.setVisibility(View.VISIBLE);
			break;
		}
		
	}

	
	
	/**
	 * 修改联系人、短信、通话记录和应用选项文字
	 * 
	 * @param holder
	 * @param groupPosition
	 */
	protected void updateGroupNumber(final NoChildGroupHolder holder, int groupPosition) {
		// Each group shows either a missing-permission text or its count in parentheses. For
		// example, smsNumber "12" shows "(12)" and null shows nothing. For apps, appNumber only
		// decides whether a count is shown; the number itself comes from getAppCount, so appNumber
		// "7" with 5 loaded apps shows "(5)".
		switch (groupPosition) {
    	case 2 :
    		if(isRestore&&!PermissionHelper.isCalllogCanWrite(mContext)){
    			holder.getGroupText().setText(R.string.v53_no_permission);
    		}else if(!isRestore&&!PermissionHelper.isCalllogCanRead(mContext)){
        		holder.getGroupText().setText(R.string.v53_no_permission);
        	}else{
    			holder.getGroupText().setText((calllogNumber != null)? "("+calllogNumber+")" : "");
        	}
    		break;
    	case 1 :
    		// Restoring messages is checked through DefaultSMSUtil rather than PermissionHelper.
    		if(isRestore&& !DefaultSMSUtil.hasWriteSMSPermission()
    				){
    			holder.getGroupText().setText(R.string.v53_no_permission);
    		}else if(!isRestore&& !PermissionHelper.isSmsCanRead(mContext)){
    			holder.getGroupText().setText(R.string.v53_no_permission);
    		} else {
    			holder.getGroupText().setText((smsNumber != null)? "("+smsNumber+")" : "");
        	}
    		break;
    	case 0 :
    		if(!isRestore&& PermissionHelper.isContactCanRead(mContext)==false){
    			holder.getGroupText().setText(R.string.v53_no_permission);
    		}else if(isRestore&& !PermissionHelper.isContactCanWrite(mContext)){
    			holder.getGroupText().setText(R.string.v53_no_permission);
    		}else{
    			holder.getGroupText().setText((contactNumber != null)? "("+contactNumber+")" : "");
        	}
    		break;
    	case 4 :
    		if(isRestore&&!PermissionUtil.checkPermissionGranted(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
    			 holder.getGroupText().setText(R.string.v53_no_permission);
    		}else if(!isRestore&&!PermissionUtil.checkPermissionGranted(mContext, android.Manifest.permission.READ_EXTERNAL_STORAGE)){
   			 holder.getGroupText().setText(R.string.v53_no_permission);
            }else{
             holder.getGroupText().setText((appNumber!=null)?"("+ getAppCount()+")":"");
            }
    		break;
    	}		
	}
	
	/**
	 * The photos group uses a layout with loading, error and arrow views; all other groups share
	 * the plain row.
	 */
	public int getGroupRes(int groupPosition) {
		if(groupPosition==3){
			return R.layout.v4_onekey_group_row;
		}else{
			return R.layout.v4_onekey_row;
		}
		
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}
	
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view,
			ViewGroup parent) {
		// Only the photos group builds child views. Album rows get null, so they are always
		// inflated anew. Any other group returns the view it was given.
		if (groupPosition == 3) {
			PhotoChildHoder hoder = new PhotoChildHoder();
			if(childPosition == 0){
				view = buildSelectAllPhotoRow(view, hoder);
			}else{
				view = buildPhotoChildView(null, hoder, groupPosition, childPosition);
			}
		}
		return view;
	}
	
	
	/**
	 * A recycled view is reused only if it is already a select-all row. Clicking it toggles every
	 * app through AppSelectAllLister.
	 */
	protected View buildSelectAllAppRow(View view, ChildHolder hoder) {
		if(view == null || view.getId() != R.id.select_all_row){
			view = mInflater.inflate(R.layout.v4_onekey_frist_item,null);
		}
		hoder.title = (TextView)view.findViewById(R.id.group_title);
		hoder.title.setText(isRestore? R.string.onekey_item_choose_restore_app_text:R.string.onekey_item_choose_app_text);
		hoder.checkBox = (CheckBox)view.findViewById(R.id.group_all_checkbox);
		hoder.checkBox.setChecked(hasCheckAll());
		hoder.itemLayout = view.findViewById(R.id.select_all_row);
		hoder.itemLayout.setOnClickListener(new AppSelectAllLister(hoder.checkBox));
		return view;
	}
	protected View buildSelectAllPhotoRow(View view, final ChildHolder hoder){
		if(view == null || view.getId() != R.id.select_all_row){
			view = mInflater.inflate(R.layout.v4_onekey_frist_item,null);
		}
		hoder.title = (TextView)view.findViewById(R.id.group_title);
		hoder.title.setText(R.string.onekey_item_choose_photo_text);
		hoder.checkBox = (CheckBox)view.findViewById(R.id.group_all_checkbox);
		// When every album is already backed up the box is always unchecked; otherwise it mirrors
		// isAlbumsAllSelected.
		hoder.checkBox.setChecked(isAlbumAllBackuped()?false:isAlbumsAllSelected());
		hoder.itemLayout = view.findViewById(R.id.select_all_row);
		hoder.itemLayout.setOnClickListener(new PhotoSelectAllListener(hoder.checkBox));
		return view;
	}
	
	protected View buildAppChildView(View view, final AppChildHoder hoder, int groupPosition,
			final int childPosition) {
		// Children are looked up through getChild with group 4, so childPosition must be 1 or
		// more.
		if (view == null || view.getId() != R.id.item_layout) {
			view = mInflater.inflate(R.layout.v4_onekey_app_item, null);
		}
		hoder.itemLayout = (RelativeLayout) view.findViewById(R.id.item_layout);
		hoder.checkBox = (CheckBox) view.findViewById(R.id.app_checkbox);
		hoder.appName = (TextView) view.findViewById(R.id.app_name);
		hoder.appIcon = (ImageView) view.findViewById(R.id.app_icon);
		hoder.appVersion = (TextView) view.findViewById(R.id.app_version);
		hoder.appSize = (TextView) view.findViewById(R.id.app_size);

		AppInfo appinfo = (AppInfo) getChild(groupPosition, childPosition);
		if (appinfo == null) {
			return view;
		}
	 	// A local app's label is read from its own resources; if that lookup throws, the stored
	 	// name is used instead.
	 	if(appinfo instanceof LocalAppInfo){
			LocalAppInfo linfo = (LocalAppInfo)appinfo;
			try {
				hoder.appName.setText(linfo.getResources().getText(linfo.getAppInfo().labelRes));
			} catch (Exception e) {
				hoder.appName.setText(linfo.getName());
			}
		}else if(appinfo instanceof CloudAppInfo){
			CloudAppInfo cinfo = (CloudAppInfo)appinfo;
			hoder.appName.setText(cinfo.getName());
		}
		imageLoader.loadImage(appinfo, hoder.appIcon, iconHolder);
		hoder.appVersion.setText(mContext.getResources().getString(
				R.string.app_recommend_version, appinfo.getVersionName()));
		// For example, a size of 12.5 is formatted through app_recommend_size, and "MB" is
		// appended.
		double size = appinfo.getMBSize();
		hoder.appSize.setText(mContext.getResources().getString(R.string.app_recommend_size, size)
				+ "MB");
		
		hoder.appSize.setText(mContext.getResources().getString(R.string.app_recommend_size, size)
				+ "MB");
		// checked is captured when the row is bound. A click toggles relative to that captured
		// value, which stays correct because notifyDataSetChanged rebinds the row.
		final boolean checked = appList.get(getAppPosition(childPosition)).isSelected();
		hoder.checkBox.setChecked(checked);
		hoder.itemLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// When the needed storage permission is missing, the user is asked for it and the
				// apps group is deselected.
				if(isRestore&&!PermissionUtil.checkPermissionGranted(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					showPermissionTip(mContext.getString(R.string.restore_app),new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
					hasCheckeds[4] = false;
				}else if(!isRestore&&!PermissionUtil.checkPermissionGranted(mContext, android.Manifest.permission.READ_EXTERNAL_STORAGE)){
					showPermissionTip(mContext.getString(R.string.app_backup_title),new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE});
					hasCheckeds[4] = false;
				}else{
					if(TaskHoldersManager.isTaskRunning(3)){
						ToastUtil.showMessage(mContext, mContext.getString(R.string.task_is_running, mContext.getString(R.string.navigation_app)));
					}else{
						AppInfo info2 = appList.get(getAppPosition(childPosition));
						// The size hook runs before the flag flips and receives the new state.
						setSelectedAppSize(info2,!checked);
						info2.setSelected(!checked);
						CheckBox checkbox = (CheckBox) v.findViewById(R.id.app_checkbox);
						checkbox.setChecked(!checked);
						hasCheckAll();
						notifyDataSetChanged();
					}
				}
			}
		});
		return view;
	}
	
	/**
	 * Album rows are inflated from scratch, since getChildView always passes a null view.
	 */
	protected View buildPhotoChildView(View view, final PhotoChildHoder holder, int groupPosition,
			int childPosition) {
		
		if (view == null) {
			view = mInflater.inflate(R.layout.v4_onekey_photo_item, null);
		}
		
		holder.itemLayout = (RelativeLayout) view.findViewById(R.id.photo_row);
		holder.checkBox = (CheckBox) view.findViewById(R.id.photo_checkbox);
		holder.photoAlbumBg = (ImageView) view.findViewById(R.id.photo_album_picture);
		holder.albumName = (TextView) view.findViewById(R.id.group_name);
		holder.albumPhotoNumber = (TextView) view.findViewById(R.id.group_number);
		holder.albumBackuped = (TextView) view.findViewById(R.id.group_backuped);

		final Album album = (Album) getChild(groupPosition, childPosition);
		if (album == null) {
			return view;
		}

		// The cover is loaded only when the album has a cover image with a non-empty path.
		if( album.coverImage != null && !TextUtils.isEmpty(album.coverImage.dataPath)){
			loadAlbumImage(album, holder);
		}
		
		holder.albumName.setText(album.albumName);
		holder.albumPhotoNumber.setText(mContext.getString(R.string.photo_album_number,
				album.getImagesCount()));
		
		updateBackupedTag(holder, album);
		
		final boolean checked = getChooser(album).isCheckedPart();
		holder.checkBox.setChecked(checked);
		
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only restore mode checks storage permission here; backup mode goes straight to
				// the task check.
				if(isRestore&&!PermissionUtil.checkPermissionGranted(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					showPermissionTip(mContext.getString(R.string.restore_picture),new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
					hasCheckeds[3] = false;
				}else if(TaskHoldersManager.isTaskRunning(4)){
					ToastUtil.showMessage(mContext, mContext.getString(R.string.task_is_running, mContext.getString(R.string.navigation_picture)));
				}else{
					// Fully backed-up albums cannot be toggled and show a message instead. Others
					// switch between mode 0 and the restore or backup mode.
					if(album.getBackupImagesCount() != album.getTotalImageCount()){
						if(checked){
							getChooser(album).setChooserMode(0);
						}else{
							getChooser(album).setChooserMode(isRestore ? 1 : 2);
						}
						holder.checkBox.setChecked(!checked);
						notifyDataSetChanged();
					}else{
						Toast.makeText(mContext, R.string.photo_no_backup_image, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		return view;
	}

	
	/**
	 * The backed-up label shows only when the backed-up count equals the total count.
	 */
	protected void updateBackupedTag(final PhotoChildHoder holder, final Album album) {
		if(album.getBackupImagesCount() == album.getTotalImageCount()){
			holder.albumBackuped.setVisibility(View.VISIBLE);
		}else{
			holder.albumBackuped.setVisibility(View.GONE);
		}
	}

	/**
	 * The thumbnail view is tagged with the album id, the same id handed to the callback.
	 * reloadImage requests the thumbnail again with this same callback and view.
	 */
	private void loadAlbumImage(final Album album, final PhotoChildHoder holder){
		holder.photoAlbumBg.setTag(album.albumId);
		imageLoadTask.loadAlbumThumbnail(album,new ImageSyncLoadCallBack(holder.photoAlbumBg, album.albumId,
				false, true,
				0){
			@Override
			protected void reloadImage() {
				imageLoadTask.loadAlbumThumbnail(album, this, holder.photoAlbumBg);
			}
			
		},holder.photoAlbumBg);
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows take their clicks through their own listeners, not through child selection.
		return false;
	}

	/**
	 * Returns the whole app list, not just the selected apps, so callers must check isSelected on
	 * each entry. A null list yields a new empty list.
	 */
	public List<AppInfo> getSelectedApp(){
		if(appList == null ){
			return new ArrayList<AppInfo>();
		}
		
		return appList;
	}
	
	/**
	 * Slot 3 is recomputed from the choosers on every call: true if any album is partly checked.
	 * The adapter's own array is returned, so changes by the caller affect the adapter.
	 */
	public boolean[] getHasChecked() {
		if(albums !=null ){
			hasCheckeds[3] = false;
			for(Album album : albums){
				if(getChooser(album).isCheckedPart()){
					hasCheckeds[3] = true;
				}
			}
		}else{
			hasCheckeds[3] = false;
		}
		return hasCheckeds;
	}
	
	/**
	 * True if any group flag is set, any app is selected or any album is partly checked.
	 */
	public boolean isItemSelected(){
		for(boolean e : hasCheckeds){
			if(e){
				return true;
			}
		}
			
		if(appList != null){
			for(AppInfo info : appList){
				if(info.isSelected()){
					return true;
				}
			}
		}
		
		if(albums != null){
			for(Album album : albums){
				if(getChooser(album).isCheckedPart()){
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Choosers are left alone, so a later getHasChecked can set the photos flag again from albums
	 * that are still chosen.
	 */
	public void clearCheckState(){
		selectChange(false);
		hasCheckeds = new boolean[] { false, false, false, false, false };
		notifyDataSetChanged();
	}
	
	/**
	 * The flag is toggled first, and each check after that can clear it again. For example,
	 * tapping messages in backup mode without READ_SMS sets the flag, passes the task check, then
	 * shows the permission tip and clears it. A row without an Integer tag only refreshes the
	 * list.
	 */
	public void onGroupClick(View view){
		View rowView = view.findViewById(R.id.item_row);
		if(!(rowView.getTag() instanceof Integer)){
			notifyDataSetChanged();
			return ;
		}
		
		Integer flag = (Integer) rowView.getTag();
		if (flag != null) {
			if (!hasCheckeds[flag]) {
				hasCheckeds[flag] = true;
				
			} else {
				hasCheckeds[flag] = false;
				
			}
			//查询这个Task是不是正在运行不可以被选中
			if(isTaskRunning(flag)){
				hasCheckeds[flag] = false;
			}
			//权限处理
			//SMS
			if(isRestore && 1 == flag && hasCheckeds[flag] && !DefaultSMSUtil.hasWriteSMSPermission()){
				SmsUtil.checkDefaultSmsApplication(mContext);
				hasCheckeds[flag] = false;
        	}
			if(!isRestore && 1 == flag && hasCheckeds[flag] && !(PermissionHelper.isSmsCanRead(mContext))){
				showPermissionTip(mContext.getString(R.string.backup_sms),new String[]{android.Manifest.permission.READ_SMS});
				hasCheckeds[flag] = false;
        	}
			
			//Contact
			if(!isRestore && 0 == flag && hasCheckeds[flag] && !(PermissionHelper.isContactCanRead(mContext))){
				showPermissionTip(mContext.getString(R.string.contact_backup_title),new String[]{android.Manifest.permission.READ_CONTACTS});
				hasCheckeds[flag] = false;
        	}	
			
			//Calllog
			if(!isRestore && 2 == flag && hasCheckeds[flag] && !(PermissionHelper.isCalllogCanRead(mContext))){
				showPermissionTip(mContext.getString(R.string.calllog_backup_title),new String[]{android.Manifest.permission.READ_CALL_LOG});
				hasCheckeds[flag] = false;
        	}	
			
			//App
			if(!isRestore && 4 == flag && hasCheckeds[flag]){
				if(appList == null || appList.size() == 0){
					Toast.makeText(mContext, mContext.getString(R.string.no_app_need_to_backup), Toast.LENGTH_LONG).show();
					hasCheckeds[flag] = false;
				}
        	}	
			
			if(isRestore && 4 == flag && hasCheckeds[flag]){
				if(appList == null || appList.size() == 0){
					Toast.makeText(mContext, mContext.getString(R.string.no_app_need_to_restore), Toast.LENGTH_LONG).show();
					hasCheckeds[flag] = false;
				}
        	}	
			
			if(isRestore && 0 == flag && hasCheckeds[flag] && !(PermissionHelper.isContactCanWrite(mContext))){
				showPermissionTip(mContext.getString(R.string.contact_restore_title),new String[]{android.Manifest.permission.WRITE_CONTACTS});
				hasCheckeds[flag] = false;
        	}
			if(isRestore && 2 == flag && hasCheckeds[flag] && !(PermissionHelper.isCalllogCanWrite(mContext))){
				showPermissionTip(mContext.getString(R.string.calllog_restore_title),new String[]{android.Manifest.permission.WRITE_CALL_LOG});
				hasCheckeds[flag] = false;
        	}
			
		}
		notifyDataSetChanged();
	}
	
	/**
	 * The listener fires only when the permission is granted and a listener is set. The group flag
	 * is not selected again automatically.
	 */
	protected void showPermissionTip(String title,String[] permissions){
		PermissionUtil.RequestPermission requestPermission = new PermissionUtil.RequestPermission() {
			
			@Override
			public void grant(boolean isGranted) {
				if(isGranted && getPermissionListener != null){
					getPermissionListener.get();
				}
			}
		};
		PermissionUtil.showPermissionTip(mContext,title,requestPermission,permissions);
	}
	
	/**
	 * Covers groups 0 to 2 only and shows a message as a side effect. Other groups always return
	 * false.
	 */
	private boolean isTaskRunning(int flag){
		switch(flag){
		case 0:
			//contact
			if(TaskHoldersManager.isTaskRunning(11) || TaskHoldersManager.isTaskRunning(15) || TaskHoldersManager.isTaskRunning(13)){
				ToastUtil.showMessage(mContext, mContext.getString(R.string.task_is_running, mContext.getString(R.string.navigation_contact)));
				return true;
			}
			break;
		case 1:
			//sms
			if(TaskHoldersManager.isTaskRunning(1)){
				ToastUtil.showMessage(mContext, mContext.getString(R.string.task_is_running, mContext.getString(R.string.navigation_sms)));
				return true;
			}
			break;
		case 2:
			//call log
			if(TaskHoldersManager.isTaskRunning(2)){
				ToastUtil.showMessage(mContext, mContext.getString(R.string.task_is_running, mContext.getString(R.string.head_calllog)));
				return true;
			}
			break;
		}
		
		return false;
	}
	

	/**
	 * View references for an app row, filled by buildAppChildView.
	 */
	protected static class AppChildHoder extends ChildHolder{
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
	 * View references for an album row, filled by buildPhotoChildView.
	 */
	protected static class PhotoChildHoder  extends ChildHolder{
		ImageView photoAlbumBg;
		TextView albumName;
		TextView albumPhotoNumber;
		TextView albumBackuped;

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
	 * Shared row, checkbox and title references for select-all rows and item rows.
	 */
	protected static class ChildHolder {

		View itemLayout;
		CheckBox checkBox;
		TextView title;
		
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
	 * Skips the select-all row at child 0, so child 1 is list index 0.
	 */
	protected int getAppPosition(int pos){
		return pos-1;
	}
	protected int getPhotoPosition(int pos){
		return pos-1;
	}
	
	
	//相冊加載失敗
	public void setAlbumLoadFailed() {
		// Puts the photos row in its error state and refreshes the list.
		setAlbumState(DATA_ERROR);
	}
	
	public void setAppLoadFailed(){
		setAppState(DATA_ERROR);
	}
	
	
	/**
	 * 返回當前的相冊選擇器列表
	 */
	public List<ImageChooser> getChoosers(){
		// A snapshot copy of the choosers. It can include choosers for albums that are no longer
		// in the current list.
		return new ArrayList<ImageChooser>(choosers.values());
	}
	
	
	/**
	 * In order: check the storage permission for the current mode, then task 4, then whether every
	 * album is already backed up. Only after all three does it toggle every album between cleared
	 * and selected.
	 */
	protected class PhotoSelectAllListener implements View.OnClickListener{

		private CheckBox checkBox;
		
		public PhotoSelectAllListener(CheckBox checkBox) {
			super();
			this.checkBox = checkBox;
		}

		@Override
		public void onClick(View v) {
			if(isRestore&&!PermissionUtil.checkPermissionGranted(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				showPermissionTip(mContext.getString(R.string.photo_restore_title),new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
				return ;
			}
			if(!isRestore&&!PermissionUtil.checkPermissionGranted(mContext, android.Manifest.permission.READ_EXTERNAL_STORAGE)){
				showPermissionTip(mContext.getString(R.string.photo_backup_title),new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE});
				return ;
			}
			if(TaskHoldersManager.isTaskRunning(4)){
				ToastUtil.showMessage(mContext, mContext.getString(R.string.task_is_running, mContext.getString(R.string.navigation_picture)));
			}else{
				if (isAlbumAllBackuped()) {
					Toast.makeText(mContext, mContext.getString(R.string.all_album_has_backuped), Toast.LENGTH_LONG).show();
					checkBox.setChecked(false);
				}else {
					if(isAlbumsAllSelected()){
						setAlbumAllSelectedState(false);
						checkBox.setChecked(false);
					}else{
						setAlbumAllSelectedState(true);
						checkBox.setChecked(true);
					}
					notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Selects all apps unless all are already selected, in which case it clears them. The box then
	 * shows hasCheckAll, so an empty list leaves it unchecked. No permission is checked here.
	 */
	protected class AppSelectAllLister implements View.OnClickListener{

		private CheckBox checkBox;
		
		public AppSelectAllLister(CheckBox checkBox) {
			super();
			this.checkBox = checkBox;
		}

		@Override
		public void onClick(View v) {
			if(TaskHoldersManager.isTaskRunning(3)){
				ToastUtil.showMessage(mContext, mContext.getString(R.string.task_is_running, mContext.getString(R.string.navigation_app)));
			}else{
				if(hasCheckAll()){
					selectChange(false);
				}else{
					selectChange(true);
				}
				checkBox.setChecked(hasCheckAll());
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Called back after a permission requested by showPermissionTip is granted.
	 */
	public interface OnGetPermission{
		public void get();
	}
	
	/**
	 * Only one listener is kept; setting another replaces it.
	 */
	public void setPermissionListener(OnGetPermission getPermissionListener) {
		this.getPermissionListener = getPermissionListener;
	}
	
	protected int getSdcardFullString(){
		return R.string.sdcard_not_enough_space;
	}
	
	/**
	 * Called before an app's selection flips, with the new state. It does nothing in this class.
	 */
	protected void setSelectedAppSize(AppInfo info, boolean isSelected) {
	}
		
}
