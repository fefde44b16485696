package lt.meltelix.pki.signatures.ui;

import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.concurrent.Callable;

import app.briteria.CardKeys;
import app.briteria.CardKeys.KeyCertificate;
import app.briteria.LocalizedStrings;
import app.briteria.PasswordPrompt;
import app.briteria.TokenManager.TokenInfo;
import app.briteria.UiHelper;

/**
 * Shows cards and their certificates in a CertificateList and asks for PINs. Card events arrive
 * on card threads, so every list change is passed to the event thread, in arrival order.
 */
public abstract class SecureKeyStoreEventHandler implements CardKeys.CardEvents {
  /** Card PINs are at least 4 digits; OK stays disabled until then. */
  private static final int MIN_PIN_LENGTH = 4;

  // By class, not getClass(): callers subclass anonymously.
  private final LocalizedStrings strings = LocalizedStrings.getBundle(SecureKeyStoreEventHandler.class);
  private final CertificateList list;
  private final boolean autoSelect;

  /**
   * With autoSelect, the first selectable certificate to arrive is selected while nothing else
   * is.
   */
  public SecureKeyStoreEventHandler(CertificateList list, boolean autoSelect) {
    this.list = list;
    this.autoSelect = autoSelect;
  }

  /** Whether the certificate may be chosen for signing; others show disabled. */
  public abstract boolean accepts(X509Certificate cert);

  /**
   * Asks on the event thread and waits for the answer; null when the user cancels.
   */
  public char[] requestPin(final String keyAlias) {
    return (char[]) UiHelper.callOnEdt(new Callable() {
      public final Object call() {
        return new PasswordPrompt().requestPassword(UiHelper.findWindow(list),
            MessageFormat.format(strings.getString("PinPrompt.message"), keyAlias),
            strings.getString("PinPrompt.title"), MIN_PIN_LENGTH);
      }
    });
  }

  /** The card shows as a row that cannot be chosen while its certificates are read. */
  public void onCardDetected(final TokenInfo card, final String label, final String model, String manufacturer) {
    UiHelper.runOnEdt(new Runnable() {
      public final void run() {
        list.addEntry(new CertificateList.Entry(card, label, model));
      }
    });
  }

  /** The card's certificates are all read: its row goes. */
  public void onCardOpened(final TokenInfo card) {
    UiHelper.runOnEdt(new Runnable() {
      public final void run() {
        list.removeEntries(card, true);
      }
    });
  }

  /** The source is the card's TokenInfo, or the key store for its own certificates. */
  public void onCertificate(final Object source, final KeyCertificate cert) {
    UiHelper.runOnEdt(new Runnable() {
      public final void run() {
        CertificateList.Entry entry = new CertificateList.Entry(source, cert, accepts(cert));
        list.addEntry(entry);
        if (autoSelect && entry.isSelectable() && list.getSelectedEntry() == null) {
          list.setSelectedValue(entry, true);
        }
      }
    });
  }

  /** The card is gone: its row and all its certificates go. */
  public void onCardClosed(final TokenInfo card) {
    UiHelper.runOnEdt(new Runnable() {
      public final void run() {
        list.removeEntries(card, false);
      }
    });
  }
}
