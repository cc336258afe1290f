/*
 * Wraps an inflated album-list layout and switches it between a loading indicator, a blank or
 * failure panel, the album list and a no-authority panel. Most display methods show one of these
 * four views by id and hide the other three. displayForException hides all four and wires the
 * network refresh text instead. Clicking refresh marks the cloud photo preload dirty, asks the
 * hosting grid activity to display again, and shows the loading view.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.photo.activity.CloudGridActivity;
import com.lenovo.leos.cloud.sync.photo.activity.RestoreGridActivity;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;

public class AlbumListView extends RelativeLayout {

    private Context context;
    private ListView listView;
    private ViewGroup noAuthorityView;
    private ImageQueryTask imageQueryTask;

    public AlbumListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public void setQueryTask(ImageQueryTask task) {
        this.imageQueryTask = task;
    }

    /**
     * Runs from the constructor, so listView and noAuthorityView are set before any other method
     * uses them. The layout is inflated without a parent, so the explicit params here decide its
     * size: full width, wrapped height. The lookups come after addView because the children can
     * only be found by id once they are attached.
     */
    public void init() {
        View v = LayoutInflater.from(context).inflate(
                R.layout.v6_album_list_layout, null);
        addView(v, new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        listView = (ListView) findViewById(R.id.listView);
        noAuthorityView = (ViewGroup) findViewById(R.id.no_authority);
    }

    public void displayForException() {
        findViewById(R.id.app_loading_tab).setVisibility(View.GONE);
        findViewById(R.id.photo_blank).setVisibility(View.GONE);
        findViewById(R.id.listView).setVisibility(View.GONE);
        findViewById(R.id.no_authority).setVisibility(View.GONE);
        // This only wires the refresh click. The network error layout's visibility is left as it
        // is, and callers can reach it through getNetworkErrorLayout.
        TextView networkerro = (TextView) findViewById(R.id.network_refresh);
        networkerro
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The preload is marked dirty before display() is called again.
                        PreloadTask.getInstance().setDirty(
                                "PRELOAD_TYPE_CLOUD_PHOTO");
                        // Only these two activity types are asked to redisplay. With any other
                        // context, the click just switches to the loading view.
                        if (context instanceof CloudGridActivity) {
                            ((CloudGridActivity) context).display();
                        } else if (context instanceof RestoreGridActivity) {
                            ((RestoreGridActivity) context).display();
                        }
                        // Shows the loading state at once while the host reloads.
                        findViewById(R.id.app_loading_tab).setVisibility(View.VISIBLE);
                        findViewById(R.id.photo_blank).setVisibility(View.GONE);
                        findViewById(R.id.listView).setVisibility(View.GONE);
                        findViewById(R.id.no_authority).setVisibility(View.GONE);
                    }

                });

    }

    public void displayLoadingView() {
        findViewById(R.id.listView).setVisibility(View.GONE);
        findViewById(R.id.app_loading_tab).setVisibility(View.VISIBLE);
        findViewById(R.id.photo_blank).setVisibility(View.GONE);
        findViewById(R.id.no_authority).setVisibility(View.GONE);
    }

    /**
     * 正常显示ListView
     */
    public void displayForDisappear() {
        findViewById(R.id.app_loading_tab).setVisibility(View.GONE);
        findViewById(R.id.photo_blank).setVisibility(View.GONE);
        findViewById(R.id.listView).setVisibility(View.VISIBLE);
        findViewById(R.id.no_authority).setVisibility(View.GONE);
    }

    /**
     * Returns the no-authority panel so the caller can adjust it further after it has been made
     * visible.
     */
    public ViewGroup dispalyForNoAuthotiry(OnClickListener checkwhoCall) {
        findViewById(R.id.app_loading_tab).setVisibility(View.GONE);
        findViewById(R.id.photo_blank).setVisibility(View.GONE);
        findViewById(R.id.listView).setVisibility(View.GONE);
        findViewById(R.id.no_authority).setVisibility(View.VISIBLE);
        initNoAuthorirtView(noAuthorityView, checkwhoCall);
        return noAuthorityView;
    }

    /**
     * The text view is looked up by id across this whole layout, not inside the passed group.
     */
    public void initNoAuthorirtView(ViewGroup noAuthorityView,
                                    OnClickListener checkwhoCall) {
        TextView whoCall = (TextView) findViewById(R.id.noauthority_checkWhoCall);
        whoCall.setOnClickListener(checkwhoCall);
    }

    public void displayForNullPhotos() {
        displayForNullPhotos(0, 0);
    }

    /**
     * Zero means "use the default". A txtId of 0 shows photo_no_album. A non-zero imgId replaces
     * the image, but an imgId of 0 leaves whatever image the view already holds, including one set
     * by an earlier call.
     */
    public void displayForNullPhotos(int txtId, int imgId) {
        displayForFailureView();
        TextView tv = (TextView) findViewById(R.id.photo_failure_txt);
        if (txtId == 0) {
            tv.setText(R.string.photo_no_album);
        } else {
            tv.setText(txtId);
        }
        if (imgId != 0) {
            ((ImageView) findViewById(R.id.photo_failure_img)).setImageResource(imgId);
        }
    }

    /**
     * Reuses the failure panel with the authorization text. The image is left as the last call set
     * it.
     */
    public void displayForAuthorization() {
        displayForFailureView();
        TextView tv = (TextView) findViewById(R.id.photo_failure_txt);
        tv.setText(R.string.authorization_failure);
    }

    public ViewGroup getNetworkErrorLayout() {
        return (ViewGroup) findViewById(R.id.network_group_error_tab);
    }

    private void displayForFailureView() {
        findViewById(R.id.app_loading_tab).setVisibility(View.GONE);
        findViewById(R.id.photo_blank).setVisibility(View.VISIBLE);
        findViewById(R.id.listView).setVisibility(View.GONE);
        findViewById(R.id.no_authority).setVisibility(View.GONE);
    }

    /**
     * Relies on init having found listView.
     */
    public void setAdapter(BaseAdapter adapter) {
        listView.setAdapter(adapter);
    }
}
