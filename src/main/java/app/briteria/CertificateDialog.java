/*
 * Builds a two-tab dialog for one X509 certificate. The constructor lays out the widgets and packs
 * first. It then fills the General tab with a single HTML string covering status, purposes,
 * qualification, names, dates and policies, and fills the Detail tab with a tree of DetailEntry
 * nodes under rootNode. Selecting a tree node makes valueChanged push that entry's HTML into
 * detailPane, and the custom renderer reads the same DetailEntry for icons and tooltips. Links in
 * the General tab go through hyperlinkUpdate, which opens them in the desktop browser or reports
 * the failure with ErrorDialog.
 */
package app.briteria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeSelectionModel;

import app.briteria.CertificateExtensions.CertExtension;
import app.briteria.ExtensionList.AccessLocation;
import app.briteria.ListExtension.ListItem;

/**
 * Acts as both listeners itself: hyperlink events come from generalPane and tree selection events
 * come from treeView. The constructor registers this instance with both.
 */
public final class CertificateDialog extends ActionBase implements HyperlinkListener, TreeSelectionListener
{
    /**
     * Action command of the single OK button; actionPerformed compares the event's command against
     * its name().
     */
    enum ButtonKey
    {
        OK;
    }

    /**
     * HTML view of the General tab; it also receives per-link tooltips from hyperlinkUpdate.
     */
    private HtmlPane             generalPane;
    private TreeView             treeView;
    /**
     * Root of the Detail tree; every detail node is appended under it after the widgets are built.
     */
    private DefaultMutableTreeNode rootNode;
    /**
     * Shows the HTML of the selected tree node and is refilled on each selection change.
     */
    private HtmlPane             detailPane;

