package app.briteria;

/**
 * Root of the certificate extension types; it declares no members.
 */
public interface Element {

}
