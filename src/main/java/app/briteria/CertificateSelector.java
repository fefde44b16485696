package app.briteria;

import java.awt.Dimension;

import javax.swing.JScrollPane;

import lt.meltelix.pki.signatures.ui.CertificateList;

/**
 * The scrolling frame around the certificate list. Focus requests go on to the list.
 */
@SuppressWarnings("serial")
public final class CertificateSelector extends JScrollPane {
  public final CertificateList list;

  public CertificateSelector() {
    super(VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_NEVER);
    list = new CertificateList();
    setViewportView(list);
    setFocusable(false);
    setPreferredSize(new Dimension(420, 180));
  }

  @Override
  public final boolean requestFocusInWindow() {
    return list.requestFocusInWindow();
  }
}
