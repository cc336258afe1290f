/* Stand-in for the self-update SDK (SUS; not served by any registry): what an update does. */
package com.lenovo.lps.sus.event;

public enum UpdateAction {
    UPDATEACTION_NORMAL, UPDATEACTION_NEWVERPROMPT
}
