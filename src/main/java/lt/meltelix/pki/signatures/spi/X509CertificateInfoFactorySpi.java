package lt.meltelix.pki.signatures.spi;

import java.security.cert.X509Certificate;

import app.briteria.X509CertificateInfo;

public interface X509CertificateInfoFactorySpi {

	X509CertificateInfo create(X509Certificate certificate);

	/**
	 * The DER of an X.509 certificate; bad input throws IllegalArgumentException.
	 */
	X509CertificateInfo create(byte[] encoded);
}
