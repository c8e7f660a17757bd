/*
 * A common-name mismatch failure that only hands its certificate to MyCertificateException.
 */
package com.talvolin.completeviewnvr.utils;

import java.security.cert.X509Certificate;

public class MyCertificateInvalidCommonNameException extends MyCertificateException {
    public MyCertificateInvalidCommonNameException(X509Certificate certificate) {
        super(certificate);
    }
}
