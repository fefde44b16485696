/*
 * An abstract base that wraps a required, non-null X500Principal and leaves naming, equality and
 * hashing to subclasses.
 */
package app.briteria;

import java.util.Objects;

import javax.security.auth.x500.X500Principal;

public abstract class PrincipalInfo {

	private X500Principal principal;

	public PrincipalInfo(X500Principal principal) {
		this.principal = Objects.requireNonNull(principal);
	}

	public abstract String getName();

	@Override
	public abstract boolean equals(Object rhs);

	@Override
	public abstract int hashCode();
}
