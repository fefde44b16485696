package app.briteria;

/**
 * Adds no members beyond Element; marks the Netscape extensions.
 */
public interface NetscapeExtension extends Element {

}
