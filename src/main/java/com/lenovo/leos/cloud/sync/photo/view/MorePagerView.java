/*
 * A footer row that inflates its own layout and turns a progress indicator on or off. While
 * loading, the row is disabled so it cannot be triggered again until stopLoading is called.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lenovo.leos.cloud.sync.R;

public class MorePagerView extends LinearLayout {
    
    private View mProgress;

    public MorePagerView(Context context) {
        super(context);
        init(context);
    }
    
    public MorePagerView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }
    
    private void init(Context context) {
        // The layout is attached directly into this view, so the progress lookup below finds it
        // among this view's children.
        LayoutInflater.from(context).inflate(R.layout.v4_photo_more_item, this, true);
        mProgress = findViewById(R.id.photo_more_progress);
    }

    public void startLoading() {
        mProgress.setVisibility(View.VISIBLE);
        // Disables the row while the progress indicator is showing, to block repeated requests.
        this.setEnabled(false);
    }

    public void stopLoading() {
        mProgress.setVisibility(View.GONE);
        // Restores the row so it can be used again.
        this.setEnabled(true);
    }
}
