/*
 * Shows a list of photos in a backup or restore run, one row each, with a thumbnail, size text, a
 * progress bar and a flag label. The row count comes from the chooser's total choice count, or
 * from the image database count when that is zero. getView binds cached image info at once; on a
 * cache miss it queues a lookup on a single background thread and rebinds on the UI thread if the
 * row still shows that image. updateProgress finds live row views by tags built from the image id
 * and updates them in place. When an item reaches 100 it slides that row out and blocks scrolling;
 * after the animation the handler restores scrolling, marks the row for re-inflation and refreshes
 * the count.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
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

import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.DBImageInfoDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChoiceImageProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v3.PhotoSyncStateActivity;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.photo.holder.PhotoProgress;
import com.lenovo.leos.cloud.sync.photo.mode.ImageLoadCallBack;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.util.ChoiceImageCache;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoSyncStateAdapter extends BaseAdapter{
	

    /**
     * Tag suffixes joined to an image id, for example "42tag_progress"; updateView sets these tags
     * and updateProgress looks them up with findViewWithTag, so both must build the same strings.
     */
    private final String TAG_PROGRESS = "tag_progress";
    private final String TAG_FLOW = "tag_flow";
    private final String TAG_FLAG = "tag_flag";
    /**
     * Length of the slide-out animation in milliseconds, also used as the delay before the handler
     * finishes the removal.
     */
    private final int ANIMATION_DURATION = 350;
    private PhotoSyncStateActivity mActivity;
    private ImageLoadTask mLoadTask;
    private ChoiceImageCache cache;
    private boolean mIsBackup;
    private boolean mIsCancle;
    private int totalCount;
    /**
     * Static, so every adapter instance shares this one worker thread and info lookups run one
     * after another.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Last map given to updateProgress, kept so rows bound later by updateView can show current
     * progress.
     */
    private Map<Long, PhotoProgress> mProgressMap;
    /**
     * True while a finished row is sliding out; updateProgress ignores all calls until the handler
     * clears it.
     */
    private boolean isAnimed;
    private boolean mCanAnim = true;

    /**
     * Runs ANIMATION_DURATION after the slide-out starts, with the animated row in msg.obj;
     * marking it for re-inflation makes getView build a fresh row instead of reusing one that was
     * scrolled and set to GONE.
     */
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			View listView = (View) msg.obj;
			isAnimed = false;
			mActivity.setCanScroll(true);
			((DataHolder) listView.getTag()).mNeedInflate = true;
			refreshTotalCount();
		}
    };
    
    /**
     * The activity is cast to PhotoSyncStateActivity, so any other Activity type fails here with a
     * ClassCastException.
     */
    public PhotoSyncStateAdapter(Activity activity, ImageLoadTask loadTask, boolean isBackup) {
    	mActivity = (PhotoSyncStateActivity) activity;
    	mLoadTask = loadTask;
    	isAnimed = false;
    	mIsBackup = isBackup;
    	cache = new ChoiceImageCache();
    	refreshTotalCount();
    }

    public void refreshTotalCount() {
    	totalCount = ChooserUtils.getTotalChoiceCount();
    	// A zero choice count falls back to the number of rows in the image database.
    	if (totalCount == 0) {
    		totalCount = new DBImageInfoDao().queryCount();
    	}
    	notifyDataSetChanged();
    }
    
    
	public void setCancle(boolean isCancle) {
		mIsCancle = isCancle;
		refreshTotalCount();
	}

    @Override
	public int getCount() {
		return totalCount;
	}

	@Override
	public ImageInfo getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Only changes the count; it does not notify the list, so the change shows on the next
	 * refresh.
	 */
	public void decreseTotalCount() {
		totalCount--;
	}
	
	public void setCanAnim(boolean isCanAnim) {
		mCanAnim = isCanAnim;
	}

	public void updateProgress(Map<Long, PhotoProgress> progressMap, ListView listView) {
		if (isAnimed) return;
    	if (progressMap == null || progressMap.isEmpty()) return;
    	boolean isFinish = false;
    	mProgressMap = progressMap;
    	for (Long id : progressMap.keySet()) {
    		PhotoProgress photoProgress = progressMap.get(id);
    		// A progress of -1 is shown as an empty bar and, like 100, ends the call with a count
    		// refresh.
    		int progressInt = (int) photoProgress.progress;
    		if (progressInt == -1) {
    			progressInt = 0;
    			isFinish = true;
    		}
    		if (!isAnimed) {
    			View progressView = listView.findViewWithTag(id + TAG_PROGRESS);
    			if (progressView != null) {
    				((ProgressBar) progressView).setProgress(progressInt);
    			}
    			progressView = listView.findViewWithTag(id + TAG_FLOW);
    			if (progressView != null) {
    				String totalSize = Devices.toLargeUnit(photoProgress.totalSize, 1);
    				String curSize = Devices.toLargeUnit(photoProgress.curSize, 1);
    				((TextView) progressView).setText(curSize + "/" + totalSize);
    			}
    			progressView = listView.findViewWithTag(id + TAG_FLAG);
    			if (progressView != null) {
    				setViewVisibility(((TextView) progressView), View.INVISIBLE);
    			}
    		}
    		// For example, id 42 at 100 looks up the row whose view id is 42, which getView set
    		// from the image id.
    		if (photoProgress.progress == 100) {
    			View view = mActivity.findViewByLVId(id.intValue());
    			// After the first finished row starts animating, isAnimed is set, so any other
    			// finished entry in the same map only sets isFinish and waits for a later call.
    			if (view != null && !isAnimed && mCanAnim) {
    				isAnimed = true;
    				mActivity.setCanScroll(false);
        			deleteItem(view);
        			Message msgVo = mHandler.obtainMessage();
        			msgVo.obj = view;
        			mHandler.sendMessageDelayed(msgVo, ANIMATION_DURATION);
    			}
    			isFinish = true;
    		}
    	}
    	// While a row is animating, the refresh is left to the handler so the list is not rebuilt
    	// under the animation.
    	if (isFinish && !isAnimed) {
    		refreshTotalCount();
    	}
	}
	
	private void deleteItem(final View v) {
		animHideShowView(v, null, 0, ANIMATION_DURATION);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		DataHolder holder;
		// A recycled row is reused only if the handler has not marked it for re-inflation.
		if (view == null || ((DataHolder)view.getTag()).mNeedInflate) {
			view = LayoutInflater.from(mActivity).inflate(R.layout.v4_sync_state_photo_list_item, null, false);
			holder = createHolder(view);
		} else {
			holder = (DataHolder) view.getTag();
		}
		
		// The default icon is set first so a recycled row does not keep the previous image's
		// thumbnail while the new one loads.
		holder.mPhoto.setImageResource(R.drawable.v4_default_icon);
		Long id = getChoiceProvider().getImageId(position);
		if (id != null) {
			// The view id carries the image id cut to an int; the background lookup compares
			// against it to tell whether the row was recycled meanwhile.
			view.setId(id.intValue());
		}
		ImageInfo imageInfo = getImageInfo(position, view, holder);
		updateView(view, holder, imageInfo);

		return view;
	}
	
	private ChoiceImageProvider getChoiceProvider() {
		// Instance 0 serves backup and instance 1 serves restore.
		return ChoiceImageProvider.getInstance(mIsBackup ? 0 : 1);
	}
	
	private void updateView(final View view, final DataHolder holder, final ImageInfo imageInfo) {
		if (imageInfo != null) {
			holder.mFlagTV.setTag(imageInfo._id + TAG_FLAG);
			holder.mProgress.setTag(imageInfo._id + TAG_PROGRESS);
			holder.mDescTV.setTag(imageInfo._id + TAG_FLOW);
			setViewVisibility(holder.mDescTV, View.VISIBLE);
			holder.mPhoto.setTag(Long.valueOf(imageInfo._id));

			mLoadTask.loadThumbnail(imageInfo, new ImageLoadCallBack(holder.mPhoto, imageInfo._id), holder.mPhoto);
			setViewVisibility(holder.mPhotoMask, (imageInfo instanceof VideoImageInfo) ? View.VISIBLE : View.INVISIBLE);
			boolean isProgress = false;
			int progressInt = 0;
			long totalSize = imageInfo.size;
			String totalSizeTxt = Devices.toLargeUnit(totalSize, 1);
			// A row already in progress shows "current/total", with the total taken from the
			// image's own size and not from the progress entry.
			if (mProgressMap != null && mProgressMap.containsKey(imageInfo._id)) {
				isProgress = true;
				PhotoProgress photoProgress = mProgressMap.get(imageInfo._id);
				progressInt = (int) photoProgress.progress;
				String curSize = Devices.toLargeUnit(photoProgress.curSize, 1);
				holder.mDescTV.setText(curSize + "/" + totalSizeTxt);
			} else {
				holder.mDescTV.setText(totalSizeTxt);
			}
			holder.mProgress.setProgress(progressInt);
			// The flag is hidden only while the row is in progress and the run is not cancelled.
			setViewVisibility(holder.mFlagTV, isProgress && !mIsCancle ? View.INVISIBLE : View.VISIBLE);
		} else {
			// With no info yet, the tags are cleared so updateProgress cannot reach this recycled
			// row under the id it showed before.
			holder.mFlagTV.setTag(null);
			holder.mProgress.setTag(null);
			holder.mDescTV.setTag(null);
			holder.mPhoto.setTag(null);
			setViewVisibility(holder.mPhotoMask, View.INVISIBLE);
			setViewVisibility(holder.mDescTV, View.INVISIBLE);
			setViewVisibility(holder.mFlagTV, View.VISIBLE);
			holder.mProgress.setProgress(0);
		}
	}
	
	private DataHolder createHolder(View view) {
		DataHolder holder = new DataHolder();
		holder.mNeedInflate = false;
		holder.mPhoto = (ImageView) view.findViewById(R.id.sync_state_item_img);
		holder.mDescTV = (TextView) view.findViewById(R.id.sync_state_item_desc);
		holder.mFlagTV = (TextView) view.findViewById(R.id.sync_state_item_flag);
		holder.mFlagTV.setText(mIsBackup ? R.string.sync_state_progress_flag_backup : R.string.sync_state_progress_flag_restore);
		holder.mProgress = (ProgressBar) view.findViewById(R.id.sync_state_item_progress);
		holder.mPhotoMask = view.findViewById(R.id.sync_state_item_vedio);

		view.setTag(holder);

		return holder;
	}
	
	 /**
	  * Returns the cached info, or null on a miss; each missing call queues a lookup whose result
	  * is cached and bound later if the row still shows the same id.
	  */
	 private ImageInfo getImageInfo(final int position, final View convertView, final DataHolder holder) {
		 ImageInfo imageInfo = null;
		 final Long id = getChoiceProvider().getImageId(position);
		 if (id != null) {
			 imageInfo = cache.get(id);
			 if (imageInfo == null) {
			 executor.execute(new Runnable() {

				public void run() {
					final ImageInfo imageInfo = getChoiceProvider().getImageInfo(id);
					 if (imageInfo != null) {
						 cache.put(imageInfo);
						 ThreadUtil.runOnUiThread(new Runnable() {

							public void run() {
								// By the time the lookup ends the row may show another position,
								// so it is rebound only when its id still matches.
								if (convertView.getId() == (int)imageInfo._id) {
									updateView(convertView, holder, imageInfo);
								}
							}
						});
					 }
				}
			});
			}
		 }
		 return imageInfo;
	 }
	 
	/**
	 * Visibility is set only when it differs, and a null view is ignored.
	 */
	private static void setViewVisibility(View view, int visibility) {
		if (view != null && view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}
	
	private void animHideShowView(final View v, final Animation.AnimationListener al, int width, int animDuration) {
		// A width of 0 means the row's measured width is used.
		final int widthMeasure = (width == 0 ? v.getMeasuredWidth() : width);

		Animation anim = new Animation() {
			int mWidth;

			@Override
			public boolean willChangeBounds() {
				return true;
			}

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// At the end the content is shifted by the full width and the row is set to GONE.
				if (interpolatedTime == 1) {
					v.scrollTo(-widthMeasure, 0);
					v.setVisibility(View.GONE);
				} else {
					// This equals width times interpolatedTime; with a width of 400 and time 0.25
					// it gives 400 - 300 = 100, so the content is shifted 100 pixels to the right.
					mWidth = widthMeasure - (int) (widthMeasure * (1 - interpolatedTime));
					v.scrollTo(-mWidth, 0);
				}
			}
		};

		if (al != null)
			anim.setAnimationListener(al);

		anim.setDuration(animDuration);
		anim.setInterpolator(new DecelerateInterpolator());
		v.startAnimation(anim);
	}
	
	/**
	 * Stored as the row view's tag; mNeedInflate is set only by the handler once a row has been
	 * slid out.
	 */
	class DataHolder {
		ImageView mPhoto = null;
		View mPhotoMask = null;
		TextView mDescTV = null;
		TextView mFlagTV = null;
		ProgressBar mProgress = null;
		boolean mNeedInflate;
	}
}