    /**
     * Widgets are created and packed before any certificate data is read, so the rest of the
     * constructor only fills content into components that already exist.
     */
    public CertificateDialog( Window parent, String certificateTitle, X509Certificate certificate ) throws CertificateParsingException {
        super( parent, true );

		applyTitle( certificateTitle );

        // Tabpanel 

        JTabbedPane tabbedPane = new JTabbedPane();
        // Scroll layout keeps the tabs on one row instead of wrapping them onto several rows.
        tabbedPane.setTabLayoutPolicy( JTabbedPane.SCROLL_TAB_LAYOUT );

        JPanel generalTab = new JPanel();
        generalTab.setLayout( new BorderLayout() );
        generalTab.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
        tabbedPane.addTab( strings.getString( "Dialog.GeneralTab.title" ), null, generalTab, strings.getString( "Dialog.GeneralTab.tip" ) );

        generalPane = new HtmlPane();
        generalPane.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        generalPane.addHyperlinkListener( this );

        JScrollPane scrollPane = new JScrollPane( generalPane );
        // Fixed preferred size for the General content; because pack() runs before the HTML is
        // set, this size, not the text, decides the tab's initial size.
        scrollPane.setPreferredSize( new Dimension( 400, 430 ) );
        generalTab.add( scrollPane, BorderLayout.CENTER );

        JPanel detailTab = new JPanel();
        detailTab.setLayout( new BorderLayout() );
        detailTab.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
        tabbedPane.addTab( strings.getString( "Dialog.DetailTab.title" ), null, detailTab, strings.getString( "Dialog.DetailTab.tip" ) );

        // The root's user object is a plain String, so entryOf returns null for it and selecting
        // it leaves the detail pane empty.
        rootNode = new DefaultMutableTreeNode( strings.getString( "Certificate.root" ) );
        treeView = new TreeView( this, rootNode );
        treeView.setBorder( BorderFactory.createEmptyBorder( 1, 3, 1, 3 ) );
        // Single selection ensures valueChanged shows the detail of one node at a time.
        treeView.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        treeView.addTreeSelectionListener( this );
        // A JTree shows tooltips only once it is registered with the ToolTipManager; the renderer
        // below supplies the per-row text.
        ToolTipManager.sharedInstance().registerComponent( treeView );

        // The renderer component is reused for every row. The super call sets the default text and
        // icon, then this code adds an asterisk-marked icon for critical extensions and a tooltip
        // taken from the node's DetailEntry.
        treeView.setCellRenderer( new DefaultTreeCellRenderer()
        {
            private ImageIcon leafIcon;
            private ImageIcon branchIcon;

            public final Component getTreeCellRendererComponent(
                    JTree tree,
                    Object value,
                    boolean sel,
                    boolean expanded,
                    boolean leaf,
                    int row,
                    boolean hasFocus )
            {
                super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );

                // Group nodes hold plain strings, so entry is null for them and their tooltip is
                // cleared in the last branch.
                DetailEntry entry = entryOf( (DefaultMutableTreeNode) value );

                if( entry != null ) {
                    CertExtension extension = entry.extension;
                    if( extension != null ) {
                        if( extension.isCritical() ) {
                            // Critical extensions get their icon marked with a red asterisk
                            ImageIcon icon = leaf ? leafIcon : branchIcon;
                            // The marked icon is built once per kind (leaf or branch) from
                            // whatever default icon the super call just set. It is then cached in
                            // the fields above and reused for every later critical row of that
                            // kind.
                            if( icon == null ) {
                                Icon i = getIcon();
                                // ARGB keeps the transparent background of the copied base icon.
                                BufferedImage bufferedImage = new BufferedImage( i.getIconWidth(), i.getIconHeight(), BufferedImage.TYPE_INT_ARGB );
                                Graphics g = bufferedImage.getGraphics();
                                i.paintIcon( this, g, 0, 0 );
                                g.setColor( Color.RED );
                                g.setFont( new Font( Font.DIALOG, Font.PLAIN, 12 ) );
                                // Leaf and branch icons get the asterisk at slightly different
                                // pixel positions.
                                g.drawString( "*", leaf ? 3 : 1, leaf ? 13 : 15 );

                                icon = new ImageIcon( bufferedImage );

                                if( leaf ) {
                                    leafIcon = icon;
                                }
                                else {
                                    branchIcon = icon;
                                }
                            }
                            setIcon( icon );
                        }
                        // Set for every extension, critical or not: the OID name, followed by the
                        // OID and the localized critical or non-critical word in parentheses.
                        setToolTipText( MessageFormat.format( "{0} ({1}; {2})", new Object[]
                        {
                            extension.getOidName(),
                            extension.getOid(),
                            extension.isCritical() ? strings.getString( "Certificate.criticalExtension" ) : strings.getString( "Certificate.nonCriticalExtension" )
                        } ) );
                    }
                    else {
                        // Entries without an extension use DetailEntry.toString, which is "label:
                        // value" or whichever part is set.
                        setToolTipText( entry.toString() );
                    }
                }
                else {
                    // The renderer is shared across rows, so the tooltip must be cleared here, or
                    // a group node would keep the previous row's text.
                    setToolTipText( null );
                }
                return this;
            }

            public final void paint( Graphics g )
            {
                // keep the rendered row within the visible width of the tree
                Rectangle bounds = getBounds();
                // Example: with a tree 300 px wide, a row starting at x=40 and a renderer 320 px
                // wide, availableWidth is 300-40-1=259. The renderer is shrunk to 259, so the row
                // is cut at the tree edge instead of painting past it.
                int availableWidth = treeView.getWidth() - bounds.x - 1;
                if( availableWidth < getWidth() ) {
                    setSize( availableWidth, getHeight() );
                }

                super.paint( g );
            };
        } );

        // Expansion is never vetoed. Collapse is vetoed only for a path count of 1, which is the
        // root alone, so the root stays open while deeper nodes collapse normally.
        treeView.addTreeWillExpandListener( new TreeWillExpandListener()
        {
            public void treeWillExpand( TreeExpansionEvent event )
            {
            };

            public void treeWillCollapse( TreeExpansionEvent event ) throws ExpandVetoException {
                if( event.getPath().getPathCount() == 1 ) {
                    throw new ExpandVetoException( event );
                }
            };
        } );

