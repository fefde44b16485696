package lt.meltelix.pki.signatures.spi;

import java.security.cert.X509Certificate;

import app.briteria.Element;

public interface X509ExtensionFactorySpi {

	/**
	 * The decoded extension, or null when the certificate lacks it.
	 */
	Element create(X509Certificate certificate, String oid);
}
