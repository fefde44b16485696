/*
 * Wraps java.util.ServiceLoader with one loader per service type, kept in a synchronized map. find
 * returns the first discovered provider or null, and getRequired throws
 * UnsupportedOperationException instead of returning null. lookup asks each provider, as a
 * NamedLookup, for a name and returns the first non-null answer.
 */
package app.briteria;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Function;

public final class ServiceRegistry {

    /**
     * One holder per Class, created once through computeIfAbsent, so each type's loader and the
     * providers it has already instantiated are reused.
     */
    private static final Map registries = Collections.synchronizedMap(new HashMap());

    public static Object getRequired(Class serviceType) {

        ServiceLoaderHolder holder = holderFor(serviceType);
        Object service = holder.findFirst();
        if (service == null) {
            throw new UnsupportedOperationException(MessageFormat.format("The implementation of {0} could not be found", serviceType));
        } else {
            return service;
        }

    }

    public static Object find(Class serviceType) {

        ServiceLoaderHolder holder = holderFor(serviceType);
        return holder.findFirst();
    }

    private static ServiceLoaderHolder holderFor(Class serviceType) {
        return (ServiceLoaderHolder) registries.computeIfAbsent(serviceType, (Function<Class, ServiceLoaderHolder>) ServiceLoaderHolder::new);
    }

    /**
     * Every provider of serviceType must implement NamedLookup; the mapper casts each one, so any
     * other provider causes a ClassCastException.
     */
    public static Object lookup(Class serviceType, String name, Map cache) {
        // the cache argument is not used; results are never cached
        Function mapper = (Function<NamedLookup, Object>) namedLookup -> namedLookup.lookup(name);
        ServiceLoaderHolder holder = holderFor(serviceType);
        return holder.findFirstMapped(mapper);
    }


    static final class ServiceLoaderHolder {
        private final ServiceLoader loader;

        ServiceLoaderHolder(Class serviceType) {

            this.loader = ServiceLoader.load(serviceType);
        }

        /**
         * Synchronized because a ServiceLoader and its iterators are not safe for concurrent use.
         * Later iterator calls on the same loader reuse providers it has already instantiated.
         */
        final synchronized Object findFirst() {

            Iterator iterator = this.loader.iterator();
            return iterator.hasNext() ? iterator.next() : null;
        }

        final synchronized Object findFirstMapped(Function mapper) {

            Iterator iterator = this.loader.iterator();

            // Providers are tried in discovery order and instantiated lazily, so once one answers,
            // later ones are not created.
            while (iterator.hasNext()) {
                Object service = iterator.next();
                Object mapped = mapper.apply(service);
                if (mapped != null) {
                    return mapped;
                }
            }

            return null;
        }
    }

}
