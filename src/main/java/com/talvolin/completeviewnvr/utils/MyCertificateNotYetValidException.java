/*
 * A not-yet-valid certificate failure that only hands its certificate to MyCertificateException.
 */
package com.talvolin.completeviewnvr.utils;

import java.security.cert.X509Certificate;

public class MyCertificateNotYetValidException extends MyCertificateException {
    public MyCertificateNotYetValidException(X509Certificate certificate) {
        super(certificate);
    }
}
