/*
 * Static helpers that show a one-button modal message with a localized OK label. The message is
 * informational over a general parent and an error over the certificate selector. Each message
 * gets a final period when it lacks closing punctuation.
 */
package app.briteria;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class MessageBox extends ActionBase {

  private static final String okLabel =
          LocalizedStrings.getBundle(MessageBox.class).getString("Button.ok");

  public void actionPerformed(ActionEvent e) {}

  public static void show(SignDialog dialog, String message) {
    // A null dialog passes both a null parent and a null title.
    showDialog(dialog, message, dialog != null ? dialog.getTitle() : null);
  }

  public static void showDialog(Container parentComponent, String message, String title) {
    JOptionPane.showOptionDialog(parentComponent, withPeriod(message), title,
            JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
            null, new String[] { okLabel }, okLabel);
  }

  public static void showPanelDialog(CertificateSelector parentComponent, String message, String title) {
    JOptionPane.showOptionDialog(parentComponent, withPeriod(message), title,
            JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
            null, new String[] { okLabel }, okLabel);
  }

  private static String withPeriod(String message) {
    if (message != null) {
      int len = message.length();
      // Example: "Card removed" becomes "Card removed.", while "Retry?" is returned unchanged.
      if (len > 0 && ".?!:;".indexOf(message.charAt(len - 1)) < 0) {
        message = message + ".";
      }
    }
    return message;
  }
}
