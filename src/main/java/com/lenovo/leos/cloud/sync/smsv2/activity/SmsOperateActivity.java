/*
 * Hosts three swipeable pages (by contact, by time and by content) for choosing messages to
 * operate on, in the same layout SmsRestoreActivity uses. onCreate builds the top bar, wires the
 * tab toggle and the pager to each other, creates the fragments and only then sets the adapter,
 * and finally asks the statistics source to reload SMS data. Tab clicks move the pager, and page
 * changes move the tab selection and close the soft keyboard. The top bar's left button ends the
 * screen and clears the current task, and onDestroy empties the shared contact name cache.
 */
package com.lenovo.leos.cloud.sync.smsv2.activity;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.layout.TabToggleButton;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.smsv2.fragment.SmsFragmentPagerAdapter;
import com.lenovo.leos.cloud.sync.smsv2.fragment.operate.SmsOperateContactFragment;
import com.lenovo.leos.cloud.sync.smsv2.fragment.operate.SmsOperateContentFragment;
import com.lenovo.leos.cloud.sync.smsv2.fragment.operate.SmsOperateTimeFragment;
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache;

import java.util.ArrayList;
import java.util.List;

/**
 * 短信备份和 还原界面
 */
public class SmsOperateActivity extends BaseActivity {

	/**
	 * These page indices must match the order in which initFragment adds the fragments.
	 */
	private static final int TAB_CONTACT = 0;
	/** 时间选择界面 */
	private static final int TAB_TIME = 1;
	/** 内容分析界面 */
	private static final int TAB_CONTENT = 2;
	/** 预加载的页面数 */
	private static final int TOTAL_PAGE = 2;

	private MainTopBar mainTopBar;

	/** 展示的形式选择 */
	protected TabToggleButton mToggleButton;
	/** 内容 */
	private ViewPager viewPager;
	/**
	 * Created once by initFragment; its order gives each page its index.
	 */
	private List<BaseFragment> fragments;

	@Override
	protected void onCreate(Bundle saveInastance) {

		super.onCreate(saveInastance);
		setContentView(R.layout.sms_backup_layout);
		initMaintopBar();
		initView();
		// Must run before the adapter is built, since the adapter is given this list.
		initFragment();
		viewPager.setAdapter(new SmsFragmentPagerAdapter(
				getSupportFragmentManager(), fragments));
		// With three pages, keeping two on each side of the current one keeps every page alive, so
		// switching tabs never rebuilds a page.
		viewPager.setOffscreenPageLimit(TOTAL_PAGE);
		
		// Relies on mainTopBar, which initMaintopBar set earlier in this method.
		fixMainTopBarBackgroundRepeat(mainTopBar.findViewById(R.id.bg_smooth));
		
		// Only this screen reloads SMS statistics on creation; the restore screen does not.
		StatisticsInfoDataSource.getInstance(getApplicationContext()).reloadSmsData();
	}

	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		// The pages' BaseFragment needs a BaseActivity host; the body is set in onCreate.
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 初始化界面
	 */
	public void initView() {
		viewPager = (ViewPager) findViewById(R.id.sms_view_pager);
		mToggleButton = (TabToggleButton) findViewById(R.id.sms_tab);

        // Turns the id of the view passed in into a page; any other id leaves the page as it is.
        mToggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.tab_toggle_left) {
                    viewPager.setCurrentItem(TAB_CONTACT);
                } else if (id == R.id.tab_toggle_middle) {
                    viewPager.setCurrentItem(TAB_TIME);
                } else if (id == R.id.tab_toggle_right) {
                    viewPager.setCurrentItem(TAB_CONTENT);
                }
            }
        });

		// Keeps the tab selection in step when the user swipes, and hides the keyboard so it does
		// not stay over the new page.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				mToggleButton.setButtonSelectedV2(arg0);
				hideKeyboard();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				Log.d("SmsBackupActivity", "-----onPageScrolled-------arg0="
						+ arg0 + ",-----arg1=" + arg1 + "-----arg2=" + arg2);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				Log.d("SmsBackupActivity",
						"-----onPageScrollStateChanged-------arg0=" + arg0);
			}
		});
	}

	

	protected void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View currView = SmsOperateActivity.this.getCurrentFocus();
		// With no focused view there is no window token to use, so nothing is hidden.
		if (inputMethodManager != null && currView != null) {
			inputMethodManager.hideSoftInputFromWindow(
					currView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void initFragment() {
		// The null check makes repeated calls keep the fragments already built.
		if (fragments == null) {
			fragments = new ArrayList<BaseFragment>();
			fragments.add(new SmsOperateContactFragment());
			fragments.add(new SmsOperateTimeFragment());
			fragments.add(new SmsOperateContentFragment());
		}
	}

	private void initMaintopBar() {
		mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
		mainTopBar.initInflater();
		mainTopBar.setTitle(R.string.operate_sms);
		mainTopBar.setOnClickLeftListener(
				true,
				new View.OnClickListener() {

					@Override
					public void onClick(View clickTarget) {
						// The return tap is recorded before the screen closes.
						ReaperUtil.trackUserAction("smsBackupReturn", "smsBackupSelect");
						SmsOperateActivity.this.finish();
						// finish only schedules the end of the activity, so this line still runs.
						TaskHoldersManager.clearCurrentTask();
					}
				}, R.string.lesync_common_top_bar_left_button);
	
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the shared contact name cache when the screen goes away.
		ContactNameCache.clear();
	}

	@SuppressWarnings("deprecation")
	private static void fixMainTopBarBackgroundRepeat(View view) {
		// Tiles a bitmap background in both directions instead of stretching it. A missing view, a
		// missing background or a drawable that is not a bitmap is left as it is.
		if(view != null){
			Drawable bg = view.getBackground();
			if(bg != null){
				if(bg instanceof BitmapDrawable){
					BitmapDrawable bmp = (BitmapDrawable) bg;
					bmp.mutate(); // make sure that we aren't sharing state anymore   
					bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
			}
		}
	}


}
