package app.briteria;

import java.net.URI;

/**
 * Where the PKI disclosure statement of a qualified certificate is published, and in which
 * language.
 */
public final class PdsLocation {

	public final URI url;
	public final String language;

	public PdsLocation(URI url, String language) {
		this.url = url;
		this.language = language;
	}

	@Override
	public final String toString() {
		return url + " (" + language + ")";
	}
}
