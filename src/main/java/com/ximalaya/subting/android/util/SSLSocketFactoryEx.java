package com.ximalaya.subting.android.util;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Apache SSLSocketFactory subclass whose sockets come from a TLS SSLContext instead of the factory
 * built from truststore.
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {
	 
    /**
     * The field initializer runs before the constructor body, so getInstance must succeed before
     * init can be called.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");
 
    public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
 
        // default system trust managers validate the server certificate chain
        sslContext.init(null, null, null);
    }
 
    /**
     * Layers TLS over an already-connected socket, for example one opened through a proxy.
     * autoClose decides whether closing the TLS socket also closes the underlying one. The
     * server's certificate must name host, checked by the parent factory's hostname verifier.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
 
    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
