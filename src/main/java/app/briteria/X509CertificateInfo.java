/*
 * Wraps an X509Certificate, keeps its validity bounds as Instants and passes the X509Extension
 * queries straight to it. Subclasses supply the issuer and subject views. fromCertificate and
 * fromEncoded build instances through the X509CertificateInfoFactorySpi that the ProviderLoader
 * supplies. Equality compares serial number, start of validity and the full DER encoding, and
 * writeTo emits that same encoding.
 */
package app.briteria;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import lt.meltelix.pki.signatures.spi.X509CertificateInfoFactorySpi;

/**
 * Extracts core info about discovered X.509 certificate.
 */
public abstract class X509CertificateInfo implements Encodable, X509Extension {

	private static final ProviderLoader factory = new ProviderLoader(X509CertificateInfoFactorySpi.class);

	protected final X509Certificate certificate;
	private final Instant notBefore, notAfter;

	public X509CertificateInfo(X509Certificate x509) {
		// Rejects null here, before the validity dates are read from the certificate.
		certificate = Objects.requireNonNull(x509);
		notBefore = x509.getNotBefore().toInstant();
		notAfter  = x509.getNotAfter( ).toInstant();
	}

	public final X509Certificate getCertificate() {
		return certificate;
	}

	@Override
	public        boolean         hasUnsupportedCriticalExtension() { return                  certificate.hasUnsupportedCriticalExtension();  }
	@Override
	public        Set<String>          getCriticalExtensionOIDs() { return                  certificate.getCriticalExtensionOIDs();  }
	@Override
	public        Set<String>       getNonCriticalExtensionOIDs() { return                  certificate.getNonCriticalExtensionOIDs();  }
	@Override
	public        byte[]               getExtensionValue(String oid) { return                  certificate.getExtensionValue(oid);  }

	public abstract PrincipalInfo getIssuer();

	public abstract PrincipalInfo getSubject();

	/**
	 * Builds a new SignatureAlgorithm from the certificate's OID and parameters on every call.
	 */
	public final SignatureAlgorithm getSignatureAlgorithm() {
		return SignatureAlgorithm.create(certificate.getSigAlgOID(), certificate.getSigAlgParams());
	}

    public final boolean isCertificateAuthority() {
    	// getBasicConstraints returns -1 for a non-CA certificate and the path length limit (0 or
    	// more, or Integer.MAX_VALUE if unlimited) for a CA, so any non-negative value means CA.
    	return certificate.getBasicConstraints() >= 0;
	}

	@Override
	public final void writeTo(OutputStream os) throws IOException {
		try {
			// Writes the DER form; an encoding failure is wrapped in an unchecked RuntimeException
			// rather than reported as IOException.
			os.write(certificate.getEncoded());
		} catch (CertificateEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final boolean equals(Object rhs) {
		if (this == rhs) return true;
		if (!(rhs instanceof X509CertificateInfo)) return false;
		final X509CertificateInfo other = (X509CertificateInfo) rhs;
		// Two infos wrapping matching certificates are equal, whatever their concrete subclasses.
		return certificatesEqual(certificate, other.certificate);
	}

	@Override
	public final int hashCode() {
		// Uses only the serial and notBefore, which equals also requires to match, so equal infos
		// always hash alike.
		return certificate.getSerialNumber().hashCode() * 31 + notBefore.hashCode();
	}

	@Override
	public String toString() {
		// Output has the form
		// X509CertificateInfo[subject=[...],issuer=[...],ca=false,notBefore=...,notAfter=...],
		// with the names taken from the subclass principals.
		return new StringBuilder("X509CertificateInfo[subject=[").append(getSubject().getName()).append("],issuer=[").append(getIssuer().getName()).append("],ca=").append(isCertificateAuthority()).append(",notBefore=").append(notBefore).append(",notAfter=").append(notAfter).append(']').toString();
	}

	private static boolean certificatesEqual(X509Certificate lhs, X509Certificate rhs) {
		// Serial number and notBefore are compared first, so the full encodings are compared only
		// when both match. A failure to encode either certificate makes them unequal.
		if (lhs == rhs) {
			return true;
		} else try {
			//noinspection RedundantIfStatement
			if (   lhs.getSerialNumber().equals(rhs.getSerialNumber())
				&& lhs.getNotBefore().equals(rhs.getNotBefore())
				 && Arrays.equals(lhs.getEncoded(), rhs.getEncoded())) {
				return true;
			} else return false;
		} catch (CertificateEncodingException e) {
			return false;
		}
	}

	/**
	 Creates certificate info through the loaded factory provider.
	 @param certificate  X.509v3
	 */
	public static X509CertificateInfo fromCertificate(X509Certificate certificate) {
		return ((X509CertificateInfoFactorySpi) factory.getProvider(true)).create(certificate);
	}

	/**
	 Creates certificate info through the loaded factory provider.
	 @param encoded  X.509v3
	 */
	public static X509CertificateInfo fromEncoded(byte[] encoded) {
		return ((X509CertificateInfoFactorySpi) factory.getProvider(true)).create(encoded);
	}
}
