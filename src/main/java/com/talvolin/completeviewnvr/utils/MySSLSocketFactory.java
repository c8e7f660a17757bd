package com.talvolin.completeviewnvr.utils;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An httpclient socket factory whose sockets come from the given SSLContext, so they are checked
 * by that context's trust managers. The base class keeps its own hostname verifier.
 */
public class MySSLSocketFactory extends SSLSocketFactory {
	private final SSLContext sslContext;

	public MySSLSocketFactory(SSLContext sslContext)
		throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		// The base class's own context is never used, since both socket methods are overridden.
		super((KeyStore)null);
		this.sslContext = sslContext;
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
		throws IOException, UnknownHostException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
