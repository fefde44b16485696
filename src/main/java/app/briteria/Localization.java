/*
 * Forwards each localization request, a bundle class and a key, to the LocalizationSpi provider
 * that the shared ProviderLoader returns.
 */
package app.briteria;

import lt.meltelix.pki.signatures.spi.LocalizationSpi;

public final class Localization {
    private static final ProviderLoader SPI = new ProviderLoader(LocalizationSpi.class);

    public static String localize(Class bundleType, String bundleKey) {
        return ((LocalizationSpi) SPI.getProvider(true)).localize(bundleType, bundleKey);
    }
}
