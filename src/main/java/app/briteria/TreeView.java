/*
 * A JTree whose width always follows its viewport, so the certificate detail tree never needs
 * horizontal scrolling.
 */
package app.briteria;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

final class TreeView extends JTree
{
    private CertificateDialog owner;
    
    TreeView( CertificateDialog dialog, DefaultMutableTreeNode rootNode )
    {
        super( rootNode );
        owner = dialog;
    }

    public final boolean getScrollableTracksViewportWidth()
    {
        return true;
    }
}
