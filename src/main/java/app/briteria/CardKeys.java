/*
 * Connects token sessions to application callbacks and gets private keys back from the
 * certificates handed out. The listener built in the constructor turns token events into
 * CardEvents calls, and it wraps each loaded certificate in a KeyCertificate tagged with a
 * TokenKey for that session and key id. Given a certificate, the static helpers recover its
 * KeySource and from it the private key, the signing provider or the token session. A certificate
 * that is not a KeyCertificate gives null from privateKeyOf and sessionOf. Key retrieval asks for
 * a PIN through CardEvents.requestPin, and each PIN failure surfaces as a LoginException whose
 * cause is a CardAuthException.
 */
package app.briteria;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Optional;

import javax.security.auth.login.LoginException;

import app.briteria.TokenManager.KeyId;
import app.briteria.TokenManager.TokenInfo;
import app.briteria.TokenManager.TokenSession;

public final class CardKeys 
{
    private final static Log log = Log.forCaller();
    
    /**
     * Receives every notification; the listener forwards to it, and TokenKey and PinProtectedKey
     * ask it for PINs.
     */
    public final CardEvents events;
    /**
     * Can be passed to CardManager.addListener; its methods are synchronized on the anonymous
     * listener object, so callbacks arriving from several card threads run one at a time.
     */
    public final TokenEventListener listener;
    
    public interface CardEvents
    {
        void onCardDetected(TokenInfo card, String label, 
                            String model, String manufacturer);
        
        void onCardOpened(TokenInfo card);
        
        /**
         * Returning null means the user declined; both key sources then throw a LoginException
         * whose cause carries USER_CANCELLED.
         */
        char[] requestPin(String keyAlias);
        
        void onCertificate(Object source, KeyCertificate cert);
        
        void onCardClosed(TokenInfo card);
    }

    public CardKeys(CardEvents events)
    {
        this.events = events;
        this.listener = new TokenEventListener() 
        {
            @Override
            public synchronized void onSlotEvent(TokenInfo card)
            {
                CardKeys.this.events.onCardDetected(card, 
                    card.label,
                    card.model, card.manufacturer);
            }

            @Override
            public synchronized void onSlotRemoved(TokenInfo card)
            {
                CardKeys.this.events.onCardClosed(card);
            }

            @Override
            public synchronized void onReset()
            {
            }

            @Override
            public synchronized void onCertificateLoaded(TokenSession session, 
                    KeyId keyId, X509Certificate cert)
            {
                // Each loaded certificate gets its own TokenKey bound to this session and key id,
                // so the private key can later be fetched from the certificate alone; the source
                // reported is the session's token.
                KeyCertificate result = new KeyCertificate(cert, 
                                        new TokenKey(session, keyId));
                
                CardKeys.this.events.onCertificate(session.token, result);
            }

            @Override
            public synchronized void onTokenInserted(TokenSession session) 
            {
                CardKeys.this.events.onCardOpened(session.token);
            }

        };
    }
    
    
    /**
     * Its source field is what keySourceOf reads; a plain X509Certificate has no source, so the
     * static helpers treat it as not backed by a card.
     */
    public final static class KeyCertificate extends CardCertificate
    {
        final KeySource source;
        
        public KeyCertificate(X509Certificate cert, KeySource source)
        {
            super(cert);
            this.source = source;
        }
    }
    
    
    /**
     * An inner class, so outer() can reach the CardKeys whose events answer PIN prompts.
     */
    final class TokenKey implements KeySource
    {
        final TokenSession session;
        private KeyId keyId;
        
        TokenKey(TokenSession session, KeyId keyId)
        {
            this.session = session;
            this.keyId = keyId;
        }
        
        @Override
        public final PrivateKey getPrivateKey() throws LoginException, UnrecoverableKeyException
        {
            // The session drives the PinPrompt below: a PIN from events is returned to it, while a
            // missing PIN, a bad PIN, a locked PIN or a cancel each end the attempt with a
            // LoginException carrying the matching CardAuthException code.
            return this.session.getPrivateKey(this.keyId, 
                new PinPrompt()
                {
                    @Override
                    public char[] promptPin(String keyAlias) throws LoginException
                    {
                        char[] pin = outer().events.requestPin(keyAlias);
                        if(pin != null)
                        {
                            return pin;
                        }
                        else
                        {
                            throw disguiseAs(CardAuthException.ErrorCode.USER_CANCELLED);
                        }
                    }

                    @Override
                    public void onBadPin() throws LoginException
                    {
                        throw disguiseAs(CardAuthException.ErrorCode.BAD_PIN);
                    }

                    @Override
                    public void onPinLocked() throws LoginException
                    {
                       throw disguiseAs(CardAuthException.ErrorCode.PIN_LOCKED);
                    }

                    @Override
                    public void onCancelled() throws LoginException
                    {
                        throw disguiseAs(CardAuthException.ErrorCode.USER_CANCELLED);
                    }
                    
                    
                });
        }
        
