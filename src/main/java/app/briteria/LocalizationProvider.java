package app.briteria;

import lt.meltelix.pki.signatures.spi.LocalizationSpi;

/**
 * The registered LocalizationSpi, reading the XML resources of LocalizedStrings.
 */
public final class LocalizationProvider implements LocalizationSpi {

	@Override
	public final String localize(Class bundleType, String key) {
		return LocalizedStrings.getBundle(bundleType).getString(key);
	}
}
