/*
 * Registers JCA signature services that hash, or just collect, the input in software and have a
 * token-held private key sign the result. Each ServiceEntry maps an algorithm name to a Signer. A
 * Signer accepts only TokenManager.TokenPrivateKey keys of the matching key algorithm and feeds
 * updates into a MessageDigest. At engineSign it builds the bytes to sign, has the token sign
 * them, and converts the output to the JCA form. Verification and parameter calls throw
 * UnsupportedOperationException.
 */
package app.briteria;

import java.io.ByteArrayOutputStream;
import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import lt.meltelix.pki.signatures.spi.SignatureAlgorithmFactorySpi;

/**
 * JCA Security Provider implementation that delegates all signature operations to a hardware token.
 */
public final class Pkcs11SignatureProvider extends Provider {

    /**
     * The constructor is private, so this instance is the only one and registers its services
     * once.
     */
    public static final Pkcs11SignatureProvider INSTANCE = new Pkcs11SignatureProvider();

    private Pkcs11SignatureProvider() {
        super("PKCS#11", 1.1, "JCA/JCE PKCS#11 provider");
        // These three raw-data services are named NONEwith plus the key name, for example
        // NONEwithRSA when keyName is RSA. Their digest is null, so the caller's bytes are signed
        // as given. The loop below adds each algorithm under its jcaName with its own digest.
        putService(new Pkcs11SignatureProvider.ServiceEntry(SignatureAlgorithm.RSA_SHA_1, true));
        putService(new Pkcs11SignatureProvider.ServiceEntry(SignatureAlgorithm.DSA_SHA_1, true));
        putService(new Pkcs11SignatureProvider.ServiceEntry(SignatureAlgorithm.ECDSA_SHA_1, true));
        for (SignatureAlgorithm algorithm : SignatureAlgorithm.values()) {
            this.putService(new Pkcs11SignatureProvider.ServiceEntry(algorithm));
        }
    }

    final class ServiceEntry extends Service {
        private final SignatureAlgorithm algorithm;
        private final DigestAlgorithm digest;

        private ServiceEntry(SignatureAlgorithm algorithm) {
            this(algorithm, false);
        }

        private ServiceEntry(SignatureAlgorithm algorithm, boolean rawData) {
            // The class name is Signer's, but newInstance is overridden below, so the provider
            // never has to reach Signer's private constructor by reflection.
            super(Pkcs11SignatureProvider.this, "Signature", rawData ? "NONEwith" + algorithm.keyName : algorithm.jcaName, Signer.class.getName(), null, null);
            this.algorithm = algorithm;
            // A null digest makes Signer use ByteCollectingDigest instead of a hash.
            this.digest = rawData ? null : this.algorithm.digest;
        }

        @Override
        public final Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            return new Signer(this.algorithm, this.digest);
        }
    }

    /**
     * A pass-through MessageDigest that returns exactly the bytes fed to it. It lets Signer use
     * one code path for hashed and raw input.
     */
    static final class ByteCollectingDigest extends MessageDigest {

        private ByteArrayOutputStream buffer;

        ByteCollectingDigest() {
            super("NONE");
            // The initial capacity is only a size hint (largest digest plus
            // DataCombiner.LENGTH_BYTES); the buffer grows for longer input.
            this.buffer = new ByteArrayOutputStream(DigestAlgorithm.SHA_512.outputLength() + DataCombiner.LENGTH_BYTES);
        }

        protected final void engineUpdate(byte input) {
            this.buffer.write(input);
        }

        protected final void engineUpdate(byte[] input, int offset, int length) {
            this.buffer.write(input, offset, length);
        }

        protected final byte[] engineDigest() {
            final byte[] data = this.buffer.toByteArray();
            // Clearing after reading matches MessageDigest.digest, which resets, so the next
            // signature starts empty.
            this.buffer.reset();
            return data;
        }

        protected final void engineReset() {
            this.buffer.reset();
        }
    }

    static final class Signer extends SignatureSpi {
        private final SignatureAlgorithm algorithm;
        private final DigestAlgorithm digest;
        private final MessageDigest messageDigest;
        private TokenManager.TokenPrivateKey signingKey;

        private Signer(SignatureAlgorithm algorithm, DigestAlgorithm digest) throws NoSuchAlgorithmException {
            this.algorithm = algorithm;
            this.digest = digest;
            this.messageDigest = digest != null ? digest.newMessageDigest() : new ByteCollectingDigest();
        }

        protected final void engineInitVerify(PublicKey publicKey) {
            throw new UnsupportedOperationException();
        }

        protected final void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            // A key whose getAlgorithm differs from keyAlgorithm.name(), or a key that does not
            // come from the token, is rejected with InvalidKeyException.
            if (privateKey instanceof TokenManager.TokenPrivateKey && this.algorithm.keyAlgorithm.name().equals(privateKey.getAlgorithm())) {
                this.signingKey = (TokenManager.TokenPrivateKey) privateKey;
                // Discards input left from an earlier use, so a re-initialized Signer starts
                // fresh.
                this.messageDigest.reset();
            } else {
                throw new InvalidKeyException("Wrong key: " + privateKey);
            }
        }

        protected final void engineUpdate(byte input) {
            this.messageDigest.update(input);
        }

        protected final void engineUpdate(byte[] input, int offset, int length) {
            this.messageDigest.update(input, offset, length);
        }

        protected final byte[] engineSign() throws SignatureException {
            byte[] data;
            // Only RSA with a digest goes through DataCombiner. Raw services and other key
            // algorithms sign the digest output (or the collected bytes) as is.
            if (this.digest != null && this.algorithm.keyAlgorithm == KeyAlgorithm.RSA) {
                data = DataCombiner.combine(this.digest, true);
                int digestLength = this.digest.outputLength();

                try {
                    // digest(buf, offset, len) writes the hash into the buffer and resets the
                    // digest. For a 32-byte hash and a buffer of n bytes, the hash fills bytes
                    // n-32 to n-1, leaving the bytes combine placed before them. DigestException
                    // arises if len is shorter than the hash.
                    this.messageDigest.digest(data, data.length - digestLength, digestLength);
                } catch (DigestException e) {
                    throw new SignatureException(e);
                }
            } else {
                data = this.messageDigest.digest();
            }

            byte[] signature = this.signingKey.sign(data);
            // getProvider(true) throws UnsupportedOperationException when no
            // SignatureAlgorithmFactorySpi is registered.
            return ((SignatureAlgorithmFactorySpi) SignatureAlgorithm.PROVIDER_FACTORY.getProvider(true)).toJcaSignature(this.algorithm, signature);
        }

        protected final boolean engineVerify(byte[] signature) {
            throw new UnsupportedOperationException();
        }

        protected final void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        protected final Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }
}
