/*
 * Certificate entries reach the selector's list through a CardKeys source whose event handler asks
 * the listener's accepts about each certificate. Sign is enabled only while the selected entry is
 * selectable. Pressing it looks up the private key of the chosen certificate and hands both to the
 * listener, and any error is routed through showError. While busy, the whole panel is disabled and
 * the dialog's close button does nothing. Leaving busy re-enables the panel and calls
 * resetAndDetect on the list.
 */
package app.briteria;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lt.meltelix.pki.signatures.ui.CertificateList;
import lt.meltelix.pki.signatures.ui.SecureKeyStoreEventHandler;
import lt.meltelix.signa.browser.SscdSignerApp;

/**
 * Panel with a list to select from available signing certificates and a
 * commitment text area. The "Sign" button invokes the "onSign" callback of
 * the listener with the selected certificate and its private key.
 */
public final class SignPanel extends JPanel implements ActionListener {
  private LocalizedStrings strings = LocalizedStrings.getBundle(getClass());

  /**
   * Used as the dialog title and as the title of every message box this panel shows.
   */
  String title;
  private SignPanelListener listener;
  public CardKeys cardKeys; 

  private CertificateSelector certificateSelector;

  public JButton signButton;
  public JButton cancelButton;
  public JProgressBar progressBar;
  /**
   * Remembers the current mode, so setBusy acts only on real changes.
   */
  private boolean busy;

  public interface SignPanelListener {
    /**
     * Filter certificates that can be used for signing.
     *
     * @param cert the certificate to check.
     * @return true if certificate may be selectable.
     */
    boolean accepts(X509Certificate cert);

    /**
     * The selected certificate and a private key.
     *
     * @param selectedCert selected certificate
     * @param privateKey the corresponding private key
     */
    void onSign(X509Certificate selectedCert, PrivateKey privateKey);

    /** The user aborted the interaction by clicking on the Cancel button. */
    void onCancel();
  }

  /** The possible actions for this panel */
  public enum SignAction { SIGN_DOCUMENT, CANCEL }

