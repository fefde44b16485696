package app.briteria;

/**
 * An identifier that represents a cryptographic algorithm that can be used to create digital signatures
 */
public interface SignatureIdentifier extends Identifier {
}
