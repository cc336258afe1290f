/*
 * Shows a list of recommended apps fetched from a remote service, with a loading panel and an
 * error panel that take turns with the list. onResume starts the query while no adapter exists
 * yet, and afterwards only redraws the rows. The query's result handler fills the infos array,
 * builds the adapter and sets the three flags that isLoadingComplete reads to choose the visible
 * panel. Each row shows an icon loaded asynchronously by URL, the name, version and size, and an
 * install-state label, and a click opens the detail screen for its app.
 */
package com.lenovo.leos.cloud.sync.app.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.AppRecommendService;
import com.lenovo.leos.cloud.sync.app.content.RecommendAppInfo;
import com.lenovo.leos.cloud.sync.app.http.result.RemoteResult;
import com.lenovo.leos.cloud.sync.app.task.RemoteTask;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;

import org.json.JSONArray;

public class SoftwaremoreActivity extends SyncReaperActivity {

	private MainTopBar _mainTopBar;
	private ListView _listView;
	public listViewAdapter listViewAdapter;
	private LinearLayout rootView;
	private RecommendAppInfo[] infos;
	/**
	 * Read by isLoadingComplete: not complete shows the spinner, complete and failed shows the
	 * error panel, complete and not failed shows the list. isNetWorkError only picks the error
	 * text.
	 */
	private boolean isLoadingComplete = false;
	private boolean isFailed = false;
	private boolean isNetWorkError = false;
	private LinearLayout netWorkErrorView;
	private RelativeLayout loadingProgressBar;
	public boolean isfinish;
	
	int count = 8;
	public Bitmap[] result = new Bitmap[count];
	/**
	 * Created while the activity is built on the UI thread, and used to post icon results back to
	 * that thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setActivityName("appRecommendList");
		setContentView(R.layout.software_more);
		initTopBar();
		rootView = (LinearLayout) findViewById(R.id.software_rootView_id);
		_listView = (ListView) findViewById(R.id.software_listView_id);
		netWorkErrorView = (LinearLayout) rootView.findViewById(R.id.software_moreActivity_error1);
		// Both panels are looked up inside rootView, and isLoadingComplete switches their
		// visibility.
		loadingProgressBar = (RelativeLayout) rootView.findViewById(R.id.software_moreActivity_loading1);
	}
	
	protected void onStop() {
		super.onStop();
	}

	@SuppressWarnings("unchecked")
	private void loadAppList() {
		try {
			isLoadingComplete = false;
			isFailed = false;
			isNetWorkError = false;
			QueryRecommendApps query = new QueryRecommendApps(this);
			query.execute();
			isLoadingComplete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With an adapter already built, returning to the screen only re-binds the rows, which
	 * re-checks their install and download labels. The list is fetched only while no adapter
	 * exists, which also happens after an earlier failed query.
	 */
	protected void onResume() {
		if (listViewAdapter != null) {
			listViewAdapter.notifyDataSetChanged();
		} else {
			loadAppList();
		}
		super.onResume();
	}

