/*
 * An image view that asks for one ad when it is attached to a window and, with bounds adjustment
 * on, can fit its height to the drawable's aspect ratio. setLoadPosition stores the position that
 * onAttachedToWindow passes to loadAd. loadAd keeps the pending position in an atomic value, so a
 * repeat of the same position is skipped while a request is out, and only the response for the
 * latest requested position may hand its image URL to setRemoteDrawableAsync. onTouchEvent records
 * where and when the last press and release happened in public fields that other code can read.
 */
package com.lenovo.leos.cloud.sync.UIv5.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.UIv5.AdLoadingPageData;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsAgent;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsInteraction;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterAdData;

import java.util.concurrent.atomic.AtomicInteger;

public class AdImageView extends RemoteImageView{

    private static final String TAG = "LeAdImageView";
    /**
     * Copy of the flag given to the superclass, kept because onMeasure needs to read it.
     */
    private boolean mAdjustViewBounds = false;

    /**
     * Copy of the max height given to the superclass; with no call to setMaxHeight the height is
     * not capped.
     */
    private int mMaxHeight = Integer.MAX_VALUE;

    public AdImageView(Context context) {
        super(context);
    }

    public AdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Position that loadAd uses on attach; -1 until setLoadPosition is called, and volatile so a
     * value written on another thread is seen here.
     */
    private volatile int loadingPosition = -1;

    public void setLoadPosition(int position){
        this.loadingPosition = position;
    }

    public void setAdjustViewBounds(boolean adjustViewBounds) {
        mAdjustViewBounds = adjustViewBounds;
        super.setAdjustViewBounds(adjustViewBounds);
    }

    @Override
    public void setMaxHeight(int max) {
        mMaxHeight = max;
        super.setMaxHeight(max);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every attach starts a request, and loadAd drops it if the same position is still
        // pending.
        loadAd(loadingPosition);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int dWidth = d.getIntrinsicWidth();
        int dHeight = d.getIntrinsicHeight();
        // A drawable with no intrinsic size reports -1, and a size of 1 gives no usable ratio, so
        // default measuring is kept.
        if (dWidth <= 1 || dHeight <= 1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (!mAdjustViewBounds) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        // Height is derived only when the parent does not fix it exactly.
        boolean resizeHeigth = (modeHeight != MeasureSpec.EXACTLY);
        if (!resizeHeigth) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int adjustW = getPaddingLeft() + getPaddingRight();
        int maxW = dWidth + adjustW;
        // getDefaultSize gives the spec size for AT_MOST and EXACTLY, and the drawable width plus
        // padding only when the width spec is UNSPECIFIED.
        int requestW = getDefaultSize(maxW, widthMeasureSpec);

        int adjustH = getPaddingTop() + getPaddingBottom();
        int realImgW = requestW - adjustW;
        // Example: drawable 400x600, no padding, width 1080 gives 1080*600/400 = 1620; with
        // AT_MOST 1920 and a max height of 1500, resolveAdjustedSize returns 1500.
        int maxH = realImgW * dHeight / dWidth + adjustH;
        int requestH = resolveAdjustedSize(maxH, mMaxHeight, heightMeasureSpec);
        setMeasuredDimension(requestW, requestH);
    }

    /**
     * Clamps the wanted size: UNSPECIFIED caps it by maxSize, AT_MOST by both the spec and
     * maxSize, and EXACTLY uses the spec size as given; any other mode keeps desiredSize.
     */
    private int resolveAdjustedSize(int desiredSize, int maxSize, int measureSpec) {
        int result = desiredSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
        case MeasureSpec.UNSPECIFIED:
            result = Math.min(desiredSize, maxSize);
            break;
        case MeasureSpec.AT_MOST:
            result = Math.min(Math.min(desiredSize, specSize), maxSize);
            break;
        case MeasureSpec.EXACTLY:
            result = specSize;
            break;
        }
        return result;
    }

    /**
     * Last press and release points and times, written by onTouchEvent; the loading layout logs
     * the points when the ad is tapped.
     */
    public long onTouchTime = 0;
    public long onUpTime = 0;
    public int lastClickDx = 0;
    public int lastClickDy = 0;
    public int lastClickUpx = 0;
    public int lastClickUpy = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogHelper.d(TAG,"onTouchEvent-event.getAction()="+event.getAction());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastClickDx = (int) event.getX();
                lastClickDy = (int) event.getY();
                onTouchTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                lastClickUpx = (int) event.getX();
                lastClickUpy = (int) event.getY();
                onUpTime = System.currentTimeMillis();
                break;
        }
        // The superclass still gets the event, so click listeners keep working.
        return super.onTouchEvent(event);
    }

    /**
     * Position of the request now out, or -1 when none is pending.
     */
    private AtomicInteger currentPosition = new AtomicInteger(-1);

    private void loadAd(int position) {
        // getAndSet records the new position and returns the old one. With the default -1 and
        // nothing pending, both are -1, so nothing is requested until a different position is set.
        if (position == currentPosition.getAndSet(position)) {
            LogUtil.w(TAG, "position " + position + " is loading");
            return;
        }
        InterAdData.Request request = new InterAdData.Request(getContext(), "21", "photolist_flow", 0, 0);
        AmsAgent.dealWith(request, new AmsAgent.ResponseEvent() {
            @Override
            public void closeDeal(AmsInteraction.AmsResponse response) {
                LogUtil.i(TAG, "Ad-requestGroupData -closeDeal=" + (response == null));
                if (response instanceof InterAdData.Response) {
                    final boolean isSuccess = response.isHttpSuccess();
                    LogUtil.d(TAG, "Ad----Response-isSuccess=" + isSuccess);
                    // only the latest requested position may apply its result
                    if (currentPosition.compareAndSet(position, -1)) {
                        LogUtil.w(TAG, "Ad----Response ok " + currentPosition.get());
                        if (isSuccess) {
                            AdLoadingPageData loadingAdData = ((InterAdData.Response) response).getAdPageData();
                            if (loadingAdData != null) {
                                String url = loadingAdData.getImgUrl();
                                if (!TextUtils.isEmpty(url)) {
                                    setRemoteDrawableAsync(url);
                                }
                            }
                        }
                    } else {
                        LogUtil.w(TAG, "Ad----Response cancel " + position);
                    }
                } else {
                    // Any other response, null included, clears the pending mark only if it still
                    // belongs to this position, so the same position can be tried again.
                    currentPosition.compareAndSet(position, -1);
                }
            }
        });
    }
}
