package app.briteria;

/**
 * A change handed to ListHolder.refresh; it declares no members.
 */
public interface Update {

}
