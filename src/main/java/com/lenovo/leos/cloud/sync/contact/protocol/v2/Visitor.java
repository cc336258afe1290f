/*
 * Callback given one Bundle per parsed reply entry; most traversals stop when it returns false.
 */
package com.lenovo.leos.cloud.sync.contact.protocol.v2;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

public interface Visitor extends ContactProtocol.Visitor {
	boolean onVisit(Bundle b);
}
