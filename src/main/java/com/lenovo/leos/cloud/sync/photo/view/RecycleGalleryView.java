/*
 * Full-screen recycle-bin viewer that wraps an OverrideGallery with a position counter and
 * restore, delete and back buttons. The constructor inflates the layout and then attaches the
 * gallery listeners, in that order, because the listeners need the views found during inflation.
 * Each selection or tap rebinds the buttons to the current position and refreshes the "n of total"
 * text. Taps also post a runnable that toggles the option bar according to photoType. Delete goes
 * through a confirmation dialog before the registered delete listener is called. A fling that does
 * not change the selection at either end shows a toast saying the first or last photo was reached.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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
import com.lenovo.leos.cloud.sync.UIv5.util.BottomDlg;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;

/**
 * <h4>相册大图浏览画面view</h4>
 * <p>共通浏览画面view</p>
 *
 *
 */
public class RecycleGalleryView extends RelativeLayout {

    private static final String TAG = "PhotoGalleryView";
    /**
     * Values for photoType. The field starts at 0, which matches neither, so taps toggle no bars
     * until setPhotoType is called.
     */
    public static final int LocalPhoto  = 1;
    public static final int CloudPhoto  = 2;
    private Context context;
    private OverrideGallery gallery;
    private TextView textView;
    private RecycleGalleryAdapter adapter;
    private ImageLoadTask imageLoadTask;
    private OnRestoreButtonClickListener onRestoreButtonClickListener;
    private OnDeleteButtonClickListener onDeleteButtonClickListener;
    private OnVideoClicklistener videoClickListener;
    private TextView restoreButton;
    private TextView deleteButton;
    private ImageView backButton;
    private View.OnClickListener onBackButtonClickListener;
    /**
     * Lets the first selection event, which comes from the initial setSelection, keep the option
     * bar as it is.
     */
    private boolean isFirst = true;
    private View middleLineView;
    private PhotoOptionBar optionBar;

    private int photoType = 0;

    private StatusBarStatusListener listener;

    /**
     * Selection before the latest fling. An unchanged selection after a fling means the gallery
     * could not move past an end.
     */
    private int prePosition;

