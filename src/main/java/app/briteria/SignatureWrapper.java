/*
 * A thin wrapper over a JCA Signature, taken from the given provider or, when that is null, from
 * the default provider lookup. Callers run initSigning first, then update once per digest, then
 * sign. update is the only step a subclass can replace.
 */
package app.briteria;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;

public class SignatureWrapper {

	protected final Signature s;

	public SignatureWrapper(String algorithm,
	                        Provider provider) throws NoSuchAlgorithmException {
		s = provider != null ? Signature.getInstance(algorithm, provider) : Signature.getInstance(algorithm);
	}

	public void update(DigestValue digest) throws SignatureException {
		s.update(digest.getDigest());
	}

	public final void initSigning(PrivateKey privateKey) throws InvalidKeyException {
		s.initSign(privateKey);
	}

	public final byte[] sign() throws SignatureException {
		return s.sign();
	}

	
}
