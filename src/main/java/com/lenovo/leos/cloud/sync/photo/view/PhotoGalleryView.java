/*
 * A full-screen gallery that pages through ImageInfo items supplied by a GalleryAdapter. It shows
 * a "current/total" counter, plus download, delete, detail and back buttons whose handlers are
 * rebound to the current position on every tap or selection. A tap posts a runnable that toggles
 * the option bars: only the top bar for local photos, the whole bar for cloud types. Each toggle
 * reports the new visibility to an optional status-bar listener. Download results arrive through
 * donloadCallBack and are turned into toasts on the UI thread. The detail button fetches an
 * ImageDetail through imageLoadTask and shows it as multi-line text in a bottom dialog. setAdapter
 * and setPhotoType must be called before the user interacts, because the listeners read adapter
 * and photoType.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageDetail;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.MediaScanner;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.BottomDlg;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.TextUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;
import com.lenovo.leos.cloud.sync.photo.task.ImageDownloadTask;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.util.PhotoDetailHelper;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.File;

public class PhotoGalleryView extends RelativeLayout {

    private static final String TAG = "PhotoGalleryView";

    // 本地图片浏览
    public static final int LocalPhoto = 1;
    // 云图片浏览
    public static final int CloudPhoto = 2;
    
    /**
     * Handled the same as CloudPhoto for toggling, delete text and detail tracking. The trace
     * label, however, uses 5 only for CloudPhoto and 6 for every other type.
     */
    public static final int CloudPhotoManager = 3;
    
    /**
     * Lets the first onItemSelected (the initial selection) pass without hiding the option bar;
     * every later selection hides it.
     */
    private boolean isFirst = true;
    
    /**
     * Optional; every call site checks it for null before notifying.
     */
    private StatusBarStatusListener listener;
    
    /**
     * Zero matches none of the type constants, so until setPhotoType is called, tapping toggles
     * nothing and delete uses the local message.
     */
    private int photoType = 0;
    private ImageView downButton;
    private ImageView detailButton;
    private Context context;
    private TextView textView;
    private OverrideGallery gallery;
    private ImageView deleteButton;
    private ImageView backButton;
    private GalleryAdapter adapter;
    private Handler handler;
    private OnDownButtonClickListener onDownButtonClickListener;
    private OnDeleteButtonClickListener onDeleteButtonClickListener;
    private OnVideoClicklistener videoClickListener;
    private OnClickListener onBackButtonClickListener;
    private PhotoOptionBar optionBar;
    /**
     * Selected position at the previous fling (or from setSelection). A fling that leaves the
     * selection equal to it has hit an edge.
     */
    private int prePosition;
    
    /**
     * When null, the detail button does nothing.
     */
    private ImageLoadTask imageLoadTask;
    
    /**
     * Called with a Bundle holding "result" and "data" (the saved path). It hops to the UI thread
     * through the Activity, so context must be an Activity.
     */
    public ImageDownloadTask.DonloadCallBack donloadCallBack = new ImageDownloadTask.DonloadCallBack() {
		@Override
		public void onFinish(final Bundle bundle) {
			((Activity)context).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// A result of 0 with a non-empty path is success. A result of 0 with an empty
					// path gets the same "already deleted" message as result 10. Codes not listed
					// fall through to the generic failure text.
					int result = bundle.getInt("result");
			    	String path = bundle.getString("data");
			    	String msg = "";
			    	if (result == 0) {
			    		if(!TextUtils.isEmpty(path)){
			    			msg = context.getString(R.string.download_select_photo_success1) + " "
									+ context.getString(R.string.download_select_photo_success2);
			    			// The saved file is scanned so the system media store sees it, and
			    			// then the photo statistics are reloaded.
			    			MediaScanner scanner = new MediaScanner(context);
			    			scanner.scan(new File(path));
			    			// 刷新图片中心
			    			StatisticsInfoDataSource.getInstance(context).reloadPhotoData();
			    		}else{
			    			msg = context.getString(R.string.photo_already_deleted);
			    		}
			    		
						LogUtil.d(TAG, "file://" + bundle.getString("data"));
					} else if (result == 6) {//授权
						msg = context.getString(R.string.authorization_failure);
					} else if(result == 4) {//内存卡异常
						msg = context.getString(R.string.photo_ioexception_failure);
					}else if(result == 10){
						msg = context.getString(R.string.photo_already_deleted);
			    	}else if(result == 3){// 获取下载图片地址异常
						msg = context.getString(R.string.photo_download_data_error);
			    	}else {
						msg = context.getString(R.string.download_select_photo_failure);
					}
					ToastUtil.showMessage(context, msg);
				}
				
			});
			
		
		}
    	
    	
    };
    

    /**
     * Toggles the option bars. It is posted through handler, so it runs on the loop after the
     * current click handling returns.
     */
    private final Runnable run = new Runnable() {
        
        @Override
        public void run() {
            // Local photos toggle only the top bar; the bottom bar is forced hidden on every
            // toggle.
            if(photoType == LocalPhoto) {
                if (optionBar.getOptionUp().getVisibility() == View.VISIBLE) {
                    optionBar.getOptionUp().setVisibility(View.GONE);
                    if(listener != null) {
    	            	listener.setStatusBarStatus(false);
    	            }
                } else {
                    optionBar.getOptionUp().setVisibility(View.VISIBLE);
                    if(listener != null) {
                    	listener.setStatusBarStatus(true);
    	            }
                }
                optionBar.getOptionDown().setVisibility(View.GONE);
            }
            // Cloud types show or hide the whole bar. The gallery background is set to black in
            // both branches.
            if(photoType == CloudPhoto || photoType == CloudPhotoManager) {
                if (optionBar.isVisible()) {
                    optionBar.setVisible(View.GONE);
                    gallery.setBackgroundColor(Color.parseColor("#000000"));
                    if(listener != null) {
    	            	listener.setStatusBarStatus(false);
    	            }
                } else {
                    optionBar.setVisible(View.VISIBLE);
                    gallery.setBackgroundColor(Color.parseColor("#000000"));
                    if(listener != null) {
                    	listener.setStatusBarStatus(true);
    	            }
                }
            }
        }
    };
    
    public ImageLoadTask getImageLoadTask() {
		return imageLoadTask;
	}

	public void setImageLoadTask(ImageLoadTask imageLoadTask) {
		this.imageLoadTask = imageLoadTask;
	}

	public ImageView getDeleteButton() {
		return deleteButton;
	}

	/**
	 * init must run before regesterListener, which attaches listeners to the gallery that init
	 * looks up.
	 */
	public PhotoGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
        regesterListener();
    }
    
      
    public void init() {
        // Created on the constructing thread, so posted toggles run on that thread's looper.
        handler = new Handler();
        LayoutInflater inflate = LayoutInflater.from(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Inflated without a parent, so the layout params given here decide the size inside this
        // RelativeLayout.
        addView(inflate.inflate(R.layout.v4_cloud_query_single, null), lp);
        gallery = (OverrideGallery) findViewById(R.id.cloud_photo_single_gallery);
        optionBar = new PhotoOptionBar(this);
        textView = (TextView) findViewById(R.id.cloud_photo_single_current_total);
        downButton = (ImageView) findViewById(R.id.cloud_photo_single_down);
        deleteButton = (ImageView) findViewById(R.id.cloud_photo_single_delete);
        detailButton = (ImageView) findViewById(R.id.cloud_photo_single_detail);
        backButton = (ImageView) findViewById(R.id.cloud_photo_back);
    }
    
    public void regesterListener(){
        // A tap updates the counter, rebinds the buttons and toggles the bars, then passes the
        // item to the video listener. The adapter must already be set.
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setListenerContent(position);
                if (videoClickListener != null) {
                    videoClickListener.onVideoClick(adapter.getItem(position));
                }
            }

        });
        
        // Same as a tap but without the video callback. Returning true consumes the event so no
        // click follows the long press.
        gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				setListenerContent(position);
				return true;
			}

        });
        
        // Rebinds buttons and the counter on every selection change, so swiping hides the bar
        // while keeping actions on the shown item.
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(isFirst) {
					isFirst = false;
				} else {
					optionBar.setVisible(View.GONE);
					if(listener != null) {
						listener.setStatusBarStatus(false);
					}
				}
				
				setListeners(position);
				updateCount(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
        
        // Edge hints. If a fling ends with the selection unchanged since the last fling, the swipe
        // direction says which edge was hit. For example, with 5 items at position 4, a leftward
        // fling (e1.x > e2.x) gives 4+1 == 5, so the "last photo" toast appears.
        gallery.setDownListener(new OverrideGallery.FlingDownListener() {

			@Override
			public void setFlingDownListener(MotionEvent e1, MotionEvent e2) {
				// 处理上一张下一张逻辑
				if (prePosition == gallery.getSelectedItemPosition()) {
					if (e2.getX() - e1.getX() > 0 && gallery.getSelectedItemPosition() == 0) {
						// 显示 已经是第一张
						ToastUtil.showMessage(context, context.getString(R.string.photo_now_first));
					} else if (e1.getX() - e2.getX() > 0 && gallery.getSelectedItemPosition()+1 == adapter.getCount()) {
						// 显示 已经是最后一张
						ToastUtil.showMessage(context, context.getString(R.string.photo_now_end));
					}
				}
				// Recorded after every fling so the next fling compares against where this one
				// ended.
				prePosition = gallery.getSelectedItemPosition();
			}
		});  
    }
    
    
    public void setOnDownButtonClickListener(
            OnDownButtonClickListener onDownButtonClickListener) {
        this.onDownButtonClickListener = onDownButtonClickListener;
    }

    public void setOnBackButtonClickListener(
    		OnClickListener onBackButtonClickListener) {
    	this.onBackButtonClickListener = onBackButtonClickListener;
    }

    public void setOnDeleteButtonClickListener(
            OnDeleteButtonClickListener onDeleteButtonClickListener) {
        this.onDeleteButtonClickListener = onDeleteButtonClickListener;
    }
    
    public void setVideoClickListener(OnVideoClicklistener videoClickListener) {
        this.videoClickListener = videoClickListener;
    }
    
    public GalleryAdapter getAdapter() {
        return adapter;
    }


    /**
     * Must be called before any tap or selection, since counter and button handlers read adapter.
     */
    public void setAdapter(GalleryAdapter adapter) {
        this.adapter = adapter;
        gallery.setAdapter(adapter);
    }

    /**
     * prePosition is synced so that the very first fling at an edge already triggers the edge
     * toast.
     */
    public void setSelection(int position) {
    	this.prePosition = position;
        gallery.setSelection(position);
    }
    
    public ImageView getDownButton() {
        return downButton;
    }

    public TextView getTextView() {
        return textView;
    }

    public OverrideGallery getGallery() {
        return gallery;
    }
    
    /**
     * Controls only the bottom part of the option bar.
     */
    public void setBottomButton(int visibility) {
        optionBar.getOptionDown().setVisibility(visibility);
    }
    
   
    /**
     * Counter and handlers are updated immediately; the bar toggle is posted and runs afterwards.
     */
    public void setListenerContent(int position) {
        updateCount(position);
        setListeners(position);
        handler.post(run);
    }

    /**
     * Each handler captures position, so this must be called whenever the shown item changes;
     * otherwise the buttons act on the previous item.
     */
    private void setListeners(final int position) {
        downButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            	if (onDownButtonClickListener != null) {
                    onDownButtonClickListener.onClick(adapter.getItem(position));
                }
            }
        });
        
				
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(onBackButtonClickListener != null){
            		onBackButtonClickListener.onClick(v);
            	}
            }
		
        });

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View deleteBtn) {
            	// The confirmation dialog appears only when the adapter reports the position in
            	// its current page. The trace below the check is sent either way.
            	if(adapter.isInCurPage(position)){
            		String msg = context.getString(R.string.photo_dialog_delete_title);
					if (photoType == CloudPhoto || photoType == CloudPhotoManager) {
						msg = context.getString(R.string.dialog_delete_photo_confirm_message);
					}
					CustomDialog dialog = new BottomDlg(context);
					dialog.setTitle(R.string.dialog_delete_photo_confirm_title);
					dialog.setMessage(msg);
					dialog.setNegativeButton(context.getResources().getString(R.string.dialog_delete_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									V5TraceEx.INSTANCE.clickEventWindow("PhotoAlbum_N", "Cancel", "2", "P_Contact", String.valueOf(photoType == CloudPhoto ? 5 : 6), "1");
									DialogUtil.dismissDialog();
								}
							});
					dialog.setPositiveButton(context.getResources().getString(R.string.dialog_delete_confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DialogUtil.dismissDialog();
							V5TraceEx.INSTANCE.performanceEvent("PhotoAlbum_N", "Start_de", "", "1", null, null, null, null, null, "1", null, photoType == CloudPhoto ? String.valueOf(5) : String.valueOf(6) );
							V5TraceEx.INSTANCE.clickEventWindow("PhotoAlbum_N", "Confirm", "2", "P_Contact", photoType == CloudPhoto ? String.valueOf(5) : String.valueOf(6), "1");
							// Only the positive button notifies the delete listener.
							if(which == DialogInterface.BUTTON_POSITIVE) {
								if (onDeleteButtonClickListener != null) {
									onDeleteButtonClickListener.onClickDelete(deleteBtn, adapter.getItem(position), position);
									// After handing off the delete, the button stays unclickable
									// until a caller re-enables it, for example through
									// getDeleteButton.
									deleteButton.setClickable(false);
								}
							}
						}
					});
					DialogUtil.showDialog(dialog);
            	}
				V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "PhotoAlbum_N", "P_Contact", "2", String.valueOf(photoType == CloudPhoto ? 5 : 6));
            }
        });
        
        detailButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View deleteBtn) {
                // Returns silently if the position has no item or no load task is set.
                final ImageInfo imageInfo = adapter.getItem(position);
                if(imageInfo == null){
                	return;
                }
                
            	if(imageLoadTask == null){
            		return;
            	}
            	
            	// The item's _id is sent as text. onSuccess is moved to the UI thread before
            	// building the dialog.
            	imageLoadTask.loadPhotoDetail(String.valueOf(imageInfo._id), new ImageLoadTask.LoadPhotoDetailCallBack() {

					@Override
					public void onSuccess(final ImageDetail detail) {
						ThreadUtil.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showPhotoDetailInfoDialog(detail);
							}
						});
					}

					@Override
					public void onFail(String errorMsg) {
						LogHelper.d(TAG, " errorMsg : " + errorMsg);
						ToastUtil.showMessage(context, getResourceString(R.string.dialog_photo_detail_get_info_error_tips));
					}
				});
                
            	// Tracked only for the cloud types.
            	if (photoType == CloudPhoto || photoType == CloudPhotoManager) {
    				V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum_N", "Details", null, null, String.valueOf(photoType == CloudPhoto ? 5 : 6));
    			}
            }
        });
        
    }
    
    /**
     * Shows a bottom dialog with only a close button; the null listener is passed straight to
     * setNegativeButton.
     */
    private void showPhotoDetailInfoDialog(final ImageDetail detail){
    	CustomDialog dialog = new BottomDlg(context);
		dialog.setTitle(R.string.dialog_photo_detail_info_title);
		String msg = buildDetailInfo(detail);
		dialog.setMessage(msg);
		dialog.setNegativeButton(getResources().getString(R.string.zuiguide_startdialog_btn_close), null);
		DialogUtil.showDialog(dialog);
    }
    
    /**
     * A null detail gives a fixed "no info" string. Otherwise each section is added only when its
     * data is present, and each ends with a newline. If nothing qualifies, the result is an empty
     * string.
     */
    private String buildDetailInfo(ImageDetail detail) {
    	if(detail == null){
			return getResourceString(R.string.dialog_photo_detail_info_is_null);
    	}
    	
    	StringBuilder sb = new StringBuilder();
    	// Zero or negative timestamps are skipped; others are formatted as year-month-day
    	// hour:minute.
    	if(detail.photoTime > 0){
    		sb.append(getResourceString(R.string.dialog_photo_detail_info_time));
    		sb.append(TextUtil.convertTimestampToDate(detail.photoTime, "yyyy年MM月dd日  HH:mm"));
    		sb.append("\n");
    	}
		
		// The line appears if make or model is non-blank. For example, make "X" with a blank model
		// gives label + "X " + newline.
		if(!TextUtil.isNullOrEmptyWithTrim(detail.make) || !TextUtil.isNullOrEmptyWithTrim(detail.model)){
			sb.append(getResourceString(R.string.dialog_photo_detail_info_device));
			if(!TextUtil.isNullOrEmptyWithTrim(detail.make)){
				sb.append(detail.make);
				sb.append(" ");
			}
			if(!TextUtil.isNullOrEmptyWithTrim(detail.model)){
				sb.append(detail.model);
			}
			sb.append("\n");
		}
		
		// Dimensions print only when both are positive. For example, width 4000, height 3000 and
		// size 0 gives label + "4000x3000 ". Width 0 with size 0 drops the line.
		if((detail.width > 0 && detail.height > 0) || detail.size > 0){
			sb.append(getResourceString(R.string.dialog_photo_detail_info_size));
			if(detail.width > 0 && detail.height > 0){
				sb.append(detail.width);
				sb.append("x");
				sb.append(detail.height);
				sb.append(" ");
			}
			
			if(detail.size > 0){
				sb.append(PhotoDetailHelper.getStringSizeByB(detail.size));
			}
			sb.append("\n");
		}
		
		if(!TextUtil.isNullOrEmptyWithTrim(detail.detectedFileTypeName)){
			sb.append(getResourceString(R.string.dialog_photo_detail_info_type));
			sb.append(detail.detectedFileTypeName);
			sb.append("\n");
		}
		
		// Focal length, shutter speed, f-number and ISO each print if non-blank, separated by
		// spaces, all on one line.
		if(!TextUtil.isNullOrEmptyWithTrim(detail.focalLength) || !TextUtil.isNullOrEmptyWithTrim(detail.shutterSpeedValue) 
				|| !TextUtil.isNullOrEmptyWithTrim(detail.fNumber) || !TextUtil.isNullOrEmptyWithTrim(detail.isoSpeedRatings)){
			sb.append(getResourceString(R.string.dialog_photo_detail_info_param));
			if(!TextUtil.isNullOrEmptyWithTrim(detail.focalLength)){
				sb.append(detail.focalLength);
				sb.append(" ");
			}
			
			if(!TextUtil.isNullOrEmptyWithTrim(detail.shutterSpeedValue)){
				sb.append(detail.shutterSpeedValue);
				sb.append(" ");
			}
			
			if(!TextUtil.isNullOrEmptyWithTrim(detail.fNumber)){
				sb.append(detail.fNumber);
				sb.append(" ");
			}
			
			if(!TextUtil.isNullOrEmptyWithTrim(detail.isoSpeedRatings)){
				sb.append(detail.isoSpeedRatings);
			}
			sb.append("\n");
		}
		
		if(!TextUtil.isNullOrEmptyWithTrim(detail.location)){
			sb.append(getResourceString(R.string.dialog_photo_detail_info_addr));
			sb.append(detail.location);
			sb.append("\n");
		}

    	return sb.toString();
	}
    
    private String getResourceString(int resId) {
    	return getResources().getString(resId);
	}
    
    /**
     * The counter shows the zero-based position as one-based: position 0 in a 12-item adapter
     * prints 1 and 12.
     */
    public void updateCount(int position) {
        textView.setText(getContext().getString(R.string.photo_gallery_count, (position + 1), adapter.getCount()));
    }
    
    public static interface OnDownButtonClickListener {
        void onClick(ImageInfo imageInfo);
    }

    public static interface OnDeleteButtonClickListener {
        void onClickDelete(View v, ImageInfo imageInfo, int position);
    }
    
    public static interface OnVideoClicklistener {
        void onVideoClick(ImageInfo imageInfo);
    }
    
    /**
     * Affects bar toggling, the delete message, detail tracking and trace labels, so set it before
     * user interaction.
     */
    public void setPhotoType(int photoType) {
		this.photoType = photoType;
	}
    
    public static interface StatusBarStatusListener {
        void setStatusBarStatus(boolean isShow);
    }

    public void setStatusBarListener(StatusBarStatusListener listener){
   	 this.listener = listener;
   }
}