        // Horizontal scrolling is off. Together with TreeView tracking the viewport width and the
        // renderer's paint clamp, this means long rows are cut off rather than scrolled to.
        JScrollPane treeScrollPane = new JScrollPane( treeView, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        // Only the 270 px height acts as a preference here; the width comes from the split pane
        // and the tab around it.
        treeScrollPane.setPreferredSize( new Dimension( 0, 270 ) );
        treeScrollPane.setAlignmentX( Component.LEFT_ALIGNMENT );

        detailPane = new HtmlPane();
        detailPane.setToolTipText( strings.getString( "DetailTab.TreeItemDetails.tip" ) );

        scrollPane = new JScrollPane( detailPane );
        scrollPane.setAlignmentX( Component.LEFT_ALIGNMENT );

        JSplitPane splitPane = new JSplitPane( JSplitPane.VERTICAL_SPLIT, treeScrollPane, scrollPane );
        splitPane.setBorder( BorderFactory.createEmptyBorder() );
        splitPane.setOneTouchExpandable( true );

        detailTab.add( splitPane, BorderLayout.CENTER );

        // OK button 

        JButton okButton = addButton( "ButtonPane.Ok", String.valueOf( ButtonKey.OK ) );

		// Pressing Enter in the dialog triggers OK through the default button.
		getRootPane().setDefaultButton( okButton );

        UiHelper.bindEscapeKey( this );

        // Construct the dialog

        layoutContent( UiHelper.createVerticalPanel( new Component[]
        {
            tabbedPane
        } ), UiHelper.createButtonPanel( new JButton[]
        {
            okButton
        } ) );
        // pack() runs before any certificate data is filled in, so the dialog size comes from the
        // preferred sizes set above rather than from the HTML or tree content.
        pack();

        // Init the dialog with data

        CertificateExtensions certificateExtensions = new CertificateExtensions( certificate );
		// Status is computed once, when the dialog is built, and the General HTML is not rebuilt
		// afterwards.
		CertStatus certStatus = CertStatus.statusOf( certificate );

        // Init "General" tab

        StringBuilder stringBuilder = new StringBuilder();

        // The icon is referenced by URL inside an img tag, so the HTML pane loads the image
        // itself.
        String statusIconUrlStr = UiHelper.iconUrl( certStatus.iconName ).toString();
        String statusLabelStr = certStatus.getLabel();

        stringBuilder.append( "<html><table>" )
                     .append( "<tr><td><img src=\"" ).append( statusIconUrlStr ).append( "\"></td><td><nobr><b>" ).append( statusLabelStr ).append( "</b></nobr></td></tr>" )
                     .append( "</table>" );

        stringBuilder.append( "<hr><nobr><b>" )
                     .append( strings.getString( "Certificate.purposes" ) )
                     .append( ":</b></nobr>&nbsp;" );
        List<String> purposes = CertLoader.purposes( certificate );
        // Each purpose becomes an escaped bullet line; an empty list shows the localized
        // no-purposes text instead.
        if( purposes.size() > 0 ) {
            for( String purpose : purposes ) {
                stringBuilder.append( "<br>&nbsp;&nbsp;&nbsp;\u2022&nbsp;" ).append( escapeHtml( purpose ) );
            }
        }
        else {
            stringBuilder.append( strings.getString( "Certificate.noPurposes" ) );
        }

        String qualifiedLabel = CertLoader.isQualified( certificate ) ? strings.getString( "Certificate.qualified" ) : strings.getString( "Certificate.notQualified" );
        stringBuilder.append( "<br><br><b>" ).append( qualifiedLabel ).append( "</b><br>" );

        DateFormats dateFormats = DateFormats.getInstance();
        // The General tab uses the date-only pattern; the Detail tab below switches to
        // dateTimeFormat.
        SimpleDateFormat dateFormat = new SimpleDateFormat( dateFormats.dateFormat );
        String notBefore = dateFormat.format( certificate.getNotBefore() );
        String notAfter = dateFormat.format( certificate.getNotAfter() );

        // Label cells use nobr and the value cell takes width 100%, so long subject or issuer
        // names wrap inside the value column only.
        stringBuilder.append( "<hr><table width=\"100%\">" )
                     .append( "<tr><td><nobr><b>" ).append( strings.getString( "Certificate.subject" ) ).append( ":</b></nobr></td><td width=\"100%\">" ).append( escapeHtml( CertLoader.subjectName( certificate ) ) ).append( "</td></tr>" )
                     .append( "<tr><td><nobr><b>" ).append( strings.getString( "Certificate.issuer" ) ).append( ":</b></nobr></td><td>" ).append( escapeHtml( CertLoader.issuerName( certificate ) ) ).append( "</td></tr>" )
                     .append( "<tr><td colspan=2><b>" ).append( strings.getString( "Certificate.validFrom" ) ).append( "</b> <nobr>" ).append( notBefore ).append( "</nobr> <b>" ).append( strings.getString( "Certificate.validTo" ) ).append( "</b> <nobr>" ).append( notAfter ).append( "</nobr></td></tr>" )
                     .append( "</table>" );

        stringBuilder.append( "<hr><nobr><b>" )
                     .append( strings.getString( "Certificate.policies" ) )
                     .append( ":</b></nobr>&nbsp;" );

        ExtensionList extensionList = ExtensionList.extensionsOf( certificate );
        // A null extension list and an empty one both fall through to the no-policies text.
        Collection<AccessLocation> policies = extensionList != null ? extensionList.entries() : null;
        if( policies != null && policies.size() > 0 ) {
            for( AccessLocation accessLocation : policies ) {
                stringBuilder.append( "<br>&nbsp;&nbsp;&nbsp;\u2022&nbsp;" );
                // A policy with a CPS URI becomes a link whose text is the policy id plus the URI
                // host; a policy without one shows only its id.
                URI uri = accessLocation.getCpsUri();
                if( uri != null ) {
                    String host = uri.getHost();
                    // Opaque or host-less URIs return null from getHost, so the full URI string is
                    // shown instead.
                    if( host == null ) {
                        host = uri.toString();
                    }
                    // The href is escaped so that quotes in the URI cannot end the attribute.
                    // Clicks on it arrive in hyperlinkUpdate.
                    stringBuilder.append( "<a href=\"" ).append( escapeHtml( uri ) ).append( "\">" ).append( escapeHtml( accessLocation.getPolicyId() ) ).append( " (" ).append( escapeHtml( host ) ).append( ")</a>" );
                }
                else {
                    stringBuilder.append( escapeHtml( accessLocation.getPolicyId() ) );
                }
                if( accessLocation.getUserNotice() != null ) {
                    stringBuilder.append( "<br>" ).append( escapeHtml( accessLocation.getUserNotice() ) );
                }
            }
        }
        else {
            stringBuilder.append( strings.getString( "Certificate.noPolicies" ) );
        }

        stringBuilder.append( "</html>" );

        generalPane.setText( stringBuilder.toString() );

        // Init "Detail" tab

        X509CertificateInfo certificateInfo = X509CertificateInfo.fromCertificate( certificate );

        rootNode.removeAllChildren();

        // Serial number

        stringBuilder = new StringBuilder( certificate.getSerialNumber().toString( 10 ) )
                .append( " (0x" )
                .append( certificate.getSerialNumber().toString( 16 ) )
                .append( ")" );

        // The two-argument DetailEntry has no detail, so selecting this node shows the plain value
        // text.
        rootNode.add( new DefaultMutableTreeNode( new DetailEntry( strings.getString( "Certificate.sn" ), stringBuilder.toString() ) ) );

        // Subject

        DefaultMutableTreeNode subjectNode = new DefaultMutableTreeNode( strings.getString( "Certificate.subject" ) );
        // The label is null, so the row text is subjectValue alone. Escaping runs before the
        // newline-to-br replacement, so the inserted br tags survive and each joined detail line
        // gets its own HTML line.
        subjectNode.add( new DefaultMutableTreeNode( new DetailEntry( null, CertLoader.subjectValue( certificate ), escapeHtml( Strings.join( CertLoader.subjectDetails( certificate ), "\n" ) ).replace( "\n", "<br>" ) ) ) );
        rootNode.add( subjectNode );

        // Issuer

        DefaultMutableTreeNode issuerNode = new DefaultMutableTreeNode( strings.getString( "Certificate.issuer" ) );
        // Same pattern as the subject node, built from the issuer values.
        issuerNode.add( new DefaultMutableTreeNode( new DetailEntry( null, CertLoader.issuerValue( certificate ), escapeHtml( Strings.join( CertLoader.issuerDetails( certificate ), "\n" ) ).replace( "\n", "<br>" ) ) ) );
        rootNode.add( issuerNode );

        // Validity

        DefaultMutableTreeNode validityNode = new DefaultMutableTreeNode( strings.getString( "Certificate.validity" ) );

        dateFormats = DateFormats.getInstance();
        dateFormat = new SimpleDateFormat( dateFormats.dateTimeFormat );

        // Validity nodes use the date-and-time pattern, unlike the date-only line on the General
        // tab.
        validityNode.add( new DefaultMutableTreeNode( new DetailEntry( strings.getString( "Certificate.notBefore" ), dateFormat.format( certificate.getNotBefore() ) ) ) );
        validityNode.add( new DefaultMutableTreeNode( new DetailEntry( strings.getString( "Certificate.notAfter" ), dateFormat.format( certificate.getNotAfter() ) ) ) );
        rootNode.add( validityNode );

        // Public key

        PublicKey publicKey = certificate.getPublicKey();
        // The hex dump of the encoded key goes into the node's detail inside a pre block; the row
        // text is only the algorithm and length.
        String pkHexStr = Strings.toSpacedHex( publicKey.getEncoded() );
        stringBuilder = new StringBuilder( publicKey.getAlgorithm() );
        int keyLength = CertLoader.keyLength( publicKey );
        // A non-positive keyLength leaves the label as the bare algorithm name.
        if( keyLength > 0 ) {
            stringBuilder.append( " " ).append( MessageFormat.format( strings.getString( "Certificate.keyBitLength" ), keyLength ) );
        }

        DefaultMutableTreeNode publicKeyNode = new DefaultMutableTreeNode( new DetailEntry( strings.getString( "Certificate.publicKey" ), stringBuilder.toString(), wrapPre( pkHexStr ) ) );
        rootNode.add( publicKeyNode );

        // Signature

        String signatureHexStr = Strings.toSpacedHex( certificate.getSignature() );
        SignatureAlgorithm signatureAlgorithm = certificateInfo.getSignatureAlgorithm();
        String signatureLabel = strings.getString( "Certificate.signature" );
        String val;
        // When certificateInfo yields an algorithm, the label comes from a localized pattern whose
        // key grows with the optional parts: "name", "name.mgf", "name.fmt" or "name.mgf.fmt". The
        // arguments are the digest name and the key name, then the MGF OID and the parameters when
        // present, so with both present the pattern gets four arguments.
        if( signatureAlgorithm != null ) {
            String propertyName = "name";
            List<Object> parameters = new ArrayList<Object>();
            parameters.add( signatureAlgorithm.digest.name );
            parameters.add( signatureAlgorithm.keyName );
            if( signatureAlgorithm.mgfOid != null ) {
                propertyName += ".mgf";
                parameters.add( signatureAlgorithm.mgfOid );
            }
            if( signatureAlgorithm.parameters != null ) {
                propertyName += ".fmt";
                parameters.add( signatureAlgorithm.parameters );
            }
            // Argument positions shift: without an MGF the parameters land at index 2. This is why
            // the key suffix must always match the argument list.
            val = MessageFormat.format( Localization.localize( SignatureAlgorithm.class, propertyName ), parameters.toArray() );
        }
        else {
            // Without a parsed algorithm, the name reported by the certificate itself is shown.
            val = certificate.getSigAlgName();
        }
        DefaultMutableTreeNode sigNode = new DefaultMutableTreeNode( new DetailEntry( signatureLabel, val, wrapPre( signatureHexStr ) ) );
        rootNode.add( sigNode );

        // Digest fingerprints

        DefaultMutableTreeNode digestNode = new DefaultMutableTreeNode( strings.getString( "Certificate.digest" ) );
        // Fingerprints are listed in this order; an algorithm whose fingerprint comes back null
        // gets no node.
        String algorithmNames[] = new String[]
        {
            "sha1", "md5"
        };
        for( String algorithmName : algorithmNames ) {
            byte[] digest = CertLoader.fingerprint( certificate, algorithmName );
            if( digest != null ) {
                String hex = Strings.formatHex( digest, false, 1, " ", -1, null );

                // The detail wraps the hex in tt for a fixed-width font, while the row shows the
                // same hex as plain text.
                digestNode.add( new DefaultMutableTreeNode( new DetailEntry( algorithmName, hex, "<tt>" + hex + "</tt>" ) ) );
            }
        }
        rootNode.add( digestNode );

        // Extensions

        List<CertExtension> extensions = certificateExtensions.extensions;

        ArrayList<CertExtension> v3List = new ArrayList<CertExtension>();
        ArrayList<CertExtension> mcList = new ArrayList<CertExtension>();
        ArrayList<CertExtension> ncList = new ArrayList<CertExtension>();
        ArrayList<CertExtension> otList = new ArrayList<CertExtension>();
        // Each extension goes into exactly one list. The checks run in the order Identifier,
        // Netscape, Microsoft, so an extension matching several goes into the first.
        for( CertExtension extension : extensions ) {
            if( extension instanceof Identifier ) {
                v3List.add( extension );
            }
            else if( extension instanceof NetscapeExtension ) {
                ncList.add( extension );
            }
            else if( extension instanceof MicrosoftExtension ) {
                mcList.add( extension );
            }
            else{
                otList.add( extension );
            }
        }

        DefaultMutableTreeNode ext;
        
        // Groups are added as v3, Microsoft, Netscape, other, which differs from the order of the
        // checks above. A group for which Strings.isNullOrEmpty holds gets no node at all.
        if( !Strings.isNullOrEmpty( v3List ) ) {
            ext = new DefaultMutableTreeNode( strings.getString( "Certificate.v3Extensions" ) );
            addExtensionNodes( v3List, ext );
            rootNode.add( ext );
        }

        if( !Strings.isNullOrEmpty( mcList ) ) {
            ext = new DefaultMutableTreeNode( strings.getString( "Certificate.microsoftExtensions" ) );
            addExtensionNodes( mcList, ext );
            rootNode.add( ext );
        }

        if( !Strings.isNullOrEmpty( ncList ) ) {
            ext = new DefaultMutableTreeNode( strings.getString( "Certificate.netscapeExtensions" ) );
            addExtensionNodes( ncList, ext );
            rootNode.add( ext );
        }
        
        if( !Strings.isNullOrEmpty( otList ) ) {
            ext = new DefaultMutableTreeNode( strings.getString( "Certificate.otherExtensions" ) );
            addExtensionNodes( otList, ext );
            rootNode.add( ext );
        }

        // getRowCount is re-read on every pass, so rows exposed by expanding an earlier row are
        // reached later in the same loop and the whole tree ends up open.
        for( int i = 0; i < treeView.getRowCount(); i++ ) {
            treeView.expandRow( i );
        }
    }

