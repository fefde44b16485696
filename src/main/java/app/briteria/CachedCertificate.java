package app.briteria;

import java.lang.ref.SoftReference;
import java.security.cert.X509Certificate;

public final class CachedCertificate extends X509CertificateInfo {
  /**
   * Soft references let the parsed issuer and subject be dropped under memory pressure; the
   * getters reload them. Two threads may both load, and the last write wins.
   */
  private volatile SoftReference primaryCache;
  private volatile SoftReference secondaryCache;

  public CachedCertificate(X509Certificate certificate) {
    super(certificate);
  }

  @Override
  public final PrincipalInfo getIssuer() {
    PrincipalInfo info = null;
    if (primaryCache != null) {
      info = (PrincipalInfo) primaryCache.get();
    }
    if (info == null) {
      info = CertLoader.loadIssuer(certificate);
      primaryCache = new SoftReference(info);
    }
    return info;
  }

  @Override
  public final PrincipalInfo getSubject() {
    PrincipalInfo info = null;
    if (secondaryCache != null) {
      info = (PrincipalInfo) secondaryCache.get();
    }
    if (info == null) {
      info = CertLoader.loadSubject(certificate);
      secondaryCache = new SoftReference(info);
    }
    return info;
  }
}
