package app.briteria;

/**
 * An identifier that represents a unique name of a message digest
 */
public interface DigestIdentifier extends Identifier {
}
