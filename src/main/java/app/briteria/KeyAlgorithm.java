/*
 * Lists the asymmetric key families and maps a name to one of them.
 */
package app.briteria;

import static java.util.Arrays.stream;

import java.security.NoSuchAlgorithmException;

/**
 * Represents a cryptographic asymmetric key algorithm
 */
public enum KeyAlgorithm {
    RSA, DSA, EC;

    public static KeyAlgorithm fromName(String name) throws NoSuchAlgorithmException {
        // Matching is exact and case-sensitive against the constant name: "EC" matches, while "ec"
        // or a null name throws NoSuchAlgorithmException.
        var algorithm = stream(values()).filter(code -> code.name().equals(name)).findFirst().orElse(null);
        if (algorithm == null) {
            throw new NoSuchAlgorithmException(name);
        }
        return algorithm;
    }
}