    /**
     * Escapes the text and keeps its spacing and line breaks inside a pre block; used for hex
     * dumps, extension dumps and list items.
     */
    private static String wrapPre( String text )
    {
        return "<pre>" + escapeHtml( text ) + "</pre>";
    }

    /**
     * String.valueOf turns null into "null". Quotes are escaped too, so the result can go inside
     * attribute values: "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml( Object value )
    {
        String text = String.valueOf( value );
        // The extra 16 chars give room for a few entity expansions before the builder has to grow.
        StringBuilder sb = new StringBuilder( text.length() + 16 );
        for( char c : text.toCharArray() ) {
            switch( c ) {
                case '&': sb.append( "&amp;" ); break;
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * Appends one node per extension under parentNode. Only a ListExtension gets children, one per
     * item in iteration order.
     */
    private static void addExtensionNodes( ArrayList<CertExtension> extensions, DefaultMutableTreeNode parentNode )
    {
        for( CertExtension extension : extensions ) {
            DefaultMutableTreeNode extensionNode = new DefaultMutableTreeNode( new DetailEntry( extension ) );
            parentNode.add( extensionNode );
            if( extension instanceof ListExtension ) {
                ListExtension listExtension = (ListExtension) extension;
                for( ListItem item : listExtension ) {
                    // Item nodes have a null value, so their row text is just the item label, and
                    // the pane shows the item's text in a pre block.
                    extensionNode.add( new DefaultMutableTreeNode( new DetailEntry( item.label(), null, wrapPre( item.toString() ) ) ) );
                }
            }
        }
    }

