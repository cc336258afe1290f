package com.lenovo.base.lib.net;

import com.lenovo.base.lib.LogHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * An https socket factory for the old HttpClient that names the host in the TLS handshake (SNI)
 * and checks the server's certificate against that host.
 */
public class SNISocketFactory implements LayeredSocketFactory {
    private static final String TAG = "SNISocketFactory";
    private static final X509HostnameVerifier HOSTNAME_VERIFIER = new BrowserCompatHostnameVerifier();

    /**
     * Registers this factory for https on the given client when the URL is an https one.
     */
    public static void enableSNIifRequestHttps(AbstractHttpClient client, String url) {
        if (client == null || url == null) {
            return;
        }
        try {
            URI uri = new URI(url);
            if ("https".equalsIgnoreCase(uri.getScheme())) {
                int port = uri.getPort() > 0 ? uri.getPort() : 443;
                client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", new SNISocketFactory(), port));
            }
        } catch (Exception e) {
            LogHelper.w(TAG, "enableSNI failed for " + url, e);
        }
    }

    private final SSLSocketFactory delegate;

    public SNISocketFactory() {
        this.delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    @Override
    public Socket createSocket() throws IOException {
        return new Socket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
                                HttpParams params) throws IOException {
        Socket plain = sock != null ? sock : createSocket();
        if (localAddress != null || localPort > 0) {
            plain.bind(new java.net.InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        plain.connect(new java.net.InetSocketAddress(host, port), connTimeout);
        plain.setSoTimeout(soTimeout);
        return createSocket(plain, host, port, true);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket ssl = (SSLSocket) delegate.createSocket(socket, host, port, autoClose);
        SSLParameters parameters = ssl.getSSLParameters();
        parameters.setServerNames(java.util.Collections.<javax.net.ssl.SNIServerName>singletonList(
                new javax.net.ssl.SNIHostName(host)));
        ssl.setSSLParameters(parameters);
        ssl.startHandshake();
        HOSTNAME_VERIFIER.verify(host, ssl);
        return ssl;
    }

    @Override
    public boolean isSecure(Socket sock) throws IllegalArgumentException {
        return sock instanceof SSLSocket && !sock.isClosed();
    }
}
