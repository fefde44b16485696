package app.briteria;

import java.util.List;

/**
 * The semantics identifier of a QC syntax statement and its name registration authorities;
 * either may be null.
 */
public final class SemanticsInfo {

	public final String oid;
	public final List<String> names;

	public SemanticsInfo(String oid, List<String> names) {
		this.oid = oid;
		this.names = names;
	}

	@Override
	public final String toString() {
		return oid + (names != null ? " " + names : "");
	}
}
