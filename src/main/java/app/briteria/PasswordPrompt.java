/*
 * Builds one password panel in the constructor. Each requestPassword call then resets that panel
 * and shows it in a new modal option-pane dialog. While the dialog is open, a LocaleMonitor
 * listener updates a short language badge beside the field and toggles a caps lock warning, both
 * through the event thread. OK may stay disabled until a minimum number of characters is typed.
 * When the dialog closes, both listeners are removed, and the typed characters are returned only
 * if OK was chosen.
 */
package app.briteria;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Utility for asking user to input PIN or password.
 */
public final class PasswordPrompt {
  public LocalizedStrings strings;

  private JPanel panel = new JPanel();
  JPasswordField passwordField;
  JButton okButton;
  JLabel capsWarning;
  private ImageIcon icon;
  private JPanel capsWarningPanel;
  private JLabel languageLabel;
  /**
   * The OK button component comes first, then the Cancel label string. Element 0 is what the
   * selected value is compared against on return.
   */
  private Object[] options;
  private JLabel messageLabel;
  private Component spacer;
  /**
   * Recreated on each request. The OK button's listener writes its value, which is how the pane
   * records OK.
   */
  JOptionPane optionPane;

  public PasswordPrompt() {
    strings = LocalizedStrings.getBundle(getClass());

    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    JPanel inputRow = new JPanel();
    inputRow.setLayout(new BoxLayout(inputRow, BoxLayout.X_AXIS));
    inputRow.setAlignmentX(Component.LEFT_ALIGNMENT);
    inputRow.add(passwordField = new JPasswordField());
    passwordField.setAlignmentX(Component.LEFT_ALIGNMENT);

    // reuse tooltip UI
    JToolTip tooltip = new JToolTip();

    capsWarningPanel = new JPanel();
    capsWarningPanel.setLayout(new BoxLayout(capsWarningPanel, BoxLayout.Y_AXIS));
    capsWarningPanel.setBackground(tooltip.getBackground());
    capsWarningPanel.setBorder(tooltip.getBorder());

    languageLabel = new JLabel();
    FontMetrics metrics = languageLabel.getFontMetrics(languageLabel.getFont());
    // The badge width is sized to fit two wide characters, enough for a two-letter language code.
    capsWarningPanel.setPreferredSize(new Dimension(metrics.stringWidth("WW"), 0));
    languageLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
    capsWarningPanel.add(languageLabel);
    inputRow.add(spacer = Box.createRigidArea(new Dimension(5, 0)));
    inputRow.add(capsWarningPanel);

    messageLabel = new JLabel();
    messageLabel.setLabelFor(passwordField);
    panel.add(messageLabel);
    panel.add(Box.createRigidArea(new Dimension(0, 5)));
    panel.add(inputRow);

    capsWarning = new JLabel(UiHelper.loadIcon("WarningItem.png"));
    capsWarning.setVisible(false);
    panel.add(Box.createRigidArea(new Dimension(0, 1)));
    panel.add(capsWarning);

    okButton = new JButton(strings.getString("ButtonPane.Ok.label"));
    okButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        // A custom button component in the options does not close the pane by itself. Setting the
        // value here is what ends the dialog with OK selected.
        optionPane.setValue(okButton);
      }
    });
    options = new Object[] {
      okButton,
      strings.getString("ButtonPane.Cancel.label"),
    };
    icon = UiHelper.loadIcon("Login.png");
  }

  private void setLanguageVisible(boolean visible) {
    spacer.setVisible(visible);
    capsWarningPanel.setVisible(visible);
  }
  /**
   * A null locale, or one with an empty language, hides the badge and its spacer. Otherwise the
   * badge shows the upper-cased code, e.g. a German locale shows DE, with the display language as
   * tooltip. The tooltip is then refreshed if the pointer is over the label.
   */
  void updateLanguage(Locale locale) {
    if (locale != null) {
      String language = locale.getLanguage();
      if (language.isEmpty() == false) {
        languageLabel.setText(language.toUpperCase());
        languageLabel.setToolTipText(locale.getDisplayLanguage());
        setLanguageVisible(true);
      } else {
        setLanguageVisible(false);
      }
    } else {
      setLanguageVisible(false);
    }

    UiHelper.showTooltip(languageLabel);
  }

  public final char[] requestPassword(final Component parent, String message, final String title, final int minLength) {
    messageLabel.setText(message);
    // The panel is reused between requests, so earlier input must be cleared.
    passwordField.setText(null);
    capsWarning.setText(strings.getString("Warning.capsLockOn"));

    DocumentListener lengthListener = null;
    if (minLength > 0) {
      // disable ok button until we are at least minLength
      okButton.setEnabled(false);
      passwordField.getDocument().addDocumentListener(lengthListener = new DocumentListener() {
        public final void insertUpdate(DocumentEvent e) {
          updateOkButton();
        }
        public final void removeUpdate(DocumentEvent e) {
          updateOkButton();
        }
        public final void changedUpdate(DocumentEvent e) {
          updateOkButton();
        }
        private void updateOkButton() {
          // Example: with minLength 4, typing the fourth character enables OK, and deleting one
          // disables it again.
          okButton.setEnabled(passwordField.getDocument().getLength() >= minLength);
        }
      });
    } else {
      okButton.setEnabled(true);
    }
    optionPane = new JOptionPane(
            panel,
            icon != null ? JOptionPane.PLAIN_MESSAGE : JOptionPane.QUESTION_MESSAGE,
            JOptionPane.OK_CANCEL_OPTION,
            icon, options, options[0]
    );
    final JDialog dialog = optionPane.createDialog(parent, title);
    dialog.addWindowFocusListener(new WindowAdapter() {
      public final void windowGainedFocus(WindowEvent e) {
        // request here as initial focus gets lost
        passwordField.requestFocusInWindow();
      }
    });

    // Some keyboard handling is platform specific, don't show language if not useful
    final List localeList = LocaleMonitor.getAvailableLocales();
    // An unknown list counts as multiple languages, so the badge is shown rather than hidden.
    final boolean multiLanguage = localeList == null || localeList.size() > 1;

    LocaleMonitor.StateListener listener = new LocaleMonitor.StateListener() {
      public final void onLocaleChanged(final Locale locale) {
        if (multiLanguage) {
          // Monitor callbacks arrive on its timer thread, so Swing changes are deferred to the
          // event thread.
          SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
              updateLanguage(locale);
            }
          });
        }
      }

      public final void onCapsLockChanged(final boolean capsLock) {
        SwingUtilities.invokeLater(new Runnable() {
          public final void run() {
            capsWarning.setVisible(capsLock);
            // Repacking resizes the dialog as the warning appears or disappears.
            dialog.pack();
          }
        });
      }
    };
    LocaleMonitor.getInstance().addListener(listener);

    // The monitor only reports later changes, so the initial badge and warning state is set
    // directly.
    updateLanguage(multiLanguage ? LocaleMonitor.currentLocale() : null);
    capsWarning.setVisible(LocaleMonitor.isCapsLockOn());
    dialog.pack();
    try {
      // setVisible() doesn't return until the dialog is closed
      dialog.setVisible(true);
    } finally {
      // Cleanup runs even if showing fails. This stops the shared monitor's timer when this was
      // its last listener, and keeps length listeners from piling up on the reused document.
      LocaleMonitor.getInstance().removeListener(listener);
      passwordField.getDocument().removeDocumentListener(lengthListener);
      dialog.dispose();
    }

    Object selectedValue = optionPane.getValue();
    // Closing the window or choosing Cancel leaves a non-OK value, giving null. getPassword
    // returns a new array that the caller may clear.
    if (selectedValue != null && selectedValue.equals(options[0])) {
      return passwordField.getPassword();
    } else {
      return null;
    }
  }
}
