package com.talvolin.completeviewnvr.utils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

/**
 * A trust manager that accepts a server trusted by either the system trust store or the user specified trust store.
 */
public class HTTPSTrustManager implements X509TrustManager {

    private final X509TrustManager userTrust;
    private final X509TrustManager defaultTrust;
    private final String hostname;

    /**
     * The leaf certificate must match this hostname in addition to passing one of the two trust
     * managers.
     */
    public HTTPSTrustManager(X509TrustManager userTrust, String hostname)
            throws NoSuchAlgorithmException, KeyStoreException {
        this.userTrust = userTrust;
        this.hostname = hostname;

        // Use the system default for retrieving the default trust manager.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store selects the default trust store.
        tmf.init((KeyStore) null);
        // Only the first trust manager from the factory is used; the cast fails if it is not an
        // X509TrustManager.
        defaultTrust = (X509TrustManager) tmf.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

    }

    /**
     * The checks run in this order and the first failure is thrown, so a certificate that has the
     * wrong name and has also expired reports the name error. An empty array throws before any
     * check.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        // Each check throws its own exception type. This allows the caller to more easily differentiate
        // between a common name validation error and other more generic errors.
        X509Certificate leaf = certificates[0];
        verifyHostname(leaf);
        validatePeriod(leaf);
        validateChain(certificates, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // combine certificates from both default trust and user trust
        X509Certificate[] defaultIssuers = defaultTrust.getAcceptedIssuers();
        X509Certificate[] userIssuers = userTrust.getAcceptedIssuers();
        Collection<X509Certificate> issuers = new ArrayList<>();
        issuers.addAll(Arrays.asList(defaultIssuers));
        issuers.addAll(Arrays.asList(userIssuers));
        // The default issuers come first and duplicates are kept.
        return issuers.toArray(new X509Certificate[0]);
    }

    private void verifyHostname(X509Certificate certificate) throws CertificateException {
        BrowserCompatHostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();
        try {
            hostnameVerifier.verify(hostname, certificate);
        } catch (SSLException e) {
            // The verifier's SSLException is replaced, so its message is not passed on.
            throw new MyCertificateInvalidCommonNameException(certificate);
        }
    }

    private void validatePeriod(X509Certificate certificate) throws CertificateException {
        // The validity period is checked before the chain so that a date problem
        // is reported with its own exception rather than as a trust error.
        Date now = new Date();
        // A negative result means not yet valid, a positive one means expired, and zero means
        // within the validity period.
        int validityPeriodComparison = X509CertificateHelper.compareCertificateValidityPeriodToDate(certificate, now);

        // Check validity period of certificate.
        if (validityPeriodComparison < 0) {

            // Certificate hasn't gone into effect yet.
            throw new MyCertificateNotYetValidException(certificate);
        } else if (validityPeriodComparison > 0) {
            // Certificate has expired.
            throw new MyCertificateExpiredException(certificate);
        }
    }

    /**
     * A failure from the default trust manager is discarded. Only the user trust manager's error
     * reaches the caller.
     */
    private void validateChain(X509Certificate[] certificates, String authType) throws CertificateException {
        // Catch the trust manager's exception and throw our own exception to allow
        // the caller to differentiate between different trust manager errors.
        // If the certificate is trusted against either system root CAs or it has
        // been manually trusted by the user, trust it.
        try {
            // Try the system default's first. This will throw an exception if the certificate chain is untrusted.
            defaultTrust.checkServerTrusted(certificates, authType);
        } catch (CertificateException e) {

            try {
                // If the system cannot validate it, try the user trust. This will also throw an exception
                // if the user certificate chain is untrusted.
                // If this passes, then the user has manually trusted the server.
                userTrust.checkServerTrusted(certificates, authType);
            } catch (CertificateException innerEx) {

                // Only path-validation causes are wrapped; any other failure is rethrown
                // unchanged.
                if (innerEx.getCause() instanceof CertPathValidatorException) {

                    // Problem with certificate chain - Signature or path validation problem.
                    X509Certificate leaf = certificates[0];
                    throw new MyCertPathValidatorException(leaf);
                } else {
                    throw innerEx;
                }
            }
        }
    }
}
