package com.lenovo.leos.cloud.lcp.common.httpclient;

import java.net.URI;

/**
 * Rolls over servers given by their base address, keeping only scheme and host (and port):
 * "https://storage.example/v2/" rolls as "https://storage.example".
 */
public class HostURIRoller extends URIRoller.DefaultURIRoller {
    private static final long serialVersionUID = 1L;

    public HostURIRoller(String... servers) {
        super(hostsOf(servers));
    }

    private static String[] hostsOf(String[] servers) {
        if (servers == null) {
            return null;
        }
        String[] hosts = new String[servers.length];
        for (int i = 0; i < servers.length; i++) {
            String s = servers[i];
            try {
                URI uri = URI.create(s);
                hosts[i] = uri.getScheme() != null && uri.getRawAuthority() != null
                        ? uri.getScheme() + "://" + uri.getRawAuthority() : s;
            } catch (IllegalArgumentException e) {
                hosts[i] = s;
            }
        }
        return hosts;
    }
}
