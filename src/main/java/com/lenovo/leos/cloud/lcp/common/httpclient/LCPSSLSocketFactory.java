package com.lenovo.leos.cloud.lcp.common.httpclient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * TLS sockets for the engine's HTTP client: the platform's trusted certificates and a strict
 * check that the certificate names the host.
 */
public class LCPSSLSocketFactory implements SchemeLayeredSocketFactory {
    public static final HostnameVerifier STRICT_HOSTNAME_VERIFIER = new StrictHostnameVerifier();

    private final SSLSocketFactory socketFactory;
    private final HostnameVerifier hostnameVerifier;

    public LCPSSLSocketFactory() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{platformTrustManager()}, new SecureRandom());
        this.socketFactory = context.getSocketFactory();
        this.hostnameVerifier = STRICT_HOSTNAME_VERIFIER;
    }

    /**
     * The platform's default X509 trust manager (the system's trusted certificates).
     */
    public static X509TrustManager platformTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new GeneralSecurityException("no X509TrustManager");
    }

    @Override
    public Socket createSocket(HttpParams params) throws IOException {
        return socketFactory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress,
                                InetSocketAddress localAddress, HttpParams params) throws IOException {
        Socket sock = socket != null ? socket : socketFactory.createSocket();
        if (localAddress != null) {
            sock.bind(localAddress);
        }
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        try {
            sock.setSoTimeout(soTimeout);
            sock.connect(remoteAddress, connTimeout);
        } catch (SocketTimeoutException e) {
            throw new ConnectTimeoutException("Connect to " + remoteAddress + " timed out");
        }
        String host = remoteAddress.getHostName();
        SSLSocket ssl;
        if (sock instanceof SSLSocket) {
            ssl = (SSLSocket) sock;
        } else {
            ssl = (SSLSocket) socketFactory.createSocket(sock, host, remoteAddress.getPort(), true);
        }
        verify(ssl, host);
        return ssl;
    }

    @Override
    public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params)
            throws IOException {
        SSLSocket ssl = (SSLSocket) socketFactory.createSocket(socket, target, port, true);
        verify(ssl, target);
        return ssl;
    }

    @Override
    public boolean isSecure(Socket sock) {
        return sock instanceof SSLSocket;
    }

    private void verify(SSLSocket ssl, String host) throws IOException {
        ssl.startHandshake();
        if (!hostnameVerifier.verify(host, ssl.getSession())) {
            ssl.close();
            throw new javax.net.ssl.SSLPeerUnverifiedException("Host name '" + host + "' does not match the certificate");
        }
    }
}
