/*
 * Shows a looping banner of four fixed slides, each a lazily decoded bitmap with a title and text,
 * in a ViewPager. The pager's adapter reports Integer.MAX_VALUE pages and maps each position to a
 * slide modulo four. A row of indicator views in the circles group tracks the selected slide by
 * drawing it wider with a different background. A Handler timer advances the pager, touches pause
 * it, and the page listener restarts it whenever scrolling settles. setImageResources must be
 * called to build the indicators and attach the adapter. releaseBitmap recycles the bitmaps and
 * drops the pager and group, after which setImageResources returns without doing anything.
 */
package com.lenovo.leos.cloud.sync.UIv5.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lenovo.leos.cloud.sync.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class ImageCycleView extends LinearLayout {
    private Context mContext;
    /**
     * Number of slides and of indicators; instantiateItem folds pager positions onto it with %.
     */
    private static final int ImageCount = 4;
    private ViewPager mAdvPager = null;
    private ImageView mImageView = null;
    private ImageView[] mImageViews = null;
    private int mImageIndex = 0;
    /**
     * Created with the looper of the thread that builds the view, normally the main thread, so the
     * timer task runs on that thread alongside the view code.
     */
    private Handler mHandler = new Handler();
    private ViewGroup mGroup;
    /**
     * Display density, used in setImageResources to turn 6dp sizes into pixels.
     */
    private float mScale;
    /**
     * Set by stopImageTimerTask; the timer task reposts itself only while this is false.
     */
    private boolean isStop;
    private ImageCycleAdapter mAdvAdapter;
    /**
     * Slide bitmaps are decoded on first use and shared by every page that shows the same slide;
     * releaseBitmap recycles them.
     */
    private Bitmap mapOne;
    private Bitmap mapTwo;
    private Bitmap mapThree;
    private Bitmap mapFour;

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageCycleView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mScale = context.getResources().getDisplayMetrics().density;
        WindowManager window = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.login_image, this);
        mAdvPager = (ViewPager) findViewById(R.id.adv_pager);
        // Keeps up to four pages on each side of the current one attached, so neighbouring slides
        // are not rebuilt on every swipe.
        mAdvPager.setOffscreenPageLimit(4);
        mAdvPager.addOnPageChangeListener(new GuidePageChangeListener());
        mAdvPager.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any event other than ACTION_UP, including ACTION_CANCEL, pauses auto-advance so
                // the timer cannot move the page under a finger; lifting the finger restarts the
                // full 5-second delay.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        startImageTimerTask();
                        break;
                    default:
                        stopImageTimerTask();
                        break;
                }
                // Returning false leaves the event to the ViewPager so swiping still works.
                return false;
            }
        });

        mGroup = (ViewGroup) findViewById(R.id.circles);
    }

    public enum CYCLE_T {CYCLE_VIEW_NORMAL, CYCLE_VIEW_THREE_SCALE}

    RelativeLayout.LayoutParams imageParams;

    /**
     * Both modes fill the parent; only CYCLE_VIEW_THREE_SCALE installs a transformer that shrinks
     * pages as they move away from the centre.
     */
    public void setCycle_T(CYCLE_T cycle_t) {
        switch (cycle_t) {
            case CYCLE_VIEW_NORMAL: {
                imageParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            }
            break;

            case CYCLE_VIEW_THREE_SCALE: {
                imageParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                mAdvPager.setPageTransformer(false, new ViewPager.PageTransformer() {
                    @Override
                    public void transformPage(View page, float position) {
                        // Scale is 1.0 at position 0 (centred), 0.75 at ±0.5 and 0.5 at ±1; at ±2
                        // the formula gives 1.0 again.
                        float scale = (Math.abs(Math.abs(position) - 1) / 2) + 0.5f;
                        page.setScaleX(scale);
                        page.setScaleY(scale);
                    }
                });
            }
            break;
        }
    }

    /**
     * Rebuilds ImageCount indicators with the first one selected, then attaches a new adapter and
     * starts the timer. The adapter is set only after mImageViews exists, because onPageSelected
     * and the timer task read that array.
     */
    public void setImageResources() {
        if (mGroup == null) {
            return;
        }
        mGroup.removeAllViews();
        mImageViews = new ImageView[ImageCount];
        for (int i = 0; i < ImageCount; i++) {
            mImageView = new ImageView(mContext);

            // Sizes are 6dp rounded to pixels: at density 2.0, 6*2+0.5 = 12.5 gives 12 px, and the
            // selected indicator is 2.33 times as wide, 27.96+0.5 giving 28 px.
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int) (6f * mScale + 0.5f),
                                                                                  (int) (6f * mScale + 0.5f));
            imageParams.gravity = Gravity.CENTER_VERTICAL;

            LinearLayout.LayoutParams imageParams2 = new LinearLayout.LayoutParams((int) (6f * mScale * 2.33f + 0.5f),
                                                                                   (int) (6f * mScale + 0.5f));
            imageParams2.gravity = Gravity.CENTER_VERTICAL;

            imageParams.leftMargin = (int) (6f * mScale + 0.5f);
            imageParams2.leftMargin = (int) (6f * mScale + 0.5f);

            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mImageViews[i] = mImageView;

            // Page 0 is the first one shown after setAdapter, so its indicator starts in the
            // selected style.
            if (i == 0) {
                mImageViews[i].setLayoutParams(imageParams2);
                mImageViews[i].setBackgroundResource(R.drawable.photo_choosed);
            } else {
                mImageViews[i].setLayoutParams(imageParams);
                mImageViews[i].setBackgroundResource(R.drawable.photo_empty);
            }
            mGroup.addView(mImageViews[i]);
        }
        mAdvAdapter = new ImageCycleAdapter(mContext);
        mAdvPager.setAdapter(mAdvAdapter);
        startImageTimerTask();
    }

    private final class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
            // State 0 is ViewPager.SCROLL_STATE_IDLE. Each time a swipe or a timed move settles,
            // the 5-second timer is restarted, and this is what keeps the banner advancing.
            if (arg0 == 0) {
                startImageTimerTask();
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public void onPageSelected(int index) {
            // Maps the unbounded page index to a slide, e.g. page 9 gives 9 % 4 = 1. Sizes here
            // come from dimension resources rather than from the 6dp values used at setup.
            int selectIndex = index % mImageViews.length;
            int imageSize =
                    getContext().getResources().getDimensionPixelOffset(R.dimen.splash_login_banner_index_size);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
            imageParams.gravity = Gravity.CENTER_VERTICAL;

            LinearLayout.LayoutParams imageParams2 = new LinearLayout.LayoutParams((int) (imageSize * 2.33f + 0.5f),
                                                                                   imageSize);
            imageParams2.gravity = Gravity.CENTER_VERTICAL;

            imageParams.leftMargin = getContext().getResources()
                                                 .getDimensionPixelOffset(R.dimen.splash_login_banner_index_space);
            imageParams2.leftMargin = getContext().getResources()
                                                  .getDimensionPixelOffset(R.dimen.splash_login_banner_index_space);

            mImageIndex = selectIndex;
            mImageViews[selectIndex].setBackgroundResource(R.drawable.photo_choosed);
            // The selected indicator is 2.33 times as wide as the others, e.g. a 10 px size gives
            // (int)(23.3+0.5) = 23 px.
            mImageViews[selectIndex].setLayoutParams(imageParams2);
            for (int i = 0; i < mImageViews.length; i++) {
                if (selectIndex != i) {
                    mImageViews[i].setBackgroundResource(R.drawable.photo_empty);
                    mImageViews[i].setLayoutParams(imageParams);
                }
            }
        }
    }

    /**
     * Public hooks for resuming and pausing auto-advance from outside the view.
     */
    public void startImageCycle() {
        startImageTimerTask();
    }

    public void pushImageCycle() {
        stopImageTimerTask();
    }

    private void startImageTimerTask() {
        // Clearing any pending run first keeps at most one timer task queued, so repeated starts
        // don't speed up the slideshow.
        stopImageTimerTask();
        // 浏览
        mHandler.postDelayed(mImageTimerTask, 5000);

    }

    private void stopImageTimerTask() {
        isStop = true;
        mHandler.removeCallbacks(mImageTimerTask);
    }

    private Runnable mImageTimerTask = new Runnable() {

        @Override
        public void run() {
            // mImageViews is null before setImageResources and after releaseBitmap; in both cases
            // the pager is left alone.
            if (mImageViews != null) {
                // Moves forward only. The move triggers onPageSelected and, once it settles, the
                // idle callback that schedules the next run.
                mAdvPager.setCurrentItem(mAdvPager.getCurrentItem() + 1);
                if (!isStop) {
                    mHandler.postDelayed(mImageTimerTask, 3000);
                }
            }
        }
    };


    /**
     * Views removed by destroyItem are cached here and reused by instantiateItem, so a new layout
     * is inflated only when no removed page is waiting.
     */
    private class ImageCycleAdapter extends PagerAdapter {
        private ArrayList<View> mImageViewCacheList;
        private Context mContext;

        public ImageCycleAdapter(Context context) {
            mContext = context;
            mImageViewCacheList = new ArrayList<View>();
        }

        @Override
        public int getCount() {
            // Gives effectively endless forward paging; instantiateItem folds each position back
            // to one of the four slides.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            mAdvPager.removeView(view);
            // The removed page is kept for reuse instead of being discarded.
            mImageViewCacheList.add(view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // For example, position 6 shows slide 2 (6 % 4).
            int index = position % ImageCount;
            View view;
            ImageView iv;
            TextView title;
            TextView content;
            // A cached page is reused when one exists; its child views are looked up again because
            // only the root is stored.
            if (mImageViewCacheList.isEmpty()) {
                view = View.inflate(mContext, R.layout.circle_iamgeview_layout, null);
                iv = (ImageView) view.findViewById(R.id.iv);
                title = (TextView) view.findViewById(R.id.title);
                content = (TextView) view.findViewById(R.id.content);
            } else {
                view = mImageViewCacheList.remove(0);
                title = (TextView) view.findViewById(R.id.title);
                content = (TextView) view.findViewById(R.id.content);
                iv = (ImageView) view.findViewById(R.id.iv);
            }

            if (index == 0) {
                // Decoded once, then shared by later pages of the same slide.
                if (mapOne == null) {
                    mapOne = decodeResource(mContext.getResources(), R.drawable.login_image_one);
                }
                iv.setImageBitmap(mapOne);
                title.setText(mContext.getResources().getString(R.string.v54_guide_view_one_title));
                content.setText(mContext.getResources().getString(R.string.v54_guide_view_one_content));
            } else if (index == 1) {
                if (mapTwo == null) {
                    mapTwo = decodeResource(mContext.getResources(), R.drawable.login_image_two);
                }
                iv.setImageBitmap(mapTwo);
                title.setText(mContext.getResources().getString(R.string.v54_guide_view_two_title));
                content.setText(mContext.getResources().getString(R.string.v54_guide_view_two_content));
            } else if (index == 2) {
                if (mapThree == null) {
                    mapThree = decodeResource(mContext.getResources(), R.drawable.login_image_three);
                }
                iv.setImageBitmap(mapThree);
                title.setText(mContext.getResources().getString(R.string.v54_guide_view_three_title));
                content.setText(mContext.getResources().getString(R.string.v54_guide_view_three_content));
            } else if (index == 3) {
                if (mapFour == null) {
                    mapFour = decodeResource(mContext.getResources(), R.drawable.login_image_four);
                }
                iv.setImageBitmap(mapFour);
                title.setText(mContext.getResources().getString(R.string.v54_guide_view_four_title));
                content.setText(mContext.getResources().getString(R.string.v54_guide_view_four_content));
            }
            // The page itself is added and returned because isViewFromObject compares by identity.
            container.addView(view);
            return view;
        }
    }

    /**
     * Decodes with RGB_565, which uses 2 bytes per pixel instead of ARGB_8888's 4 and so halves
     * each slide's memory. The first pass with inJustDecodeBounds only fills in the image size and
     * returns no bitmap.
     */
    private Bitmap decodeResource(Resources resources, int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, id, options);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(resources, id, options);
    }

    private static final int maxNumber = 1024 * 1024 * 6;

    /**
     * Re-encodes the bitmap as JPEG, lowering quality by 10 from 100 until the output is at most
     * maxkb kilobytes (integer division) or quality would reach 0, then decodes the result. The
     * size check comes after the decrement, so for maxkb 100 with outputs of 300, 150 and 90 KB at
     * qualities 100, 90 and 80, the loop stops after the 80 pass. The input bitmap is recycled, so
     * callers must not use it afterwards.
     */
    public static Bitmap compressInQuality(Bitmap bitmap, int maxkb) {
        int options = 100;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        do {
            bos.reset();// 重置bos即清空bos
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, bos);// 把压缩后的数据存放到bos中
            options -= 10;// 每次都减少10
            // The lowest quality ever tried is 10, because options reaching 0 ends the loop.
            if (!(bos.toByteArray().length / 1024 > maxkb && options > 0))
                break;

        } while (true);

        bitmap.recycle();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bos.toByteArray());
        return BitmapFactory.decodeStream(inputStream);

    }

    /**
     * Recycles the slide bitmaps and drops the indicator views, adapter and pager. A timer run
     * still pending afterwards does nothing because mImageViews is null.
     */
    public void releaseBitmap() {
        if (mapOne != null && !mapOne.isRecycled()) {
            mapOne.recycle();
            mapOne = null;
        }
        if (mapTwo != null && !mapTwo.isRecycled()) {
            mapTwo.recycle();
            mapTwo = null;
        }
        if (mapThree != null && !mapThree.isRecycled()) {
            mapThree.recycle();
            mapThree = null;
        }
        if (mapFour != null && !mapFour.isRecycled()) {
            mapFour.recycle();
            mapFour = null;
        }
        if (mImageViews != null) {
            mImageViews = null;
        }

        if (mGroup != null) {
            mGroup.removeAllViews();
            mGroup = null;
        }

        if (mAdvAdapter != null) {
            mAdvAdapter = null;
        }

        if (mAdvPager != null) {
            mAdvPager.removeAllViews();
            mAdvPager = null;
        }
        // This is only a hint; the VM may ignore it.
        System.gc();
    }
}
