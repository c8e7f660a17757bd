/*
 * A certificate-path validation failure that passes its certificate up to MyCertificateException.
 */
package com.talvolin.completeviewnvr.utils;

import java.security.cert.X509Certificate;

public class MyCertPathValidatorException extends MyCertificateException {
    public MyCertPathValidatorException(X509Certificate certificate) {
        super(certificate);
    }
}
