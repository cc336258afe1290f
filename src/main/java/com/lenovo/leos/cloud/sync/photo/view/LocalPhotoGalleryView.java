/*
 * Full-screen local photo viewer that inflates its layout into itself and wraps an OverrideGallery
 * with a count label, a back button, a backup button, an album selector and a "backed up" marker.
 * The constructor builds the views first and then attaches gallery listeners, so setAdapter must
 * be called before any selection or click reaches them. Those listeners read the adapter.
 * Selecting an item records mCurrentPosition, refreshes the bottom bar and count, and rebinds the
 * buttons to that position. Tapping or long-pressing toggles the option bar through a posted
 * Runnable. Owners plug in behaviour with setter-supplied listeners. donloadCallBack turns a
 * download result code into a toast on the UI thread.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimelineAlbum;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.MediaScanner;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.BuildInfo;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.BackupLocationHelper;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageDownloadTask;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;

import java.io.File;

public class LocalPhotoGalleryView extends RelativeLayout {
	private static final String TAG = "PhotoGalleryView";
    private Context context;
    /**
     * Set in init from the inflated layout; regesterListener depends on it, which is why the
     * constructor calls init first.
     */
    private OverrideGallery gallery;
    private View selectAlbumlayout;
    private TextView selectAlbumName;
    private View uploadIcon;
    private GalleryAdapter adapter;
    private ImageView backButton;
    private TextView backupButton;
    private TextView textView;
    private Handler handler;
    private ImageLoadTask imageLoadTask;
    private PhotoOptionBar optionBar;
    /**
     * Selected position as of the last fling (or setSelection); a fling that leaves the selection
     * equal to this hit an end of the list.
     */
    private int prePosition;
    /**
     * Lets the first onItemSelected after creation skip hiding the option bar and reporting; only
     * later selections do that.
     */
    private boolean isFirst = true; 
    
    private View bakcupedView;

    private View.OnClickListener onSelectAlbumClickListener;
    private StatusBarStatusListener listener;
    private View.OnClickListener onBackButtonClickListener;
    private OnBakcupButtonClickListener onBackupButtonClickListener;
    private OnVideoClicklistener videoClickListener;
    private String mTrackPosition;
	private View selectView;
    
    /**
     * Makes contentShowReportAfterFirstLoad report at most once per view instance.
     */
    private boolean isFirstReport = true;
    /**
     * Last selected gallery position, or -1 before any selection; the report and bottom-bar
     * updates return early while it is -1.
     */
    private int mCurrentPosition = -1;

    public LocalPhotoGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
        regesterListener();
    }

    public ImageLoadTask getImageLoadTask() {
        return imageLoadTask;
    }

    public void setImageLoadTask(ImageLoadTask imageLoadTask) {
        this.imageLoadTask = imageLoadTask;
    }

    /**
     * init view and listeners
     */
    public void init() {
        // Created on the constructing thread; used only to post the option-bar toggle.
        handler = new Handler();
        View view = LayoutInflater.from(context).inflate(R.layout.local_photo_single_view, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		addView(view);
        gallery = (OverrideGallery) findViewById(R.id.cloud_photo_single_gallery);
        optionBar = new PhotoOptionBar(this);
        textView = (TextView) findViewById(R.id.cloud_photo_single_current_total);
        backupButton = (TextView) findViewById(R.id.cloud_photo_backup);
        backButton = (ImageView) findViewById(R.id.cloud_photo_back);

        bakcupedView = findViewById(R.id.cloud_photo_backuped);
        
        // An empty listener still makes the marker clickable, so taps on it are consumed instead
        // of reaching views behind it.
        bakcupedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        
        initSelectAlbumView();
    }

    private void initSelectAlbumView() {
    	selectAlbumlayout = findViewById(R.id.select_album_layout);
    	selectAlbumName = (TextView) findViewById(R.id.select_album_name);
    	uploadIcon = findViewById(R.id.tip_upload_icon);
    	
    	selectView = findViewById(R.id.album_select_textview);
    	// Forwards to the listener given by setOnSelectAlbumClickListener, read at click time, so
    	// it may be set after construction.
    	selectView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onSelectAlbumClickListener != null) {
					onSelectAlbumClickListener.onClick(v);
				}
			}
		});
    }

    public void updateSelectAlbum(Album album) {
    	// Auto albums show a fixed resource string instead of their own albumName.
    	if (AlbumUtils.isAutoAlbum(album)) {
    		selectAlbumName.setText(R.string.photo_backup_auto_album);
    	} else {
    		selectAlbumName.setText(album.albumName);
    	}
    }
    
    /**
     * register listeners and listen the events
     */
    public void regesterListener() {
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setListenerContent(position);
                if (videoClickListener != null) {
                	// Called for every item click, not only videos, and may pass null when the
                	// adapter has no item at that position.
                	videoClickListener.onVideoClick(adapter.getItem(position));
                }
            }
        });

        gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                setListenerContent(position);
                return true;
            }
        });
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	// Keeps the previous valid position if the gallery reports -1.
            	if (position != -1) {
            		mCurrentPosition = position;
            	}

                // After the first selection, swiping to a new photo hides the option bar and the
                // status bar and reports what is shown.
                if (!isFirst) {
                    optionBar.setVisible(View.GONE);
                    if (null != listener) {
                        listener.setStatusBarStatus(false);
                    }
                    contentShowReport();
                } else {
                    isFirst = false;
                }
                updateBottomBarStatus();

                setListeners(position);
                updateCount(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        gallery.setDownListener(new OverrideGallery.FlingDownListener() {
            @Override
            public void setFlingDownListener(MotionEvent e1, MotionEvent e2) {
                // An unchanged selection after a fling means the gallery could not move. A
                // rightward swipe (e2 x greater than e1 x) at index 0 shows the "first" toast. A
                // leftward swipe at the last index shows the "end" toast: with 5 items and index
                // 4, 4 + 1 == 5.
                if (prePosition == gallery.getSelectedItemPosition()) {
                    if (e2.getX() - e1.getX() > 0 && gallery.getSelectedItemPosition() == 0) {
                    	ToastUtil.showMessage(context, context.getString(R.string.photo_now_first));
                    } else if (e1.getX() - e2.getX() > 0 && (gallery.getSelectedItemPosition() + 1) == adapter.getCount()) {
                    	ToastUtil.showMessage(context, context.getString(R.string.photo_now_end));
                    }
                }
                prePosition = gallery.getSelectedItemPosition();
            }
        });
    }

    /**
     * Reports only on the first call; later calls just log the flag.
     */
    public void contentShowReportAfterFirstLoad() {
    	LogHelper.d(TAG, " contentShowReportAfterFirstLoad----isFirstReport--->" + isFirstReport);
    	if (isFirstReport) {
    		isFirstReport = false;
    		contentShowReport();
    	}
    }

    public void contentShowReport() {
    	LogHelper.d(TAG, " contentShowReport----mCurrentPosition--->" + mCurrentPosition);
    	
    	if (mCurrentPosition == -1) {
    		return;
    	}
    	
    	// Only logs: the item's _id and an album name, using the cover image's bucket display name
    	// for a TimelineAlbum and albumName otherwise; mTrackPosition is included in the log line.
    	ImageInfo photoInfo = adapter.getItem(mCurrentPosition);
		String mPhotoID = null;
		if (photoInfo != null) {
			mPhotoID = String.valueOf(photoInfo._id);
		}
    	Album album = adapter.getAlbumByTotalPosition(mCurrentPosition);
		
		String mPhotoName = null;
		if (album != null) {
			if (album instanceof TimelineAlbum) {
				mPhotoName = album.coverImage.bucketDisplayName;
			} else {
				mPhotoName = album.albumName;
			}
		}
		LogHelper.d(TAG, " contentShowReport----imageId--->" + mPhotoID + " albumName : " + mPhotoName + " mTrackPosition: " + mTrackPosition);
    }

    public void updateBottomBarStatus() {
    	if (mCurrentPosition == -1) {
    		return;
    	}

        // A backed-up photo shows only the backed-up marker. Any other photo shows the backup
        // button and album selector. A null item hides all three.
        ImageInfo info = adapter.getItem(mCurrentPosition);
        if (info == null) {
        	backupButton.setVisibility(View.GONE);
        	selectAlbumlayout.setVisibility(View.GONE);
        	bakcupedView.setVisibility(View.GONE);
        } else {
        	boolean isBackuped = info.isBackuped();
        	backupButton.setVisibility(isBackuped ? View.GONE : View.VISIBLE);
        	selectAlbumlayout.setVisibility(isBackuped ? View.GONE : View.VISIBLE);
        	bakcupedView.setVisibility(isBackuped ? View.VISIBLE : View.GONE);
        }
    }

    public void setOnBackupButtonClickListener(OnBakcupButtonClickListener onBackupButtonClickListener) {
        this.onBackupButtonClickListener = onBackupButtonClickListener;
    }

    public void setOnBackButtonClickListener(View.OnClickListener onBackButtonClickListener) {
        this.onBackButtonClickListener = onBackButtonClickListener;
    }
    
    public void setOnSelectAlbumClickListener(OnClickListener listener) {
    	this.onSelectAlbumClickListener = listener;
    }

    public GalleryAdapter getAdapter() {
        return adapter;
    }

    /**
     * Must be called before the gallery fires selection, click or fling events, since those
     * handlers read this field.
     */
    public void setAdapter(GalleryAdapter adapter) {
        this.adapter = adapter;
        gallery.setAdapter(adapter);

    }

    public void setSelection(int i) {
        // Sets prePosition first, so the first fling compares against this starting position.
        prePosition = i;
        gallery.setSelection(i);
    }

    public TextView getBackupButton() {
        return this.backupButton;
    }

    public TextView getTextView() {
        return this.textView;
    }

    public OverrideGallery getGallery() {
        return this.gallery;
    }

    /**
     * Takes a View visibility constant (VISIBLE, INVISIBLE or GONE) for the option bar's lower
     * part.
     */
    public void setBottomButton(int gone) {
        optionBar.getOptionDown().setVisibility(gone);
    }

    public void setListenerContent(final int position) {
        updateCount(position);
        setListeners(position);
        // The option-bar toggle is posted to the handler rather than run inline, so it runs after
        // the current event finishes.
        handler.post(run);
    }

    /**
     * Invoked with a result Bundle; the context must be an Activity because the body is cast to
     * one to reach its UI thread.
     */
    public ImageDownloadTask.DonloadCallBack donloadCallBack = new ImageDownloadTask.DonloadCallBack() {

        @Override
        public void onFinish(final Bundle params) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int res = params.getInt("result");
                    String text = "";
                    boolean isCloudSerive = BuildInfo.isCloudService();
                    // Result 0 is the success path: the toast names a folder under the wrapped
                    // backup storage, with a subfolder chosen by BuildInfo.isCloudService(). The
                    // media scan then runs on the matching folder under ExternalStorage's root,
                    // which may be a different root from the one shown.
                    if (res == 0) {
                    	String path = BackupLocationHelper.getWrappedStorage(context)+"/Photo/" + (isCloudSerive ? "云服务/" : "联想乐云/");
                    
                        text = context.getString(R.string.download_select_photo_success1) + "\"" +
                                path +
                                "\"" + context.getString(R.string.download_select_photo_success2);
                        
                        path = ExternalStorage.getStorageRootPath()+"/Photo/" + (isCloudSerive ? "云服务/" : "联想乐云/");
                        
                        MediaScanner mc = new MediaScanner(context);  
                        mc.scan(new File(path));
                        
                        String url = "file://" + params.getString("data");
                        LogUtil.d(TAG, url);
                    } else if (res == 6) {
                        text = context.getString(R.string.authorization_failure);
                    } else if (res == 4) {
                        text = context.getString(R.string.photo_ioexception_failure);
                    } else if (res == 10) {
                        text = context.getString(R.string.photo_already_deleted);
                    } else if (res == 3) {
                        text = context.getString(R.string.photo_download_data_error);
                    } else {
                        text = context.getString(R.string.download_select_photo_failure);
                    }
                    ToastUtil.showMessage(context, text);
                }
            });
        }
    };

    /**
     * Replaces both click listeners on each call so they capture the given position; the backup
     * callback then receives that position's album and item from the adapter.
     */
    private void setListeners(final int position) {
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (onBackupButtonClickListener != null) {
            		onBackupButtonClickListener.onClick(
            				adapter.getAlbumByTotalPosition(position), adapter.getItem(position));
            	}
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onBackButtonClickListener != null) {
                    onBackButtonClickListener.onClick(v);
                }
            }
        });
    }

    public void updateCount(int position) {
        // Shows a 1-based index over the adapter's count; position 0 with 12 items passes "1" and
        // "12".
        textView.setText(getContext().getString(R.string.photo_gallery_count, String.valueOf(position + 1), String.valueOf(adapter.getCount())));
    }

    /**
     * Toggles the option bar and the status bar together. Both branches set the gallery background
     * to black. Showing the bar also refreshes the bottom-bar buttons for the current photo.
     */
    private final Runnable run = new Runnable() {
        @Override
        public void run() {
            if (optionBar.isVisible()) {
                optionBar.setVisible(View.GONE);
                gallery.setBackgroundColor(Color.parseColor("#000000"));
                if (listener != null) {
                    listener.setStatusBarStatus(false);
                }
            } else {
                optionBar.setVisible(View.VISIBLE);
                gallery.setBackgroundColor(Color.parseColor("#000000"));
                updateBottomBarStatus();
                if (listener != null) {
                    listener.setStatusBarStatus(true);
                }
            }
        }
    };

    public void setStatusBarListener(StatusBarStatusListener statusBarStatusListener) {
        listener = statusBarStatusListener;
    }

    public interface StatusBarStatusListener {
        void setStatusBarStatus(boolean isShow);
    }

    /**
     * Receives the album and image at the position last bound by setListeners when the backup
     * button is tapped.
     */
    public interface OnBakcupButtonClickListener {
        void onClick(Album album, ImageInfo info);
    }

	public void setTrackPosition(String position) {
		mTrackPosition = position;
	}

	/**
	 * Called on every gallery item click with the item at that position.
	 */
	public interface OnVideoClicklistener {
		public void onVideoClick(ImageInfo info);
	}

	public void setVideoClickListener(OnVideoClicklistener listener) {
		videoClickListener = listener;
	}
}
