/*
 * Finds the Bouncy Castle JCA provider, preferring one already registered as "BC" and otherwise
 * creating its class by reflection. isAvailable only checks whether either source exists, while
 * findProvider and getProvider go through loadProvider.
 */
package app.briteria;

import java.security.Provider;
import java.security.Security;
import java.util.Optional;

/**
 * Finds or loads the implementation
 */
public final class BcProvider {

	private static final Log log = Log.forCaller();

	/**
	 * A static cache shared by every caller; once set, it is returned without looking in the
	 * Security registry again.
	 */
	private static Provider provider = null;

	public static boolean isAvailable() {
		if (provider != null || Security.getProvider("BC") != null) {
			return true;
		}
		try {
			Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
			return true;
		} catch (Exception e) { }
		return false;
	}

	public static Optional findProvider() {
		return isAvailable() ? Optional.of(loadProvider(false)) : Optional.empty();
	}

	/**
	 Returns implemented provider.
	 @throws RuntimeException If implementation was not found.
	 */
	public static Provider getProvider() {
		return loadProvider(false);
	}

	/**
	 * The first call stores the registered provider or a new reflective instance, and wraps any
	 * reflection failure in a RuntimeException. Later calls return the cached instance.
	 */
	private static Provider loadProvider(boolean required) {
		if (provider == null) {
			/* Try Bouncy Castle: */
			if ((provider = Security.getProvider("BC")) == null) {
				try {
					provider = (Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return provider;
	}
}
