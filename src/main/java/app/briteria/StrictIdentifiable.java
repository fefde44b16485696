package app.briteria;

/**
 * Adds no members beyond Identifiable; a distinct type only.
 */
public interface StrictIdentifiable extends Identifiable {

}
