/*
 * Wraps a GridView (found by the cloud_gridView id) together with loading, network-error and
 * empty-photo panels, and each display method switches among them by setting all four panels'
 * visibility. init runs after inflation and reads the grid's requested column count by reflection
 * on GridView's mRequestedNumColumns field, falling back to getNumColumns, or 3 when that is
 * negative, if the field can't be read. onMeasure uses that count: while gridAllHeight is on and
 * the count is positive, the grid child is measured with its own AT_MOST height spec instead of
 * the parent's. The network-error panel's refresh text marks the cloud photo preload dirty and
 * asks the hosting activity to display again.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.widget.EmptyViewContainer;
import com.lenovo.leos.cloud.sync.photo.activity.CloudGridActivity;
import com.lenovo.leos.cloud.sync.photo.activity.PhotoMainActivityV6;
import com.lenovo.leos.cloud.sync.photo.activity.RestoreGridActivity;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;

import java.lang.reflect.Field;

public class PhotoGridView extends EmptyViewContainer {

    private GridView gridView;
    /**
     * Stays -1 until init or setNumColumns sets it; onMeasure takes its full-height path only when
     * this is positive.
     */
    private int mRequestedNumColumns = -1;
    /**
     * On by default, so the full-height measurement applies unless a caller turns it off.
     */
    private boolean gridAllHeight = true;

    private ImageQueryTask imageQueryTask;

    /**
     * Kept so the refresh click can tell which activity type hosts this view.
     */
    private Context context;

    public PhotoGridView(Context context , AttributeSet attributeSet){
        super(context,attributeSet);
        this.context = context;
    }


    public GridView getGridView() {
        return gridView;
    }

    /**
     * 是否显示GridView所有的高度，是的话外面可以嵌套ScrollView
     *
     * @param gridAllHeight
     */
    public void setGridAllHeight(boolean gridAllHeight) {
        this.gridAllHeight = gridAllHeight;
        requestLayout();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    public void setQueryTask(ImageQueryTask queryTask){
        this.imageQueryTask = queryTask;
    }

    /**
     * Must run after inflation, since it looks the grid up by id; onFinishInflate calls it.
     */
    public void init() {
        gridView = (GridView) findViewById(R.id.cloud_gridView);
        try {
            Class<?> clazz = gridView.getClass();
            Field field = null;
            // The walk starts at the grid's runtime class and climbs to GridView, because
            // getDeclaredField sees only fields declared on that exact class, so a GridView
            // subclass would otherwise throw NoSuchFieldException.
            while (clazz != null) {
                if (clazz == GridView.class) {
                    field = clazz.getDeclaredField("mRequestedNumColumns");
                    break;
                }
                clazz = clazz.getSuperclass();
            }
            // The field is null only if no GridView appears in the class chain, and then the count
            // stays at -1.
            if (field != null) {
                field.setAccessible(true);
                mRequestedNumColumns = field.getInt(gridView);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            mRequestedNumColumns = gridView.getNumColumns();
            if (mRequestedNumColumns < 0) {
                mRequestedNumColumns = 3;
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            mRequestedNumColumns = gridView.getNumColumns();
            if (mRequestedNumColumns < 0) {
                mRequestedNumColumns = 3;
            }
        }
    }

    public void displayForException(){
        findViewById(R.id.app_loading_tab).setVisibility(View.GONE);
        findViewById(R.id.network_group_error_tab).setVisibility(View.VISIBLE);
        findViewById(R.id.photo_blank).setVisibility(View.GONE);
        findViewById(R.id.cloud_gridView).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.network_refresh)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preload is marked dirty first, then display() is called on whichever of the
                // three activity types hosts this view; any other context gets no call, but the
                // panels below still switch to the loading state.
                PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
                if (context instanceof CloudGridActivity) {
                    ((CloudGridActivity) context).display();
                } else if (context instanceof RestoreGridActivity) {
                    ((RestoreGridActivity) context).display();
                }else if (context instanceof PhotoMainActivityV6){
                    ((PhotoMainActivityV6) context).display();
                }
                findViewById(R.id.app_loading_tab).setVisibility(View.VISIBLE);
                findViewById(R.id.network_group_error_tab).setVisibility(View.GONE);
                findViewById(R.id.photo_blank).setVisibility(View.GONE);
                findViewById(R.id.cloud_gridView).setVisibility(View.GONE);
            }
        });
    }


    /**
     * Shows only the loading panel, hiding the grid, error and empty panels.
     */
    public void displayLoadingView() {
        findViewById(R.id.cloud_gridView).setVisibility(View.GONE);
        findViewById(R.id.app_loading_tab).setVisibility(View.VISIBLE);
        findViewById(R.id.network_group_error_tab).setVisibility(View.GONE);
        findViewById(R.id.photo_blank).setVisibility(GONE);
    }

    /**
     * Shows only the grid, hiding the loading, error and empty panels.
     */
    public void displayForDisappear() {
        findViewById(R.id.app_loading_tab).setVisibility(View.GONE);
        findViewById(R.id.network_group_error_tab).setVisibility(View.GONE);
        findViewById(R.id.photo_blank).setVisibility(View.GONE);
        findViewById(R.id.cloud_gridView).setVisibility(VISIBLE);
    }

    public void displayForNullPhotos() {
        this.displayForNullPhotos(0,0);
    }

    /**
     * Zero for either argument selects the default: displayForNullPhotos(0, 0) shows the
     * photo_no_album text with the pic_empty_photo icon, while a non-zero id or icon replaces that
     * default.
     */
    public void displayForNullPhotos(int id,int icon) {
        displayForFailureView();
        TextView text = (TextView) findViewById(R.id.photo_fail_text);
        if(id==0){
            text.setText(R.string.photo_no_album);
        }else {
            text.setText(id);
        }
        ((ImageView) findViewById(R.id.photo_blank_ico)).setImageResource(icon == 0 ? R.drawable.pic_empty_photo : icon);
    }

    /**
     * Reuses the empty-photo panel with the authorization failure text and the default icon.
     */
    public void displayForAuthorization() {
        displayForFailureView();
        ((TextView) findViewById(R.id.photo_fail_text)).setText(R.string.authorization_failure);
        ((ImageView) findViewById(R.id.photo_blank_ico)).setImageResource(R.drawable.pic_empty_photo);
    }


    /**
     * Shows the same error panel as displayForException but binds no refresh click listener.
     */
    public void displayForNetWork() {
        findViewById(R.id.app_loading_tab).setVisibility(View.GONE);
        findViewById(R.id.photo_blank).setVisibility(View.GONE);
        findViewById(R.id.cloud_gridView).setVisibility(View.GONE);
        findViewById(R.id.network_group_error_tab).setVisibility(View.VISIBLE);
    }

    public ViewGroup getNetworkErrorLayout() {
        return (ViewGroup) findViewById(R.id.network_group_error_tab);
    }

    /**
     * Shared by the empty and authorization states: only the empty-photo panel stays visible.
     */
    private void displayForFailureView() {
        findViewById(R.id.app_loading_tab).setVisibility(View.GONE);
        findViewById(R.id.network_group_error_tab).setVisibility(View.GONE);
        findViewById(R.id.photo_blank).setVisibility(View.VISIBLE);
        findViewById(R.id.cloud_gridView).setVisibility(View.GONE);
    }

    /**
     * Replaces only the grid's left and right padding, keeping its top and bottom padding.
     */
    public void setGridViewMarginHorizontal(int margin) {
        gridView.setPadding(margin, gridView.getPaddingTop(), margin, gridView.getPaddingBottom());
    }

    /**
     * The cached count is updated too, so the next onMeasure decides its path with the new value.
     */
    public void setNumColumns(int num) {
        mRequestedNumColumns = num;
        gridView.setNumColumns(mRequestedNumColumns);
        requestLayout();
    }

    public void setAdapter(BaseAdapter baseAdapter) {
        gridView.setAdapter(baseAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This path measures children the way a frame layout does, except that a GridView child
        // gets its own height spec instead of the parent's.
        if (gridAllHeight && mRequestedNumColumns > 0) {
            int maxHeight = 0;
            int maxWidth = 0;
            int childState = 0;

            // Fixed AT_MOST height spec used for GridView children in place of heightMeasureSpec.
            int gridHeightSpec = MeasureSpec.makeMeasureSpec(1073741823, MeasureSpec.AT_MOST);

            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                // GONE children add nothing to the size or the measured state.
                if (child.getVisibility() != GONE) {
                    if (child instanceof GridView) {
                        // let the grid take its full content height
                        measureChildWithMargins(child, widthMeasureSpec, 0, gridHeightSpec, 0);
                    } else {
                        measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                    }
                    final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
                    maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                    maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                    childState = combineMeasuredStates(childState, child.getMeasuredState());
                }
            }

            // The result is raised to the view's suggested minimum size and, when a foreground
            // exists, to that drawable's minimum size.
            maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
            maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

            final Drawable drawable = getForeground();
            if (drawable != null) {
                maxHeight = Math.max(maxHeight, drawable.getMinimumHeight());
                maxWidth = Math.max(maxWidth, drawable.getMinimumWidth());
            }

            // resolveSizeAndState fits each size to the incoming specs, and the height state is
            // shifted into the height position of the combined state.
            setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
                    resolveSizeAndState(maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
        } else {
            // With full-height off or no positive column count, the parent's own measurement is
            // used unchanged.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Focusability is forwarded to the grid only; the super method is not called, so this
     * container's own focusable flag is left as it was.
     */
    @Override
    public void setFocusable(boolean focusable){
        gridView.setFocusable(focusable);
    }

}
