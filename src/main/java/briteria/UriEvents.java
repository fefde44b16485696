package briteria;

import java.awt.Desktop;
import java.net.URI;
import java.util.function.Consumer;

/**
 * Hands on the URIs that the desktop opens the program with, where it supports APP_OPEN_URI.
 */
public final class UriEvents {

	/**
	 * A null listener clears the handler.
	 */
	public static void setListener(Consumer<URI> listener) {
		Desktop.getDesktop().setOpenURIHandler(listener != null ? e -> listener.accept(e.getURI()) : null);
	}
}
