/*
 * Callback interface for token events: a slot event, slot removal, a reset, a token inserted in a
 * session, and each certificate found together with its key id.
 */
package app.briteria;

import java.security.cert.X509Certificate;

public interface TokenEventListener {

    void onSlotEvent(TokenManager.TokenInfo tokenInfo);

    void onSlotRemoved(TokenManager.TokenInfo tokenInfo);

    void onReset();

    /**
     * Notify when a certificate is found on the token.
     */
    void onCertificateLoaded(TokenManager.TokenSession tokenSession, TokenManager.KeyId keyId, X509Certificate certificate);

    void onTokenInserted(TokenManager.TokenSession tokenSession);
}
