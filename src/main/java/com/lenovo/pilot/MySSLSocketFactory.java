package com.lenovo.pilot;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The HttpClient https socket factory over the SSL socket factory of a given SSL context, so the
 * client uses that context's trust and key managers.
 */
class MySSLSocketFactory extends SSLSocketFactory {

    MySSLSocketFactory(javax.net.ssl.SSLSocketFactory factory) {
        super(factory);
    }
}
