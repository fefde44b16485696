/*
 * Subclasses hand a parsed certificate to the protected constructor and add their own members.
 * Each query below reads through to that certificate, so a wrapper can go to CertLoader or any JCA
 * code that takes an X509Certificate. Because equals and hashCode read through as well, a set that
 * holds the plain certificate also finds its wrapper.
 */
package app.briteria;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X509Certificate that wraps another and hands every call to it, so a subclass can carry
 * extra state wherever a certificate travels. Equality is that of the wrapped certificate, which
 * compares encodings, so a wrapper equals the plain certificate it holds.
 */
@SuppressWarnings("deprecation")
public abstract class CardCertificate extends X509Certificate {

	/**
	 * Assigned once by the constructor and never replaced, so every delegated answer comes from
	 * one certificate.
	 */
	private final X509Certificate certificate;

	/**
	 * The certificate is kept as given, with no copy or re-parse.
	 */
	protected CardCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException { certificate.checkValidity(); }
	/**
	 * When CertLoader.isAcceptable receives a wrapper, this form gets Clock's date rather than the
	 * system time.
	 */
	@Override
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException { certificate.checkValidity(date); }
	@Override
	public int getVersion() { return certificate.getVersion(); }
	@Override
	public BigInteger getSerialNumber() { return certificate.getSerialNumber(); }
	@Override
	public Principal getIssuerDN() { return certificate.getIssuerDN(); }
	/**
	 * CertLoader builds issuer and subject names from the encoding of this principal, so a wrapper
	 * shows the same names as the certificate it holds.
	 */
	@Override
	public X500Principal getIssuerX500Principal() { return certificate.getIssuerX500Principal(); }
	@Override
	public Principal getSubjectDN() { return certificate.getSubjectDN(); }
	@Override
	public X500Principal getSubjectX500Principal() { return certificate.getSubjectX500Principal(); }
	@Override
	public Date getNotBefore() { return certificate.getNotBefore(); }
	@Override
	public Date getNotAfter() { return certificate.getNotAfter(); }
	@Override
	public byte[] getTBSCertificate() throws CertificateEncodingException { return certificate.getTBSCertificate(); }
	@Override
	public byte[] getSignature() { return certificate.getSignature(); }
	@Override
	public String getSigAlgName() { return certificate.getSigAlgName(); }
	@Override
	public String getSigAlgOID() { return certificate.getSigAlgOID(); }
	@Override
	public byte[] getSigAlgParams() { return certificate.getSigAlgParams(); }
	@Override
	public boolean[] getIssuerUniqueID() { return certificate.getIssuerUniqueID(); }
	@Override
	public boolean[] getSubjectUniqueID() { return certificate.getSubjectUniqueID(); }
	/**
	 * Null when the certificate has no key usage extension. CertLoader.isAcceptable reads bits 0
	 * and 1 of this array: digitalSignature and nonRepudiation.
	 */
	@Override
	public boolean[] getKeyUsage() { return certificate.getKeyUsage(); }
	@Override
	public List<String> getExtendedKeyUsage() throws CertificateParsingException { return certificate.getExtendedKeyUsage(); }
	@Override
	public int getBasicConstraints() { return certificate.getBasicConstraints(); }
	@Override
	public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException { return certificate.getSubjectAlternativeNames(); }
	@Override
	public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException { return certificate.getIssuerAlternativeNames(); }
	/**
	 * CertLoader.fingerprint digests this DER, so a wrapper's fingerprint matches that of the
	 * wrapped certificate.
	 */
	@Override
	public byte[] getEncoded() throws CertificateEncodingException { return certificate.getEncoded(); }
	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { certificate.verify(key); }
	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { certificate.verify(key, sigProvider); }
	@Override
	public void verify(PublicKey key, Provider sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException { certificate.verify(key, sigProvider); }
	@Override
	public PublicKey getPublicKey() { return certificate.getPublicKey(); }
	@Override
	public boolean hasUnsupportedCriticalExtension() { return certificate.hasUnsupportedCriticalExtension(); }
	@Override
	public Set<String> getCriticalExtensionOIDs() { return certificate.getCriticalExtensionOIDs(); }
	@Override
	public Set<String> getNonCriticalExtensionOIDs() { return certificate.getNonCriticalExtensionOIDs(); }
	/**
	 * The value arrives inside an OCTET STRING, which CertLoader.decodeOctets removes before
	 * decoding.
	 */
	@Override
	public byte[] getExtensionValue(String oid) { return certificate.getExtensionValue(oid); }

	/**
	 * Certificate.equals compares encodings, and another wrapper's encoding is also read through
	 * here. For example, wrap(c).equals(c) and wrap(c).equals(wrap(c)) are both true.
	 */
	@Override
	public boolean equals(Object other) { return certificate.equals(other); }
	/**
	 * Hashes the wrapped encoding, so it agrees with equals above.
	 */
	@Override
	public int hashCode() { return certificate.hashCode(); }
	/**
	 * Only the wrapped certificate is printed; state added by a subclass does not appear.
	 */
	@Override
	public String toString() { return certificate.toString(); }
}
