package app.briteria;

/**
 * Adds no members beyond Identifier; marks the key usage extension.
 */
public interface KeyUsages extends Identifier {

}
