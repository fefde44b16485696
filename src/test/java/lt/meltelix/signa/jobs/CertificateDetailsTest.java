/*
 * Drives the running program's certificate list over the three entries of a key store that the
 * signing service hands over, opening each entry's details dialog by double click or by Enter,
 * checking its summary page and field tree, and closing it with OK or Escape. Helpers post clicks
 * and key presses with invokeLater and then wait with Ui.await, because a details dialog is modal
 * and would hold the event thread until it closes. Tree text is read on the event thread one node
 * per line, indented by depth, so the expected strings spell out nesting with tabs.
 */
package lt.meltelix.signa.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.junit.jupiter.api.Test;

import app.briteria.CertLoader;
import app.briteria.CertStatus;
import app.briteria.CertificateDialog;
import app.briteria.HtmlPane;
import lt.meltelix.pki.signatures.ui.CertificateList;
import stub.SigningService;

/**
 * Opening an entry of the certificate list, by double click or Enter, shows its certificate's
 * summary and its tree of fields and grouped extensions; OK and Escape close it.
 */
class CertificateDetailsTest {

	@Test
	void showsTheDetailsOfEachEntry() throws Exception {
		final SigningService service = Services.start("--keystore", Services.resource("details.p12"), "--keystore-pin", "123456");
		try {
			final Program program = Program.launch("signa:details");
			// Entries arrive one by one as the store is read, so the test waits for all three
			// before opening any.
			final CertificateList list = Ui.await(CertificateList.class, l -> l.getModel().getSize() == 3);

			final Window rsa = open(list, "Jane Doe RSA", false);
			// Runs of whitespace collapse to single spaces, so the expected HTML fragments match
			// however the pane wraps its markup.
			final String general = Ui.await(HtmlPane.class, p -> SwingUtilities.getWindowAncestor(p) == rsa).getText().replaceAll("\\s+", " ");
			for (String text : new String[] { Ui.text(CertStatus.class, "VALID"), "CertOK.png", "Digital Signature", "Non-Repudiation",
					"Secure Email", "Client Authentication", Ui.text(CertificateDialog.class, "Certificate.qualified"),
					"<a href=\"https://example.com/cps\">1.3.6.1.4.1.99999.1.1 (example.com)</a><br>For tests only" }) {
				assertTrue(general.contains(text), text + " in " + general);
			}
			JTree tree = tree(rsa);
			// Each string carries its leading tabs and trailing newline, so it checks the node's
			// depth and, where it spans several lines, which nodes follow it in preorder.
			assertContains(tree, "\tSerial number: 4096 (0x1000)\n", "\tPublic key: RSA (2048 bits)\n",
					"\t\tsha1: dd 80 a6 95 8a 4e ab 95 49 57 99 5b 1a cf b4 6e 2e b6 60 aa\n",
					"\tExtensions\n\t\tKey Usage\n", "\t\tCertificate Policies\n\t\t\t1.3.6.1.4.1.99999.1.1\n",
					"\tOther extensions\n\t\tAuthority Information Access\n\t\t\tOn-line Certificate Status Protocol\n"
							+ "\t\t\tCertification Authority Issuer\n\t\tQualified Certificate Statements\n");
			assertTrue(starred(tree, "Key Usage") && !starred(tree, "Extended Key Usage"), "only critical extensions starred");
			Ui.click(Ui.button("OK"));
			awaitClosed(rsa);

			// This entry opens with Enter rather than a double click, so the list's key binding is
			// covered as well as its mouse handler.
			tree = tree(open(list, "Jane Doe PSS", true));
			assertContains(tree, "\tSignature algorithm: SHA-256 with RSA-PSS and MGF1\n");
			press(tree, KeyEvent.VK_ESCAPE);
			awaitClosed(SwingUtilities.getWindowAncestor(tree));

			final Window ec = open(list, "Jane Doe EC expired", false);
			Ui.await(HtmlPane.class, p -> p.getText().contains(Ui.text(CertStatus.class, "EXPIRED")) && p.getText().contains("CertWarning.png"));
			tree = tree(ec);
			assertContains(tree, "\tPublic key: EC (256 bits)\n\tSignature algorithm: SHA-256 with ECDSA\n");
			press(tree, KeyEvent.VK_ESCAPE);
			awaitClosed(ec);

			// Cancelling the signing dialog must still end the program with exit status 0.
			Ui.click(Ui.button("Cancel"));
			assertEquals(0, program.exitStatus());
		} finally {
			service.stop();
		}
	}

