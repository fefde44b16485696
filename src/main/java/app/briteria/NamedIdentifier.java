package app.briteria;

/**
 * Defines a named identifier
 */
public interface NamedIdentifier extends Identifier, Named {
}
