package com.syteza.cloudservice.sync.common;

/**
 * State of the cloud album service as observers see it; observers receive the ordinal.
 */
public enum LPCSStat {
    STATE_INIT,
    STATE_LOGINED,
    STATE_SYNCING,
    STATE_NET_BROKEN,
    STATE_NO_SPACE,
    STATE_AUTO_SYNC_CLOSE,
    STATE_SECURITY,
}
