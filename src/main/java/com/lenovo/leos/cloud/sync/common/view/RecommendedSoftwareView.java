/*
 * Shows up to four recommended apps in a fixed row of slots, with a loading view while the list is
 * fetched and an error view that retries when tapped. Construction inflates the layout, looks up
 * the four slots, starts a QueryRecommendApp and shows the loading state. The task's runOnUi
 * stores the list in infos, sets the three public flags and calls isDownloadComplete again to pick
 * the loading, error or content state. The content state runs initData, which fills names and
 * click targets and starts DownloadImageTask to fetch the four icons.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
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
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONArray;

public class RecommendedSoftwareView extends LinearLayout{

	private Context mContext;
	private TextView software_more;		//更多推荐软件	
	/**
	 * These three flags are read by isDownloadComplete() to pick a state: not complete means
	 * loading, complete with isFailed means error, and complete without isFailed means the app
	 * slots.
	 */
	public boolean isDownloadComplete = false;
    public boolean isNetWorkError = false;
    public boolean isFailed = false;
    RelativeLayout progressBar;
    LinearLayout app_more_linearlayout;
    LinearLayout netWorkErrorView;
    /**
     * Apps from the last successful query; stays null until runOnUi gets result code 0, and only
     * the first four entries are ever shown.
     */
    RecommendAppInfo[] infos;
	private LinearLayout softwareViewPage;
	
	/**
	 * Filled by initView; index i in each of the three arrays belongs to the same slot.
	 */
	private LinearLayout[] mainLinearlayout = new LinearLayout[4];
	private ImageView[] mainMoreIcon = new ImageView[4];
	private TextView[] mainMoreText = new TextView[4];
	
	public RecommendedSoftwareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initInflater();
	}

	private void initInflater() {
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		View inflate = mInflater.inflate(R.layout.recommendedsoftware, null);
		addView(inflate,new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		View retivelayout = inflate.findViewById(R.id.software_retivelayout);
		softwareViewPage = (LinearLayout) retivelayout.findViewById(R.id.software_ViewPager_id);
		// initView must run before isDownloadComplete(), which reads app_more_linearlayout and
		// netWorkErrorView.
		initView();
		
		// The flags are cleared before the query starts, so the isDownloadComplete() call below
		// takes the loading branch.
		isDownloadComplete = false;
        isFailed = false;
        isNetWorkError = false;
        try {
            new QueryRecommendApp(mContext).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // At this point isDownloadComplete is still false, so the view opens in the loading state;
        // runOnUi calls this again once the result arrives.
        isDownloadComplete();
       
        software_more = (TextView) findViewById(R.id.software_more_id);
        software_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SoftwaremoreActivity.class);
				mContext.startActivity(intent);
			}
		});
	}

	private void initView() {
		app_more_linearlayout = (LinearLayout) softwareViewPage.findViewById(R.id.software_mainApp_id);
		netWorkErrorView = (LinearLayout) softwareViewPage.findViewById(R.id.software_more_network_error1);
		mainLinearlayout[0] = (LinearLayout) app_more_linearlayout.findViewById(R.id.software_more_linearlayout_id1);
        mainLinearlayout[1] = (LinearLayout) app_more_linearlayout.findViewById(R.id.software_more_linearlayout_id2);
        mainLinearlayout[2] = (LinearLayout) app_more_linearlayout.findViewById(R.id.software_more_linearlayout_id3);
        mainLinearlayout[3] = (LinearLayout) app_more_linearlayout.findViewById(R.id.software_more_linearlayout_id4);
        
		mainMoreIcon[0] = (ImageView) mainLinearlayout[0].findViewById(R.id.software_more_icon_id1);
		mainMoreIcon[1] = (ImageView) mainLinearlayout[1].findViewById(R.id.software_more_icon_id2);
		mainMoreIcon[2] = (ImageView) mainLinearlayout[2].findViewById(R.id.software_more_icon_id3);
		mainMoreIcon[3] = (ImageView) mainLinearlayout[3].findViewById(R.id.software_more_icon_id4);
		
		mainMoreText[0] = (TextView) mainLinearlayout[0].findViewById(R.id.software_more_text_id1);
        mainMoreText[1] = (TextView) mainLinearlayout[1].findViewById(R.id.software_more_text_id2);
        mainMoreText[2] = (TextView) mainLinearlayout[2].findViewById(R.id.software_more_text_id3);
        mainMoreText[3] = (TextView) mainLinearlayout[3].findViewById(R.id.software_more_text_id4);
	}
	
    
    /**
     * Returns nothing; it switches the display among loading, error and content from the current
     * flags and then redraws the page.
     */
    public void isDownloadComplete(){
        if(!isDownloadComplete){
            if(netWorkErrorView != null){
                netWorkErrorView.setVisibility(View.GONE);
            }
            app_more_linearlayout.setVisibility(LinearLayout.GONE);
            // Each pass through this branch inflates a new loading layout and appends it; the
            // other branches hide whichever one progressBar refers to last.
            progressBar = (RelativeLayout) LayoutInflater.from(mContext).inflate(
                    R.layout.network_loading, null);
            
            progressBar.setVisibility(RelativeLayout.VISIBLE);
            softwareViewPage.addView(progressBar);
        }else if(isFailed){
            // This branch relies on progressBar having been set by an earlier loading pass.
            progressBar.setVisibility(RelativeLayout.GONE);
            app_more_linearlayout.setVisibility(LinearLayout.GONE);
            netWorkErrorView.setVisibility(LinearLayout.VISIBLE);
            TextView errorText = (TextView) netWorkErrorView.findViewById(R.id.software_network_text);
            // isNetWorkError is set only when the query returns result code 4, and it selects the
            // alternative message.
            if(isNetWorkError){
            	errorText.setText(R.string.app_recommend_network_text3);
            }else{
            	errorText.setText(R.string.app_recommend_network_text1);
            }
            // Tapping the error view starts a new query and returns the view to the loading state
            // straight away.
            netWorkErrorView.setOnClickListener(new OnClickListener() {
                
				@Override
				public void onClick(View v) {
                    new QueryRecommendApp(mContext).execute();
                    isDownloadComplete = false;
                    isDownloadComplete();
                }
            });
            
        }else{
            // initData needs infos to be non-null, which runOnUi ensures by setting it on result
            // code 0 before calling here.
            initData();
            if(netWorkErrorView != null){
                netWorkErrorView.setVisibility(View.GONE);
            }
            app_more_linearlayout.setVisibility(LinearLayout.VISIBLE);
            progressBar.setVisibility(RelativeLayout.GONE);
        }
        softwareViewPage.invalidate();
    }
    
	/**
	 * Starts the icon download and then binds the name and click target of each of the first four
	 * apps. With 6 apps, slots 0 to 3 get infos[0] to infos[3] and entries 4 and 5 are skipped;
	 * with 2 apps, slots 2 and 3 keep their layout defaults.
	 */
	private void initData() {
		try {
			downloadImage(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		for(int i = 0;i < infos.length;i++){
		    if(i < 4){
		        mainMoreText[i].setText(infos[i].getAppName());
		        // A new final Intent per iteration lets each slot's listener open its own app.
		        final Intent intent = new Intent(mContext, AppRecommendActivity.class);
		        intent.putExtra("appInfo",infos[i]);
		        mainLinearlayout[i].setOnClickListener(new OnClickListener() {
	                
	                @Override
	                public void onClick(View v) {
	                    mContext.startActivity(intent);
	                }
	            });
		    }
		}
	}
	
	/**
	 * The argument is not used and the return value is always null; the only effect is starting
	 * DownloadImageTask.
	 */
	private Bitmap downloadImage(String urlString) throws Exception {
			new DownloadImageTask().execute();
		return null;
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap[]> {

		@Override
		protected void onPostExecute(Bitmap[] result) {
			// Each of the four icons gets result[i], so a slot whose download produced no bitmap
			// has its image cleared.
			for(int i = 0;i < 4; i++){
				mainMoreIcon[i].setImageBitmap(result[i]);
				mainMoreIcon[i].invalidate();
			}
			super.onPostExecute(result);
		}

		@Override
		protected Bitmap[] doInBackground(String... params) {
			// Entries stay null for apps with no icon URL, a status other than 200, or an
			// exception.
			Bitmap[] bitmap = new Bitmap[4];
			HttpResponse response = null;
			InputStream content = null;
			try {
				for(int i = 0; i < 4; i++){
					if(infos[i].getIconUrl() != null){
						response = BaseNetWorker.doGetResponse(mContext,infos[i].getIconUrl());
					}
					if (response != null) {
						// A 200 response is ungzipped and decoded into a bitmap; any other status
						// has its entity consumed instead.
						if (response.getStatusLine().getStatusCode() == 200) {
							content = AndroidHttpClient.getUngzippedContent(response.getEntity());
							bitmap[i] = BitmapFactory.decodeStream(content);
									content.close();
						} else if (response.getEntity() != null) {
							response.getEntity().consumeContent();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes the last stream opened, including when decoding threw before the close
				// inside the loop.
				StreamUtil.close(content);
			}
			return bitmap;
		}
	}
	
	private class QueryRecommendApp extends RemoteTask {

        public QueryRecommendApp(Context context) {
            super(context);
        }

        @Override
        protected String execute(Context context, String ticket)
                throws Exception {
            // Clears the flags, then returns the service response that is handed to runOnUi as a
            // RemoteResult.
            isDownloadComplete = false;
            isFailed = false;
            isNetWorkError = false;
            return AppRecommendService.queryRecommendAppList(context, ticket);
        }

        @Override
        protected void runOnUi(RemoteResult result) throws Exception {
            // Marking the task complete first makes the isDownloadComplete() call below leave the
            // loading state. Code 0 parses "applist" into infos; any other code marks failure, and
            // code 4 also marks a network error.
            isDownloadComplete = true;
            if (result.getResult().longValue() == 0L) {
                infos = RecommendAppInfo.generateAppList((JSONArray) result
                        .getResult("applist"));
            } else {
                if (result.getResult().longValue() == 4L) {
                   
                    isNetWorkError = true;
                }
                isFailed = true;
            }
            isDownloadComplete();
        }
    }
}
