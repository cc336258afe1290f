/* Stand-in for the GSY video player (com.shuyu.gsyvideoplayer), which no registry serves. It plays
 * through the MediaPlayer of the engine PlayerFactory names, on a SurfaceView, with a title bar
 * (back button, title) and a control bar (start/pause, seek bar, fullscreen button). */
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;

public class StandardGSYVideoPlayer extends FrameLayout {
    private static final int TICK_MS = 500;

    protected final LinearLayout topContainer;
    protected final LinearLayout bottomContainer;
    private final SurfaceView surfaceView;
    private final FrameLayout thumbContainer;
    private final ImageView backButton;
    private final TextView titleView;
    private final ImageView startButton;
    private final SeekBar seekBar;
    private final ImageView fullscreenButton;

    private MediaPlayer player;
    private SurfaceHolder surfaceHolder;
    private String url;
    private String title;
    private boolean prepared;
    private boolean pausedByUser;
    private boolean pausedByPage;
    private boolean fullscreen;
    private int buffered;
    private int reconnectsLeft;
    private VideoAllCallBack callBack;
    private GSYVideoProgressListener progressListener;
    private boolean touchWidget = true;
    private boolean rotateViewAuto = true;
    private boolean autoFullWithSize;
    private boolean lockLand;
    private boolean showFullAnimation = true;
    private boolean needLockFull;
    private int enlargeImageRes = android.R.drawable.ic_menu_crop;
    private int shrinkImageRes = android.R.drawable.ic_menu_crop;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (player != null && prepared) {
                int duration = player.getDuration();
                int position = player.getCurrentPosition();
                int progress = duration > 0 ? (int) (position * 100L / duration) : 0;
                seekBar.setProgress(progress);
                seekBar.setSecondaryProgress(buffered);
                if (progressListener != null) {
                    progressListener.onProgress(progress, buffered, position, duration);
                }
                postDelayed(this, TICK_MS);
            }
        }
    };

    public StandardGSYVideoPlayer(Context context) {
        this(context, null);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                surfaceHolder = holder;
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                if (player != null) {
                    player.setDisplay(null);
                }
            }
        });
        thumbContainer = new FrameLayout(context);
        addView(thumbContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        topContainer = new LinearLayout(context);
        topContainer.setGravity(Gravity.CENTER_VERTICAL);
        backButton = new ImageView(context);
        backButton.setImageResource(android.R.drawable.ic_menu_revert);
        topContainer.addView(backButton);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        topContainer.addView(titleView);
        addView(topContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        bottomContainer = new LinearLayout(context);
        bottomContainer.setGravity(Gravity.CENTER_VERTICAL);
        startButton = new ImageView(context);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        bottomContainer.addView(startButton);
        seekBar = new SeekBar(context);
        seekBar.setMax(100);
        bottomContainer.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        fullscreenButton = new ImageView(context);
        fullscreenButton.setImageResource(enlargeImageRes);
        bottomContainer.addView(fullscreenButton);
        addView(bottomContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickStart();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (player != null && prepared) {
                    player.seekTo((int) ((long) player.getDuration() * bar.getProgress() / 100));
                }
                if (callBack != null) {
                    if (fullscreen) {
                        callBack.onClickSeekbarFullscreen(url, title);
                    } else {
                        callBack.onClickSeekbar(url, title);
                    }
                }
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (touchWidget) {
                    int shown = bottomContainer.getVisibility() == VISIBLE ? GONE : VISIBLE;
                    bottomContainer.setVisibility(shown);
                    topContainer.setVisibility(shown);
                }
            }
        });
    }

    /** Takes the video (a file path or URL) and its title; playing starts with startPlayLogic. */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        this.title = title;
        titleView.setText(title);
        return url != null;
    }

    public void startPlayLogic() {
        releasePlayer();
        if (url == null) {
            return;
        }
        reconnectsLeft = 0;
        for (VideoOptionModel option : GSYVideoManager.instance().getOptionModelList()) {
            if ("reconnect".equals(option.getName())) {
                reconnectsLeft = option.getValueInt();
            }
        }
        preparePlayer(0);
    }

    private void preparePlayer(final int startAt) {
        prepared = false;
        pausedByUser = false;
        player = PlayerFactory.getPlayManager().createPlayer();
        if (callBack != null) {
            callBack.onStartPrepared(url, title);
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                thumbContainer.setVisibility(GONE);
                if (startAt > 0) {
                    mp.seekTo(startAt);
                }
                mp.start();
                startButton.setImageResource(android.R.drawable.ic_media_pause);
                removeCallbacks(tick);
                post(tick);
                if (callBack != null) {
                    callBack.onPrepared(url, title);
                }
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                buffered = percent;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                removeCallbacks(tick);
                startButton.setImageResource(android.R.drawable.ic_media_play);
                if (callBack != null) {
                    callBack.onAutoComplete(url, title);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                int position = prepared ? mp.getCurrentPosition() : startAt;
                releasePlayer();
                if (reconnectsLeft > 0 && !url.startsWith("/")) {
                    reconnectsLeft--;
                    preparePlayer(position);
                } else if (callBack != null) {
                    callBack.onPlayError(url, title);
                }
                return true;
            }
        });
        try {
            if (url.startsWith("/")) {
                player.setDataSource(url);
            } else {
                player.setDataSource(getContext(), Uri.parse(url));
            }
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
            player.prepareAsync();
        } catch (Exception e) {
            releasePlayer();
            if (callBack != null) {
                callBack.onPlayError(url, title);
            }
        }
    }

    private void clickStart() {
        if (player == null) {
            if (callBack != null) {
                callBack.onClickStartIcon(url, title);
            }
            startPlayLogic();
        } else if (prepared && player.isPlaying()) {
            player.pause();
            pausedByUser = true;
            startButton.setImageResource(android.R.drawable.ic_media_play);
            if (callBack != null) {
                if (fullscreen) {
                    callBack.onClickStopFullscreen(url, title);
                } else {
                    callBack.onClickStop(url, title);
                }
            }
        } else if (prepared) {
            player.start();
            pausedByUser = false;
            startButton.setImageResource(android.R.drawable.ic_media_pause);
            removeCallbacks(tick);
            post(tick);
            if (callBack != null) {
                if (fullscreen) {
                    callBack.onClickResumeFullscreen(url, title);
                } else {
                    callBack.onClickResume(url, title);
                }
            }
        }
    }

    /** The page left the foreground: playback pauses until onVideoResume. */
    public void onVideoPause() {
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
            pausedByPage = true;
            startButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    /** Resumes what onVideoPause paused; a pause by the user's own tap stays. */
    public void onVideoResume() {
        if (player != null && prepared && pausedByPage && !pausedByUser) {
            player.start();
            startButton.setImageResource(android.R.drawable.ic_media_pause);
            removeCallbacks(tick);
            post(tick);
        }
        pausedByPage = false;
    }

    public int getCurrentPositionWhenPlaying() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public StandardGSYVideoPlayer getCurrentPlayer() {
        return this;
    }

    public void release() {
        releasePlayer();
    }

    private void releasePlayer() {
        removeCallbacks(tick);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Hides the status bar (statusBar) and the action bar (actionBar) and reports fullscreen. */
    public void startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        if (fullscreen) {
            return;
        }
        fullscreen = true;
        if (statusBar && context instanceof Activity) {
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (actionBar && context instanceof Activity && ((Activity) context).getActionBar() != null) {
            ((Activity) context).getActionBar().hide();
        }
        fullscreenButton.setImageResource(shrinkImageRes);
        if (callBack != null) {
            callBack.onEnterFullscreen(url, title);
        }
    }

    /** Leaves fullscreen, if in it, and reports it. */
    public void clearFullscreen() {
        if (!fullscreen) {
            return;
        }
        fullscreen = false;
        Context context = getContext();
        if (context instanceof Activity) {
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (((Activity) context).getActionBar() != null) {
                ((Activity) context).getActionBar().show();
            }
        }
        fullscreenButton.setImageResource(enlargeImageRes);
        if (callBack != null) {
            callBack.onQuitFullscreen(url, title);
        }
    }

    public void setThumbImageView(View view) {
        thumbContainer.removeAllViews();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        thumbContainer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getFullscreenButton() {
        return fullscreenButton;
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        this.callBack = callBack;
    }

    public void setGSYVideoProgressListener(GSYVideoProgressListener listener) {
        this.progressListener = listener;
    }

    /** Whether a tap on the picture shows and hides the bars. */
    public void setIsTouchWiget(boolean touchWidget) {
        this.touchWidget = touchWidget;
    }

    public void setRotateViewAuto(boolean rotateViewAuto) {
        this.rotateViewAuto = rotateViewAuto;
    }

    public boolean isAutoFullWithSize() {
        return autoFullWithSize;
    }

    public void setLockLand(boolean lockLand) {
        this.lockLand = lockLand;
    }

    public void setShowFullAnimation(boolean showFullAnimation) {
        this.showFullAnimation = showFullAnimation;
    }

    public void setNeedLockFull(boolean needLockFull) {
        this.needLockFull = needLockFull;
    }

    public void setEnlargeImageRes(int res) {
        enlargeImageRes = res;
        if (!fullscreen) {
            fullscreenButton.setImageResource(res);
        }
    }

    public void setShrinkImageRes(int res) {
        shrinkImageRes = res;
        if (fullscreen) {
            fullscreenButton.setImageResource(res);
        }
    }
}
