package app.briteria;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The message digests that signature algorithms name.
 */
public enum DigestAlgorithm {
	SHA_1("SHA-1", "1.3.14.3.2.26", 20),
	SHA_224("SHA-224", "2.16.840.1.101.3.4.2.4", 28),
	SHA_256("SHA-256", "2.16.840.1.101.3.4.2.1", 32),
	SHA_384("SHA-384", "2.16.840.1.101.3.4.2.2", 48),
	SHA_512("SHA-512", "2.16.840.1.101.3.4.2.3", 64),
	RIPEMD160("RIPEMD160", "RIPEMD-160", "1.3.36.3.2.1", 20),
	SHA3_224("SHA3-224", "2.16.840.1.101.3.4.2.7", 28),
	SHA3_256("SHA3-256", "2.16.840.1.101.3.4.2.8", 32),
	SHA3_384("SHA3-384", "2.16.840.1.101.3.4.2.9", 48),
	SHA3_512("SHA3-512", "2.16.840.1.101.3.4.2.10", 64);

	/**
	 * The JCA MessageDigest name, e.g. SHA-256.
	 */
	public final String digestName;

	/**
	 * The dotted OID. SignatureAlgorithm builds its alias keys on it, so RSASSA-PSS parameters,
	 * which carry the hash OID, resolve without a name table.
	 */
	public final String oid;

	/**
	 * The name shown to the user.
	 */
	public final String name;

	private final int length;

	DigestAlgorithm(String digestName, String oid, int length) {
		this(digestName, digestName, oid, length);
	}

	DigestAlgorithm(String digestName, String name, String oid, int length) {
		this.digestName = digestName;
		this.name = name;
		this.oid = oid;
		this.length = length;
	}

	/**
	 * Output length in bytes.
	 */
	public final int outputLength() {
		return length;
	}

	/**
	 * Tries the installed providers first and falls back to BouncyCastle, which brings RIPEMD160.
	 */
	public final MessageDigest newMessageDigest() throws NoSuchAlgorithmException {
		try {
			return MessageDigest.getInstance(digestName);
		} catch (NoSuchAlgorithmException e) {
			return MessageDigest.getInstance(digestName, BcProvider.getProvider());
		}
	}
}
