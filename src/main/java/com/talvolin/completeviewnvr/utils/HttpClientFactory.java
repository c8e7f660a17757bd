/*
 * Builds Apache HttpClient instances with optional connect and read timeouts, plus an HTTPS
 * variant. The HTTPS variant starts from the plain client, builds a TLS context around an
 * HTTPSTrustManager backed by the given key store, and registers that scheme on the client's
 * connection manager. It then wraps the same manager and params in a new DefaultHttpClient.
 */
package com.talvolin.completeviewnvr.utils;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory
{
    public static HttpClient getInstance()
    {
        // Passing -1 for both leaves the timeouts unset, so the library defaults apply.
        return getInstance(-1, -1);
    }

    public static HttpClient getSecureInstance(String hostname, int port, KeyStore trustedCertificates)
    {
        return getSecureInstance(hostname, port, trustedCertificates, -1, -1);
    }

    /**
     * Only values above -1 are applied, so -1 means "not set"; both are in milliseconds.
     */
    public static HttpClient getInstance(int connectionTimeout, int dataTimeout)
    {
        HttpParams httpParameters = new BasicHttpParams();

        // Set the timeout in milliseconds until a connection is established.
        if (connectionTimeout > -1)
            HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout);

        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        if (dataTimeout > -1)
            HttpConnectionParams.setSoTimeout(httpParameters, dataTimeout);

        return new DefaultHttpClient(httpParameters);
    }

    public static HttpClient getSecureInstance(String hostname, int port, KeyStore trustedCertificates,
            int connectionTimeout, int dataTimeout)
    {
        HttpClient client = getInstance(connectionTimeout, dataTimeout);
        DefaultHttpClient secureClient = null;

        X509TrustManager trusted;
        HTTPSTrustManager trustManager;
        try
        {
            // Create a custom TrustManager populated with the given trusted certificates.
            TrustManagerFactory customTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust anchors come from the given key store, and the first trust manager the factory
            // returns is used as the user trust.
            customTmf.init(trustedCertificates);
            trusted = (X509TrustManager) customTmf.getTrustManagers()[0];
            // Accepts the server when the system store or this key store trusts the chain, after
            // the hostname and validity-period checks.
            trustManager = new HTTPSTrustManager(trusted, hostname);

            SSLContext ctx = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered; the null random
            // source selects the default one.
            ctx.init(null, new TrustManager[] { trustManager }, null);
            SSLSocketFactory ssf = new MySSLSocketFactory(ctx);

            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            // Registered under the scheme name "HTTPS" with the caller's port, reusing the
            // connection manager of the plain client.
            sr.register(new Scheme("HTTPS", ssf, port));
            secureClient = new DefaultHttpClient(ccm, client.getParams());
        }
        catch (Exception e)
        {
            // Ignore - null is returned on failure.
        }

        // Null when any step above throws, so callers must check the result before use.
        return secureClient;

    }
}
