package app.briteria;

/**
 * Adds no members beyond Element; marks the Microsoft extensions.
 */
public interface MicrosoftExtension extends Element {

}