        /**
         * Gives the anonymous PinPrompt a handle on the enclosing CardKeys and its events.
         */
        final CardKeys outer()
        {
            return CardKeys.this;
        }
    }
    
    
    /**
     * Guards a key-store entry with a PIN supplied at construction: the user must type the same
     * PIN once before the key is released.
     */
    public final class PinProtectedKey implements KeySource
    {
        private KeyStore keyStore;
        private String keyName;
        private String keyAlias;
        private char[] pin;
        /**
         * Set after the first correct entry, so later calls on this object skip the prompt.
         */
        private boolean pinVerified;
        
        public PinProtectedKey(KeyStore keyStore, String keyName, String keyAlias, char[] pin)
        {
            this.keyStore = keyStore;
            this.keyName = keyName;
            this.keyAlias = keyAlias;
            this.pin = pin;
        }
        
        
        @Override
        public final PrivateKey getPrivateKey() throws LoginException
        {
            // A null stored pin skips the check and reads the key with a null password. Example:
            // stored "1234", typed "1243": Arrays.equals is false, BAD_PIN is thrown, and
            // pinVerified stays false, so the next call prompts again.
            if(!this.pinVerified && this.pin != null)
            {
                char[] entered = events.requestPin(keyName);
                if(entered == null)
                {
                    throw disguiseAs(CardAuthException.ErrorCode.USER_CANCELLED);
                }
                if(!Arrays.equals(this.pin, entered))
                {
                    throw disguiseAs(CardAuthException.ErrorCode.BAD_PIN);
                }
                this.pinVerified = true;
            }
            try
            {
                // The stored pin doubles as the entry password; a key-store failure is logged and
                // rethrown as OPEN_FAILED with the original exception kept as the deeper cause.
                return (PrivateKey) keyStore.getKey(keyAlias, this.pin);
            }
            catch(GeneralSecurityException ex)
            {
                log.severeThrowable(ex);
                throw disguiseAs(CardAuthException.ErrorCode.OPEN_FAILED, ex);
            }
        }
    }

    public interface KeySource
    {    
        PrivateKey getPrivateKey() throws LoginException, UnrecoverableKeyException;
    }
    
    /**
     * Returns null when the certificate has no key source; otherwise the source may prompt for a
     * PIN before returning.
     */
    public static PrivateKey privateKeyOf(X509Certificate cert) throws LoginException, UnrecoverableKeyException
    {
        KeySource source = keySourceOf(cert);
        return (source != null) ? source.getPrivateKey() : null;
    }
    
    /**
     * Token-backed keys sign through the PKCS#11 provider; any other certificate, including one
     * with no source, gets whatever BcProvider.findProvider finds, or null.
     */
    public static Provider providerOf(X509Certificate cert)
    {
        KeySource source = keySourceOf(cert);
        if(source instanceof TokenKey)
        {
            return Pkcs11SignatureProvider.INSTANCE;
        }
        Optional<Provider> p = BcProvider.findProvider();
        return p.orElse(null);
    }
    
    public static TokenSession sessionOf(X509Certificate cert)
    {
        KeySource source = keySourceOf(cert);
       
        return (source instanceof TokenKey) ? ((TokenKey)source).session : null;
    }
    
    /**
     * Shared lookup for the three helpers above: only a KeyCertificate yields a source.
     */
    private static KeySource keySourceOf(X509Certificate cert)
    {
        return (cert instanceof KeyCertificate) ? ((KeyCertificate)cert).source : null;
    }
    
    // wraps the card error as the cause of a LoginException
    private static LoginException disguiseAs(CardAuthException.ErrorCode code)
    {
        // The LoginException itself has no message; callers that only see LoginException read the
        // code through getCause().
        LoginException ex = new LoginException();
        ex.initCause(new CardAuthException(code));
        return ex;
    }
    
    private static LoginException disguiseAs(CardAuthException.ErrorCode code, GeneralSecurityException cause)
    {
        LoginException ex = new LoginException();
        // Same wrapping, but the CardAuthException keeps the security exception as its own cause,
        // giving a two-level chain.
        ex.initCause(new CardAuthException(code, cause));
        return ex;
    }
    
}
