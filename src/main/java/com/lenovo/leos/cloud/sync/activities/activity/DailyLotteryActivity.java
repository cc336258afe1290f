/*
 * Shake-to-draw screen. While the normal view shows, an accelerometer reading above 14 on any axis
 * starts a draw: a progress view, a sound, the phone animation, a remote luck-draw task and an
 * analytics event. The isNormal flag lets only one draw run at a time. Only an error result
 * returns to the normal view; the success and no-reward views leave the flag false, so further
 * shakes are ignored. The listener is registered in onResume and removed in onPause.
 */
package com.lenovo.leos.cloud.sync.activities.activity;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.activities.task.ActivitiesService;
import com.lenovo.leos.cloud.sync.activities.util.SoundNotification;
import com.lenovo.leos.cloud.sync.app.http.result.RemoteResult;
import com.lenovo.leos.cloud.sync.app.task.RemoteTask;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;

/**
 * 摇一摇活动
 * 
 */
public class DailyLotteryActivity extends Activity implements SensorEventListener {

    private TextView messageView;
    private ImageView imageView;
    private ImageView phoneView;
    private ProgressBar progressView;

    private SensorManager mSensorManager;

    /**
     * True only while the normal view is shown; onSensorChanged ignores shakes otherwise.
     */
    private boolean isNormal = true;

    /**
     * Compared with the absolute acceleration on each axis in m/s²; gravity alone, about 9.8,
     * stays below it, so a phone at rest does not trigger a draw.
     */
    private static final int BORDER = 14; // The ceiling of the shake

    private SoundNotification notifitation;
    private MainTopBar _mainTopBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dailylottery_v2);

        initMainTopBar();

        initView();

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        notifitation = new SoundNotification(this);

        // Shakes are not detected yet; the sensor listener is attached only in onResume.
        showNormalView();
    }

    protected void initMainTopBar() {
        _mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
        _mainTopBar.initInflater();
        _mainTopBar.setTitle(R.string.daily_lottery_title);
        _mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, R.string.lesync_common_top_bar_left_button);
    }

    private void initView() {
        messageView = (TextView) findViewById(R.id.message);
        imageView = (ImageView) findViewById(R.id.image);
        phoneView = (ImageView) findViewById(R.id.phone);
        progressView = (ProgressBar) findViewById(R.id.loading_bar);
    }

    public void showNormalView() {
        isNormal = true;
        messageView.setText(R.string.daily_lottery_msg_normal);
        imageView.setImageResource(R.drawable.daily_lottery_phone_bg);
        phoneView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
    }

    public void showProgressView() {
        // Leaves the image and phone views unchanged, so the phone animation stays visible during
        // the request.
        isNormal = false;
        progressView.setVisibility(View.VISIBLE);
        messageView.setText(R.string.daily_lottery_msg_progress);
    }

    public void showFailedView() {
        isNormal = false;
        messageView.setText(R.string.daily_lottery_msg_failed);
        imageView.setImageResource(R.drawable.daily_lottery_failed);
        phoneView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
    }

    public void showSuccessView(int reward) {
        isNormal = false;
        messageView.setText(getString(R.string.daily_lottery_msg_success, reward));
        imageView.setImageResource(R.drawable.daily_lottery_success);
        phoneView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (isNormal && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            float[] values = event.values;
            // For example, a reading of (3, 15.2, 9.8) passes on the second axis because 15.2 >
            // 14.
            if (Math.abs(values[0]) > BORDER || Math.abs(values[1]) > BORDER || Math.abs(values[2]) > BORDER) {
                // Called first because it clears isNormal, so later events from the same shake
                // cannot start a second draw.
                showProgressView();
                notifitation.play();
                startAnimation();
                new LuckDrawTask(this).execute();
                reaperRecord();
            }
        }
    }

    private void reaperRecord() {
        ReaperUtil.setParam(1, "userName", Utility.getUserName(this));
        ReaperUtil.setParam(4, "operation", "1");
        ReaperUtil.trackEvent
                ("PCMActivities",
                "AT",
                String.valueOf(-1),
                -1);
    }

    private void startAnimation() {
        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.daily_lottery_anim);
        phoneView.startAnimation(animation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and removing in onPause means shakes count only while the screen is in
        // the foreground.
        mSensorManager.registerListener(this, mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    /**
     * execute performs the draw with the ticket RemoteTask provides; runOnUi then updates the
     * views from the result.
     */
    private class LuckDrawTask extends RemoteTask {

        public LuckDrawTask(Context context) {
            super(context);
        }

        @Override
        protected String execute(Context context, String ticket)
                throws Exception {
            return ActivitiesService.luckDraw(context, ticket);
        }

        @Override
        protected void runOnUi(RemoteResult result) throws Exception {
            // The animation stops before any result view replaces the normal one.
            phoneView.clearAnimation();

            if (result.getResult() == 0) {
                showResult(result);
            } else {
                showErrorMsg(result);
            }
        }

        protected void showErrorMsg(RemoteResult result) {
            // Returning to the normal view sets isNormal again, so the user can shake to retry.
            showNormalView();
            // Message priority: the server's error text, then result code 3 for the auth message,
            // then a generic network error.
            if (!TextUtils.isEmpty(result.getError())) {
                Toast.makeText(DailyLotteryActivity.this, result.getError(),
                        Toast.LENGTH_SHORT).show();
            } else if (result.getResult() == 3l) {
                Toast.makeText(DailyLotteryActivity.this,
                        R.string.daily_lottery_msg_auth, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(DailyLotteryActivity.this,
                        R.string.app_network_error, Toast.LENGTH_SHORT).show();
            }
        }

        private void showResult(RemoteResult result) throws Exception {
            // A reward above zero shows the success text with that amount, for example 50; zero or
            // less shows the failed view.
            int spaceadd = (Integer) result.getResult("spaceadd");
            if (spaceadd > 0) {
                showSuccessView(spaceadd);
            } else {
                showFailedView();
            }
        }
    }
}
