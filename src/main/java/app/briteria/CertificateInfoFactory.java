/*
 * Both entry points end in a CachedCertificate; the byte form gets there only after CertLoader
 * parses it.
 */
package app.briteria;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import lt.meltelix.pki.signatures.spi.X509CertificateInfoFactorySpi;

/**
 * The registered X509CertificateInfoFactorySpi: every certificate becomes a CachedCertificate.
 */
public final class CertificateInfoFactory implements X509CertificateInfoFactorySpi {

	@Override
	public final X509CertificateInfo create(X509Certificate certificate) {
		return new CachedCertificate(certificate);
	}

	@Override
	public final X509CertificateInfo create(byte[] encoded) {
		try {
			return create(CertLoader.load(new ByteArrayInputStream(encoded)));
		} catch (CertificateException e) {
			// The interface promises IllegalArgumentException for bad input, so the checked parse
			// failure becomes its cause.
			throw new IllegalArgumentException(e);
		}
	}
}
