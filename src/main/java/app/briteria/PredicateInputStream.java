package app.briteria;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;

/**
 * An <code>InputStream</code> that ends at the first byte for which a {@link Function} test returns true
 */
public final class PredicateInputStream extends FilteredInputStreams.DelegatingInputStream {
    private Function predicate;

    public PredicateInputStream(InputStream wrapped, Function predicate) {
        super(wrapped);
        this.predicate = predicate;
    }

    @Override
    public final int read() throws IOException {
        var value = super.read();
        // The matching byte is consumed and reported as -1, and later reads resume. Bytes are
        // passed signed, so 0xFF arrives as -1.
        return value != -1 && !(Boolean) predicate.apply((byte) value) ? value : -1;
    }
}
