package app.briteria;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An entity that can be written to an <code>OutputStream</code>
 */
@FunctionalInterface
public interface Encodable {
    /**
     * Writes the encoded form to the given stream; I/O errors propagate.
     */
    void writeTo(OutputStream stream) throws IOException;
}
