/*
 * Builds the key store once in the constructor and turns it into a PKIX trust manager on request.
 * A fingerprint mismatch throws IllegalArgumentException out of the constructor, while security
 * and I/O errors are wrapped in RuntimeException. As a result, an instance either holds all five
 * roots, plus the optional file, or is not created. createTrustManager returns the first
 * X509ExtendedTrustManager that a PKIX factory yields for the store.
 */
package app.briteria;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * In-memory trust store holding the bundled root certificates, each checked against a pinned
 * SHA-256 fingerprint before it is added, and the certificate file that signa.trust names.
 */
final class TrustAnchors {
    static TrustAnchors instance;
    private final KeyStore trustStore;

    TrustAnchors() {
        try {
            this.trustStore = KeyStore.getInstance("jks");
            // Loading with nulls creates an empty store. A KeyStore must be loaded before
            // setCertificateEntry, or that call throws KeyStoreException.
            this.trustStore.load(null, null);
            // One digest serves every pin; digest() resets it after each hash, so one fingerprint
            // never affects the next.
            MessageDigest digest = DigestAlgorithm.SHA_256.newMessageDigest();

            this.addPinnedCertificate("DigiCertGlobalRootCA", "Q0ig6URMeMsmXgWNXolEtNhPlmK9Jtslf4k0pEPHAWE=", digest);
            this.addPinnedCertificate("DigiCertGlobalRootG2", "yzqZd2Cx2nKVz97JiyM10pm/g67QaPLT6egAoioty36=", digest);
            this.addPinnedCertificate("DigiCertGlobalRootG3", "Ma8iOLmAOOuBWFKanIIWIxp+FcrGXfpy+Wnafj6mYuQ=", digest);
            this.addPinnedCertificate("DigiCertTLSECCP384RootG5", "AY1K4ShsYg+Xu9BawgIRnyG9BJzmA+uWtACKQdbIItQ=", digest);
            this.addPinnedCertificate("DigiCertTLSRSA4096RootG5", "NxnE5QIjo6EnemlW7JNsnMndOdqKQL9RuOXg747WgNF=", digest);
            // A certificate file named by the signa.trust property is trusted beside the roots.
            String trustFile = System.getProperty("signa.trust");
            if (trustFile != null) {
                try (InputStream in = new FileInputStream(trustFile)) {
                    // A fixed alias means only one extra certificate. Open or read failures end up
                    // wrapped in RuntimeException by the outer catch.
                    this.trustStore.setCertificateEntry("signa.trust", CertLoader.load(in));
                }
            }

        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    final X509ExtendedTrustManager createTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
            factory.init(this.trustStore);
            // Returns the first manager of the extended type; if the factory yields none,
            // IllegalStateException is thrown.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509ExtendedTrustManager) {
                    return (X509ExtendedTrustManager) manager;
                }
            }

            throw new IllegalStateException("No suitable trust manager found");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private void addPinnedCertificate(String alias, String expectedFingerprint, MessageDigest digest) throws KeyStoreException, CertificateException {
        // The resource path is absolute from the classpath root: alias X is read from
        // /certs/X.crt.
        X509Certificate certificate = CertLoader.load(this.getClass().getResourceAsStream("/certs/" + alias + ".crt"));
        // Compares encoded strings. A null fingerprint, from an encoding failure, never matches,
        // so it also leads to the exception.
        if (expectedFingerprint.equals(fingerprint(certificate, digest))) {
            this.trustStore.setCertificateEntry(alias, certificate);
        } else {
            // The constructor's catch does not cover IllegalArgumentException, so it reaches the
            // caller unwrapped.
            throw new IllegalArgumentException();
        }
    }

    private static String fingerprint(X509Certificate cert, MessageDigest digest) {
        try {
            // Hashes the certificate's DER encoding and encodes it with Strings.toBase64, so it
            // can be compared with the pinned strings.
            return Strings.toBase64(digest.digest(cert.getEncoded()));
        } catch (CertificateEncodingException e) {
            return null;
        }
    }
}
