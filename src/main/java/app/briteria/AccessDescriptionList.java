package app.briteria;

/**
 * Adds no members beyond ListExtension; marks a list of access descriptions.
 */
public interface AccessDescriptionList extends ListExtension {

}
