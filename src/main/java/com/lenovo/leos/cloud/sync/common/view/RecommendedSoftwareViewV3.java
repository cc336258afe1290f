/*
 * Shows recommended apps as pages of four in a ScrollLayout carousel, with page-indicator dots, a
 * loading view and an error view offering retry and network settings. Construction, and showing
 * the window again after a failure, inflates the layout, starts QueryRecommendApp and shows the
 * loading state. The task's runOnUi trims the list to a multiple of four, switches state through
 * isDownloadComplete, fills the pages and notifies the AppLoadListener, or hides the whole view
 * when no apps remain. mhandler advances the carousel on each SHOW_NEXT message sent through the
 * circler, and the ScrollLayout callback keeps the static currentScreen and the dots in step.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.AppRecommendService;
import com.lenovo.leos.cloud.sync.app.content.RecommendAppInfo;
import com.lenovo.leos.cloud.sync.app.http.result.RemoteResult;
import com.lenovo.leos.cloud.sync.app.layout.AppRecommendActivity;
import com.lenovo.leos.cloud.sync.app.layout.SoftwaremoreActivity;
import com.lenovo.leos.cloud.sync.app.task.RemoteTask;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;

import org.json.JSONArray;

public class RecommendedSoftwareViewV3 extends LinearLayout {

	private Context mContext;
	public boolean isDownloadComplete = false;
	public boolean isNetWorkError = false;
	public boolean isFailed = false;
	private AppLoadListener mLoadListener;

	private LayoutInflater mInflater;
	private RelativeLayout progressBar;
	private LinearLayout netWorkErrorView;
	private RecommendAppInfo[] infos;
	private RelativeLayout softwareViewPage;
	/**
	 * Shared with appScrollLayout through setCircle, and paused or resumed as window visibility
	 * changes.
	 */
	private AppRecommendCircler circler;
	private ImageLoadTask imageLoadTask;

	public ScrollLayout appScrollLayout;// 中间推荐应用布局
	private LinearLayout pointLayout;// 底部标志布局

	private static final int SHOW_NEXT = 1;
	/**
	 * Static, so every instance of this view shares it; the scroll callback and mhandler both
	 * write it.
	 */
	public static int currentScreen = 0;

	public RecommendedSoftwareViewV3(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		circler = new AppRecommendCircler();
		mInflater = LayoutInflater.from(mContext);
		initInflater();
	}

	private void initInflater() {
		View inflate = mInflater.inflate(R.layout.recommendedsoftwarev3, null);
		// Clearing first means a rebuild triggered from onWindowVisibilityChanged replaces the old
		// layout instead of stacking a second copy.
		removeAllViews();
		addView(inflate, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		softwareViewPage = (RelativeLayout) findViewById(R.id.software_ViewPager_id);
		initView();

		isDownloadComplete = false;
		isFailed = false;
		isNetWorkError = false;
		try {
			new QueryRecommendApp(mContext).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		isDownloadComplete();

		softwareMore = (TextView) findViewById(R.id.software_more_id);
		softwareMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SoftwaremoreActivity.class);
				// When there is no connection, a network dialog is shown instead of opening the
				// list; the cast requires mContext to be an Activity.
				boolean isConn = Networks.isConnected(mContext);
				if(!isConn){
					Utility.getNetDialog((Activity) mContext).show();
				}else{
					mContext.startActivity(intent);
				}
			}
		});
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if(visibility == View.VISIBLE){
			// Becoming visible after a failure rebuilds the whole view, and that rebuild starts a
			// new query.
			if(isFailed){
				initInflater();
			}
			circler.resumeCircler();
		} else {
			circler.pauseCircler();
		}
	}

	private void initView() {
		appScrollLayout = (ScrollLayout) softwareViewPage.findViewById(R.id.software_mainApp_id);
		appScrollLayout.setOnScrollToScreen(new OnScrollListener());
		appScrollLayout.setCircle(circler);

		netWorkErrorView = (LinearLayout) softwareViewPage.findViewById(R.id.software_more_network_error1);
		pointLayout = (LinearLayout) findViewById(R.id.point_ll);
	}

	/**
	 * Page i of appScrollLayout holds four item groups, and item j shows infos[i*4+j]. For
	 * example, with 8 apps and 3 pages, pages 0 and 1 are shown and every item on page 2 is set to
	 * GONE. This needs infos to be non-null and every page to have at least four children.
	 */
	private void loadAppInfo2View() {
		imageLoadTask = TaskFactory.getCloudImageLoadTask(mContext);
		for (int i = 0; i < appScrollLayout.getChildCount(); i++) {
			ViewGroup pageViewGroup = (ViewGroup) appScrollLayout.getChildAt(i);
			for (int j = 0; j < 4; j++) {
				ViewGroup iconViewGroup = (ViewGroup) pageViewGroup.getChildAt(j);
				if (getChildLocation(i, j) < infos.length) {
					updateItemInfo(i, j, iconViewGroup);
					updateListener(i, j, iconViewGroup);
					iconViewGroup.setVisibility(View.VISIBLE);
				} else {
					iconViewGroup.setVisibility(View.GONE);
				}
			}
		}
	}

	private void updatePointByPosition(int position) {
		for (int i = 0; i < pointLayout.getChildCount(); i++) {
			if (position == i) {
				pointLayout.getChildAt(i).setBackgroundResource(R.drawable.img_point_sel);
			} else {
				pointLayout.getChildAt(i).setBackgroundResource(R.drawable.img_point_normal);
			}
		}
	}

	/**
	 * childLocation is fixed when the listener is bound, but infos is read when the icon is
	 * clicked, so the click uses whatever array infos holds at that moment.
	 */
	private void updateListener(final int position, final int i,final ViewGroup itemGroup) {
		final ImageView icon = (ImageView) itemGroup.getChildAt(0);
		final int childLocation = getChildLocation(position, i);
		icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AppRecommendActivity.class);
				intent.putExtra("appInfo", infos[childLocation]);
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * Maps a page and a slot to an index in infos, e.g. page 2, slot 1 gives 2*4+1 = 9.
	 */
	private int getChildLocation(int position, int i) {
		int childLocation = position * 4 + i;
		return childLocation;
	}

	private void updateItemInfo(int position, int i, ViewGroup iconViewGroup) {
		ImageView icon = (ImageView) iconViewGroup.getChildAt(0);
		asyncLoadIcon(icon, position, i);
		TextView appName = (TextView) iconViewGroup.getChildAt(1);
		int childLocation = getChildLocation(position, i);
		appName.setText(infos[childLocation].getAppName());
	}

	private void asyncLoadIcon(final ImageView icon, int position,int i) {
		// The old bitmap is cleared so it does not stay on screen while the new icon loads. The
		// image is keyed by the hash of the app's package name, the bitmap is set through
		// ThreadUtil.runOnUiThread, and a failure leaves the icon empty.
		icon.setImageBitmap(null);
		ImageInfo buff = new ImageInfo();
		buff.dataPath = infos[getChildLocation(position, i)].getIconUrl();
		buff._id = infos[getChildLocation(position, i)].getPackageName().hashCode();
		imageLoadTask.loadImage("app", buff, new ImageLoadTask.LoadCallBack() {

			@Override
			public void onSuccess(final Bitmap bitmap) {
				ThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						icon.setImageBitmap(bitmap);
					}
				});
			}

			@Override
			public void onFail(String msg) {
			}
		});
	}

	private TextView softwareMore; // 更多推荐软件

	public void pauseCircle() {
		if(circler.isRunning()){
			circler.pauseCircler();		
		}
	}

	/**
	 * A circler that is not running is started with mhandler, SHOW_NEXT and 3000 rather than
	 * resumed.
	 */
	public void resumeCircle() {
		if(!circler.isRunning()) {
			circler.startCircler(mhandler, SHOW_NEXT, 3000);
			return;
		}
		circler.resumeCircler();
	}

	/**
	 * Switches the display among loading, error and carousel from the flags; the carousel and the
	 * dots are hidden together in both the loading and error states.
	 */
	public void isDownloadComplete() {
		if (!isDownloadComplete) {
			if (netWorkErrorView != null) {
				netWorkErrorView.setVisibility(View.GONE);
			}
			appScrollLayout.setVisibility(View.GONE);
			pointLayout.setVisibility(View.GONE);
			progressBar = (RelativeLayout) LayoutInflater.from(mContext)
					.inflate(R.layout.network_loading, null);
			// Each loading pass appends a newly inflated layout with a transparent background to
			// the page.
			progressBar.setBackgroundResource(R.drawable.transparent_background);
			progressBar.setVisibility(RelativeLayout.VISIBLE);
			softwareViewPage.removeView(progressBar);
			softwareViewPage.addView(progressBar);
		} else if (isFailed) {
			progressBar.setVisibility(RelativeLayout.GONE);
			appScrollLayout.setVisibility(View.GONE);
			pointLayout.setVisibility(View.GONE);
			netWorkErrorView.setVisibility(LinearLayout.VISIBLE);
			TextView errorText = (TextView) netWorkErrorView
					.findViewById(R.id.software_network_text);
			TextView refreshText = (TextView) netWorkErrorView.findViewById(R.id.app_list_refresh1);
			if (isNetWorkError) {
				errorText.setText(R.string.app_recommend_network_text3);
			} else {
				errorText.setText(R.string.app_recommend_network_text1);
			}

			// The view app_list_setting starts a new query, while app_list_refresh1 opens the
			// network settings.
			TextView settingText = (TextView) netWorkErrorView
					.findViewById(R.id.app_list_setting);
			settingText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					new QueryRecommendApp(mContext).execute();
					isDownloadComplete = false;
					isDownloadComplete();
				}
			});
			refreshText.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Networks.opentNetworkSettingActivity(mContext);
				}
			});
		} else {
			if (netWorkErrorView != null) {
				netWorkErrorView.setVisibility(View.GONE);
			}
			appScrollLayout.setVisibility(LinearLayout.VISIBLE);
			pointLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(RelativeLayout.GONE);
		}
		softwareViewPage.invalidate();
	}

	private class QueryRecommendApp extends RemoteTask {

		public QueryRecommendApp(Context context) {
			super(context);
		}

		@Override
		protected String execute(Context context, String ticket)
				throws Exception {
			isDownloadComplete = false;
			isFailed = false;
			isNetWorkError = false;
			// The value 16 is passed through to the service along with the ticket.
			return AppRecommendService.queryRecommendAppList(context, ticket,16);
		}

		@Override
		protected void runOnUi(RemoteResult result) throws Exception {
			isDownloadComplete = true;
			if (result.getResult().longValue() == 0L) {
				RecommendAppInfo[] srcInfos = RecommendAppInfo.generateAppList((JSONArray) result
						.getResult("applist"));
				// A null parse result leaves infos unchanged.
				if(srcInfos != null){
					generateList(srcInfos);
				}
			} else {
				if (result.getResult().longValue() == 4L) {
					isNetWorkError = true;
				}
				isFailed = true;
			}
			isDownloadComplete();
			// Pages are filled only when infos is set; after a failure it can still hold the list
			// from an earlier success.
			if (infos != null) {
				loadAppInfo2View();
			}
			// A null or empty list hides this entire view, and the listener is told only when at
			// least one app exists.
			if(infos != null && infos.length>0){
				if(mLoadListener != null){
					mLoadListener.onAppLoaded();
				}
			}else{
				RecommendedSoftwareViewV3.this.setVisibility(View.GONE);				
			}
		}

		/**
		 * Drops the remainder so every page is full: 10 apps gives mod 2 and keeps the first 8,
		 * while 3 apps leaves 0, which hides the view.
		 */
		private void generateList(RecommendAppInfo[] srcInfos) {
			int mod = srcInfos.length % 4;
			if(mod>0){
				infos = new RecommendAppInfo[srcInfos.length-mod];
				System.arraycopy(srcInfos, 0, infos, 0, srcInfos.length-mod);
			}else{
				infos = srcInfos;
			}
		}
	}

	public void destory() {
		
	}
	
	private class OnScrollListener implements ScrollLayout.OnScrollToScreenListener{
		@Override
		public void doAction(int whichScreen) {
			// Keeps currentScreen and the dots in step with scrolls, including those the user
			// starts.
			currentScreen = whichScreen;
			updatePointByPosition(currentScreen);
		}
	}
	
	/**
	 * Advances the carousel to the next screen, jumping back to the first after the last.
	 */
	private Handler mhandler = new Handler(){
		public void handleMessage(final android.os.Message msg) {
			switch (msg.what) {
			case SHOW_NEXT:
				// The check uses the value before the increment: from 0 to 3 the carousel snaps to
				// screens 1 to 4. At 4 the check fails, currentScreen is reset to 0, and
				// setToScreen is used instead of snapToScreen.
				if (currentScreen++ < 4) {
					appScrollLayout.snapToScreen(currentScreen);
				} else {
					currentScreen = 0;
					appScrollLayout.setToScreen(currentScreen);
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Hands the hosting ViewPager to the ScrollLayout.
	 */
	public void setViewPager(ViewPager hostViewPager){
		appScrollLayout.setViewPager(hostViewPager);
	}
	
	public void setLoadListener(AppLoadListener loadListener){
		mLoadListener = loadListener;
	}
	
	/**
	 * Called from runOnUi after a successful load that leaves at least one app.
	 */
	public interface AppLoadListener{
		void onAppLoaded();
	}
}
