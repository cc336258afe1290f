/*
 * List adapter for the apps being backed up or restored; it takes the row count and each row's
 * AppInfo from AppChooserUtils by position. Progress arrives as a Bundle holding the current
 * AppInfo and a child percentage. updateProgress writes it straight into visible rows, found by
 * tags built from the package name plus a suffix, and keeps the bundle so that rows bound later
 * show it too. When an app reaches 100, its row slides sideways out of view over
 * ANIMATION_DURATION ms while list scrolling is off. A delayed handler message then turns
 * scrolling back on, marks that row for reinflation and reloads the count.
 */
package com.lenovo.leos.cloud.sync.appv2.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.util.AppChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.util.icon.AsyncImageLoader;
import com.lenovo.leos.cloud.sync.common.activity.v3.AppSyncStateActivity;

public class AppSyncStateAdapter extends BaseAdapter {

	private AppSyncStateActivity mActivity = null;
	private int totalCount = 0;
	private boolean mIsBackup;
	private boolean mIsAppData;
	
	private Bitmap mDefaultBitmap = null;
	/**
	 * True from the start of a row's slide-out until mHandler runs. While it is set,
	 * updateProgress drops incoming bundles and no second slide can start.
	 */
	private boolean isAnimed ;
	private final String TAG_PROGRESS = "tag_progress";
	private final String TAG_FLOW = "tag_flow";
	private final String TAG_FLAG = "tag_flag";
	/**
	 * The last bundle accepted by updateProgress; updateView reads it again when binding rows.
	 */
	private Bundle mProgressBundle;
	private final int ANIMATION_DURATION = 350;
	/**
	 * When true, updateView shows the flag text on every row that has an item, including the one
	 * in progress.
	 */
	private boolean mIsCancle;
	
	/**
	 * setCanAnim clears this to finish apps without the slide-out; the count is then refreshed at
	 * once.
	 */
	private boolean mCanAnim = true;
	
	public AppSyncStateAdapter(Activity activity,boolean isBackup,boolean isAppData) {
        // Decoded once and passed to AsyncImageLoader as the placeholder for every row icon. The
        // cast below throws ClassCastException for any other Activity type.
        mDefaultBitmap = BitmapFactory.decodeResource(activity.getApplication().getResources(), R.drawable.v4_default_icon);
        this.mActivity = (AppSyncStateActivity)activity ;
        isAnimed = false;
        this.mIsBackup = isBackup;
        this.mIsAppData = isAppData;
        refreshTotalCount();
    }

	public void refreshTotalCount(){
		// The count is read again on each call, and notifyDataSetChanged makes the list rebind its
		// rows.
		totalCount = AppChooserUtils.getAppCount();
		notifyDataSetChanged();
	}
	
	public void setCancle(boolean mIsCancle){
		this.mIsCancle = mIsCancle;
		refreshTotalCount();
	}
	
	@Override
	public int getCount() {
		return totalCount;
	}

	@Override
	public ImageInfo getItem(int position) {
		// Rows get their AppInfo from AppChooserUtils.getAppInfoByPosition, not from here.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setCanAnim(boolean canAnim) {
		mCanAnim = canAnim;
	}
	
	private class DataHolder{
    	/**
    	 * Set on a row that has slid out. Without it, getView would reuse that view with its
    	 * scroll offset and GONE visibility still applied.
    	 */
    	boolean mNeedInflate;
    	ImageView mPhoto = null;
    	View mPhotoMask = null;
    	TextView mDescTV = null;
    	TextView mFlagTV = null;
    	ProgressBar mProgress=null;
    }
	
	/**
	 * A name longer than maxLength is cut to maxLength characters and followed by dots; otherwise it
	 * is returned whole. A null or empty name gives an empty string.
	 */
	private String getDisplayName(String name, int maxLength){
        String dispName ="" ;
        if(!TextUtils.isEmpty(name)){
            if(name.length() > maxLength){
                dispName = name.substring(0, maxLength)+mActivity.getString(R.string.dots);
            }else{
                dispName = name;
            }
        }
        return dispName ;
    }
	
