package app.briteria;

/**
 * The ETSI QcType of a qualified certificate, e.g. 0.4.0.1862.1.6.1 for electronic signatures.
 */
public final class QcType {

	private final String oid;

	private QcType(String oid) {
		this.oid = oid;
	}

	public static QcType fromOid(String oid) {
		return new QcType(oid);
	}

	/**
	 * The localised type name, or the OID when there is none.
	 */
	@Override
	public final String toString() {
		final String name = LocalizedStrings.getBundle(CertificateExtensions.class).getString(oid);
		return name != null ? name : oid;
	}
}