	private void isLoadingComplete() {
		if (!isLoadingComplete) {
			netWorkErrorView.setVisibility(View.GONE);
			_listView.setVisibility(View.GONE);
			loadingProgressBar.setVisibility(View.VISIBLE);
		} else if (isFailed) {
			loadingProgressBar.setVisibility(View.GONE);
			_listView.setVisibility(View.GONE);
			netWorkErrorView.setVisibility(View.VISIBLE);
			// The error panel's listeners are set again each time the failed state is shown;
			// setting a click listener replaces the previous one.
			TextView errorText = (TextView)netWorkErrorView.findViewById(R.id.app_list_refresh_below);
			TextView set = (TextView) netWorkErrorView.findViewById(R.id.app_list_set);
			set.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Networks.opentNetworkSettingActivity(SoftwaremoreActivity.this);
				}
			});
			TextView refresh = (TextView) netWorkErrorView.findViewById(R.id.app_list_refresh);
			refresh.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("unchecked")
				public void onClick(View v) {
					// Retry starts a new query and puts the screen back into the loading state
					// straight away.
					QueryRecommendApps query = new QueryRecommendApps(SoftwaremoreActivity.this);
					query.execute();
					isFailed = false;
					isNetWorkError = false;
					isLoadingComplete = false;
					isLoadingComplete();
				}
			});
			if (isNetWorkError) {
				errorText.setText(R.string.app_recommend_network_error1);
			} else {
				errorText.setText(R.string.app_recommend_network_error);
			}
		} else {
			netWorkErrorView.setVisibility(View.GONE);
			_listView.setVisibility(View.VISIBLE);
			loadingProgressBar.setVisibility(View.GONE);
		}
	}
	
	private void initTopBar(){
		_mainTopBar = (MainTopBar) findViewById(R.id.software_mainTopBar);
		_mainTopBar.initInflater();
		_mainTopBar.setTitle(R.string.app_recommend_otheruseing2);
		_mainTopBar.unvisibilityRightButton();
		_mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
			public void onClick(View clickTarget) {
				SoftwaremoreActivity.this.finish();
			}
		}, R.string.lesync_common_top_bar_left_button);
	} 
	
	private class QueryRecommendApps extends RemoteTask {

		public QueryRecommendApps(Context context) {
			super(context);
		}

		@Override
		protected String execute(final Context context, String ticket)
				throws Exception {
			return AppRecommendService.queryRecommendAppList(context, ticket);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void runOnUi(RemoteResult result) throws Exception {
			isLoadingComplete = true;
			// Code 0 carries the app list under "applist". Code 4 sets the network-error flag as
			// well as failure, which selects the network_error1 text. Any other code is a plain
			// failure. Only the success path creates an adapter.
			if (result.getResult().longValue() == 0) {
				infos = RecommendAppInfo.generateAppList((JSONArray) result
						.getResult("applist"));
				// The adapter is built only after infos is assigned, because its getCount and rows
				// read that array.
				listViewAdapter = new listViewAdapter(
						TaskFactory.getCloudImageLoadTask(SoftwaremoreActivity.this));
				_listView.setAdapter(listViewAdapter);
			} else if (result.getResult().longValue() == 4) {
				isNetWorkError = true;
				isFailed = true;
			} else {
				isFailed = true;
			}
			isLoadingComplete();
		}
	}
	
	 /**
	  * Reads rows straight from the activity's infos array; getItem and getItemId both return the
	  * position.
	  */
	 class listViewAdapter extends BaseAdapter {

		private ImageLoadTask _imageLoadTask;

		public listViewAdapter() {
		}

		public listViewAdapter(ImageLoadTask task) {
			_imageLoadTask = task;
		}

		@Override
		public int getCount() {
			return infos.length;
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			if (convertView == null) {
				LinearLayout listItem = (LinearLayout) getLayoutInflater()
						.inflate(R.layout.software_more_listitem, null);
				convertView = listItem;
			}

			initView(convertView, position);
			// Each row opens the detail screen with its RecommendAppInfo passed as the "appInfo"
			// extra. The listener is reattached on every bind so recycled rows open the right app.
			final Intent intent = new Intent(SoftwaremoreActivity.this, AppRecommendActivity.class);
			intent.putExtra("appInfo", infos[position]);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(intent);
				}
			});
			return convertView;
		}

		private void initView(View convertView, int position) {
			setIconBitmap(convertView, position);
			TextView softwareName = (TextView) convertView.findViewById(R.id.software_moresoft_name);
			softwareName.setText(infos[position].getAppName());
			TextView softwaretext = (TextView) convertView.findViewById(R.id.software_moresoft_text);
			softwaretext.setText(getResources().getString(R.string.app_recommend_two_text, infos[position].getVersionName(),
					com.lenovo.leos.cloud.sync.app.utils.Devices.getMBSizeStr(infos[position].getSize().longValue())));
			TextView appState = (TextView) convertView.findViewById(R.id.software_downloadtext);
			Button appDownIcon = (Button) convertView.findViewById(R.id.software_downloadbutton);
			// Label order: an install at the recommended version code wins, then a package
			// reported as already downloaded, else the install label.
			if (Devices.isAppInstalledForNewVersion(SoftwaremoreActivity.this, infos[position].getPackageName(),
					infos[position].getVersionCode())) {
				appDownIcon.setBackgroundResource(R.drawable.software_downpress);
				appState.setText(R.string.app_recommend_installed);
			} else if (Devices.isApkDownload(
					infos[position].getPackageName(),
					infos[position].getSize())) {
				appDownIcon.setBackgroundResource(R.drawable.software_downnomal);
				appState.setText(R.string.app_recommend_download_text);
			} else {
				appDownIcon.setBackgroundResource(R.drawable.software_downnomal);
				appState.setText(R.string.app_recommend_install);
			}
		}
 
		private void setIconBitmap(View convertView, int position) {
			final ImageView softwareIcon = (ImageView) convertView.findViewById(R.id.software_moresoft_icon);
			// The icon is cleared and tagged with its URL before loading. A reused row then never
			// shows the previous app's icon, and a late result is applied only if the row still
			// carries the same URL. An empty URL starts no load and leaves the icon blank.
			softwareIcon.setImageBitmap(null);
			final String iconUrl = infos[position].getIconUrl();
			softwareIcon.setTag(iconUrl);
			if (!TextUtils.isEmpty(iconUrl)) {
				ImageInfo buff = new ImageInfo();
				buff.dataPath = iconUrl;
				// The image id is derived from the package name's hash code.
				buff._id = infos[position].getPackageName().hashCode();
				
				_imageLoadTask.loadImage("app", buff,
						new ImageLoadTask.LoadCallBack() {
	
							@Override
							public void onSuccess(final Bitmap bitmap) {
								Log.d("load", "bitmap" + bitmap);
								// The callback may arrive on any thread. Off the UI thread, the
								// bitmap is posted through handler before the view is touched, and
								// the whole list is then re-bound.
								if (ThreadUtil.isUiThread()) {
									if (iconUrl.equals(softwareIcon.getTag())) {
										softwareIcon.setImageBitmap(bitmap);
									}
								} else {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Log.e("loading view bitmap2 ", bitmap.toString());
											if (iconUrl.equals(softwareIcon.getTag())) {
												softwareIcon.setImageBitmap(bitmap);
											}
											listViewAdapter.this.notifyDataSetChanged();
										}
									});
								}
							}
	
							@Override
							public void onFail(String msg) {
							}
	
						}, null);
			}
		}
	 }

}
