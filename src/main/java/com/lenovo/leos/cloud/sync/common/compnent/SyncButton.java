/*
 * Compound button that inflates an icon, a name and a description into itself and handles clicks
 * with a SyncExecuteOnClickListener. The constructor inflates immediately, so the fill methods can
 * be used right after construction. setSyncButtonHandler then hands a Handler, and optionally a
 * module value, to that listener.
 */
package com.lenovo.leos.cloud.sync.common.compnent;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.SyncExecuteOnClickListener;

public class SyncButton extends RelativeLayout   {
    private Context _context;
    private TextView _featureName;
    private TextView _featureDesc;
    private ImageView _featureIcon;
    private SyncExecuteOnClickListener syncButtonOnClick;
    private Handler syncButtonHandler;
    
    public SyncButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        initInflater();
    }
    

   /**
    * Holds icon, name and description resource ids, in the same order fillFeaturePart takes them.
    */
   public  static class Field {
        public Field(int icon, int name, int desc){
            this.icon=icon;
            this.desc=desc;
            this.name=name;
        }
        public int icon;
        public int name;
        public int desc;
    }
    
   @Override
   public boolean onTouchEvent(MotionEvent event) {
        // The parent handles the touch first. Copying its pressed state to each direct child lets
        // the inner views show their pressed look together.
        boolean ok = super.onTouchEvent(event);
        int  count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.setPressed( isPressed() );
        }
        return ok;
    }
   
    /**
     * Calling this again adds a second copy of the layout and installs a new listener that has not
     * received any handler given to the earlier one.
     */
    public void initInflater() {
        View rootView = LayoutInflater.from(_context).inflate(R.layout.sync_button_layout,
                null);
        addView(rootView, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _featureIcon = (ImageView) rootView.findViewById(R.id.featurnIcon);
        _featureName = (TextView) rootView.findViewById(R.id.featureName);
        _featureDesc = (TextView) rootView.findViewById(R.id.featureDesc);
        syncButtonOnClick = new SyncExecuteOnClickListener();
        setOnClickListener(syncButtonOnClick);
    }
    
    /**
     * Returns this so calls can be chained, as in
     * fillFeatureIcon(a).fillFeatureName(b).fillFeatureDesc(c).
     */
    public SyncButton fillFeatureIcon(int resId) {
        _featureIcon.setImageResource(resId);
        return this;
    }
    
    public SyncButton fillFeatureName(int resId) {
        _featureName.setText(resId);
        return this;
    }
    
    public SyncButton fillFeatureDesc(int resId){
        _featureDesc.setText(resId);
        return this;
    }
    
    public void fillFeaturePart(int icon, int name, int desc) {
        _featureIcon.setImageResource(icon);
        _featureName.setText(name);
        _featureDesc.setText(desc);
    }
    
    /**
     * Forwards to the listener created in initInflater, which the constructor has already run.
     */
    public void setSyncButtonHandler(Handler handler){
        this.syncButtonHandler = handler;
        syncButtonOnClick.setHandler(syncButtonHandler);
    }
    
    public void setSyncButtonHandler(Handler handler, int moduleValue){
        this.syncButtonHandler = handler;
        syncButtonOnClick.setHandler(syncButtonHandler);
        syncButtonOnClick.setModuleValue(moduleValue);
    }
}
