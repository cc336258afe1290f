/* Stand-in for the GSY video player (com.shuyu.gsyvideoplayer), which no registry serves. */
package com.shuyu.gsyvideoplayer.player;

import android.media.MediaPlayer;

/** Makes the media player a video view plays through. */
public interface IPlayerManager {
    MediaPlayer createPlayer();
}
