/*
 * Runs the program in this JVM through Program.launch against a stub signing service and works its
 * Swing dialogs through Ui. Each test sets the service field, and stopService stops it after the
 * test. Each test checks two results: the program's exit status, and a line the service prints per
 * request, awaited for up to 5 seconds.
 */
package lt.meltelix.signa.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import app.briteria.SignDialog;
import lt.meltelix.signa.browser.SscdSignerApp;
import stub.SigningService;

/**
 * Started from a signa: link, the program asks the signing service what to show, and revokes the
 * transaction when nothing gets signed.
 */
class ServiceTest {

	private SigningService service;

	@AfterEach
	void stopService() {
		service.stop();
	}

	@Test
	void handshakeShowsTheServiceDialog() throws Exception {
		// --for-auth makes the stub answer forAuth true, which the test expects to turn the OK
		// button into the auth label and tip; the key store options let a SignDialog show.
		service = Services.start("--for-auth", "--title", "Log in to Example", "--message", "Example wants to know it is you",
				"--language", "en", "--keystore", Services.resource("rsa.p12"), "--keystore-pin", "123456");
		final Program program = Program.launch("signa:eu:t1");
		final SignDialog dialog = Ui.await(SignDialog.class, d -> true);
		assertEquals("Log in to Example", Ui.onEdt(dialog::getTitle));
		Ui.await(JTextArea.class, t -> t.getText().equals("Example wants to know it is you"));
		final AbstractButton ok = Ui.button(Ui.text(SscdSignerApp.class, "Dialog.authOkLabel"));
		assertEquals(Ui.text(SscdSignerApp.class, "Dialog.authOkTip"), ok.getToolTipText());
		final Package app = SscdSignerApp.class.getPackage();
		// The stub prints "os arch" after "on", and contains() matches the text up to os.name, so
		// the expected line needs no arch.
		assertNotNull(service.awaitLine("handshake eu:t1: " + app.getImplementationTitle() + " "
				+ app.getImplementationVersion() + " on " + System.getProperty("os.name"), 5000));
		Ui.click(Ui.button("Cancel"));
		assertEquals(0, program.exitStatus());
	}

	@Test
	void withoutKeyStoreTheTransactionIsRevokedAsUnreachable() throws Exception {
		service = Services.start();
		final Program program = Program.launch("signa:t2");
		Ui.awaitMessage(Ui.text(SscdSignerApp.class, "Dialog.noSecureKeyStoreFoundMsg"));
		Ui.click(Ui.button("OK"));
		assertEquals(0, program.exitStatus());
		// Without --keystore the handshake offers no testKeyStore; even so, the program must
		// revoke t2 with the reason unreachableDevice.
		assertNotNull(service.awaitLine("revoke t2: revoked, reason unreachableDevice", 5000));
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void cancellingOrClosingRevokes(boolean cancel) throws Exception {
		service = Services.start("--keystore", Services.resource("rsa.p12"), "--keystore-pin", "123456");
		final Program program = Program.launch("signa:t3");
		final SignDialog dialog = Ui.await(SignDialog.class, d -> true);
		if (cancel) {
			Ui.click(Ui.button("Cancel"));
		} else {
			// WINDOW_CLOSING is sent on the event thread, as a click on the close box would be;
			// both paths must end in a revoke with no reason.
			SwingUtilities.invokeLater(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		}
		assertEquals(0, program.exitStatus());
		assertNotNull(service.awaitLine("revoke t3: revoked, no reason", 5000));
	}
}
