package lt.meltelix.pki.signatures.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import app.briteria.CertLoader;
import app.briteria.CertStatus;
import app.briteria.CertificateDialog;
import app.briteria.DateFormats;
import app.briteria.ErrorDialog;
import app.briteria.LocalizedStrings;
import app.briteria.UiHelper;

/**
 * The certificates to sign with, one entry each, and a row for every card still being read.
 * Double click or Enter opens the details of an entry's certificate.
 */
@SuppressWarnings("serial")
public final class CertificateList extends JList<CertificateList.Entry> {
  private final LocalizedStrings strings = LocalizedStrings.getBundle(CertificateList.class);
  private final DefaultListModel<Entry> model = new DefaultListModel<Entry>();

  /**
   * A certificate from a card or key store, or, with no certificate, a card being read.
   */
  public static final class Entry {
    /** The card (TokenInfo) or key store the entry came from. */
    final Object source;
    public final X509Certificate certificate;
    final String label, model;
    private final boolean selectable;

    Entry(Object source, X509Certificate certificate, boolean selectable) {
      this.source = source;
      this.certificate = certificate;
      this.selectable = selectable;
      this.label = null;
      this.model = null;
    }

    Entry(Object source, String label, String model) {
      this.source = source;
      this.certificate = null;
      this.selectable = false;
      this.label = label;
      this.model = model;
    }

    /** Only an accepted certificate may be signed with; a card row never. */
    public final boolean isSelectable() {
      return selectable;
    }
  }

  public CertificateList() {
    setModel(model);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setCellRenderer(new EntryRenderer());

    addMouseListener(new MouseAdapter() {
      @Override
      public final void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && isEnabled()) {
          int index = locationToIndex(e.getPoint());
          // locationToIndex gives the nearest row, so a click below the last row must not count.
          if (index >= 0 && getCellBounds(index, index).contains(e.getPoint())) {
            showDetails(model.get(index));
          }
        }
      }
    });
    // Bound to the list itself, so while the list has focus Enter opens the details instead of
    // pressing the dialog's default button.
    getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "showDetails");
    getActionMap().put("showDetails", new AbstractAction() {
      public final void actionPerformed(ActionEvent e) {
        showDetails(getSelectedEntry());
      }
    });
  }

  public final Entry getSelectedEntry() {
    return getSelectedValue();
  }

  /** Clears the selection and selects the first selectable entry again, if there is one. */
  public final void resetAndDetect() {
    clearSelection();
    for (int i = 0; i < model.size(); i++) {
      if (model.get(i).isSelectable()) {
        setSelectedIndex(i);
        ensureIndexIsVisible(i);
        return;
      }
    }
  }

  final void addEntry(Entry entry) {
    model.addElement(entry);
  }

  /** Removes the entries from the source: all of them, or only its card row. */
  final void removeEntries(Object source, boolean cardRowOnly) {
    for (int i = model.size() - 1; i >= 0; i--) {
      Entry entry = model.get(i);
      if (entry.source == source && (!cardRowOnly || entry.certificate == null)) {
        model.remove(i);
      }
    }
  }

  /** Nothing happens for a card row, which has no certificate yet. */
  private void showDetails(Entry entry) {
    if (entry == null || entry.certificate == null) return;
    Window window = UiHelper.findWindow(this);
    try {
      CertificateDialog dialog = new CertificateDialog(window, CertLoader.subjectName(entry.certificate), entry.certificate);
      dialog.setLocationRelativeTo(window);
      // Modal: returns when the dialog is closed.
      dialog.setVisible(true);
      dialog.dispose();
    } catch (CertificateParsingException ex) {
      ErrorDialog.showError(window, strings.getString("Error.certificateUnreadable"), ex);
    }
  }

  /**
   * Three lines per certificate: subject in bold, issuer, expiry. Rows that cannot be chosen, and
   * all rows of a disabled list, are grey unless selected.
   */
  private final class EntryRenderer extends DefaultListCellRenderer {
    @Override
    public final Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {
      super.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
      Entry entry = (Entry) value;
      // A disabled HTML label paints all its text in one inactive colour, which vanishes on the
      // selection background, so the label stays enabled and the grey is set here instead.
      setEnabled(true);
      if (!isSelected && (!entry.isSelectable() || !list.isEnabled())) {
        Color disabled = UIManager.getColor("Label.disabledForeground");
        if (disabled != null) setForeground(disabled);
      }
      setText(textOf(entry));
      setBorder(BorderFactory.createCompoundBorder(getBorder(), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
      return this;
    }

    private String textOf(Entry entry) {
      StringBuilder text = new StringBuilder("<html><b>");
      if (entry.certificate == null) {
        text.append(escape(entry.label)).append("</b><br>")
            .append(escape(MessageFormat.format(strings.getString("Entry.reading"), entry.model)));
      } else {
        X509Certificate cert = entry.certificate;
        Date notAfter = cert.getNotAfter();
        String date = new SimpleDateFormat(DateFormats.getInstance().dateFormat).format(notAfter);
        String expiry = CertStatus.statusOf(cert) == CertStatus.EXPIRED ? "Entry.expired" : "Entry.expires";
        text.append(escape(CertLoader.subjectName(cert))).append("</b><br>")
            .append(escape(MessageFormat.format(strings.getString("Entry.issuer"), CertLoader.issuerName(cert))))
            .append("<br>")
            .append(escape(MessageFormat.format(strings.getString(expiry), date)));
      }
      return text.append("</html>").toString();
    }
  }

  private static String escape(String text) {
    if (text == null) return "";
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
