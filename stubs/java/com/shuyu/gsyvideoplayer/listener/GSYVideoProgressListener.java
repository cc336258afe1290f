/* Stand-in for the GSY video player (com.shuyu.gsyvideoplayer), which no registry serves. */
package com.shuyu.gsyvideoplayer.listener;

/** Playback ticks: percent played, percent buffered, and position and length in milliseconds. */
public interface GSYVideoProgressListener {
    void onProgress(int progress, int secondProgress, int currentPosition, int duration);
}
