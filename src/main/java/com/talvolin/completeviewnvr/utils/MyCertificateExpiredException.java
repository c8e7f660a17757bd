/*
 * An expired-certificate failure that only hands its certificate to MyCertificateException.
 */
package com.talvolin.completeviewnvr.utils;

import java.security.cert.X509Certificate;

public class MyCertificateExpiredException extends MyCertificateException {
    public MyCertificateExpiredException(X509Certificate certificate) {
        super(certificate);
    }
}
