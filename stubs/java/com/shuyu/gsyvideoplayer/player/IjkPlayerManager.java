/* Stand-in for the GSY video player (com.shuyu.gsyvideoplayer), which no registry serves. The ijk
 * engine is a native library; this stand-in plays network streams through the platform's
 * MediaPlayer as well. */
package com.shuyu.gsyvideoplayer.player;

import android.media.MediaPlayer;

/** The engine chosen for cloud (streamed) videos. */
public class IjkPlayerManager extends SystemPlayerManager {
    @Override
    public MediaPlayer createPlayer() {
        return super.createPlayer();
    }
}