	/**
	 * Double clicks the entry's cell, or selects it and presses Enter on the list.
	 */
	private static Window open(CertificateList list, String subject, boolean enter) throws Exception {
		// Selection and click are queued on the event thread, so the modal dialog that the click
		// opens blocks that runnable and not the test thread.
		SwingUtilities.invokeLater(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++) {
				if (CertLoader.subjectName(list.getModel().getElementAt(i).certificate).equals(subject)) list.setSelectedIndex(i);
			}
			final Rectangle cell = list.getCellBounds(list.getSelectedIndex(), list.getSelectedIndex());
			// The click lands 5 pixels inside the row, since the list ignores double clicks that
			// fall outside the row's bounds.
			if (!enter) list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 5, cell.y + 5, 2, false, MouseEvent.BUTTON1));
		});
		// Enter is queued after the selecting runnable, so it reaches the list once the entry is
		// already selected.
		if (enter) press(list, KeyEvent.VK_ENTER);
		// The dialog's title is the certificate's subject name, which is how the right dialog is
		// found.
		return Ui.await(CertificateDialog.class, d -> subject.equals(d.getTitle()));
	}

	/**
	 * Later, since Enter opens a modal dialog.
	 */
	private static void press(Component c, int key) {
		SwingUtilities.invokeLater(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED)));
	}

	/**
	 * Shows the Detail tab and gives its tree.
	 */
	private static JTree tree(Window dialog) throws Exception {
		final JTabbedPane tabs = Ui.await(JTabbedPane.class, t -> SwingUtilities.getWindowAncestor(t) == dialog);
		// Index 1 selects the second tab, which holds the tree.
		SwingUtilities.invokeLater(() -> tabs.setSelectedIndex(1));
		return Ui.await(JTree.class, t -> SwingUtilities.getWindowAncestor(t) == dialog);
	}

	/**
	 * The tree, one line per node indented by depth, holds each text.
	 */
	private static void assertContains(JTree tree, String... texts) throws Exception {
		final StringBuilder lines = new StringBuilder();
		Ui.onEdt(() -> {
			// Preorder visits each parent before its children, so lines come out in tree order.
			for (Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration(); e.hasMoreElements();) {
				final DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
				lines.append("\t".repeat(node.getLevel())).append(node).append('\n');
			}
			return null;
		});
		for (String text : texts) assertTrue(lines.indexOf(text) >= 0, text + " in\n" + lines);
	}

	private static boolean starred(JTree tree, String label) throws Exception {
		return Ui.onEdt(() -> {
			int row = 0;
			while (!label.equals(tree.getPathForRow(row).getLastPathComponent().toString())) row++;
			final DefaultTreeCellRenderer r = (DefaultTreeCellRenderer) tree.getCellRenderer()
					.getTreeCellRendererComponent(tree, tree.getPathForRow(row).getLastPathComponent(), false, true, true, row, false);
			return r.getIcon() != r.getLeafIcon();
		});
	}

	private static void awaitClosed(Window dialog) throws Exception {
		// Polls up to 100 times at 100 ms, about ten seconds, then asserts once more, so a dialog
		// that is still showing fails the test.
		for (int i = 0; i < 100 && Ui.onEdt(dialog::isShowing); i++) Thread.sleep(100);
		assertFalse(Ui.onEdt(dialog::isShowing));
	}
}
