/*
 * Groups input stream filters; the nested base forwards every InputStream call to one wrapped
 * stream, so a subclass overrides only the calls it changes.
 */
package app.briteria;

import java.io.IOException;
import java.io.InputStream;

public final class FilteredInputStreams {
    abstract static class DelegatingInputStream extends InputStream {
        private final InputStream wrapped;

        DelegatingInputStream(InputStream wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public int read() throws IOException {
            return wrapped.read();
        }

        /**
         * Bulk reads go straight to the wrapped stream, so a subclass that overrides only read()
         * does not see bytes read through this method.
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return wrapped.read(b, off, len);
        }

        @Override
        public long skip(long n) throws IOException {
            return wrapped.skip(n);
        }

        @Override
        public int available() throws IOException {
            return wrapped.available();
        }

        /**
         * Closing the wrapper also closes the wrapped stream.
         */
        @Override
        public void close() throws IOException {
            wrapped.close();
        }

        @Override
        public void mark(int readlimit) {
            wrapped.mark(readlimit);
        }

        @Override
        public void reset() throws IOException {
            wrapped.reset();
        }

        @Override
        public boolean markSupported() {
            return wrapped.markSupported();
        }
    }
}