	public void updateProgress(Bundle bundle,ListView listView){
		// Ignored while a slide-out runs. The bundle is not stored then, so mProgressBundle keeps
		// the previous one.
		if(isAnimed || bundle == null){
			return ;
		}
		mProgressBundle = bundle;
		final int currentChildProgress = bundle.getInt("KEY_CHILD_CURRENT", 0);
		final AppInfo vApp = (AppInfo) bundle.getParcelable("currentApp");
		if(vApp == null){
			return ;
		}
		boolean needRefresh=false;
		if(!isAnimed){
			View v ;
			// Only rows currently attached to the list can be found this way. An off-screen app
			// updates nothing here and gets its progress from mProgressBundle when it is bound.
			v = listView.findViewWithTag(vApp.getPackageName()+TAG_PROGRESS);
			if(v != null){
				((ProgressBar)v).setProgress(currentChildProgress);
			}
			
			v = listView.findViewWithTag(vApp.getPackageName()+TAG_FLOW);
			if(v != null){
				final TextView mDescTV = (TextView)v;
				boolean isInststalling = bundle.getBoolean("KEY_IS_INSTALLING");
				if(isInststalling){	
					// While installing, the name is cut to 6 characters: "Calculator" becomes
					// "Calcul" plus the dots string, then the install text. Otherwise up to 20
					// characters are shown.
					mDescTV.setText(getDisplayName(vApp.getName(),6)+mActivity.getString(R.string.install_ongoing)); 
				}else{
					mDescTV.setText(getDisplayName(vApp.getName(),20)); 
				}

			}
			v = listView.findViewWithTag(vApp.getPackageName()+TAG_FLAG);
			if(v != null){
				// Hides the flag on the row being updated, so only its progress shows.
				setViewVisibility((TextView)v, View.INVISIBLE);
			}
		}

		if(currentChildProgress==100){
			View view;
			// Row ids are set in getView to the hashCode of the package name, so this finds the
			// row of the finished app.
			view = mActivity.findViewByLVId(vApp.getPackageName().hashCode());
			if( view!= null&&!isAnimed && mCanAnim){
				isAnimed = true;
				mActivity.setCanScroll(false);
				deleteItem(view);
				Message msg = mHandler.obtainMessage();
				msg.obj = view;
				// The message carries the row view and arrives once the slide has had
				// ANIMATION_DURATION ms to finish.
				mHandler.sendMessageDelayed(msg, ANIMATION_DURATION);
			}
			needRefresh = true;
		}
		// If a slide started, the refresh waits for mHandler. Otherwise, for example when the row
		// is off screen or mCanAnim is false, the count is reloaded at once.
		if(needRefresh && !isAnimed){
			refreshTotalCount();
		}
	}
	
