/* Stand-in for the GSY video player (com.shuyu.gsyvideoplayer), which no registry serves. */
package com.shuyu.gsyvideoplayer.player;

import android.media.MediaPlayer;

/** Plays through the platform's MediaPlayer. */
public class SystemPlayerManager implements IPlayerManager {
    @Override
    public MediaPlayer createPlayer() {
        return new MediaPlayer();
    }
}
