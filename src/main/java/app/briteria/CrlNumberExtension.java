package app.briteria;

/**
 * Adds no members beyond Identifier; marks the CRL number extension.
 */
public interface CrlNumberExtension extends Identifier {

}
