package app.briteria;

/**
 * Marks a type that can be verified; it declares no members.
 */
public interface Verifiable {

}
