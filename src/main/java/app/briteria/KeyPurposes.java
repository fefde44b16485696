package app.briteria;

/**
 * Adds no members beyond Identifier; marks the extended key usage extension.
 */
public interface KeyPurposes extends Identifier {

}
