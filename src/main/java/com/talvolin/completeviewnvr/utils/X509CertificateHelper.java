package com.talvolin.completeviewnvr.utils;

import android.content.res.Resources;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.enums.CertificateValidity;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Stateless static helpers for checking X.509 certificates.
 */
public class X509CertificateHelper {
	
	/**
	 * Extract the subject common name from the certificate.
	 * @param certificate certificate to read
	 * @return the subject common name, or an empty string if none is found
	 */
	static public String getSubjectCommonName(X509Certificate certificate) {
		try{
			JcaX509CertificateHolder certHolder = new JcaX509CertificateHolder( certificate );
			X500Name x500name = certHolder.getSubject();
			// If the subject holds several common names, only the first is returned.
			RDN[] rdn = x500name.getRDNs( BCStyle.CN );
			if( rdn.length > 0 )
			{
				return( IETFUtils.valueToString( rdn[0].getFirst().getValue() ) );
			}
		} catch( CertificateEncodingException cee )	{
			// Fall Through - continue
		}
		return "";
	}
	
	/**
	 * Helper method to compare certificate validity range with given date.
	 * @param certificate certificate whose validity range is used
	 * @param compareDate date to compare
	 * @return -1 if before validity range, 1 if after validity range, 0 if within validity range
	 */
	static public int compareCertificateValidityPeriodToDate(X509Certificate certificate, Date compareDate) {
		int rv = 0; // Within validity range
		
		Date validBeginDate = certificate.getNotBefore();
		Date validFinishDate = certificate.getNotAfter();
		
		// before and after are strict, so a date equal to notBefore or notAfter counts as within
		// the range and returns 0.
		if(compareDate.before(validBeginDate)){
			rv = -1;
		} else if(compareDate.after(validFinishDate)) {
			rv = 1;
		}
		
		return rv;
	}
	
	static public String getCertificateValidityErrorString(Resources res, CertificateValidity certificateValidity){
		int stringId = 0;
		// A null value throws NullPointerException here. Any constant not listed maps to the
		// unknown error text.
		switch (certificateValidity) {
			case ValidityPeriodNotBegun: stringId = R.string.certificate_period_not_begun; break;
			case ValidityPeriodExpired: stringId = R.string.certificate_period_expired; break;
			case InvalidCommonName: stringId = R.string.certificate_invalid_common_name; break;
			default: stringId = R.string.unknown_error;			
		}
		
		return res.getString(stringId);
	}
}
