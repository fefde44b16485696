/*
 * Resolves a name to an object; ServiceRegistry.lookup takes the first non-null answer among
 * providers.
 */
package app.briteria;

public interface NamedLookup {

    Object lookup(String name);
}
