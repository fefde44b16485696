package lt.meltelix.pki.signatures.spi;

public interface LocalizationSpi {

	/**
	 * The string for key in the resources of bundleType, or null when the key is unknown.
	 */
	String localize(Class bundleType, String key);
}
