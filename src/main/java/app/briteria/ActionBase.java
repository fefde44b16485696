package app.briteria;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Base of the program's dialogs: the strings of the concrete class, buttons that report to the
 * dialog itself, and a content area above a button row.
 */
@SuppressWarnings( "serial" )
public abstract class ActionBase extends JDialog implements ActionListener
{
    /** Looked up by the concrete class, so ErrorDialog reads ErrorDialog_res. */
    protected final LocalizedStrings strings;

    protected ActionBase()
    {
        strings = LocalizedStrings.getBundle( getClass() );
    }

    protected ActionBase( Window parent, boolean modal )
    {
        super( parent, modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS );
        strings = LocalizedStrings.getBundle( getClass() );
    }

    protected final void applyTitle( String title )
    {
        setTitle( title );
    }

    /**
     * Label and tip come from key + ".label" and key + ".tip"; pressing the button calls
     * actionPerformed with the given command.
     */
    protected final JButton addButton( String key, String command )
    {
        return UiHelper.createButton( strings, key, this, command );
    }

    protected final void layoutContent( JPanel content, JPanel buttons )
    {
        Container contentPane = getContentPane();
        contentPane.setLayout( new BorderLayout() );
        contentPane.add( content, BorderLayout.CENTER );
        contentPane.add( buttons, BorderLayout.SOUTH );
    }
}
