/*
 * Read-only HTML viewer whose caret never follows document changes, so each newly set text is
 * shown scrolled back to the top.
 */
package app.briteria;

import javax.swing.JEditorPane;
import javax.swing.text.DefaultCaret;

public final class HtmlPane extends JEditorPane {
  public HtmlPane() {
    this.setEditable(false);
    this.setContentType("text/html");
    ((DefaultCaret) this.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
  }

  @Override
  public final void setText(String html) {
    super.setText(html);
    this.setCaretPosition(0);
  }
}
