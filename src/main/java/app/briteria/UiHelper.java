/*
 * Static helpers shared by the dialogs for layout and threading. The component builders read label
 * and tooltip text from a bundle by adding suffixes to a key, and place children in box layouts
 * with fixed borders and gaps. The thread helpers run code on the event dispatch thread, directly
 * when already on it. callOnEdt carries the task's exception back to the caller, reporting it and
 * rethrowing it unchecked.
 */
package app.briteria;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;


public class UiHelper {

  /** Tries to produce a relative identifier, for example in message bundle */
  public static String join(String ... elements) {
    // Example: join("Dialog", "CertPane", "label") gives "Dialog.CertPane.label".
    StringBuilder builder = new StringBuilder();
    for (int j = 0; j < elements.length; j++) {
      if (j > 0) builder.append(".");
      builder.append(elements[j]);
    }
    return builder.toString();
  }

  public static JButton createButton(LocalizedStrings strings, String key, ActionListener listener, String command) {
    // Example: key "ButtonPane.Sign" reads "ButtonPane.Sign.label" and "ButtonPane.Sign.tip".
    String label = strings.getString(key + ".label");
    String tip = strings.getString(key + ".tip");
    JButton button = new JButton(label);
    button.setToolTipText(tip);
    button.setActionCommand(command);
    button.addActionListener(listener);
    return button;
  }

  public static JPanel createVerticalPanel(Component ... components) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
    for (Component component: components) {
      panel.add(component);
    }
    return panel;
  }

  public static JPanel createButtonPanel(JButton ... components) {
    final JPanel buttonPane = new JPanel();
    buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
    buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    buttonPane.add(Box.createHorizontalGlue());
    for (int j = 0; j < components.length; j++) {
      // A 10-pixel gap goes between buttons but not before the first. The leading glue pushes the
      // whole row to the right.
      if (j > 0) buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
      buttonPane.add(components[j]);
    }
    return buttonPane;
  }

  public static URL iconUrl(String localResourcePath) {
    return UiHelper.class.getResource("/icons/" + localResourcePath);
  }

  public static ImageIcon loadIcon(String path) {
    try {
      // A missing resource makes iconUrl return null, which the ImageIcon constructor rejects.
      // That failure, and any other, yields a null icon.
      return new ImageIcon(iconUrl(path));
    } catch(Exception ex) {
      return null;
    }
  }

  /**
   * Climbs the parents to the nearest Window. A container outside any window falls back to
   * JOptionPane's shared root frame.
   */
  public static Window findWindow(Container container) {
    while (container != null) {
      if (container instanceof Window) {
        return (Window) container;
      }
      container = container.getParent();
    }
    return JOptionPane.getRootFrame();
  }

  public static void setEnabledRecursive(Container container, boolean enabled) {
    // Recurses depth first, so components inside nested panels get the same state.
    for (Component component: container.getComponents()) {
      component.setEnabled(enabled);
      if (component instanceof Container) {
        setEnabledRecursive((Container) component, enabled);
      }
    }
  }

  public static void bindEscapeKey(final CertificateDialog dialog) {
    ActionListener escapeAction = new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
      }
    };
    // WHEN_IN_FOCUSED_WINDOW lets Escape hide the dialog whichever child has focus.
    dialog.getRootPane().registerKeyboardAction(escapeAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  /** Manually triggers tooltip for a component at current mouse location */
  public static void showTooltip(JLabel label) {
    PointerInfo locationInfo = MouseInfo.getPointerInfo();
    Point pointer = locationInfo.getLocation();
    Point pointInComponent = new Point(pointer);
    // The screen pointer position is converted into label coordinates. The synthetic mouse move is
    // sent to the tooltip manager only when the pointer lies within the label.
    SwingUtilities.convertPointFromScreen(pointInComponent, label);
    if (label.contains(pointInComponent)) {
      ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(
              label, -1, // event id
              System.currentTimeMillis(),
              0, // modifiers
              pointInComponent.x, pointInComponent.y,
              pointer.x, pointer.y,
              0, // clickCount
              false, // popupTrigger
              MouseEvent.NOBUTTON
      ));
    }
  }

  /**
   * Runs the given {@code runnable} on the Event Dispatch Thread, directly if already on it.
   */
  public static void runOnEdt(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    } else {
      SwingUtilities.invokeLater(runnable);
    }
  }

  /**
   * Performs task in EDT if it is not already. Callbacks cannot easily pass exception through.
   */
  @SuppressWarnings("unchecked")
  public static Object callOnEdt(final Callable task) {
    try {
      if (SwingUtilities.isEventDispatchThread()) {
        return task.call();
      } else {
        // invokeAndWait blocks until the task has run. The task's exception is captured inside the
        // Runnable, so it can be rethrown on the calling thread as is.
        final AtomicReference result = new AtomicReference();
        final AtomicReference<Exception> error = new AtomicReference();
        SwingUtilities.invokeAndWait(() -> {
          try {
            result.set(task.call());
          } catch(Exception ex) {
            error.set(ex);
          }
        });
        Exception ex;
        if ((ex = error.get()) != null) throw ex;
        return result.get();
      }
    } catch(Exception ex) {
      // Failures from the task, and from invokeAndWait itself such as interruption, are reported
      // and then rethrown wrapped in a RuntimeException.
      ErrorReporter.report(ex);
      throw new RuntimeException(ex);
    }
  }
}
