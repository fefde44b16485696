/*
 * Shows an error message with a technical-details area that starts hidden. Callers use the static
 * showError overloads. These turn the throwable into text with ErrorReporter.describe, build a
 * dialog, fill the label and text area through setMessage, show it, and dispose it as soon as
 * setVisible returns. The details button toggles the text area and switches between a small and a
 * large preferred size, re-packing each time.
 */
package app.briteria;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public final class ErrorDialog extends ActionBase implements ActionListener
{
    enum Action
    {
        /**
         * Action command names of the two buttons, matched by actionPerformed.
         */
        OK, SHOW_TECH_INFO;
    }

    private JLabel    messageLabel;
    private JTextArea techInfoArea;
    private JButton    techButton;
    private JPanel    techPanel;

    /**
     * Private; instances are only created by showMessageIn, which also sets the message.
     */
    private ErrorDialog( Window parent, String title )
    {
        super( parent, true );
        applyTitle( title );

        // Message panel

        JPanel messagePanel = new JPanel();
        messagePanel.setLayout( new BoxLayout( messagePanel, BoxLayout.X_AXIS ) );
        messagePanel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 10, 0 ) );

        // If the look-and-feel icon lookup throws, the exception is dropped and the dialog is
        // built without an icon.
        try {
            Icon errorIcon = UIManager.getIcon( UiHelper.join( "OptionPane", "errorIcon" ) );
            messagePanel.add( new JLabel( errorIcon ) );
            messagePanel.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
        }
        catch( Exception ex ) {
        }

        messageLabel = new JLabel();
        messagePanel.add( messageLabel );
        // The glue pushes the icon and label to the left edge.
        messagePanel.add( Box.createHorizontalGlue() );

        // Tech info panel (optional)

        techPanel = new JPanel();

        techInfoArea = new JTextArea();
        // Word wrapping keeps long detail lines within the area's width, so only vertical
        // scrolling is ever needed.
        techInfoArea.setLineWrap( true );
        techInfoArea.setWrapStyleWord( true );
        techInfoArea.setEditable( false );
        JScrollPane scrollPane = new JScrollPane( techInfoArea );
        scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );

        techPanel.setLayout( new BorderLayout() );
        techPanel.add( scrollPane, BorderLayout.CENTER );
        // Hidden until the details button is pressed the first time.
        techPanel.setVisible( false );

        // OK, Show tecnical info buttons

        JButton okButton = addButton( UiHelper.join( "ButtonPane", "Ok" ), Action.OK.name() );

        getRootPane().setDefaultButton( okButton );

        techButton = addButton( UiHelper.join( "ButtonPane", "TechnicalInfo" ), Action.SHOW_TECH_INFO.name() );
        // The " >>" suffix marks the collapsed state; each toggle rebuilds the text with ">>" or
        // "<<" to match.
        techButton.setText( techButton.getText() + " >>" );

        // Construct the dialog

        layoutContent( UiHelper.createVerticalPanel( new Component[]
        {
            messagePanel, techPanel
        } ), UiHelper.createButtonPanel( new JButton[]
        {
            okButton, techButton
        } ) );

        // Collapsed size; the toggle restores this same 350x150 when hiding the details.
        setPreferredSize( new Dimension( 350, 150 ) );
        pack();
    }

    private void setMessage( String message, String details )
    {
        // The html prefix makes the JLabel render the message as HTML, which also lets long
        // messages wrap.
        messageLabel.setText( "<html>" + message );
        techInfoArea.setText( details );
    }

    /** Dialog implementation **/

    public void actionPerformed( ActionEvent event )
    {
        String action = event.getActionCommand();

        if( action.equals( Action.OK.name() ) ) {
            // OK only hides the dialog; showMessageIn disposes it once setVisible(true) returns.
            setVisible( false );
        }
        else if( action.equals( Action.SHOW_TECH_INFO.name() ) ) {
            // The current visibility decides the direction: a visible panel is hidden and the
            // dialog shrinks back to 350x150, otherwise it is shown at 650x350.
            if( techPanel.isVisible() ) {
                techPanel.setVisible( false );
                techButton.setText( strings.getString( UiHelper.join( "ButtonPane", "TechnicalInfo", "label" ) ) + " >>" );
                setPreferredSize( new Dimension( 350, 150 ) );
            }
            else {
                techPanel.setVisible( true );
                techButton.setText( strings.getString( UiHelper.join( "ButtonPane", "TechnicalInfo", "label" ) ) + " <<" );
                setPreferredSize( new Dimension( 650, 350 ) );
            }
            // Re-packing applies the new preferred size immediately.
            pack();
        }
    }

    /** Static interface **/

    public static void showError( Window parent, String message, Exception ex )
    {
        // The title is taken from the parent window via titleOf.
        showMessage( parent, message, ErrorReporter.describe( ex ) );
    }

    public static void showError( Window parent, String message, Throwable ex, String title )
    {
        // Uses the caller's title instead of the parent's.
        showMessageIn( parent, message, ErrorReporter.describe( ex ), title );
    }

    private static void showMessage( Window parent, String message, String techInfo )
    {
        showMessageIn( parent, message, techInfo, titleOf( parent ) );
    }

    private static void showMessageIn( Window parent, String message, String techInfo, String title )
    {
        // Order matters: the message is set before showing, and dispose runs only after
        // setVisible(true) returns.
        ErrorDialog errorDialog = new ErrorDialog( parent, title );
        errorDialog.setMessage( message, techInfo );
        errorDialog.setLocationRelativeTo( parent );
        errorDialog.setVisible( true );
        errorDialog.dispose();
    }
    
    /**
     * Returns null when parent is null or is neither a Frame nor a Dialog, and the dialog then
     * gets a null title.
     */
    private static String titleOf( Window parent )
    {
        String text = null;
        
        if( parent != null ) {
            if( parent instanceof Frame ) {
                text = ( (Frame) parent ).getTitle();
            }
            else if( parent instanceof Dialog ){
                text = ( (Dialog) parent ).getTitle();
            }
        }
        
        return text;
    }
}
