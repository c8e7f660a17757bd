/*
 * Base of the certificate exceptions here; it holds the rejected X509Certificate for handlers to
 * read back through getCertificate, and leaves the message unset.
 */
package com.talvolin.completeviewnvr.utils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class MyCertificateException extends CertificateException {
    protected X509Certificate _certificate;

    public MyCertificateException(X509Certificate certificate) {
      _certificate = certificate;
    }

    public X509Certificate getCertificate() { return _certificate; }
}
