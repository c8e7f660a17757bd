// Part of the stand-in for the NVR server (see NvrStub), not the real product.
package nvrstub;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Self-signed certificates made in memory once per JVM: one for the host the app dials
 * (localhost, 127.0.0.1), one with a wrong name and one for localhost that has expired.
 */
final class Tls {
	private static final long DAY = 24L * 3600 * 1000;
	private static SSLServerSocketFactory[] factories;

	private Tls() {
	}

	/** @return the good, wrong-name and expired socket factories, in that order. */
	static synchronized SSLServerSocketFactory[] factories() throws Exception {
		if (factories == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair keys = generator.generateKeyPair();
			long now = System.currentTimeMillis();
			factories = new SSLServerSocketFactory[] {
				factory(keys, certificate(keys, "localhost", now - DAY, now + 3650 * DAY)),
				factory(keys, certificate(keys, "wrong-name.invalid", now - DAY, now + 3650 * DAY)),
				factory(keys, certificate(keys, "localhost", now - 730 * DAY, now - 365 * DAY)) };
		}
		return factories;
	}

	private static X509Certificate certificate(KeyPair keys, String host, long from, long to) throws Exception {
		X500Name name = new X500Name("CN=" + host + ",O=NVR stand-in");
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(new SecureRandom().nextInt() & 0x7fffffff), new Date(from), new Date(to), name, keys.getPublic());
		GeneralName[] alt = "localhost".equals(host)
				? new GeneralName[] { new GeneralName(GeneralName.dNSName, host), new GeneralName(GeneralName.dNSName, "127.0.0.1"),
					new GeneralName(GeneralName.iPAddress, "127.0.0.1") }
				: new GeneralName[] { new GeneralName(GeneralName.dNSName, host) };
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(alt));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	private static SSLServerSocketFactory factory(KeyPair keys, X509Certificate certificate) throws Exception {
		char[] password = "stand-in".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("server", keys.getPrivate(), password, new Certificate[] { certificate });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context.getServerSocketFactory();
	}
}
