package app.briteria;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import lt.meltelix.pki.signatures.spi.SignatureAlgorithmFactorySpi;

/**
 * The registered SignatureAlgorithmFactorySpi.
 */
public final class SignatureAlgorithmFactory implements SignatureAlgorithmFactorySpi {

	/**
	 * RSASSA-PSS resolves from its hash and mask generation function (absent fields default to
	 * SHA-1 and MGF1 with SHA-1). SignatureAlgorithm only knows MGF1 over the message digest, so
	 * another MGF gives null. Other OIDs ignore their parameters.
	 */
	@Override
	public final SignatureAlgorithm createAlgorithm(Object context, String oid, byte[] params) {
		if (!PKCSObjectIdentifiers.id_RSASSA_PSS.getId().equals(oid)) {
			return SignatureAlgorithm.getOrThrow(oid);
		}
		final RSASSAPSSparams pss = RSASSAPSSparams.getInstance(params);
		final String hashOid = pss.getHashAlgorithm().getAlgorithm().getId();
		final AlgorithmIdentifier mgf = pss.getMaskGenAlgorithm();
		final AlgorithmIdentifier mgfHash = AlgorithmIdentifier.getInstance(mgf.getParameters());
		if (!PKCSObjectIdentifiers.id_mgf1.equals(mgf.getAlgorithm()) || mgfHash == null || !hashOid.equals(mgfHash.getAlgorithm().getId())) {
			return null;
		}
		// DigestAlgorithm.oid is the digest OID, so the hash OID names the digest here.
		return SignatureAlgorithm.fromParts(hashOid, oid, mgf.getAlgorithm().getId());
	}

	/**
	 * PKCS#11 tokens return ECDSA and DSA signatures as r||s, while JCA names without the P1363
	 * format expect a DER SEQUENCE of two INTEGERs. RSA signatures pass unchanged.
	 */
	@Override
	public final byte[] toJcaSignature(SignatureAlgorithm algorithm, byte[] tokenSignature) {
		if (algorithm.keyAlgorithm != KeyAlgorithm.RSA && !"P1363".equals(algorithm.parameters)) {
			return SignatureDerEncoder.toDerSignature(tokenSignature);
		}
		return tokenSignature;
	}
}
