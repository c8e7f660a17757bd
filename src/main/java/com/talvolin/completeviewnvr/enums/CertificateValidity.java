/*
 * Possible outcomes of checking a server certificate, including expiry and name mismatch.
 */
package com.talvolin.completeviewnvr.enums;

public enum CertificateValidity {Unknown, Trusted, Untrusted, ValidityPeriodNotBegun, ValidityPeriodExpired, InvalidCommonName}
