/*
 * Base FragmentActivity that wraps each screen in a shared header layout. onCreate inflates the
 * header as root, installs it, hooks up the back button, then calls onCreateBody. There,
 * subclasses call setContentView, whose overloads append the body below the header instead of
 * replacing the window content. Page resume and pause are reported to ReaperUtil under the short
 * class name unless autoReaper is turned off. The class also implements the Toastable callbacks.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Activity;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;

public abstract class IOSActivity extends FragmentActivity implements View.OnClickListener, Toasts.Toastable {

    public Button backButton;
    private LinearLayout root;
    private View body;
    private boolean autoReaper = true;
    private String activityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The start time is used only for the debug timing log at the end of onCreate.
        long time = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        // Initialized before any onResume tracking call needs it.
        ReaperUtil.checkOrInit(getApplicationContext());
        root = (LinearLayout) getLayoutInflater().inflate(R.layout.ios_header, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Calls the Activity version directly, because the override below would add root to itself
        // instead of installing it.
        super.setContentView(root, params);

        backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        
        // Runs after root is installed, since every setContentView overload here adds to root.
        onCreateBody(savedInstanceState);
        // Runs after the body is added, so the fix applies to the header's final views.
        fixMainTopBarBackgroundRepeat(root.findViewById(R.id.bg_smooth));
        if (Devices.debug) {
            Log.d("IOSActivity", "Use: " + (System.currentTimeMillis() - time) + "ms");
        }
    }

    @Override
    public void setTitle(int resId) {
        // Replaces Activity.setTitle without calling super. It sets only the header text view, and
        // if that view is missing it does nothing.
        TextView titleView = (TextView) findViewById(R.id.main_title_id);
        if (titleView != null) {
            titleView.setText(resId);
        }
    }
    
    protected abstract void onCreateBody(Bundle savedInstanceState);
    
    /**
     * Only this overload records body. Passing a View directly leaves getBodyView returning the
     * earlier value, or null.
     */
    public void setContentView(int resId) {
    	body = getLayoutInflater().inflate(resId, null);
        setContentView(body);
    }
    
    public void setContentView(View view) {
        // Children fill root in both directions. Override getChildParams to change that.
        LinearLayout.LayoutParams params = getChildParams();
        setContentView(view, params);
    }

    protected LinearLayout.LayoutParams getChildParams(){
    	return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Views are appended after the existing children of root, so repeated calls stack bodies
        // under the header.
        root.addView(view, params);
    }
    
    public View getBodyView(){
    	return body;
    }
    
    public void setVisibility(int resId, int visibility){
    	View view = findViewById(resId);
    	if(view != null){
    		view.setVisibility(visibility);
    	}
    }
    
    public void setVisibility(View view, int visibility){
    	if(view != null){
    		view.setVisibility(visibility);
    	}
    }
    
	@Override
	public void onClick(View v) {
		// Reacts only to the back button. A subclass that overrides onClick for its own views must
		// call super to keep back working.
		if(v.getId() == R.id.backButton){
			finish();
		}
	}

	@Override
	public void toast(int resid, int length) {
		Toast.makeText(this, resid, length).show();
	}

	@Override
	public void toast(String msg, int length) {
		Toast.makeText(this, msg, length).show();
	}
	
	/**
	 * Same handling as in BaseBoxActivity: code 2 shows only a fixed message. Code 1 shows only
	 * the network dialog.
	 */
	protected void processAuthFail(final int errCode, final String errMsg) {
		// Kept as a local for getString and the network dialog inside the posted Runnable.
		final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errCode == 2) {
                    String message = activity.getString(R.string.lenovouser_psauthen_error9);
                    Toast.makeText(IOSActivity.this, message, Toast.LENGTH_SHORT).show();
                } else if(errCode==1){
        			Utility.getNetDialog(activity).show();
        		} else {
        			if (!TextUtils.isEmpty(errMsg)) {
        				Toast.makeText(IOSActivity.this, errMsg, Toast.LENGTH_SHORT).show();
        			}
        		}
            }
        });

    }
	
	/**
	 * Checked in onResume and onPause, so a change takes effect at the next lifecycle call.
	 */
	public void setAutoReaper(boolean autoReaper){
		this.autoReaper = autoReaper;
	}
	
	public void setActivityName(String activityName){
		this.activityName = activityName;
	}
	
	/**
	 * Computed once and cached. For example, a.b.MainActivity gives MainActivity, and a class name
	 * with no dot gives an empty string. A value set through setActivityName is used as is, unless
	 * it is empty, in which case it is recomputed.
	 */
	private String getActivityName(){
		if(TextUtils.isEmpty(activityName)){
			String calssName = this.getClass().getName();
			if(TextUtils.isEmpty(calssName)){
				activityName = "";
			} else {
				int idx = calssName.lastIndexOf(".");
				if(idx != -1){
					activityName = calssName.substring(idx + 1);
				} else {
					activityName = "";
				}
			}
		}
		return activityName;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(autoReaper){
			ReaperUtil.trackPageResume(getActivityName());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(autoReaper){
			ReaperUtil.trackPagePause(getActivityName());
		}
	}
	
	/**
	 * Only a BitmapDrawable background is tiled. A missing view, no background or any other
	 * drawable type is left unchanged.
	 */
	private static void fixMainTopBarBackgroundRepeat(View view){
		if (view != null) {
			Drawable bg = view.getBackground();
			if (bg != null && bg instanceof BitmapDrawable) {
				BitmapDrawable bmp = (BitmapDrawable) bg;
				bmp.mutate();// make sure that we aren't sharing state anymore
				bmp.setTileModeXY(Shader.TileMode.REPEAT,
						Shader.TileMode.REPEAT);
			}
		}
	}
}
