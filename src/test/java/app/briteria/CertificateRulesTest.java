package app.briteria;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import lt.meltelix.pki.signatures.spi.SignatureAlgorithmFactorySpi;

/**
 * The certificate rules under the details dialog and the signing list: key usage names, which
 * certificates may sign, extensions that do not decode, the PKCS#1 DigestInfo, the data a raw
 * signer hands the token and the token signature encoding.
 */
class CertificateRulesTest {

	/**
	 * 32777 holds keyAgreement, encipherOnly and decipherOnly, named bit 8 in the second octet.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = ';', value = { "192; Digital Signature (0)|Non-Repudiation (1)", "6; Certificate Signing (5)|CRL Signing (6)",
			"32777; Key Agreement (4)|Encipher Only (7)|Decipher Only (8)" })
	void keyUsageBitsAreNamed(int bits, String names) {
		final String text = CertificateExtensions.CertExtension.create("2.5.29.15", true, new KeyUsage(bits).toASN1Primitive()).toString();
		assertEquals(names, text.replace(Strings.LINE_SEPARATOR, "|"));
	}

	/**
	 * keytool adds no key usage without -ext ku.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = ';', value = { "-ext ku=keyEncipherment,dataEncipherment; false; VALID", "-ext ku=nonRepudiation; true; VALID",
			"-validity 9; true; VALID", "-startdate -3d -validity 1; false; EXPIRED", "-startdate +2d; false; NOT_YET_VALID" })
	void onlyCurrentSigningCertificatesAreAcceptable(String options, boolean acceptable, CertStatus status, @TempDir File dir) throws Exception {
		final X509Certificate cert = certificate(options, dir);
		assertEquals(acceptable, CertLoader.isAcceptable(cert));
		assertEquals(status, CertStatus.statusOf(cert));
	}

	/**
	 * A noncritical extension that does not decode (QC statements holding an INTEGER) is skipped;
	 * one under no known arc decodes as a plain extension.
	 */
	@ParameterizedTest
	@CsvSource({ "1.3.6.1.5.5.7.1.3, 020105, false", "1.2.3.4, 0500, true" })
	void noncriticalExtensionsDecodeOrAreSkipped(String oid, String value, boolean decoded, @TempDir File dir) throws Exception {
		final X509Certificate cert = certificate("-ext " + oid + "=" + value, dir);
		assertEquals(decoded, CertificateExtensions.parseExtension(cert, oid) != null);
	}

	/**
	 * A self-signed certificate that keytool makes with the options.
	 */
	private static X509Certificate certificate(String options, File dir) throws Exception {
		final File store = new File(dir, "keys.p12");
		final String keytool = System.getProperty("java.home") + "/bin/keytool -genkeypair -storepass 123456 -alias a -keyalg EC -dname CN=Test ";
		final ProcessBuilder command = new ProcessBuilder((keytool + options + " -keystore").split(" "));
		command.command().add(store.getPath());
		assertEquals(0, command.inheritIO().start().waitFor());
		return (X509Certificate) KeyStore.getInstance(store, "123456".toCharArray()).getCertificate("a");
	}

	/**
	 * The prefixes of RFC 8017 9.2, note 1.
	 */
	@ParameterizedTest
	@CsvSource({ "SHA_1, 3021300906052b0e03021a05000414", "SHA_224, 302d300d06096086480165030402040500041c",
			"SHA_256, 3031300d060960864801650304020105000420", "SHA_384, 3041300d060960864801650304020205000430",
			"SHA_512, 3051300d060960864801650304020305000440", "RIPEMD160, 3021300906052b2403020105000414" })
	void digestInfoPrefixesTheDigest(DigestAlgorithm alg, String prefix) {
		final String digest = "a5".repeat(alg.outputLength());
		assertArrayEquals(HexFormat.of().parseHex(prefix + digest), DataCombiner.combine(alg, HexFormat.of().parseHex(digest)));
		assertArrayEquals(HexFormat.of().parseHex(prefix + "00".repeat(alg.outputLength())), DataCombiner.combine(alg, true));
	}

	/**
	 * A raw signer gives the token only what was fed since its last signature.
	 */
	@Test
	void rawSignerDataStartsAfreshAfterEachSignature() {
		final MessageDigest raw = new Pkcs11SignatureProvider.ByteCollectingDigest();
		raw.update(new byte[] { 1, 2 });
		raw.digest();
		raw.update(new byte[] { 3 });
		assertArrayEquals(new byte[] { 3 }, raw.digest());
	}

	/**
	 * Tokens give ECDSA and DSA signatures as r||s; what the program makes of them verifies under
	 * the algorithm's JCA name.
	 */
	@ParameterizedTest
	@CsvSource({ "ECDSA_SHA_256, EC, SHA256withECDSAinP1363Format", "ECDSA_PLAIN_SHA_256, EC, SHA256withECDSAinP1363Format",
			"DSA_SHA_256, DSA, SHA256withDSAinP1363Format", "RSA_SHA_256, RSA, SHA256withRSA" })
	void tokenSignaturesBecomeJcaSignatures(SignatureAlgorithm alg, String keyAlgorithm, String tokenAlgorithm) throws Exception {
		final KeyPair keys = KeyPairGenerator.getInstance(keyAlgorithm).generateKeyPair();
		final Signature token = Signature.getInstance(tokenAlgorithm);
		token.initSign(keys.getPrivate());
		token.update(new byte[] { 1 });
		final Signature jca = Signature.getInstance(alg.jcaName);
		jca.initVerify(keys.getPublic());
		jca.update(new byte[] { 1 });
		assertTrue(jca.verify(((SignatureAlgorithmFactorySpi) SignatureAlgorithm.PROVIDER_FACTORY.getProvider(true)).toJcaSignature(alg, token.sign())));
	}
}
