/*
 * Passes each certificate and OID straight to CertificateExtensions.parseExtension and returns its
 * result unchanged.
 */
package app.briteria;

import java.security.cert.X509Certificate;

import lt.meltelix.pki.signatures.spi.X509ExtensionFactorySpi;

/**
 * The registered X509ExtensionFactorySpi, decoding through CertificateExtensions.
 */
public final class ExtensionFactory implements X509ExtensionFactorySpi {

	@Override
	public final Element create(X509Certificate certificate, String oid) {
		return CertificateExtensions.parseExtension(certificate, oid);
	}
}
