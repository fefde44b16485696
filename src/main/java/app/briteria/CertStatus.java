/*
 * Classifies an X509 certificate's validity window against the date from Clock.currentDate() into
 * three states. Each state carries an icon file name, and getLabel looks up a localized label by
 * the constant's name.
 */
package app.briteria;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public enum CertStatus
{
    VALID( "CertOK.png"), NOT_YET_VALID( "CertWarning.png" ), EXPIRED( "CertWarning.png" );

    public String iconName;

    private CertStatus( String iconName )
    {
        this.iconName = iconName;
    }

    public final String getLabel()
    {
        LocalizedStrings strings = LocalizedStrings.getBundle( getClass() );
        return strings.getString( name() );
    }

    /**
     * checkValidity throws when the date lies outside the notBefore to notAfter range. The two
     * caught exception types map to EXPIRED or NOT_YET_VALID, and no exception means VALID.
     */
    public static CertStatus statusOf( X509Certificate certificate )
    {
        CertStatus certStatus;
        
        try {
            certificate.checkValidity( Clock.currentDate() );
            certStatus = VALID;
        }
        catch( CertificateExpiredException ex1 ) {
            certStatus = EXPIRED;
        }
        catch( CertificateNotYetValidException ex2 ) {
            certStatus = NOT_YET_VALID;
        }
            
        return certStatus;
    }
}
