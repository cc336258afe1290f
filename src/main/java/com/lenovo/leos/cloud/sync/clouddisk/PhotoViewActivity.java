/*
 * Shows image files in a full-screen, swipeable pager, starting at a path list and index taken
 * from the launching intent, with the current file's name as the action bar title. A single
 * listener serves the three toolbar buttons, and each acts on the page shown at the time of the
 * click: set it as wallpaper through a crop intent, share it through a chooser, or delete it after
 * confirmation. A delete goes through MVPStorage, removes the path, rebuilds the adapter and picks
 * the next page from the last swipe direction, kept in mBackward. The activity's resume, stop and
 * destroy calls are passed on to the adapter, and the bars' toggle state in mToolbarDisplayed is
 * restored after the activity returns from a stop.
 */
package com.lenovo.leos.cloud.sync.clouddisk;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lenovo.base.lib.ui.StatusBarUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;
import com.lenovo.leos.cloud.sync.clouddisk.base.BaseActivity;
import com.lenovo.leos.cloud.sync.clouddisk.storageimpl.MVPStorage;
import com.lenovo.leos.cloud.sync.clouddisk.utils.ShareUtils;
import com.lenovo.leos.cloud.sync.common.util.HideApiUtils;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;
import com.lenovo.leos.cloud.sync.common.view.CustomProgressBarDialog;
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PhotoViewActivity extends BaseActivity {

    private final static String TAG = "PhotoViewActivity";

    public static final String COM_ZUI_FILEMANAGER_PHOTOVIEW_LIST_INDEX = "com.lenovo.leos.cloud.sync.photoview.list.index";

    public static final String COM_ZUI_FILEMANAGER_PHOTOVIEW_LIST = "com.lenovo.leos.cloud.sync.photoview.list";

    /**
     * True while the action bar and toolbar are meant to be shown; showToolbar changes it and
     * onResume reads it to restore the bars after a stop.
     */
    public boolean mToolbarDisplayed = true;
    /**
     * Set on every page change: true when the new position is lower than the previous one, meaning
     * the user last swiped back toward the start.
     */
    public boolean mBackward = false;
    public View mRootView;

    protected View mActionBar;
    protected View mActionbarBack;
    protected TextView mActionbarTitle;
    protected View mToolBar;

    protected ViewPager mViewPager;
    protected PhotoPagerAdapter mPhotoPagerAdapter;
    /**
     * Owns the path order the pager shows; a delete removes entries in place, so an index into
     * this list is a page position only until the next delete.
     */
    protected List<String> mPathList = new ArrayList<String>();
    protected int mCurrentIndex = 0;

    /**
     * Runs on the thread that creates the activity. What 0 opens the progress dialog; what 1
     * carries the delete time in milliseconds and closes it.
     */
    private Handler mHandler = new Handler() {
        CustomProgressBarDialog dialogX;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    dialogX = new CustomProgressBarDialog(PhotoViewActivity.this);
                    String msgStr = getResources().getString(R.string.deleting) + "0/1";
                    dialogX.setMessage(msgStr);
                    dialogX.setProgress(0);
                    dialogX.show();
                    break;
                case 1:
                    // A missing value gives -1, so the branch below closes the dialog at once and
                    // skips the sleep.
                    long delta = msg.getData().getLong("deltaTime", -1);
                    if(delta < 0){
                        if(dialogX != null && dialogX.isShowing()){
                            dialogX.dismiss();
                            return;
                        }
                    }
                    try {
                        // Holds the dialog for about as long as the delete took; a delete of 120
                        // ms keeps it up about 120 ms more.
                        Thread.sleep(delta);
                    } catch (InterruptedException e) {
                        if(dialogX != null && dialogX.isShowing()) {
                            dialogX.dismiss();
                        }
                    }
                    dialogX.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * initData must run before initViewPager, since the adapter and the starting page come from
     * mPathList and mCurrentIndex. initActionbar must also come first, because page selection
     * writes to the title view. showBars needs both bars already found.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getResId());
        StatusBarUtil.setStatusBarColor(getWindow(),getResources().getColor(R.color.viewfinder_frame),false);
        XUIUtil.setNavbarColor(getWindow(),getResources().getColor(R.color.viewfinder_frame),false);
        initData(savedInstanceState);
        mRootView = findViewById(R.id.rootView);
        initActionbar();
        initViewPager();
        initToolbar();

        showBars();
    }

    /**
     * Expects the intent to carry the path array; the index defaults to 0 when it is absent.
     */
    public void initData(Bundle savedInstanceState) {
        mCurrentIndex = getIntent().getIntExtra(COM_ZUI_FILEMANAGER_PHOTOVIEW_LIST_INDEX, 0);
        String[] paths = getIntent().getStringArrayExtra(COM_ZUI_FILEMANAGER_PHOTOVIEW_LIST);
        Collections.addAll(mPathList, paths);
    }

    public void initActionbar() {
        mActionBar = findViewById(R.id.view_actionbar);
        mActionbarBack = findViewById(R.id.view_actionbar_back);

        mActionbarBack.setOnClickListener((View v) -> {
            onBackPressed();
        });
        mActionbarTitle = findViewById(R.id.view_actionbar_title);
    }

    /**
     * The listener is attached before the adapter and the starting page are set, so the title and
     * mBackward follow each page selection.
     */
    public void initViewPager() {
        mViewPager = findViewById(R.id.vp_photo_view);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) { }

            @Override
            public void onPageSelected(int position) {
                LogUtil.d(TAG, "onPageSelected :: position = " + position + ", mCurrentIndex = " + mCurrentIndex);
                // Compares against the previous position, which is why mCurrentIndex is only
                // updated on the next line.
                mBackward = position < mCurrentIndex;
                mCurrentIndex = position;
                mActionbarTitle.setText(new File(mPathList.get(position)).getName());
            }
        });

        mPhotoPagerAdapter = new PhotoPagerAdapter(this, mPathList);
        mViewPager.setAdapter(mPhotoPagerAdapter);
        // Keeps up to two pages on each side of the current one built.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setCurrentItem(mCurrentIndex);
    }

    public void initToolbar() {
        mToolBar = findViewById(R.id.view_toolbar);
        // Reads the pager's current item at click time instead of mCurrentIndex, so the file is
        // always the one on screen.
        View.OnClickListener l = v -> {
            int index = mViewPager.getCurrentItem();
            final File file = new File(mPathList.get(index));
            switch (v.getId()) {
                case R.id.item_wallpaper:
                    wallpaperPhoto(file);
                    break;
                case R.id.item_share:
                    // Before opening the chooser, broadcasts the current path under a custom
                    // action.
                    Intent intent = new Intent();
                    intent.putExtra("position",mPathList.get(index));
                    intent.setAction("android.setStatus.action");
                    sendBroadcast(intent);

                    sharePhoto(file);
                    break;
                case R.id.item_delete:
                    LogUtil.i(TAG, "onClick :: DeleteDialog");
                    deletePhoto(index,file);
                    break;
            }
        };
        // The loop bound of 3 matches the length of this array.
        int[] ids = new int[] { R.id.item_wallpaper, R.id.item_share, R.id.item_delete };
        for (int i = 0; i < 3; i++) {
            findViewById(ids[i]).setOnClickListener(l);
        }
    }

    /**
     * Hands the file to a crop activity through a content URI, granting it read permission, and
     * asks it to set the result as wallpaper.
     */
    public  void wallpaperPhoto(File file){
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(ShareUtils.getShareUri(this, file, false), "image/*");
        intent.putExtra("crop", true);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 600);
        intent.putExtra("aspectY", 500);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 500);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("set-as-wallpaper", true);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Sends the file as a stream through a system chooser, with the file name as the subject.
     */
    private void sharePhoto(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        intent.putExtra(Intent.EXTRA_STREAM, ShareUtils.getShareUri(this, file, true));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("supportMultipleTheme", true);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Asks for confirmation first; the dialog is shown only while HideApiUtils.isResumed reports
     * the activity resumed.
     */
    private void deletePhoto(final int index,final File file) {

        CustomDialog dialog = new CustomDialog(PhotoViewActivity.this);
        dialog.setTitle(R.string.pic_delete_confirm);
        dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtil.i(TAG, "onClick :: DeleteDialog name = " + IStorage.Name.PIC);
                MVPStorage storage = new MVPStorage(PhotoViewActivity.this,IStorage.Name.PIC);
                try {
                    // Queues the message that opens the progress dialog; it is handled once this
                    // click returns, after the delete below has run.
                    Message msg = Message.obtain();
                    Date d0 = new Date();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                    boolean isDeleted = storage.deleteItem(file.getAbsolutePath(), true);
                    if (isDeleted) {
                        msg = Message.obtain();
                        Date d1 = new Date();
                        // The time between the two Dates is the time deleteItem took, sent on so
                        // the handler can keep the dialog up that long.
                        long delta = d1.getTime() - d0.getTime();
                        Bundle data = new Bundle();
                        data.putLong("deltaTime", delta);
                        msg.setData(data);
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                        // The list shrinks before the adapter is rebuilt, so the new adapter sees
                        // one fewer page.
                        mPathList.remove(index);
                        // A new adapter forces the pager to rebuild its pages
                        mPhotoPagerAdapter = new PhotoPagerAdapter(PhotoViewActivity.this, mPathList);
                        mViewPager.setAdapter(mPhotoPagerAdapter);
                        LogUtil.d(TAG, "onClick :: Delete :: mBackward = " + mBackward + ", index = " + index + ", size = " + mPathList.size());
                        // The next page depends on the swipe direction. For five images with index
                        // 4 deleted after a forward swipe, the size becomes 4, index equals size,
                        // and the third forward branch shows index 3. With a backward swipe and
                        // index 2 deleted, the first branch shows index 1.
                        if (mPathList.size() == 0) {
                            LogUtil.d(TAG, "onClick :: Delete :: no images");
                            finish();
                        } else if (mBackward && index - 1 >= 0) {
                            LogUtil.d(TAG, "onClick :: Delete :: View form right to left, show image(index-1)");
                            mViewPager.setCurrentItem(index - 1);
                            mActionbarTitle.setText(new File(mPathList.get(index - 1)).getName());
                        } else if (!mBackward && index < mPathList.size()) {
                            LogUtil.d(TAG, "onClick :: Delete :: View form left to right, show image(index)");
                            mViewPager.setCurrentItem(index);
                            mActionbarTitle.setText(new File(mPathList.get(index)).getName());
                        } else if (!mBackward && index == mPathList.size() && index - 1 >= 0) {
                            LogUtil.d(TAG, "onClick :: Delete :: Delete last, show image(index -1)");
                            mViewPager.setCurrentItem(index - 1);
                            mActionbarTitle.setText(new File(mPathList.get(index - 1)).getName());
                        } else {
                            LogUtil.d(TAG, "onClick :: Delete :: Other");
                            mActionbarTitle.setText(new File(mPathList.get(index)).getName());
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "onClick :: error = " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
        // Cancel has no listener and only closes the dialog.
        dialog.setNegativeButton(android.R.string.cancel, null);

        if (HideApiUtils.isResumed(this)) {
            dialog.show();
        }
    }


    /**
     * Back presses are ignored unless HideApiUtils.isResumed reports the activity resumed;
     * otherwise the activity closes with the zoom animations.
     */
    @Override
    public void onBackPressed() {
        if (!HideApiUtils.isResumed(this)) {
            return;
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_zoom_enter, R.anim.activity_zoom_exit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPhotoPagerAdapter.resume();
        updateToolbarLayout();

        // onStop forces the bars visible, so after a stop the last state chosen through
        // showToolbar is applied again.
        if(hadStopped) {
            LogUtil.d(TAG, "onResume :: Had stopped.");
            if(mToolbarDisplayed) showBars(); else hideBars();
            hadStopped = false;
        }
    }

    /**
     * Pauses the adapter's work and shows both bars, marking the stop for onResume.
     */
    @Override
    protected void onStop(){
        super.onStop();
        mPhotoPagerAdapter.stop();
        showBars();
        hadStopped = true;
    }


    /**
     * Clears the adapter's cache once the activity is being destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPhotoPagerAdapter.clearCache();
    }



    /**
     * Does nothing when the bars are already in the requested state, so repeated calls do not
     * restart the fade.
     */
    public void showToolbar(boolean show) {
        if (mToolbarDisplayed == show) {
            return;
        }
        mToolbarDisplayed = show;
        AlphaAnimation animation;
        if (show) {
            animation = new AlphaAnimation(0.0f, 1.0f);
            showBars();
        } else {
            animation = new AlphaAnimation(1.0f, 0.0f);
            hideBars();
        }
        // Both bars share one 200 ms fade, in for show and out for hide.
        animation.setDuration(200);
        mActionBar.startAnimation(animation);
        mToolBar.startAnimation(animation);

    }


    /**
     * Makes updateToolbarLayout change the toolbar only once, although onResume calls it on every
     * resume.
     */
    private boolean isPaddingAdded = false;
    /**
     * Sets the toolbar's bottom padding to the navigation bar height and grows its height by the
     * same amount. With a height of 0, the bottom padding becomes 0 and the height is unchanged.
     */
    private void updateToolbarLayout() {
        // The navigation bar height is always taken as zero
        int navigationBarHeight = 0;
        LogUtil.d(TAG, "updateToolbarLayout :: navigationBarHeight = " + navigationBarHeight);
        ViewGroup.MarginLayoutParams layoutParams =  (ViewGroup.MarginLayoutParams)mToolBar.getLayoutParams();
        if(isPaddingAdded){
            LogUtil.w(TAG, "updateToolbarLayout :: Exist Navigation, Exist padding => Do nothing");
            return;
        }
        LogUtil.d(TAG, "updateToolbarLayout :: Exist Navigation, No padding => Add padding");
        mToolBar.setPadding(mToolBar.getPaddingLeft(), mToolBar.getPaddingTop(), mToolBar.getPaddingRight(), navigationBarHeight);
        layoutParams.height += navigationBarHeight;
        mToolBar.setLayoutParams(layoutParams);
        isPaddingAdded = true;
    }

    /**
     * Set by onStop and cleared by onResume once the bar state has been restored.
     */
    private boolean hadStopped = false;
    public void showBars() {
        mActionBar.setVisibility(View.VISIBLE);
        mToolBar.setVisibility(View.VISIBLE);
    }

    /**
     * Uses GONE, so the bars take no layout space while hidden.
     */
    private void hideBars() {
        mActionBar.setVisibility(View.GONE);
        mToolBar.setVisibility(View.GONE);
    }

    /**
     * Supplies the layout for onCreate; the view IDs looked up there must exist in the layout
     * returned here.
     */
    public int getResId(){ return R.layout.activity_photo_view; }

}
