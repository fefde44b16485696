/*
 * Loads the issuer and subject principal info through CertLoader on first request and keeps each
 * behind a soft reference, so the garbage collector may drop it under memory pressure and a later
 * call reloads it.
 */
package app.briteria;

import java.lang.ref.SoftReference;
import java.security.cert.X509Certificate;

public final class CachedCertificate extends X509CertificateInfo {
  private volatile SoftReference issuerCache;
  private volatile SoftReference subjectCache;

  public CachedCertificate(X509Certificate certificate) {
    super(certificate);
  }

  @Override
  public final PrincipalInfo getIssuer() {
    PrincipalInfo info = null;
    if (issuerCache != null) {
      info = (PrincipalInfo) issuerCache.get();
    }
    // A null here means either never loaded or cleared by the collector. Racing callers may each
    // load and store a value.
    if (info == null) {
      info = CertLoader.loadIssuer(certificate);
      issuerCache = new SoftReference(info);
    }
    return info;
  }

  @Override
  public final PrincipalInfo getSubject() {
    PrincipalInfo info = null;
    if (subjectCache != null) {
      info = (PrincipalInfo) subjectCache.get();
    }
    if (info == null) {
      info = CertLoader.loadSubject(certificate);
      subjectCache = new SoftReference(info);
    }
    return info;
  }
}
