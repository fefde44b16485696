package app.briteria;

/**
 * An extension whose value is a list of items, each shown as a row of its own.
 */
public interface ListExtension extends Iterable<ListExtension.ListItem> {

	interface ListItem {

		/**
		 * The text that names the item in a list.
		 */
		String label();
	}
}
