/* Stand-in for the GSY video player (com.shuyu.gsyvideoplayer), which no registry serves. */
package com.shuyu.gsyvideoplayer.player;

/** The engine that players started from now on use; the platform player unless set. */
public class PlayerFactory {
    private static Class<? extends IPlayerManager> sPlayManager = SystemPlayerManager.class;

    public static void setPlayManager(Class<? extends IPlayerManager> playManager) {
        sPlayManager = playManager;
    }

    public static IPlayerManager getPlayManager() {
        try {
            return sPlayManager.newInstance();
        } catch (Exception e) {
            return new SystemPlayerManager();
        }
    }
}
