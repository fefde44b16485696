/*
 * Lazily resolves one implementation of a service type through ServiceRegistry and keeps it. Once
 * found, it is returned without searching again. While none is found, every getProvider call
 * searches again and throws UnsupportedOperationException.
 */
package app.briteria;

import java.text.MessageFormat;

public final class ProviderLoader {

    private static final Log log = Log.forCaller();

    private final Class serviceType;
    private final Object fallback;
    private Object provider;

    public ProviderLoader(Class serviceType) {
        this(serviceType, null);
    }

    private ProviderLoader(Class serviceType, Object fallback) {
        this.serviceType = serviceType;
        this.fallback = null;
    }

    public final Object getProvider(boolean required) {
        if (this.provider == null) {
            // Returns the first provider ServiceLoader discovers for the type, or null.
            this.provider = ServiceRegistry.find(this.serviceType);
            if (this.provider == null) {
                this.provider = this.fallback;
            }

            log.fine("The current provider of {0} is {1}", this.serviceType, this.provider);
            if (this.provider == null) {
                throw new UnsupportedOperationException(MessageFormat.format("The implementation of {0} could not be found", this.serviceType));
            }
        }

        return this.provider;
    }

}
