package app.briteria;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Reads certificates and the parts of them that the user sees.
 */
public final class CertLoader {

	/**
	 * Reads one PEM or DER certificate and closes the stream. A null stream, as from a missing
	 * resource, throws CertificateException.
	 */
	public static X509Certificate load(InputStream in) throws CertificateException {
		if (in == null) {
			throw new CertificateException("No certificate data");
		}
		try (in) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} catch (IOException e) {
			throw new CertificateException(e);
		}
	}

	/**
	 * getExtensionValue wraps the extension's DER in an OCTET STRING; this returns what is inside.
	 * A decoding failure throws an undeclared IOException (or IllegalArgumentException for a
	 * value that is no OCTET STRING); null gives null.
	 */
	public static ASN1Primitive decodeOctets(byte[] extensionValue) {
		if (extensionValue == null) {
			return null;
		}
		try {
			return ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(extensionValue).getOctets());
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * A certificate may sign when its key usage is absent or allows digitalSignature or
	 * nonRepudiation, and it is valid at Clock's time.
	 */
	public static boolean isAcceptable(X509Certificate cert) {
		final boolean[] usage = cert.getKeyUsage();
		if (usage != null && !(usage.length > 0 && usage[0] || usage.length > 1 && usage[1])) {
			return false;
		}
		try {
			cert.checkValidity(Clock.currentDate());
			return true;
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			return false;
		}
	}

	static PrincipalInfo loadIssuer(X509Certificate cert) {
		return new DistinguishedName(cert.getIssuerX500Principal());
	}

	static PrincipalInfo loadSubject(X509Certificate cert) {
		return new DistinguishedName(cert.getSubjectX500Principal());
	}

	public static String subjectName(X509Certificate cert) {
		return shortName(cert.getSubjectX500Principal());
	}

	public static String issuerName(X509Certificate cert) {
		return shortName(cert.getIssuerX500Principal());
	}

	public static String subjectValue(X509Certificate cert) {
		return String.join(", ", attributes(cert.getSubjectX500Principal(), "=", true));
	}

	public static String issuerValue(X509Certificate cert) {
		return String.join(", ", attributes(cert.getIssuerX500Principal(), "=", true));
	}

	public static List<String> subjectDetails(X509Certificate cert) {
		return attributes(cert.getSubjectX500Principal(), " = ", false);
	}

	public static List<String> issuerDetails(X509Certificate cert) {
		return attributes(cert.getIssuerX500Principal(), " = ", false);
	}

	/**
	 * The localised key usages followed by the extended key usages; empty when neither extension
	 * is present.
	 */
	public static List<String> purposes(X509Certificate cert) throws CertificateParsingException {
		final List<String> purposes = new ArrayList<>();
		final List keyUsages = CertificateExtensions.KeyUsage.fromBits(cert.getKeyUsage());
		if (keyUsages != null) {
			purposes.addAll(keyUsages);
		}
		final List extendedUsages = CertificateExtensions.ExtendedKeyUsage.fromOids(cert.getExtendedKeyUsage());
		if (extendedUsages != null) {
			purposes.addAll(extendedUsages);
		}
		return purposes;
	}

	/**
	 * True when the QC statements, as CertificateExtensions decodes them, hold the ETSI
	 * QcCompliance statement.
	 */
	public static boolean isQualified(X509Certificate cert) {
		final Element statements = CertificateExtensions.parseExtension(cert, CertificateExtensions.qcStatementsOid);
		return statements instanceof CertificateExtensions.QcStatements && ((CertificateExtensions.QcStatements) statements).qcCompliance;
	}

	/**
	 * Bits of the RSA modulus, the EC field or the DSA prime; -1 for other keys.
	 */
	public static int keyLength(PublicKey key) {
		if (key instanceof RSAKey) {
			return ((RSAKey) key).getModulus().bitLength();
		} else if (key instanceof ECKey) {
			return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
		} else if (key instanceof DSAKey && ((DSAKey) key).getParams() != null) {
			return ((DSAKey) key).getParams().getP().bitLength();
		}
		return -1;
	}

	/**
	 * The digest of the DER encoding; the algorithm is a JCA name in any case, e.g. "sha1". Null
	 * when the digest is unavailable or the certificate cannot be encoded.
	 */
	public static byte[] fingerprint(X509Certificate cert, String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm).digest(cert.getEncoded());
		} catch (NoSuchAlgorithmException | CertificateEncodingException e) {
			return null;
		}
	}

	/**
	 * The most specific common name, or else the whole name.
	 */
	private static String shortName(X500Principal principal) {
		final RDN[] rdns = X500Name.getInstance(principal.getEncoded()).getRDNs();
		for (int i = rdns.length - 1; i >= 0; i--) {
			for (AttributeTypeAndValue atv : rdns[i].getTypesAndValues()) {
				if (BCStyle.CN.equals(atv.getType())) {
					return valueText(atv, false);
				}
			}
		}
		return String.join(", ", attributes(principal, "=", true));
	}

	/**
	 * One "TYPE separator value" entry per attribute, the most specific (last encoded) first, as
	 * the name is usually read. Types without a short name show as OIDs. Escaped values follow RFC
	 * 4514, so they can be joined into one name.
	 */
	private static List<String> attributes(X500Principal principal, String separator, boolean escape) {
		final RDN[] rdns = X500Name.getInstance(principal.getEncoded()).getRDNs();
		final List<String> lines = new ArrayList<>();
		for (int i = rdns.length - 1; i >= 0; i--) {
			for (AttributeTypeAndValue atv : rdns[i].getTypesAndValues()) {
				final String type = BCStyle.INSTANCE.oidToDisplayName(atv.getType());
				lines.add((type != null ? type : atv.getType().getId()) + separator + valueText(atv, escape));
			}
		}
		return lines;
	}

	private static String valueText(AttributeTypeAndValue atv, boolean escape) {
		final ASN1Encodable value = atv.getValue();
		if (!escape && value instanceof ASN1String) {
			return ((ASN1String) value).getString();
		}
		// Non-string values come out as #hex of their encoding.
		return IETFUtils.valueToString(value);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// As in SignatureAlgorithm: parseExtension catches the IOException that escapes undeclared.
		throw (T) thrown;
	}

	private CertLoader() {
	}
}