    /** Dialog implementation **/

    public final void actionPerformed( ActionEvent event )
    {
        String action = event.getActionCommand();

        if( action.equals( ButtonKey.OK.name() ) ) {
            setVisible( false );
            // The dialog is always hidden, but it is disposed here only under DISPOSE_ON_CLOSE;
            // otherwise the dialog object stays alive after OK.
            if( getDefaultCloseOperation() == JDialog.DISPOSE_ON_CLOSE ) {
                dispose();
            }
        }
    }

    public final void hyperlinkUpdate( HyperlinkEvent event )
    {
        // Only ACTIVATED opens a link; ENTERED and EXITED just toggle the hover tooltip.
        if( event.getEventType().equals( HyperlinkEvent.EventType.ACTIVATED ) ) {
            try {
                URL url = event.getURL();
                // getURL is null when the href cannot be turned into a URL, so the raw href from
                // getDescription is parsed as a URI instead.
                URI uri = url != null ? url.toURI() : new URI( event.getDescription() );
                Desktop.getDesktop().browse( uri );
            }
            catch( Exception ex ) {
                // Any failure, including a malformed URI or missing desktop browse support, is
                // reported in an ErrorDialog instead of escaping the event handler.
                ErrorDialog.showError( this, strings.getString( "Error.unableToOpenUrl" ), ex );
            }
        }
        else if( event.getEventType().equals( HyperlinkEvent.EventType.ENTERED ) ) {
            // Hovering a link shows its raw href as the pane's tooltip until EXITED clears it.
            generalPane.setToolTipText( event.getDescription() );
        }
        else if( event.getEventType().equals( HyperlinkEvent.EventType.EXITED ) ) {
            generalPane.setToolTipText( null );
        }
    }