    public RecycleGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
        regesterListener();
    }

    public interface OnDeleteButtonClickListener {
        void onClickDelete(View view, ImageInfo imageInfo, int position);
    }

    public interface OnRestoreButtonClickListener {
        void onClick(View view, ImageInfo item, int curPostion);
    }
    public interface OnVideoClicklistener{
        void onVideoClick(ImageInfo item);
    }

    public interface StatusBarStatusListener {
        void setStatusBarStatus(boolean status);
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
        View view = LayoutInflater.from(context).inflate(R.layout.v4_cloud_query_single_recycle, null);
        addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        gallery = (OverrideGallery) findViewById(R.id.cloud_photo_single_gallery);
        optionBar = new PhotoOptionBar(this);
        textView = (TextView) findViewById(R.id.cloud_photo_single_current_total);
        restoreButton = (TextView) findViewById(R.id.cloud_photo_single_down);
        middleLineView = findViewById(R.id.cloud_photo_single_middle_line);
        deleteButton = (TextView) findViewById(R.id.cloud_photo_single_delete);
        backButton = (ImageView) findViewById(R.id.cloud_photo_back);
        restoreButton.setText(R.string.v53_photo_recycle_restore);
        deleteButton.setText(R.string.v53_photo_recycle_delete);
    }

    /**
     * Must run after init, which assigns gallery and optionBar.
     */
    public void regesterListener(){
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Updates the counter, rebinds the buttons to this item, then posts the bar
                // toggle.
                setListenerContent(position);

                if (videoClickListener != null) {
                    videoClickListener.onVideoClick(adapter.getItem(position));
                }
            }
        });
        gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                setListenerContent(position);
                return true;
            }
        });
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // Later selections come from user swipes. They hide the option bar (8 is
                // View.GONE) and report the status bar as hidden.
                if(isFirst) {
                    isFirst = false;
                } else {
                    optionBar.setVisible(8);
                    if (listener != null) {
                        listener.setStatusBarStatus(false);
                    }
                }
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
                // Example: at position 0, a swipe to the right leaves the selection at 0, so the
                // "first photo" toast appears. At the last index, a leftward swipe gives the "last
                // photo" toast.
                if (prePosition == gallery.getSelectedItemPosition()) {
                    if((e2.getX() - e1.getX()) > 0 && gallery.getSelectedItemPosition() == 0) {
                        ToastUtil.showMessage(context, context.getString(R.string.photo_now_first));
                    } else if((e1.getX() - e2.getX()) > 0 && gallery.getSelectedItemPosition() + 1 == adapter.getCount()) {
                        ToastUtil.showMessage(context, context.getString(R.string.photo_now_end));
                    }
                }
                prePosition = gallery.getSelectedItemPosition();
            }
        });
    }

    public void setOnDownButtonClickListener(OnRestoreButtonClickListener onRestoreButtonClickListener) {
        this.onRestoreButtonClickListener = onRestoreButtonClickListener;
    }
    public void setOnBackButtonClickListener(View.OnClickListener listener) {
        this.onBackButtonClickListener = listener;
    }

    public void setOnDeleteButtonClickListener(OnDeleteButtonClickListener onDeleteButtonClickListener){
        this.onDeleteButtonClickListener=onDeleteButtonClickListener;
    }

    public void setVideoClickListener(OnVideoClicklistener onVideoClicklistener) {
        this.videoClickListener = onVideoClicklistener;
    }
    public RecycleGalleryAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(RecycleGalleryAdapter adapter) {
        this.adapter = adapter;
        gallery.setAdapter(adapter);
    }
    /**
     * Records the position first, so the first fling compares against the starting item and not
     * against 0.
     */
    public void setSelection(int pos) {
        prePosition = pos;
        gallery.setSelection(pos);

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

    public void setBottomButton(int visible){
        optionBar.getOptionDown().setVisibility(visible);
    }

    /**
     * Its run field is set by its initializer before the constructor body, so posting it here is
     * always possible once init has created the handler.
     */
    public void setListenerContent(final int  id){
        updateCount(id);
        setListeners(id);
        handler.post(run);
    }
    private Handler handler;

    /**
     * Toggles the overlays. For local photos it flips the top bar and always hides the bottom one.
     * For cloud photos it flips the whole option bar, keeps the background black and tells the
     * status-bar listener whether the bars are shown.
     */
    private final Runnable run = new Runnable() {
        @Override
        public void run() {
            if (photoType == LocalPhoto) {
                if(optionBar.getOptionUp().getVisibility()==View.VISIBLE){
                    optionBar.getOptionUp().setVisibility(View.GONE);
                }else {
                    optionBar.getOptionUp().setVisibility(View.VISIBLE);
                }
                optionBar.getOptionDown().setVisibility(View.GONE);
            }

            if (photoType == CloudPhoto) {
                if (optionBar.isVisible()) {
                    gallery.setBackgroundColor(Color.parseColor("#000000"));
                    optionBar.setVisible(View.GONE);
                    if (listener != null) {
                        listener.setStatusBarStatus(false);
                    }
                }else {
                    optionBar.setVisible(View.VISIBLE);
                    gallery.setBackgroundColor(Color.parseColor("#000000"));
                    if (listener != null) {
                        listener.setStatusBarStatus(true);
                    }
                }
            }
        }
    };

    /**
     * Replaces the button handlers on every call so that each handler captures the current
     * position. Restore and delete therefore act on the item shown last.
     */
    private void setListeners(final int position) {
        restoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRestoreButtonClickListener != null) {
                    onRestoreButtonClickListener.onClick(restoreButton, adapter.getItem(position), position);
                }
            }
        });
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(onBackButtonClickListener != null) {
                    onBackButtonClickListener.onClick(v);
                }
            }
        });
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View deleteBtn) {
                // Delete is ignored for positions outside the album's current page.
                if(!adapter.isInCurPage(position)) {
                	return;
                }
                final CustomDialog dialog = new BottomDlg(context);
                dialog.setTitle(R.string.action_operate);
                dialog.setMessage(Html.fromHtml(context.getString(R.string.v53_photo_recycle_delete_title)));
                dialog.setNegativeButton(context.getResources().getString(R.string.exit_dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtil.dismissDialog();
                    }
                });
                dialog.setPositiveButton(context.getResources().getString(R.string.exit_dialog_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtil.dismissDialog();
                        // The delete button is disabled after the listener is notified, which
                        // blocks a second delete of the same item. Nothing in this class enables
                        // it again.
                        if (which == DialogInterface.BUTTON_POSITIVE){
                            if (onDeleteButtonClickListener != null) {
                                onDeleteButtonClickListener.onClickDelete(deleteBtn, adapter.getItem(position), position);
                                deleteButton.setClickable(false);
                            }
                        }
                    }
                });
                DialogUtil.showDialog(dialog);
            }
        });
    }

    /**
     * Turns the zero-based position into a one-based counter shown against the adapter's total.
     * Example: position 0 of 12 shows as 1 and 12.
     */
    public void updateCount(int number){
        textView.setText(getContext().getString(R.string.photo_gallery_count, (number + 1), adapter.getCount()));
    }

    public void setPhotoType(int photoType) {
        this.photoType = photoType;
    }

    public void setStatusBarListener (StatusBarStatusListener listener) {
        this.listener = listener;
    }

}
