/*
 * Holds a raw contact id with two portrait checksums, one from the server and one from the client,
 * filled in one step by the static build factory.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

import java.io.Serializable;

public class ContactPortrait implements Serializable {
    private static final long serialVersionUID = 8703450881971040900L;

    public Integer rawContactId;
    public String serverAdler;
    public String clientAdler;

    public static ContactPortrait build(Integer rawId, String sAdler, String cAdler) {
        ContactPortrait port = new ContactPortrait();
        port.rawContactId = rawId;
        port.serverAdler = sAdler;
        port.clientAdler = cAdler;

        return port;
    }
}
