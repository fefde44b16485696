package app.briteria;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class Threads {

	/**
	 * Names threads "prefix", "prefix #2", "prefix #3" and so on; the public constructor always
	 * makes daemon threads.
	 */
	public static final class NamedThreadFactory implements ThreadFactory {

		private final String prefix;
		private final AtomicInteger n = new AtomicInteger(1);
		private final boolean daemon;

		public NamedThreadFactory(String name) { this(name, true); }

		/**
		 Creates a named Thread Factory for its instances.
		 @param name    Mandatory thread name prefix.
		 @param daemon  <code>false</code> if regular thread is to be requested. <code>true</code> by default.
		 */
		NamedThreadFactory(String name, boolean daemon) {
			prefix = name;
			this.daemon = daemon;
		}

		/**
		 Creates a thread with a predefined name prefix.
		 @param r  Thread body.
		 @return New thread with its name set as a combination: mandatory prefix (passed in constructor) + number of
		 current thread request.
		 */
		@Override
		public final Thread newThread(final Runnable r) {
			String name = prefix;
			final int i;
			// The counter starts at 1, so only the first thread goes unnumbered.
			if ((i = n.getAndIncrement()) > 1) {
				name += " #" + i;
			}
			// New threads inherit daemon status from their creator, so it is set explicitly.
			final Thread t = new Thread(r, name); if (t.isDaemon() != daemon) t.setDaemon(daemon); return t;
		}
	}
}
