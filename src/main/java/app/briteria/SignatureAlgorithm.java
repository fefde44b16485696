/*
 * Enumerates signature algorithms, each tying a digest and a key algorithm to a JCA-style name, an
 * optional OID, an alias and optional MGF or format details. Every constructor funnels into the
 * nine-argument one, which derives jcaName. Two lazily built maps serve lookups: fromJcaName
 * searches JCA names, while fromParts, getOrThrow and create search alias keys built from the
 * digest OID. Unknown alias names raise NoSuchAlgorithmException without declaring it, and create
 * turns that case into null.
 */
package app.briteria;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import lt.meltelix.pki.signatures.spi.SignatureAlgorithmFactorySpi;

/**
 * An enumeration of supported signature algorithms
 */
@SuppressWarnings("SpellCheckingInspection")
public enum SignatureAlgorithm {

    /**
     * Plain constants pass an OID, a URI, the digest, the key algorithm and a key name; that key
     * name becomes the alias used in lookup keys.
     */
    RSA_SHA_1("1.2.840.113549.1.1.5", "http://www.w3.org/2000/09/xmldsig#rsa-sha1", DigestAlgorithm.SHA_1, KeyAlgorithm.RSA, "1.2.840.113549.1.1.1"),
    RSA_SHA_224("1.2.840.113549.1.1.14", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224", DigestAlgorithm.SHA_224, KeyAlgorithm.RSA, "1.2.840.113549.1.1.1"),
    RSA_SHA_256("1.2.840.113549.1.1.11", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", DigestAlgorithm.SHA_256, KeyAlgorithm.RSA, "1.2.840.113549.1.1.1"),
    RSA_SHA_384("1.2.840.113549.1.1.12", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", DigestAlgorithm.SHA_384, KeyAlgorithm.RSA, "1.2.840.113549.1.1.1"),
    RSA_SHA_512("1.2.840.113549.1.1.13", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", DigestAlgorithm.SHA_512, KeyAlgorithm.RSA, "1.2.840.113549.1.1.1"),
    RSA_RIPEMD160("1.3.36.3.3.1.2", "http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160", DigestAlgorithm.RIPEMD160, KeyAlgorithm.RSA, "1.2.840.113549.1.1.1"),

    /**
     * MGF1 constants have a null OID, and their "MGF1" argument becomes mgfOid, so with a digest
     * name such as SHA-256 the JCA name is SHA256withRSAandMGF1.
     */
    RSA_SHA_1_MGF1(null, "http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1", DigestAlgorithm.SHA_1, KeyAlgorithm.RSA, "1.2.840.113549.1.1.10", "MGF1", "1.2.840.113549.1.1.8"),
    RSA_SHA_224_MGF1(null, "http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1", DigestAlgorithm.SHA_224, KeyAlgorithm.RSA, "1.2.840.113549.1.1.10", "MGF1", "1.2.840.113549.1.1.8"),
    RSA_SHA_256_MGF1(null, "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1", DigestAlgorithm.SHA_256, KeyAlgorithm.RSA, "1.2.840.113549.1.1.10", "MGF1", "1.2.840.113549.1.1.8"),
    RSA_SHA_384_MGF1(null, "http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1", DigestAlgorithm.SHA_384, KeyAlgorithm.RSA, "1.2.840.113549.1.1.10", "MGF1", "1.2.840.113549.1.1.8"),
    RSA_SHA_512_MGF1(null, "http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1", DigestAlgorithm.SHA_512, KeyAlgorithm.RSA, "1.2.840.113549.1.1.10", "MGF1", "1.2.840.113549.1.1.8"),
    RSA_SHA3_224_MGF1(null, "http://www.w3.org/2007/05/xmldsig-more#sha3-224-rsa-MGF1", DigestAlgorithm.SHA3_224, KeyAlgorithm.RSA, "1.2.840.113549.1.1.10", "MGF1", "1.2.840.113549.1.1.8"),
    RSA_SHA3_256_MGF1(null, "http://www.w3.org/2007/05/xmldsig-more#sha3-256-rsa-MGF1", DigestAlgorithm.SHA3_256, KeyAlgorithm.RSA, "1.2.840.113549.1.1.10", "MGF1", "1.2.840.113549.1.1.8"),
    RSA_SHA3_384_MGF1(null, "http://www.w3.org/2007/05/xmldsig-more#sha3-384-rsa-MGF1", DigestAlgorithm.SHA3_384, KeyAlgorithm.RSA, "1.2.840.113549.1.1.10", "MGF1", "1.2.840.113549.1.1.8"),
    RSA_SHA3_512_MGF1(null, "http://www.w3.org/2007/05/xmldsig-more#sha3-512-rsa-MGF1", DigestAlgorithm.SHA3_512, KeyAlgorithm.RSA, "1.2.840.113549.1.1.10", "MGF1", "1.2.840.113549.1.1.8"),

    DSA_SHA_1("1.2.840.10040.4.3", "http://www.w3.org/2000/09/xmldsig#dsa-sha1", DigestAlgorithm.SHA_1, KeyAlgorithm.DSA, "1.2.840.10040.4.1"),
    DSA_SHA_256("2.16.840.1.101.3.4.3.2", "http://www.w3.org/2009/xmldsig11#dsa-sha256", DigestAlgorithm.SHA_256, KeyAlgorithm.DSA, "1.2.840.10040.4.1"),

    ECDSA_SHA_1("1.2.840.10045.4.1", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1", DigestAlgorithm.SHA_1, KeyAlgorithm.EC, "1.2.840.10045.2.1"),
    ECDSA_SHA_224("1.2.840.10045.4.3.1", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224", DigestAlgorithm.SHA_224, KeyAlgorithm.EC, "1.2.840.10045.2.1"),
    ECDSA_SHA_256("1.2.840.10045.4.3.2", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", DigestAlgorithm.SHA_256, KeyAlgorithm.EC, "1.2.840.10045.2.1"),
    ECDSA_SHA_384("1.2.840.10045.4.3.3", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", DigestAlgorithm.SHA_384, KeyAlgorithm.EC, "1.2.840.10045.2.1"),
    ECDSA_SHA_512("1.2.840.10045.4.3.4", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", DigestAlgorithm.SHA_512, KeyAlgorithm.EC, "1.2.840.10045.2.1"),

    /**
     * These pass a format through the six-argument constructor, and their key name equals their
     * OID, so the alias key and the OID-based key coincide.
     */
    ECDSA_PLAIN_SHA_256("0.4.0.127.0.7.1.1.4.1.3", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", DigestAlgorithm.SHA_256, KeyAlgorithm.EC, "0.4.0.127.0.7.1.1.4.1.3", "P1363"),
    ECDSA_PLAIN_SHA_384("0.4.0.127.0.7.1.1.4.1.4", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", DigestAlgorithm.SHA_384, KeyAlgorithm.EC, "0.4.0.127.0.7.1.1.4.1.4", "P1363"),
    ECDSA_PLAIN_SHA_512("0.4.0.127.0.7.1.1.4.1.5", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", DigestAlgorithm.SHA_512, KeyAlgorithm.EC, "0.4.0.127.0.7.1.1.4.1.5", "P1363");

    /**
     * Supplies the factory that create uses when encoded parameters are given.
     */
    public static final ProviderLoader PROVIDER_FACTORY = new ProviderLoader(SignatureAlgorithmFactorySpi.class);


    static final class Patterns {
        /**
         * Removes the first hyphen that follows a non-digit and keeps that character: SHA-256
         * becomes SHA256, while in SHA3-256 the hyphen follows a digit and stays.
         */
        static final Pattern HYPHEN_PATTERN = Pattern.compile("(\\D)-");
    }

    public final String jcaName;
    public final DigestAlgorithm digest;
    public final KeyAlgorithm keyAlgorithm;
    public final String mgfOid;
    public  final String parameters;
    /**
     * Holds the JCA key name, with EC mapped to ECDSA; the key name passed to the constructor goes
     * to alias instead.
     */
    public final String keyName;
    private final String oid;
    private final String uri;
    private final String alias;
    private final String mgfDigestOid;

    SignatureAlgorithm(String oid, String uri, DigestAlgorithm digest, KeyAlgorithm keyAlgorithm, String keyName) {
        this(oid, uri, digest, keyAlgorithm, keyName, null, null);
    }

    SignatureAlgorithm(String oid, String uri, DigestAlgorithm digest, KeyAlgorithm keyAlgorithm, String keyName, String mgfOid, String mgfDigestOid) {
        // The JCA key name is derived from the key algorithm, and the MGF name goes into the
        // mgfOid slot.
        this(oid, uri, digest, keyAlgorithm, toJcaName(keyAlgorithm.name()), keyName, mgfOid, mgfDigestOid, null);
    }

    SignatureAlgorithm(String oid, String uri, DigestAlgorithm digest, KeyAlgorithm keyAlgorithm, String keyName, String parameters) {
        this(oid, uri, digest, keyAlgorithm, toJcaName(keyAlgorithm.name()), keyName, null, null, parameters);
    }

    SignatureAlgorithm(String oid, String uri, DigestAlgorithm digest, KeyAlgorithm keyAlgorithm, String jcaKeyName, String keyName, String mgfOid, String mgfDigestOid, String parameters) {
        // jcaName is the digest name with its first non-digit hyphen removed, then "with" and the
        // JCA key name, then optionally "and" plus mgfOid and "in" plus parameters plus "Format";
        // for example SHA-256, EC and P1363 give SHA256withECDSAinP1363Format.
        this.jcaName = buildName(Patterns.HYPHEN_PATTERN.matcher(digest.digestName).replaceFirst("$1"), jcaKeyName, mgfOid, parameters);
        this.oid = oid;
        this.uri = uri;
        this.digest = digest;
        this.keyAlgorithm = keyAlgorithm;
        this.keyName = jcaKeyName;
        // The alias falls back to the OID when no key name is given.
        this.alias = keyName != null ? keyName : oid;
        this.mgfOid = mgfOid;
        this.mgfDigestOid = mgfDigestOid;
        this.parameters = parameters;
    }

    /**
     * Shared by jcaName and both lookup key forms, so a key built by fromParts matches one built
     * in lookup only when every part is spelled the same way.
     */
    private static String buildName(String digestName, String keyName, String mgfDigestOid, String parameters) {
        var builder = new StringBuilder(digestName).append("with").append(keyName);
        if (mgfDigestOid != null) {
            builder.append("and").append(mgfDigestOid);
        }
        if (parameters != null) {
            builder.append("in").append(parameters).append("Format");
        }
        return builder.toString();
    }

    private static String toJcaName(String keyName) {
        // Only EC is renamed, to ECDSA; RSA and DSA keep their enum names.
        return keyName.equals(KeyAlgorithm.EC.name()) ? "ECDSA" : keyName;
    }

    /**
     * Filled on the first fromJcaName call and reused afterwards.
     */
    private static Map<String, SignatureAlgorithm> BY_NAME;

    public static SignatureAlgorithm fromJcaName(String algorithmName) {
        if (BY_NAME == null) {
            Map<String, SignatureAlgorithm> byName = new HashMap<>();
            for (SignatureAlgorithm alg : values()) {
                byName.put(alg.jcaName, alg);
                // Both the exact and the fully upper-cased name are stored, so SHA256withRSA and
                // SHA256WITHRSA match but a lower-cased name does not; a name that matches nothing
                // returns null rather than throwing.
                byName.put(alg.jcaName.toUpperCase(), alg);
            }
            BY_NAME = byName;
        }
        return BY_NAME.get(algorithmName);
    }

    /**
     * Matches the alias table, not JCA names, so digestName must equal the digest's OID and
     * keyName the constant's key name or OID; unknown names throw an undeclared
     * NoSuchAlgorithmException.
     */
    public static SignatureAlgorithm fromParts(String digestName, String keyName, String mgfDigestName) {
        // No format suffix is ever added here, so the format constants match only when keyName is
        // their own OID.
        return getOrThrow(buildName(digestName, keyName, mgfDigestName, null));
    }

    private static Map<String, SignatureAlgorithm> BY_ALIAS;

    /**
     * Builds the alias map on the first call, then answers each call by exact, case-sensitive key
     * match, with null meaning unknown.
     */
    private static SignatureAlgorithm lookup(String name) {
        if (BY_ALIAS == null) {
            Map<String, SignatureAlgorithm> byAlias = new HashMap<>();
            for (SignatureAlgorithm alg : values()) {
                // Keys are the digest OID, "with", the alias and an optional "and" plus MGF
                // digest OID; on a clash the later constant wins.
                byAlias.put(buildName(alg.digest.oid, alg.alias, alg.mgfDigestOid, null), alg);
                // Constants with an OID are also reachable by the bare OID and by the digest OID
                // joined to their own OID; MGF1 constants get neither key.
                String oid = alg.oid;
                if (oid != null) {
                    byAlias.put(oid, alg);
                    byAlias.put(buildName(alg.digest.oid, alg.oid, alg.mgfDigestOid, null), alg);
                }
            }
            BY_ALIAS = byAlias;
        }
        return BY_ALIAS.get(name);
    }

    /**
     * Throws an undeclared <code>NoSuchAlgorithmException</code> when the name is unknown
     */
    public static SignatureAlgorithm getOrThrow(String name) {
        var alg = SignatureAlgorithm.lookup(name);
        if (alg == null) {
            // sneakyThrow never returns; the throw keyword only tells the compiler that this path
            // ends, and the checked exception escapes without a throws clause.
            throw sneakyThrow(new NoSuchAlgorithmException(name));
        }
        return alg;
    }

    /**
     * Encoded parameters send the name to the provider's factory; without them the name must be an
     * alias key.
     */
    public static SignatureAlgorithm create(String name, byte[] parameters) {
        try {
            return parameters != null
                ? ((SignatureAlgorithmFactorySpi) PROVIDER_FACTORY.getProvider(true)).createAlgorithm(null, name, parameters)
                : getOrThrow(name);
        } catch (Exception e) {
            // NoSuchAlgorithmException arrives undeclared
            if (e instanceof NoSuchAlgorithmException) {
                // Only an unknown name becomes null; any other failure from the provider or the
                // lookup propagates unchanged.
                return null;
            }
            throw e;
        }
    }

    /**
     * The cast to T is erased at run time, so the original checked exception is thrown as it is,
     * while the compiler treats T as an unchecked type inferred at the call site.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
