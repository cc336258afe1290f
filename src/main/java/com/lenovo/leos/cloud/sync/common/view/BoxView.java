/*
 * Shows a grid of tool entries and sends a tap on each entry to a screen, a login check or a
 * version check. initView inflates box_view, finds the GridView and gives it a BoxAdapter. The
 * adapter builds one cell per entry of box_item_titles, tags each cell with its position and sets
 * this view as the cell's click listener. onClick reads that tag back and switches on it, so the
 * array order decides which action each cell gets. Login failures go through processAuthFail, and
 * the version check is handed updateVersionHandler. The context must be an Activity, because it is
 * cast to one for the authenticator and the dialogs.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.activities.activity.DailyLotteryActivity;
import com.lenovo.leos.cloud.sync.app.layout.SoftwaremoreActivity;
import com.lenovo.leos.cloud.sync.calllog.activity.CalllogMainActivity;
import com.lenovo.leos.cloud.sync.combine.activitys.CombineSelectActivity2;
import com.lenovo.leos.cloud.sync.common.activity.NewOneKeyActivity;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.util.AppManagerUtil;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;
import com.lenovo.leos.cloud.sync.contact.icc.activity.IccContactActivity;
import com.lenovo.leos.cloud.sync.file.activity.DocumentMainActivity;
import com.lenovo.leos.cloud.sync.mms.activity.MmsMainActivity;
import com.lenovo.leos.cloud.sync.onekey.activity.OnekeyMainActivity;

public class BoxView extends LinearLayout implements View.OnClickListener {

    private static final int NEW_ITEM_SIM = 10;

    private static final int NEW_ITEM_CHECK_VERSION = 11;

    private LoginAuthenticator loginAuthenticator;

    /**
     * Set only by the attribute constructor. It is used for inflating, toasts and starting
     * activities, and is cast to Activity for dialogs.
     */
    private Context mContext;

    private GridView grid;

    /**
     * Unlike the two-argument constructor, this one leaves mContext and loginAuthenticator unset
     * and inflates no layout.
     */
    public BoxView(Context context) {
        super(context);
    }

    public BoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // The cast needs an Activity context; any other Context throws ClassCastException here
        // when the view is inflated.
        this.loginAuthenticator = new LoginAuthenticator((Activity)mContext);
        // Runs after mContext is set, since initView inflates and builds the adapter with it.
        initView();
    }

    private void initView() {
        // Inflated without a parent, then added with MATCH_PARENT for both width and height, so
        // the box layout fills this LinearLayout.
        View boxView = inflate(mContext, R.layout.box_view, null);
        addView(boxView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        grid = (GridView) findViewById(R.id.box);
        // This view is passed as the click listener for every cell, which routes taps into
        // onClick.
        grid.setAdapter(new BoxAdapter(mContext, this));
    }
    /**
     * The Handler is bound to the thread that builds the view. Message 1 reruns the automatic
     * update with this same handler, message 2 shows the network dialog, and any other code is
     * ignored.
     */
    private Handler updateVersionHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1 :
                    VersionUpdateUtil.autoUpdateVersion(mContext, BoxView.this.updateVersionHandler);
                    break;
                case 2 :
                    Utility.getNetDialog((Activity) mContext).show();
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Posting moves the toasts and dialog onto the UI thread, whichever thread reports the
     * failure. Code 2 shows only its fixed message and code 1 only the network dialog; any other
     * code shows a non-empty errMsg.
     */
    protected void processAuthFail(final int errCode, final String errMsg) {
        post(new Runnable() {
            @Override
            public void run() {
                if(errCode == 2){
                    String error = mContext.getString(R.string.lenovouser_psauthen_error9);
                    Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
                } else if(errCode == 1){
                    Utility.getNetDialog((Activity) mContext).show();
                }
                else if(!TextUtils.isEmpty(errMsg))
                    Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds an explicit Intent for the class and starts it through mContext, with no extras or
     * flags.
     */
    protected void openActivity(Class<?> clazz) {
        mContext.startActivity(new Intent(getContext(), clazz));
    }

    @Override
    public void onClick(View view) {
        // The tag is the cell position set in BoxAdapter.getView. A view with no tag is ignored,
        // and an index past 10 matches no case.
        Integer index = (Integer) view.getTag();
        if (index != null) {
            switch (index) {
                case 0:
                    openActivity(OnekeyMainActivity.class);
                    ReaperUtil.trackUserAction("onekeyBtn", "boxMain");
                    break;
                case 1:
                    openActivity(DocumentMainActivity.class);
                    ReaperUtil.trackUserAction("docBtn", "boxMain");
                    break;
                case 2:
                    openActivity(MmsMainActivity.class);
                    ReaperUtil.trackUserAction("mmsBtn", "boxMain");
                    break;
                case 3:
                    openActivity(CalllogMainActivity.class);
                    ReaperUtil.trackUserAction("calllogBtn", "boxMain");

                    break;
                case 4:
                    // Only the value "0" shows the empty toast, and then nothing is tracked. A
                    // null or empty value, or any other count such as "12", opens the combine
                    // screen and is tracked.
                    String str = StatisticsInfoDataSource.getInstance(mContext).getLocalCombineNumber();
                    if(!TextUtils.isEmpty(str)&&("0".equals(str) || "".equals(str))){
                        Toast.makeText(mContext,R.string.combine_empty_toast,Toast.LENGTH_SHORT).show();
                    }else{
                        openActivity(CombineSelectActivity2.class);
                        ReaperUtil.trackUserAction("combineContactBtn", "boxMain");
                    }
                    break;
                case 5:
                    openActivity(NewOneKeyActivity.class);
                    ReaperUtil.trackUserAction("sdcardBtn", "boxMain");
                    break;
                case 6:
                    // Starts a login check with an empty string argument. On success the lpsust
                    // token goes to requestCloud, a failure goes to processAuthFail, and an
                    // unreachable server is ignored.
                    loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
                        @Override
                        public void onSuccess(String lpsust, String realmId) {
                            AppManagerUtil.requestCloud((Activity)BoxView.this.mContext, lpsust);
                        }

                        @Override
                        public void onFail(int errCode, String errMsg) {
                            processAuthFail(errCode, errMsg);
                        }

                        @Override
                        public void onServerUnReachable() {
                        }
                    });
                    // Tracked once hasLogin returns, whatever outcome its callback reports.
                    ReaperUtil.trackUserAction("setCloudDataBtn", "boxMain");
                    break;
                case 7:
                    openActivity(DailyLotteryActivity.class);
                    ReaperUtil.trackUserAction("dailyLotteryBtn", "boxMain");
                    break;
                case 8:
                    openActivity(SoftwaremoreActivity.class);
                    ReaperUtil.trackUserAction("appRecommendButton", "appMain");

                    break;
                case 9:
                    openActivity(IccContactActivity.class);
                    ReaperUtil.trackUserAction("simCardBtn", "boxMain");
                    break;
                case 10:
                    try {
                        // Tracking comes first, so the click is recorded even when the version
                        // check throws NameNotFoundException, which is only printed.
                        ReaperUtil.trackUserAction("boxCheckUpdateBtn", "boxMain");
                        VersionUpdateUtil.autoVersionByMenu(mContext,updateVersionHandler);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }

    }
    /**
     * Inner class, so getView inflates with the enclosing view's mContext, while the constructor
     * reads resources from its own argument.
     */
    public class BoxAdapter extends BaseAdapter {

        /**
         * Its length sets the cell count.
         */
        private String[] titles;

        /**
         * Read by position alongside titles, so box_item_img must list its images in the same
         * order as box_item_titles.
         */
        private TypedArray imgs;

        private OnClickListener mClickListener;

        public BoxAdapter(Context contest, OnClickListener clickListener) {
            this.titles = contest.getResources().getStringArray(R.array.box_item_titles);
            this.imgs = contest.getResources().obtainTypedArray(R.array.box_item_img);
            this.mClickListener = clickListener;
        }

        /**
         * Applies only to cells returned by getView afterwards; cells already bound keep the
         * listener they were given.
         */
        public void setClickListener(OnClickListener listener) {
            mClickListener = listener;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(int position) {
            // No item objects are exposed; cells are built straight from titles and imgs.
            return null;
        }

        @Override
        public long getItemId(int id) {
            // The id is the position itself.
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as is and fully rebound below.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.box_item, null);
            }
            updateView(position, convertView);
            // Set on every call because a recycled view may still carry another position. The
            // boxed Integer is what onClick casts back.
            convertView.setTag(position);
            convertView.setOnClickListener(mClickListener);
            return convertView;
        }

        private void updateView(int position, View view) {
            TextView title = (TextView) view.findViewById(R.id.item);
            title.setText(titles[position]);
            ImageView img = (ImageView) view.findViewById(R.id.item_img);
            // -1 is the value returned when the entry holds no resource id.
            img.setImageResource(imgs.getResourceId(position, -1));
            View v = view.findViewById(R.id.item_new);
            // The new badge is hidden for every cell.
            v.setVisibility(View.GONE);
        }

        
    }
}
