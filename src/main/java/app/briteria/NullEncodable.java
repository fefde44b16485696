/*
 * An Encodable whose writing, hashing and printing all throw NullPointerException through "throw
 * null". Only equals can return: true for the same instance, false for null or another class.
 */
package app.briteria;

import java.io.OutputStream;

/**
 * An <code>Encodable</code> whose members are not implemented and throw <code>NullPointerException</code>
 */
public final class NullEncodable implements Encodable {
    @SuppressWarnings("NullableProblems")
    @Override
    public final void writeTo(OutputStream stream) {
        throw null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Two distinct NullEncodable instances reach this line, so comparing them throws.
        throw null;
    }

    @Override
    public final int hashCode() {
        throw null;
    }

    @Override
    public final String toString() {
        throw null;
    }
}
