/*
 * Common base activity that, after the parent's onCreate, wires two optional title-bar buttons
 * when the layout contains them. The back button finishes this screen, and the one-key button
 * opens OnekeyActivity2 and then finishes this one.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.lps.reaper.sdk.ReaperActivity;

/**
 * 基础的页面类。
 */
public class BaseFrameActivity extends ReaperActivity{
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);     
        
        Button goBackButon = (Button) findViewById(R.id.goBackButton);
        // Each button is optional; a layout without it simply gets no listener.
        if (goBackButon != null) {
        	goBackButon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View clickTarget) {
					finish();
				}
			});
        	
        }
        
        Button onekeyButton = (Button) findViewById(R.id.onekeyButton);
        if(onekeyButton != null) {
        	onekeyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View clickTarget) {
			    	Intent intent = new Intent(BaseFrameActivity.this, OnekeyActivity2.class);
			    	startActivity(intent);
			    	finish();
				}
			});        	
        }
    }
}
