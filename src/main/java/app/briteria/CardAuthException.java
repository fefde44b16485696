/*
 * Carries a card authentication failure as one code from a fixed set, passing the code's name and
 * its localized message to CardError and keeping the code so callers can branch on it.
 */
package app.briteria;

import java.security.GeneralSecurityException;

@SuppressWarnings("serial")
public final class CardAuthException extends CardError
{
    public enum ErrorCode
    {
        USER_CANCELLED(true),
        BAD_PIN(false),
        PIN_LOCKED(false),
        NO_ENTRIES(false),
        OPEN_FAILED(false);
        public boolean retryable;
        ErrorCode(boolean retryable)
        {
            this.retryable = retryable;
        }
        /**
         * Reads the key "Error." plus the constant name (for example "Error.BAD_PIN") from the
         * bundle tied to CardAuthException.
         */
        public final String getMessage()
        {
            return LocalizedStrings.getBundle(CardAuthException.class).getString("Error." + name());
        }
    }
    
    public ErrorCode errorCode;

    public CardAuthException(ErrorCode code)
    {
        super(code.name(), 
              code.getMessage());
        errorCode = code;
    }
    
    public CardAuthException(ErrorCode code, GeneralSecurityException cause)
    {
        super(code.name(), 
                code.getMessage(),
                cause);
        errorCode = code;
    }

}
