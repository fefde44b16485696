/*
 * Holds an X.500 distinguished name in two forms, an X500Principal kept by the superclass and a
 * Bouncy Castle X500Name, and builds either form from the other through its DER encoding. Equality
 * and hashing use only the X500Name. getName renders the name in RFC 4519 attribute style.
 */
package app.briteria;

import java.io.IOException;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;

public final class DistinguishedName extends PrincipalInfo {
  private final X500Name x500Name;

  DistinguishedName(X500Principal principal) {
    super(principal);
    x500Name = X500Name.getInstance(principal.getEncoded());
  }

  DistinguishedName(X500Name name) {
    super(new X500Principal(toEncoded(name)));
    this.x500Name = name;
  }

  private static byte[] toEncoded(X500Name name) {
    try {
      return name.getEncoded();
    } catch(IOException ex) {
      // The encoding failure is rethrown unchecked so the constructor can call this helper inline
      // in its super call.
      throw new RuntimeException(ex);
    }
  }

  @Override
  public final String getName() {
    return RFC4519Style.INSTANCE.toString(x500Name);
  }

  @Override
  public final String toString() {
    return x500Name.toString();
  }

  @Override
  public final boolean equals(Object object) {
    if (this == object) return true;
    if ((object instanceof DistinguishedName) == false) {
      return false;
    }
    DistinguishedName other = (DistinguishedName) object;
    return x500Name.equals(other.x500Name);
  }

  @Override
  public final int hashCode() {
    return x500Name.hashCode();
  }
}
