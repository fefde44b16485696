/*
 * Holds one digest output together with its algorithm, after checking the length against the
 * algorithm's output length. The bytes sit in a private array that is copied on the way in and on
 * every way out, so no caller can change them; equality, hashing and the Base64 string all read
 * that same array.
 */
package app.briteria;

import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;

/**
 * Represents a fixed-length value of a message digest
 */
public final class DigestValue implements Encodable {
    private final byte[] digest;
    public final DigestAlgorithm algorithm;

    public DigestValue(DigestAlgorithm algorithm, byte[] digest) {
        // A null algorithm or digest fails here with a NullPointerException, and a 20-byte array
        // for an algorithm whose outputLength() is 32 fails with an IllegalArgumentException
        // naming both numbers.
        if (algorithm.outputLength() != digest.length) {
            throw new IllegalArgumentException(MessageFormat.format("Invalid digest: expected length {0}, got {1}", algorithm.outputLength(), digest.length));
        }
        this.algorithm = algorithm;
        this.digest = digest.clone();
    }

    /**
     * Retrieves the message digest value
     */
    public final byte[] getDigest() {
        return digest.clone();
    }

    @Override
    public final void writeTo(OutputStream stream) throws IOException {
        stream.write(digest.clone());
    }

    /**
     * Checks whether this digest matches another
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DigestValue that = (DigestValue) obj;
        // The algorithm is compared by reference, then the bytes element by element.
        return algorithm == that.algorithm && Arrays.equals(digest, that.digest);
    }

    @Override
    public final int hashCode() {
        int result = algorithm.hashCode();
        result = 31 * result + Arrays.hashCode(digest);
        return result;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "[alg=" + algorithm.digestName + "," + Base64.getEncoder().encodeToString(digest.clone()) + "]";
    }
}
