/*
 * A SignatureWrapper variant that feeds the signature DataCombiner's combination of the digest's
 * algorithm and its bytes instead of the bare digest.
 */
package app.briteria;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SignatureException;

public final class CombiningSignatureWrapper extends SignatureWrapper {
	
	public CombiningSignatureWrapper(String algorithm,
	                                 Provider provider) throws NoSuchAlgorithmException {
		super(algorithm, provider);
	}

	@Override
	public final void update(DigestValue digest) throws SignatureException {
		s.update(DataCombiner.combine(digest.algorithm, digest.getDigest()));
	}
}
