/*
 * Loads string tables for a class from XML properties resources chosen by locale, and writes them
 * into static fields by reflection. getBundle builds the most specific resource name from the
 * per-thread locale, or from the default locale when none is set for the thread. It falls back to
 * less specific names and caches the loaded table. injectResources then fills each field marked
 * Localized from the key with the same name. Every field of a nested Localized class is filled
 * from a key carrying a dotted class-name prefix.
 */
package app.briteria;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public final class LocalizedStrings {

    private Properties properties;
    /**
     * Shared across all classes and locales, keyed by the most specific name that was requested,
     * for example app/briteria/DateFormats_res_lt_LT; entries are never removed.
     */
    private static HashMap cache = new HashMap();
    private static Locale defaultLocale = Locale.getDefault();
    private static ThreadLocal threadLocale = new ThreadLocal();

    private LocalizedStrings(Properties props) {
        super();
        properties = props;
    }

    /**
     * Only affects threads that have no locale of their own. Bundles already cached stay in the
     * cache; a new locale just makes later lookups ask for different names.
     */
    public static void setLocale(Locale locale) {
        defaultLocale = locale;
    }

    private static Locale currentLocale() {
        Locale locale = (Locale) threadLocale.get();
        return (locale != null) ? locale : defaultLocale;
    }

    public static LocalizedStrings getBundle(Class aClass) {
        // For app.briteria.DateFormats under lt_LT, this tries app/briteria/DateFormats_res_lt_LT,
        // then _res_lt, then _res, each with ".properties.xml" appended.
        String resourceName = aClass.getName().replace('.', '/') + "_res";
        String languageName = null;
        String language = currentLocale().getLanguage();
        String country = currentLocale().getCountry();
        StringBuilder locName = new StringBuilder(resourceName);
        if ((language == null) || language.equals("")) {
            // no language; try resourceName
        } else {
            locName.append("_").append(language);
            languageName = locName.toString();
            if ((country == null) || country.equals("")) {
                // not country: try languageName
            } else {
                locName.append("_").append(country);
            }
        }

        String lookingForName = locName.toString();
        // The cache key is the requested name even when a less specific file was read. For
        // example, lt_LT served from the _res_lt file is stored under _res_lt_LT, so the fallback
        // search runs once per name.
        LocalizedStrings localizedStrings = (LocalizedStrings) cache.get(lookingForName);
        if (localizedStrings != null) {
            return localizedStrings;
        } else {
            ClassLoader classLoader = aClass.getClassLoader();
            Properties props = new Properties();
            List<String> names = new ArrayList();
            names.add(lookingForName);
            // With a language but no country, lookingForName already equals languageName. This
            // guard keeps that file from being tried twice: locale lt gives [X_res_lt, X_res].
            if ((languageName != null) && !languageName.equals(lookingForName)) {
                names.add(languageName);
            }
            names.add(resourceName);
            for (String name : names) {
                InputStream in = classLoader.getResourceAsStream(name + ".properties.xml");
                if (in != null) {
                    try {
                        // A file that exists but cannot be parsed is skipped, and the next, less
                        // specific name is tried.
                        props.loadFromXML(in);
                        localizedStrings = new LocalizedStrings(props);
                        cache.put(lookingForName, localizedStrings);
                        return localizedStrings;
                    } catch (Exception e) {
                        // for some reason we cannot read the file
                        // skip this name and look for others
                        continue;
                    }
                }
            }
            // Reached only when none of the candidate names exists or loads.
            throw new RuntimeException(MessageFormat.format("No resource bundle found for class {0}", aClass.getName()));
        }
    }

    /**
     * Returns null for a missing key; both injection methods treat that as an error.
     */
    public final String getString(String key) {
        return this.properties.getProperty(key);
    }

    /**
     * Initializes all fields of the given class that are annotated with an Localized annotation. Also, recursively
     * initializes all classes within the given class that are Localized annotated.
     * This method should be called in the static initializer of the given class.
     */
    public static void injectResources(Class clazz) {
        LocalizedStrings resources = getBundle(clazz);
        // Only fields declared on the class itself are visited. Because the value is set with a
        // null target, annotated fields must be static and able to hold a String.
        for (Field field : clazz.getDeclaredFields()) {
            try {
                if (field.isAnnotationPresent(Localized.class)) {
                    String res = resources.getString(field.getName());
                    if (res == null) {
                        throw new RuntimeException(MessageFormat.format("Resource string {0} not found", field.getName()));
                    } else {
                        // Lets private fields be written.
                        field.setAccessible(true);
                        field.set(null, res);
                    }
                    continue;
                }
            } catch (IllegalAccessException e) {
                // For example, a static final field cannot be written by reflection and ends here,
                // wrapped with the class and field name.
                throw new RuntimeException(MessageFormat.format("Error initializing field {0}.{1}", clazz.getName(), field.getName()), e);
            }
        }
        for (Class subClass : clazz.getDeclaredClasses()) {
            if (subClass.isAnnotationPresent(Localized.class)) {
                // Keys of a nested class are prefixed with its simple name, so field notFound in
                // nested class Errors is read from key Errors.notFound.
                injectNested(subClass, resources, subClass.getSimpleName() + ".");
            }
        }
    }

    /**
     * Unlike the top level, every declared field is filled, whether annotated or not. Nested
     * classes are entered whatever their annotations, with the prefix growing at each level, for
     * example Errors.Io.closed.
     */
    private static void injectNested(Class clazz, LocalizedStrings resources, String keyPrefix) {
        for (Field field : clazz.getDeclaredFields()) {
            try {
                String res = resources.getString(keyPrefix + field.getName());
                if (res == null) {
                    throw new RuntimeException(MessageFormat.format("Resource string {0} not found", keyPrefix + field.getName()));
                }
                field.setAccessible(true);
                field.set(null, res);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(MessageFormat.format("Error initializing field {0}.{1}", clazz.getName(), field.getName()), e);
            }
        }
        for (Class subClass : clazz.getDeclaredClasses()) {
            injectNested(subClass, resources, keyPrefix + subClass.getSimpleName() + ".");
        }
    }
}
