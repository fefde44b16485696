package app.briteria;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A binary <code>Encodable</code> that supports binary serialization
 */
public interface BinaryEncodable extends Encodable {
    byte[] getBytes();

    /**
     * Writes the whole getBytes() result in a single call.
     */
    @Override
    default void writeTo(OutputStream stream) throws IOException {
        stream.write(getBytes());
    }
}
