package app.briteria;

/**
 * Adds no members beyond Element; marks the OCSP no-check extension.
 */
public interface NoCheckable extends Element {

}
