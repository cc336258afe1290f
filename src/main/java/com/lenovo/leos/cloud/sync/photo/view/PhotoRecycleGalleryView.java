/*
 * Shows the images of a RecycleGalleryAdapter one at a time in a gallery, with a position counter
 * and an option bar holding restore, delete and back controls. Each tap, long press or selection
 * rebinds the button handlers to that position and refreshes the counter. Taps also post a
 * runnable that toggles the option bar in a way set by photoType. Flings that fail to move the
 * selection at either end show a toast. setAdapter must be called before the gallery reports
 * items, since the counter, edge toasts and button handlers all read the adapter.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.DrawableUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;

public class PhotoRecycleGalleryView extends RelativeLayout {
	
	private static final String TAG = "PhotoGalleryView";
	private RecycleGalleryAdapter adapter;
	private OnRestoreButtonClickListener onRestoreButtonClickListener;
	private OnDeleteButtonClickListener onDeleteButtonClickListener;
	private View.OnClickListener onBackButtonClickListener;
	private ImageLoadTask imageLoadTask;
	private OverrideGallery gallery;
	private TextView textView;
	private TextView restoreButton;
	private TextView deleteButton;
	private ImageView backButton;
	private View middleLineView;
	private PhotoOptionBar optionBar;
	private Context context;
	/**
	 * Created in init on the constructing thread, so posted work runs on that thread's looper
	 * after the current event finishes.
	 */
	private Handler handler;
	/**
	 * Selection seen at the end of the previous fling; if a new fling leaves it unchanged, the
	 * gallery is at an edge.
	 */
	private int prePosition;
	/**
	 * Lets the first selection event keep the option bar's initial state; every later selection
	 * hides the bar.
	 */
	private boolean isFirst = true;

	public PhotoRecycleGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// init must come first because the listeners attach to the gallery it looks up.
		init();
		regesterListener();
	}

	public ImageLoadTask getImageLoadTask() {
		return imageLoadTask;
	}

	public void setImageLoadTask(ImageLoadTask imageLoadTask) {
		this.imageLoadTask = imageLoadTask;
	}
	
	public TextView getDeleteButton() {
		return deleteButton;
	}

	public void init() {
		handler = new Handler();
		addView(LayoutInflater.from(context).inflate(R.layout.v4_cloud_query_single_recycle, null),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		gallery = (OverrideGallery) findViewById(R.id.cloud_photo_single_gallery);
		// Built after inflation so its lookups on this view find the two strips.
		optionBar = new PhotoOptionBar(this);
		textView = (TextView) findViewById(R.id.cloud_photo_single_current_total);
		restoreButton = (TextView) findViewById(R.id.cloud_photo_single_restore);
		middleLineView = findViewById(R.id.cloud_photo_single_middle_line);
		deleteButton=(TextView) findViewById(R.id.cloud_photo_single_delete);
		backButton = (ImageView) findViewById(R.id.cloud_photo_back);
		backButton.setImageDrawable(DrawableUtil.getStateDrawable(context, R.drawable.v4_arrow_left));
		restoreButton.setText(R.string.v53_photo_recycle_restore);
		deleteButton.setText(R.string.v53_photo_recycle_delete);
	}

	public void regesterListener() {
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setListenerContent(position);
			}
		});

		gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so no click toggles the bar a second
				// time.
				setListenerContent(position);
				return true;
			}
		});

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(isFirst){
				    isFirst = false;
				} else {
				    optionBar.setVisible(View.GONE);
				}
				// Swiping rebinds the buttons just as a tap does, so restore and delete act on the
				// photo now shown.
				setListeners(position);
				updateCount(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// 添加滑动监听出边界时做出提示
		gallery.setDownListener(new OverrideGallery.FlingDownListener() {

			@Override
			public void setFlingDownListener(MotionEvent e1, MotionEvent e2) {
				// Example: with 5 items and item 4 selected, a fling from x=300 to x=100 leaves
				// the selection at 4, and since 4+1 equals 5 the end toast appears; a rightward
				// fling at item 0 gives the first toast.
				if (prePosition == gallery.getSelectedItemPosition()) {
					// 通过事件位置判断
					if (e2.getX() - e1.getX() > 0 && gallery.getSelectedItemPosition() == 0) {
						ToastUtil.showMessage(context, context.getString(R.string.photo_now_first));
					} else if ((e1.getX() - e2.getX() > 0) && (gallery.getSelectedItemPosition() + 1 == adapter.getCount())) {
						ToastUtil.showMessage(context, context.getString(R.string.photo_now_end));
					}

				}
				// Updated on every fling, so the next fling compares against this one's result.
				prePosition = gallery.getSelectedItemPosition();
			}

		});
	}

	/**
	 * This sets the restore listener; getDownButton likewise returns the restore button.
	 */
	public void setOnDownButtonClickListener(OnRestoreButtonClickListener onRestoreButtonClickListener) {
		this.onRestoreButtonClickListener = onRestoreButtonClickListener;
	}

	public void setOnBackButtonClickListener(View.OnClickListener onBackButtonClickListener) {
		this.onBackButtonClickListener = onBackButtonClickListener;
	}
	
	public void setOnDeleteButtonClickListener(OnDeleteButtonClickListener onDeleteButtonClickListener) {
		this.onDeleteButtonClickListener = onDeleteButtonClickListener;
	}

	public RecycleGalleryAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(RecycleGalleryAdapter adapter) {
		this.adapter = adapter;
		gallery.setAdapter(adapter);
	}

	public void setSelection(int position) {
		// Seeding prePosition means the first fling after a jump to an edge toasts at once instead
		// of needing a second fling.
		this.prePosition = position;
		gallery.setSelection(position);
	}

	public TextView getDownButton() {
		return restoreButton;
	}

	public TextView getTextView() {
		return textView;
	}

	public OverrideGallery getGallery() {
		return gallery;
	}

	/**
	 * Changes only the lower strip and skips the null check the option bar's own setters make.
	 */
	public void setBottomButton(int visibility) {
		optionBar.getOptionDown().setVisibility(visibility);
	}

	public void setListenerContent(int position) {
		updateCount(position);
		setListeners(position);
		// Posting defers the bar toggle until the tap's handling is done; the counter and handlers
		// are already updated.
		handler.post(run);
	}

	/**
	 * Every call replaces all three handlers, and each closure keeps the final position it was
	 * given, so the buttons always act on the last position passed here.
	 */
	private void setListeners(final int position) {
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onRestoreButtonClickListener != null) {
					onRestoreButtonClickListener.onClick(restoreButton, adapter.getItem(position), position);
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
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Outside the adapter's current page the click does nothing and no dialog appears.
                if(adapter.isInCurPage(position)){
                    DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                if(onDeleteButtonClickListener != null) {
                                    onDeleteButtonClickListener.onClickDelete(v, adapter.getItem(position), position);
                                    // This class never sets the button clickable again;
                                    // getDeleteButton exposes it so the owner can.
                                    deleteButton.setClickable(false);
                                }
                                break;
                            }
                        }
                    };
                    DialogUtil.showTipDialog(context, context.getString(R.string.photo_dialog_delete_title),
                            Html.fromHtml(context.getString(R.string.v53_photo_recycle_delete_title)), context.getString(R.string.exit_dialog_confirm),
                            context.getString(R.string.exit_dialog_cancel), false, confirm);
                }
            }
        });
	}

	public void updateCount(int position) {
		// The position is zero-based, so position 0 of 12 items is formatted with 1 and 12.
		textView.setText(getContext().getString(R.string.photo_gallery_count, position + 1, adapter.getCount()));
	}

	/**
	 * The default 0 matches neither LocalPhoto nor CloudPhoto, so taps change nothing until
	 * setPhotoType is called.
	 */
	private int photoType = 0;
	private final Runnable run = new Runnable() {
        @Override
        public void run() {
        	// In local mode only the upper strip toggles, and the lower strip is forced hidden on
        	// every tap.
        	if (photoType == LocalPhoto) {
        		if (optionBar.getOptionUp().getVisibility() == View.VISIBLE) {
        			optionBar.getOptionUp().setVisibility(View.GONE);
        		} else {
        			optionBar.getOptionUp().setVisibility(View.VISIBLE);
        		}
        		optionBar.getOptionDown().setVisibility(View.GONE);
			}
        	if (photoType == CloudPhoto) {
        		// isVisible needs both strips shown, so if only one is visible (for example after
        		// local mode), a tap shows both.
        		if (optionBar.isVisible()) {
        			optionBar.setVisible(View.GONE);
        		} else {
        			optionBar.setVisible(View.VISIBLE);
        		}
			}
        };
    };
	
	public void setPhotoType (int photoViewType) {
		this.photoType = photoViewType;
	}

	public static final int LocalPhoto = 1;
	public static final int CloudPhoto = 2;
	
	/**
	 * Receives the restore button, the adapter item at the bound position and that position.
	 */
	public interface OnRestoreButtonClickListener {
		void onClick(View v, ImageInfo imageInfo, int position);
	}
	
	/**
	 * Called only after the user confirms the dialog; the delete button is then made unclickable.
	 */
	public interface OnDeleteButtonClickListener {
		void onClickDelete(View v, ImageInfo imageInfo, int position);
	}
}
