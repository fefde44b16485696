/*
 * Callbacks for requesting a PIN and reporting a bad, locked or cancelled entry; each may throw
 * LoginException.
 */
package app.briteria;

import javax.security.auth.login.LoginException;

public interface PinPrompt
{
    char[] promptPin(String reason) throws LoginException;
    
    void onBadPin() throws LoginException; 
    
    void onPinLocked() throws LoginException;
    
    void onCancelled() throws LoginException;
}
