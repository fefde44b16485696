/*
 * Modal dialog that hosts a SignPanel, takes its title from the panel and makes the panel's Sign
 * button the default button for Enter.
 */
package app.briteria;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JRootPane;

public final class SignDialog extends JDialog {
  private SignPanel panel;

  public SignDialog(Frame parentFrame, SignPanel signPanel) {
    super(parentFrame, true);
    panel = signPanel;
    setTitle(panel.title);

    JRootPane rootPane = getRootPane();
    rootPane.setDefaultButton(panel.signButton);

    Container contentPane = getContentPane();
    contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
    contentPane.add(panel, BorderLayout.CENTER);
    pack();
  }
}
