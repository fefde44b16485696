package app.briteria;

/**
 * Groups the descriptor types; it declares no members of its own.
 */
public interface Descriptor {

	/**
	 * Identifies a key, such as an authority or subject key identifier.
	 */
	interface KeyId {

	}
}
