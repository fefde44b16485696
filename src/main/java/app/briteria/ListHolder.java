/*
 * Holds a private list and offers a synchronized refresh that takes an Update.
 */
package app.briteria;

import java.util.List;

public final class ListHolder {

	private List list;

	public final synchronized void refresh(Update update) {
	}
}