    public final void valueChanged( TreeSelectionEvent event )
    {
        // Cleared first, so selecting a group node, which has no DetailEntry, leaves the pane
        // empty.
        detailPane.setText( null );

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
        DetailEntry entry = entryOf( node );

        if( entry != null ) {
            // The detail HTML takes priority; entries without one, such as the serial number, show
            // their value.
            detailPane.setText( entry.detail != null ? entry.detail : entry.value );
        }
    }

    /**
     * Returns null for nodes whose user object is not a DetailEntry, that is, the root and the
     * group headings.
     */
    private static DetailEntry entryOf( DefaultMutableTreeNode node )
    {
        Object userObject = node.getUserObject();
        if( userObject instanceof DetailEntry ) {
            return (DetailEntry) userObject;
        }
        return null;
    }

    /**
     * User object of every detail node. JTree uses its toString as the row text, and the renderer
     * uses its extension for icons and tooltips.
     */
    static final class DetailEntry
    {
        private String        label;
        /**
         * Short text shown in the row after the label; it is null for extension entries and list
         * items.
         */
        String                value;
        /**
         * HTML for the detail pane; when it is null, valueChanged falls back to value.
         */
        String                detail;
        /**
         * Set only by the extension constructor; the renderer uses its presence to pick extension
         * tooltips and critical icons.
         */
        CertExtension extension;

        DetailEntry( String label, String value )
        {
            this( label, value, null );
        }

        DetailEntry( String label, String value, String detail )
        {
            this.label = label;
            this.value = value;
            this.detail = detail;
        }

        /**
         * Extension entries leave value null, so the row text is the OID name alone and the pane
         * shows the extension's toString in a pre block.
         */
        DetailEntry( CertExtension extension )
        {
            this.extension = extension;
            this.label = extension.getOidName();
            this.detail = wrapPre( extension.toString() );
        }

        public final String toString()
        {
            // Label L and value V give "L: V"; if only one is set, that part is returned, and if
            // both are null the result is null.
            if( label != null && value != null ) {
                return new StringBuilder( label ).append( ": " ).append( value ).toString();
            }
            return label != null ? label : value;
        }
    }
}