  public SignPanel(String title, String message, boolean isClazzSigningMode, SscdSignerApp listener) {
    setLayout(new BorderLayout());

    this.title = title;
    this.listener = listener;
    certificateSelector = new CertificateSelector();
    certificateSelector.setAlignmentX(LEFT_ALIGNMENT);
    // Keeps Sign in step with the selection: a missing or unselectable entry disables it.
    certificateSelector.list.addListSelectionListener(new ListSelectionListener() {
      public final void valueChanged(ListSelectionEvent e) {
        CertificateList.Entry selection = certificateSelector.list.getSelectedEntry();
        signButton.setEnabled(selection != null && selection.isSelectable());
      }
    });

    JLabel certificatePaneLabel = new JLabel(strings.getString("Dialog.CertPane.label"));
    certificatePaneLabel.setLabelFor(certificateSelector);

    final JPanel commitmentPanel = new JPanel();
    commitmentPanel.setAlignmentX(LEFT_ALIGNMENT);
    commitmentPanel.setLayout(new BoxLayout(commitmentPanel, BoxLayout.Y_AXIS));

    JTextArea commitmentPane = new JTextArea(message);
    commitmentPane.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
    commitmentPane.setLineWrap(true);
    commitmentPane.setWrapStyleWord(true);
    commitmentPane.setEditable(false);
    commitmentPane.setFocusable(false);
    commitmentPane.setBackground(commitmentPanel.getBackground());

    JScrollPane scrollPane = new JScrollPane(commitmentPane);
    // A small preferred size keeps long commitment text from enlarging the dialog. The text wraps
    // and scrolls instead.
    scrollPane.setPreferredSize(new Dimension(50, 50));
    scrollPane.setBorder(null);
    commitmentPanel.add(scrollPane, BorderLayout.CENTER);
    commitmentPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(strings.getString("Dialog.CommitmentPane.label")),
            BorderFactory.createEmptyBorder(1, 1, 1, 1)
    ));

    signButton = UiHelper.createButton(strings, "ButtonPane.Sign", this, SignAction.SIGN_DOCUMENT.name());
    // Stays disabled until the selection listener sees a selectable entry.
    signButton.setEnabled(false);
    cancelButton = UiHelper.createButton(strings, "ButtonPane.Cancel", this, SignAction.CANCEL.name());

    JPanel buttonPane;
    (buttonPane = UiHelper.createButtonPanel(signButton, cancelButton)).add(progressBar = new JProgressBar(), 0);
    progressBar.setStringPainted(true);
    progressBar.setVisible(false);

    JPanel dialogPane = UiHelper.createVerticalPanel(
            certificatePaneLabel,
            Box.createRigidArea(new Dimension(0, 5)),
            certificateSelector,
            Box.createRigidArea(new Dimension(0, 5)),
            commitmentPanel,
            Box.createRigidArea(new Dimension(0, 5))
    );

    // The handler's accepts delegates to the panel's listener, so that listener decides which
    // certificates the handler accepts.
    cardKeys = new CardKeys(new SecureKeyStoreEventHandler(certificateSelector.list, true) {
      @Override
      public boolean accepts(X509Certificate cert) {
        return SignPanel.this.listener.accepts(cert);
      }
    });

    add(dialogPane, BorderLayout.CENTER);
    add(buttonPane, BorderLayout.SOUTH);
  }

  public final void setBusy(boolean busy) {
    if (this.busy != busy) {
      this.busy = busy;

      // Change cursor
      setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);

      // Enable/disable close button
      Window window = SwingUtilities.getWindowAncestor(this);
      // Only a JDialog ancestor is switched: DO_NOTHING_ON_CLOSE while busy, HIDE_ON_CLOSE
      // afterwards.
      if (window instanceof JDialog) {
        ((JDialog) window).setDefaultCloseOperation(
          busy ? JDialog.DO_NOTHING_ON_CLOSE : JDialog.HIDE_ON_CLOSE);
      }
      if (busy) {
        UiHelper.setEnabledRecursive(this, false);
        // The recursive disable also covers the progress bar, so it is re-enabled here. Its
        // visibility is left to whoever reports progress.
        progressBar.setEnabled(true);
      } else {
        UiHelper.setEnabledRecursive(this, true);
        // Leaving busy also calls resetAndDetect on the certificate list, hides the progress bar
        // and returns focus to the selector.
        certificateSelector.list.resetAndDetect();
        progressBar.setVisible(false);
        certificateSelector.requestFocusInWindow();
      }
    }
  }

  /**
   * Walks the throwables that iterable yields. The first CardAuthException ends the walk, and a
   * box is shown only if its error code is not retryable. The first Pkcs11SignatureException ends
   * the walk silently. If neither occurs, a generic signature-failure dialog is shown with the
   * whole throwable.
   */
  public final void showError(Throwable throwable) {
    for (Throwable t: iterable(throwable)) {
      if (t instanceof CardAuthException) {
        CardAuthException authException = (CardAuthException) t;
        // CardAuthException that cannot be resolved by user interaction
        if (authException.errorCode.retryable == false) {
          MessageBox.showPanelDialog(certificateSelector, authException.getMessage(), title);
        }
        return;
      } else if (t instanceof Pkcs11SignatureException) {
        // error already handled and reported earlier
        return;
      }
    }
    ErrorDialog.showError(UiHelper.findWindow(this), strings.getString("Error.signatureCreationFailed"), throwable, title);
  }

  /** The throwable itself if it iterates over throwables, else the throwable followed by its causes. */
  @SuppressWarnings("unchecked")
  private static Iterable<Throwable> iterable(final Throwable throwable) {
    if (throwable instanceof Iterable) {
      Iterator iterator = ((Iterable) throwable).iterator();
      // Only the first element decides the element type. An empty iterable, or one starting with a
      // non-Throwable, falls back to the cause chain.
      if (iterator.hasNext() && iterator.next() instanceof Throwable) {
        return (Iterable<Throwable>) throwable;
      }
    }
    return new Iterable<Throwable>() {
      @Override
      public Iterator<Throwable> iterator() {
        return new Iterator<Throwable>() {
          private Throwable next = throwable;

          @Override
          public boolean hasNext() {
            return next != null;
          }

          @Override
          public Throwable next() {
            Throwable current = next;
            // Example: exception A caused by B yields A, then B, and then hasNext is false because
            // B's cause is null.
            next = next.getCause();
            return current;
          }
        };
      }
    };
  }

  /**
   * Invoked when an action occurs.
   */
  public final void actionPerformed(ActionEvent e) {
    // The action command is the SignAction name set on each button, so valueOf maps it back. Any
    // other command throws IllegalArgumentException.
    switch (SignAction.valueOf(e.getActionCommand())) {
      case SIGN_DOCUMENT:
        CertificateList.Entry selection = certificateSelector.list.getSelectedEntry();
        // The selection listener's rule is checked again here, before any key lookup.
        if (selection == null || selection.isSelectable() == false) {
          MessageBox.showDialog(SignPanel.this, strings.getString("Error.chooseCertificate"), title);
          return;
        }

        try {
          X509Certificate cert = selection.certificate;
          // A null key means no private key was found for this certificate. That case is reported
          // as an information box, not an error.
          PrivateKey key = CardKeys.privateKeyOf(cert);
          if (key != null) {
            listener.onSign(cert, key);
          } else {
            MessageBox.showDialog(this, strings.getString("Error.noPrivateKey"), title);
          }
        } catch(Exception ex) {
          // Exceptions from both the key lookup and onSign end up here.
          showError(ex);
        }
        break;
      case CANCEL:
        listener.onCancel();
        break;
    }
  }
}
