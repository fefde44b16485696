package app.briteria;

/**
 * Service type of extension decoders; it declares no members.
 */
public interface ExtensionSpi {

}
