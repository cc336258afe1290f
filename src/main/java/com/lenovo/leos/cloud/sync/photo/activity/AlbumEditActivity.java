/*
 * Shows the album operations window as a drop-down anchored to a rectangle the caller passes in as
 * intent extras, then returns the chosen operation to the caller. onCreate reads the rectangle
 * before building the AlbumWindow, and the window is shown only once the activity gains focus,
 * anchored to an invisible view placed at that rectangle. Picking create, rename or delete sends
 * back RESULT_OK with KEY_RETURN_TYPE set. Dismissing the window without a choice just finishes
 * the activity, and every finish uses a fade transition.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.photo.view.AlbumWindow;

public class AlbumEditActivity extends SyncReaperActivity implements AlbumWindow.OperateListener {
	
	private RelativeLayout container;
    private AlbumWindow albumWindow;
    private int viewX;
    private int viewY;
    private int viewHeight;
    private int viewWidth;
    
    public static final String KEY_VIEW_X = "VIEW_X";
    public static final String KEY_VIEW_Y = "VIEW_Y";
    public static final String KEY_VIEW_HEIGHT = "VIEW_HEIGHT";
    public static final String KEY_VIEW_WIDTH = "VIEW_WIDTH";
    public static final String KEY_RETURN_TYPE = "KEY_RETURN_TYPE";
    public static final int RETURN_TYPE_CREATE = 1;
    public static final int RETURN_TYPE_RENAME = 2;
    public static final int RETURN_TYPE_DELETE = 3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.v4_album_edit_layout);

        // The translucent status bar flag is only added on API level 19 and above.
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

    	container = (RelativeLayout) findViewById(R.id.window_container);
    	getIntentParam();
    	albumWindow = new AlbumWindow(this);
    	albumWindow.setOperateListener(this);
    	albumWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){

			@Override
			public void onDismiss() {
				finish();
			}});
    
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        if(hasFocus){
        	View dummyView = new View(AlbumEditActivity.this);
    		// A blank view sized and laid out at the caller's rectangle acts as the popup anchor;
    		// with x=100, y=200, width=50 and height=40 it is laid out at (100, 200, 150, 240).
    		container.addView(dummyView, viewWidth, viewHeight);
			dummyView.layout(viewX, viewY, viewWidth + viewX, viewHeight + viewY);
    		// The window is shown here rather than in onCreate because it needs a view that is
    		// laid out inside a window that already has focus.
    		albumWindow.showLikePopDownMenu(dummyView, 0);
        }
        super.onWindowFocusChanged(hasFocus);
     }
    
    private void getIntentParam(){
    	Intent intent = getIntent();
    	// Extras that are missing default to 0, which puts the anchor at the top-left with no
    	// size.
    	viewX = intent.getIntExtra(KEY_VIEW_X, 0);
    	viewY = intent.getIntExtra(KEY_VIEW_Y, 0);
    	viewHeight = intent.getIntExtra(KEY_VIEW_HEIGHT, 0);
    	viewWidth = intent.getIntExtra(KEY_VIEW_WIDTH, 0);
    }

	@Override
	public void onCreateAlbum() {
		Intent intent = getIntent();
		// The launching intent is reused as the result, so the caller gets back its own extras
		// plus the return type.
		intent.putExtra(KEY_RETURN_TYPE, RETURN_TYPE_CREATE);
		setResult(RESULT_OK,intent);
		finish();
	}
	

	@Override
	public void onRenameAlbum() {
		Intent intent = getIntent();
		intent.putExtra(KEY_RETURN_TYPE, RETURN_TYPE_RENAME);
		setResult(RESULT_OK,intent);
		finish();
	}

	@Override
	public void onDeleteAlbum() {
		Intent intent = getIntent();
		intent.putExtra(KEY_RETURN_TYPE, RETURN_TYPE_DELETE);
		setResult(RESULT_OK,intent);
		finish();
	}
	
	@Override
	public void finish(){
		super.finish();
		// Called after super.finish() so the fade applies to this exit on every path, including
		// the one where the popup is dismissed.
		this.overridePendingTransition(R.anim.common_alpha_in, R.anim.common_alpha_out);
	}
}
