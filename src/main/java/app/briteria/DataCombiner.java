package app.briteria;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Builds the DER DigestInfo of RFC 8017 section 9.2, the input of a PKCS#1 v1.5 signature when
 * the signer does not hash.
 */
public final class DataCombiner {

	/**
	 * The longest DigestInfo without its digest: 19 bytes for the SHA-2 and SHA-3 families.
	 */
	public static final int LENGTH_BYTES = 19;

	/**
	 * The whole DigestInfo; the algorithm parameters are NULL, as RFC 8017 writes them.
	 */
	public static byte[] combine(DigestAlgorithm alg, byte[] digest) {
		try {
			return new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(alg.oid), DERNull.INSTANCE), digest).getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * With reserve the DigestInfo ends in outputLength() zero bytes for the caller to fill with the
	 * digest; without it only the prefix before the digest is returned. The digest length fits in
	 * one length byte, so the prefix does not depend on the digest value.
	 */
	public static byte[] combine(DigestAlgorithm alg, boolean reserve) {
		final byte[] info = combine(alg, new byte[alg.outputLength()]);
		return reserve ? info : Arrays.copyOf(info, info.length - alg.outputLength());
	}
}