	/**
	 * Created with the looper of the thread that builds the adapter, so messages run there. It
	 * ends a slide-out: it clears isAnimed, restores scrolling, flags the row's holder so that
	 * getView inflates a fresh view, and reloads the count.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			isAnimed = false;
			mActivity.setCanScroll(true);
			((DataHolder)((View)msg.obj).getTag()).mNeedInflate = true;
			refreshTotalCount();
		};
	};
	
	private void deleteItem(View view) {
		animHideShowView(view, null, 0, ANIMATION_DURATION);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DataHolder data;
		// A recycled view is reused only if its holder was not flagged after a slide-out.
		if(convertView == null ||((DataHolder) convertView.getTag()).mNeedInflate){
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.v4_sync_state_photo_list_item, null,false);
			 data = createHolder(convertView);
		}else{
			 data = (DataHolder) convertView.getTag();
		}
		// Reset to the default icon before the async load, so a recycled row shows the default
		// instead of the previous app's icon until loading ends.
		data.mPhoto.setImageResource(R.drawable.v4_default_icon);
		AppInfo item = AppChooserUtils.getAppInfoByPosition(position);
		if(item != null){
			// updateProgress looks up this id through findViewByLVId when an app reaches 100.
			convertView.setId(item.getPackageName().hashCode());
		}
		updateView(convertView, data, item);
		return convertView;
		
	}
	
	private void updateView(View convertView,DataHolder data,AppInfo item){
        if(item != null){
			// These tags tie each view to its package, so updateProgress can find it with
			// findViewWithTag.
			data.mFlagTV.setTag(item.getPackageName()+TAG_FLAG);
			data.mProgress.setTag(item.getPackageName()+TAG_PROGRESS);
			data.mDescTV.setTag(item.getPackageName()+TAG_FLOW);
			setViewVisibility(data.mDescTV,View.VISIBLE);
			AsyncImageLoader.getInstance(mActivity).loadImage(item, data.mPhoto, mDefaultBitmap, true);
			int currentChildProgress = 0;
			// A value of 1 marks the row of the current app in mProgressBundle. Any other row, or
			// a missing bundle, sets it to 0 and leaves the progress at 0.
			int progressVisibilityFlag = 1;
			if(mProgressBundle != null){
				AppInfo config = (AppInfo) mProgressBundle.getParcelable("currentApp");
				if(config != null && config.getPackageName().equals(item.getPackageName())){
					currentChildProgress = mProgressBundle.getInt("KEY_CHILD_CURRENT", 0);
					boolean isInststalling = mProgressBundle.getBoolean("KEY_IS_INSTALLING");
					if(isInststalling){	
						data.mDescTV.setText(getDisplayName(item.getName(),6)+mActivity.getString(R.string.install_ongoing)); 
					}else{
						data.mDescTV.setText(getDisplayName(item.getName(),20)); 
					}
				}else{
					data.mDescTV.setText(getDisplayName(item.getName(),20)); 
					progressVisibilityFlag = 0;
				}
			}else{
				data.mDescTV.setText(getDisplayName(item.getName(),20)); 
				progressVisibilityFlag = 0;
			}
			data.mProgress.setProgress(currentChildProgress);
			// The flag shows on every row except the current app's, and on all rows once
			// cancelled.
			setViewVisibility(data.mFlagTV,progressVisibilityFlag==0||mIsCancle?View.VISIBLE:View.INVISIBLE);
        }else{
			// With no AppInfo at this position, the row keeps only its flag text and an empty
			// progress bar.
			setViewVisibility(data.mPhotoMask,View.INVISIBLE);
			setViewVisibility(data.mDescTV,View.INVISIBLE);
			setViewVisibility(data.mFlagTV,View.VISIBLE);
			data.mProgress.setProgress(0);
        }
	}
	
	private DataHolder createHolder(View convertView){
		DataHolder data = new DataHolder();
		data.mNeedInflate = false ;
		data.mPhoto = (ImageView)convertView.findViewById(R.id.sync_state_item_img);
		data.mDescTV = (TextView)convertView.findViewById(R.id.sync_state_item_desc);
		data.mFlagTV = (TextView)convertView.findViewById(R.id.sync_state_item_flag);
		// The flag text is the backup label when mIsBackup is set; otherwise it is the restore
		// label when mIsAppData is set, else the restore-download label.
		data.mFlagTV.setText(mIsBackup?R.string.sync_state_progress_flag_backup:mIsAppData?R.string.sync_state_progress_flag_restore:R.string.sync_state_progress_flag_restore_download);
		data.mProgress = (ProgressBar)convertView.findViewById(R.id.sync_state_item_progress);
		data.mPhotoMask = convertView.findViewById(R.id.sync_state_item_vedio) ;
		convertView.setTag(data);
		return data;
	}
	
	private void setViewVisibility(View view,int visibility){
		// Skips null views and calls setVisibility only when the value actually changes.
		if(view != null && view.getVisibility() != visibility){
			view.setVisibility(visibility);
		}
	}
	
	private void animHideShowView(final View view, final Animation.AnimationListener lis, final int mWidth, int duration){
    	// A width of 0 means the view's measured width is used.
    	final int widthMeasure = (mWidth == 0) ? view.getMeasuredWidth() : mWidth;
    	Animation anim = new Animation(){
    		int mWidth ;

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				if(interpolatedTime == 1){
					// At the end, the content is scrolled a full width out and the row is set
					// GONE.
					view.scrollTo(-widthMeasure, 0);
					view.setVisibility(View.GONE);
				}else{
					// The offset equals width times progress. With width 400 at interpolatedTime
					// 0.5, 400 - (int)(400*0.5) = 200, and scrollTo(-200, 0) moves the content 200
					// px right.
					mWidth = widthMeasure - (int) (widthMeasure*(1-interpolatedTime));
					view.scrollTo(-mWidth,0);
				
				}
				
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
    		
    	};
    	if(lis != null){
    		anim.setAnimationListener(lis);
    	}
    	anim.setDuration(duration);
    	anim.setInterpolator(new DecelerateInterpolator());
    	view.startAnimation(anim);
    }

}
