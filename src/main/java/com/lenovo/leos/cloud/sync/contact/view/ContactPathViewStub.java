/*
 * Wraps a ViewStub found in the given root view and inflates it on demand, keeping a reference to
 * the inflated path_buttons_wrapper layout so that later calls to inflate do nothing.
 */
package com.lenovo.leos.cloud.sync.contact.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lenovo.leos.cloud.sync.R;

public class ContactPathViewStub {
	protected boolean areButtonsShowing;
	private Context mContext;
	private ViewStub viewStub;
	private View rootView;
	private RelativeLayout pathRapper;
	private ImageView pathSwitchIcon;
	public ContactPathViewStub(Activity activity,View rootView,int viewStubId){
		this.mContext=activity;
		this.rootView=rootView;
		this.viewStub=(ViewStub)rootView.findViewById(viewStubId);
		
	}
	/**
	 * pathRapper doubles as the "already inflated" flag, because a ViewStub can be inflated only
	 * once and a second inflate would throw.
	 */
	public void inflate(){
		if (pathRapper == null) {
			viewStub.inflate();
			pathRapper = (RelativeLayout)rootView.findViewById(R.id.path_buttons_wrapper);
		 }
		
	}
	

}
