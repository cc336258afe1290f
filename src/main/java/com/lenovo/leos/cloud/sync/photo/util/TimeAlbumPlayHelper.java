package com.lenovo.leos.cloud.sync.photo.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimePhotoCover;

import java.util.List;

/**
 * Plays a time album's covers as a slide show in two stacked image views: the next cover is loaded
 * into the hidden view, which then fades in over the shown one, every few seconds, round and
 * round. A single cover is just shown.
 */
public class TimeAlbumPlayHelper {

    private static final long SHOW_MILLIS = 3000;
    private static final long FADE_MILLIS = 800;

    private final List<TimePhotoCover> covers;
    private final ImageView[] views;
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int next;
    private int front;
    private boolean playing;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (!playing || activity == null || activity.isFinishing()) {
                return;
            }
            final ImageView back = views[1 - front];
            final ImageView shown = views[front];
            load(back, covers.get(next));
            next = (next + 1) % covers.size();
            back.setAlpha(0F);
            back.setVisibility(View.VISIBLE);
            back.bringToFront();
            back.animate().alpha(1F).setDuration(FADE_MILLIS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    shown.setVisibility(View.INVISIBLE);
                }
            }).start();
            front = 1 - front;
            handler.postDelayed(this, SHOW_MILLIS);
        }
    };

    public TimeAlbumPlayHelper(List<TimePhotoCover> covers, ImageView imageView, ImageView imageViewOne,
            Activity activity) {
        this.covers = covers;
        this.views = new ImageView[] { imageView, imageViewOne };
        this.activity = activity;
    }

    public void startPlay() {
        if (covers == null || covers.isEmpty() || activity == null || playing) {
            return;
        }
        playing = true;
        front = 0;
        views[0].setAlpha(1F);
        views[0].setVisibility(View.VISIBLE);
        views[1].setVisibility(View.INVISIBLE);
        load(views[0], covers.get(0));
        next = 1 % covers.size();
        if (covers.size() > 1) {
            handler.postDelayed(step, SHOW_MILLIS);
        }
    }

    public void stopPlay() {
        playing = false;
        handler.removeCallbacks(step);
        for (ImageView view : views) {
            view.animate().cancel();
        }
    }

    private void load(ImageView view, TimePhotoCover cover) {
        Glide.with(activity).load(cover.getThumbnail_600_url()).centerCrop().into(view);
    }
}
