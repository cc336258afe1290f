/*
 * Builds a compound view that inflates a network-error layout into itself once, in the
 * constructor, and caches its buttons, tip text, image and two sub-layouts. The public setters
 * then let a caller wire click handlers, change the image and tip, and switch the network-error
 * and login sections on or off. Each setter dereferences a cached field, so a setter whose view id
 * is absent from the layout throws a NullPointerException because findViewById returned null.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class SyncErrorView extends LinearLayout {

	private Context mContext;

    private Button btnSetting;
    private Button btnRefresh;
    private Button login;
    private TextView networkerrorTip;
    private ImageView errorImage;
    private LinearLayout networkErrorLayout;
    private LinearLayout loginLayout;
    
	public SyncErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initInflater();
	}
	
	private void initInflater() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// The inflated root has no parent, so its own layout params are not applied; the explicit
		// MATCH_PARENT by WRAP_CONTENT params passed to addView take their place.
		View view = inflater.inflate(R.layout.sync_network_error_view, null);
        addView(view, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if(view != null){
            btnSetting = (Button) view.findViewById(R.id.sync_network_error_setting);
            btnRefresh = (Button) view.findViewById(R.id.sync_network_error_refresh);
            networkerrorTip = (TextView) view.findViewById(R.id.sync_network_error_tip);
            errorImage = (ImageView) view.findViewById(R.id.sync_error_img);
            networkErrorLayout = (LinearLayout) view.findViewById(R.id.network_error_operate_layout);
            loginLayout = (LinearLayout) view.findViewById(R.id.authorization_login_layout);
            login = (Button) view.findViewById(R.id.sync_authorization_login);
        }
	}
	public void setNetworkErrorBtnSettingClickListener(OnClickListener clickListener){
		this.btnSetting.setOnClickListener(clickListener);
	}
	
	public void setNetworkErrorBtnRefreshClickListener(OnClickListener clickListener){
		this.btnRefresh.setOnClickListener(clickListener);
	}
	
	public void setLoginButtonOnClickListener(OnClickListener clickListener){
        this.login.setOnClickListener(clickListener);
	}
	public void setErrorImageResource(int resid){
	    this.errorImage.setImageResource(resid);
	}
	
	/**
	 * true shows the section; false uses GONE, so the section also gives up its space in the
	 * layout.
	 */
	public void setNetworkErrorViewVisibility(boolean visibility){
	    if(visibility){
	        this.networkErrorLayout.setVisibility(View.VISIBLE);
	    }else{
	        this.networkErrorLayout.setVisibility(View.GONE);
	    }
	}
	
	/**
	 * INVISIBLE hides only the two buttons and keeps their space, so the surrounding network-error
	 * layout does not shrink or shift.
	 */
	public void setNetworErrorViewInVisible(){
	    this.btnSetting.setVisibility(View.INVISIBLE);
        this.btnRefresh.setVisibility(View.INVISIBLE);
	} 
	
	/**
	 * Works the same way as setNetworkErrorViewVisibility, with GONE for false.
	 */
	public void setLoginLayoutVisibility(boolean visibility){
	    if(visibility){
	        this.loginLayout.setVisibility(View.VISIBLE);
	    }else{
	        this.loginLayout.setVisibility(View.GONE);
	    }
	}
	
	public void setErrorViewTip(String des){
	    this.networkerrorTip.setText(des);
	}
}
