package app.briteria;

/**
 * An extended key usage purpose. Equal OIDs give equal purposes, so a set keeps each once.
 */
public final class KeyPurpose {

	private final String oid;

	private KeyPurpose(String oid) {
		this.oid = oid;
	}

	public static KeyPurpose fromId(String oid) {
		return new KeyPurpose(oid);
	}

	@Override
	public final boolean equals(Object o) {
		return o instanceof KeyPurpose && oid.equals(((KeyPurpose) o).oid);
	}

	@Override
	public final int hashCode() {
		return oid.hashCode();
	}

	/**
	 * The localised purpose name, or the OID when there is none.
	 */
	@Override
	public final String toString() {
		final String name = LocalizedStrings.getBundle(CertificateExtensions.class).getString(oid);
		return name != null ? name : oid;
	}
}
