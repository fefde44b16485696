package lt.meltelix.pki.signatures.spi;

import app.briteria.SignatureAlgorithm;

/**
 * Builds signature algorithms that need their encoded parameters, and adapts token signatures to
 * the form JCA expects.
 */
public interface SignatureAlgorithmFactorySpi {

	/**
	 * Resolves an algorithm OID with its DER parameters; an unknown one throws an undeclared
	 * NoSuchAlgorithmException, as SignatureAlgorithm.getOrThrow does.
	 */
	SignatureAlgorithm createAlgorithm(Object context, String oid, byte[] params);

	/**
	 * Converts the signature a token returned for the algorithm into its JCA encoding.
	 */
	byte[] toJcaSignature(SignatureAlgorithm algorithm, byte[] tokenSignature);
}
