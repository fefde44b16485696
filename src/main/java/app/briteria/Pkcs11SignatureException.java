package app.briteria;

import java.security.SignatureException;

import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Signals a {@link PKCS11Exception} during a signature creation
 */
public final class Pkcs11SignatureException extends SignatureException {
    public Pkcs11SignatureException() {
        super();
    }

    /**
     * Keeps the PKCS#11 error as the cause, reachable through getCause().
     */
    public Pkcs11SignatureException(PKCS11Exception exception) {
        super(exception);
    }
}
