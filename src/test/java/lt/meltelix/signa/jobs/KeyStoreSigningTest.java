/*
 * Launches the program against a signing service that hands over a key store file and PIN, and
 * covers signing with an RSA store and an EC store along with the error paths: nothing selected,
 * wrong PIN, a cancelled prompt, a service gone before signing, and a store too large to load.
 * Each test starts its own service and program under a distinct job id, and the lines it waits for
 * carry that id, as in "sig k1: verified 2 of 2". stopService runs after every test and expects
 * service to have been set.
 */
package lt.meltelix.signa.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import app.briteria.CardAuthException;
import app.briteria.ErrorDialog;
import app.briteria.SignPanel;
import lt.meltelix.pki.signatures.ui.CertificateList;
import lt.meltelix.signa.browser.SscdSignerApp;
import stub.SigningService;

/**
 * Signing with the test key store that the service hands over, and the mistakes the code checks
 * for on the way.
 */
class KeyStoreSigningTest {

	/**
	 * Assigned by each test before launching the program and stopped after each test.
	 */
	private SigningService service;
	private Program program;

	@AfterEach
	void stopService() {
		service.stop();
	}

	/**
	 * Starts the program against a service that hands over the store; its entry gets selected.
	 */
	private SignPanel open(String store, String id) throws Exception {
		service = Services.start("--keystore", Services.resource(store), "--keystore-pin", "123456");
		program = Program.launch("signa:" + id);
		// The Sign button enables only once the store's certificate has arrived and is selected,
		// so waiting on it means the panel is ready.
		return Ui.await(SignPanel.class, panel -> panel.signButton.isEnabled());
	}

	/**
	 * Presses Sign and answers the PIN prompt; a null PIN cancels it.
	 */
	private static void sign(SignPanel panel, String pin) throws Exception {
		Ui.click(panel.signButton);
		Ui.answerPin(pin);
	}

	private void cancel(SignPanel panel) throws Exception {
		Ui.click(panel.cancelButton);
		// Exit status 0 is expected even when the user cancels.
		assertEquals(0, program.exitStatus());
	}

	@ParameterizedTest
	@ValueSource(strings = { "rsa.p12", "ec.p12" })
	void signsWithTheStoreKey(String store) throws Exception {
		final SignPanel panel = open(store, "k1");
		sign(panel, "123456");
		assertNotNull(service.awaitLine("sig k1: verified 2 of 2", 10_000));
		assertEquals(0, program.exitStatus());
		// A finished signing leaves the progress bar at 100.
		assertEquals(100, Ui.onEdt(panel.progressBar::getValue));
	}

	@Test
	void signWithNothingSelectedAsksToChoose() throws Exception {
		final SignPanel panel = open("rsa.p12", "k2");
		final CertificateList list = Ui.await(CertificateList.class, l -> true);
		// Both steps run in one event-thread runnable, so the action sees the cleared selection;
		// calling actionPerformed with the SIGN_DOCUMENT command skips the Sign button.
		SwingUtilities.invokeLater(() -> {
			list.clearSelection();
			panel.actionPerformed(new ActionEvent(panel, 0, SignPanel.SignAction.SIGN_DOCUMENT.name()));
		});
		Ui.awaitMessage(Ui.text(SignPanel.class, "Error.chooseCertificate"));
		Ui.click(Ui.button("OK"));
		cancel(panel);
	}

	@Test
	void wrongPinIsRefusedAndNothingSent() throws Exception {
		final SignPanel panel = open("rsa.p12", "k3");
		sign(panel, "654321");
		Ui.awaitMessage(Ui.text(CardAuthException.class, "Error.BAD_PIN"));
		Ui.click(Ui.button("OK"));
		// After a refused PIN the service must have logged no line starting with "cert ".
		assertFalse(service.lines().stream().anyMatch(line -> line.startsWith("cert ")));
		cancel(panel);
	}

	@Test
	void cancelledPinPromptLetsSignAgain() throws Exception {
		final SignPanel panel = open("rsa.p12", "k4");
		sign(panel, null);
		// Half a second for any message dialog to appear after the cancelled prompt; none may, and
		// Sign must work again.
		Thread.sleep(500);
		assertFalse(Ui.showing(JOptionPane.class));
		sign(panel, "123456");
		assertNotNull(service.awaitLine("sig k4: verified 2 of 2", 10_000));
		assertEquals(0, program.exitStatus());
	}

	@Test
	void failureWhileSigningShowsTheError() throws Exception {
		final SignPanel panel = open("rsa.p12", "k5");
		// Stopping the service once the panel is ready makes the signing request fail, so the
		// technical details must mention ConnectException.
		service.stop();
		sign(panel, "123456");
		final ErrorDialog dialog = Ui.await(ErrorDialog.class, d -> true);
		final String details = Ui.text(ErrorDialog.class, "ButtonPane.TechnicalInfo.label");
		// The details button's label toggles between ">>" and "<<"; once collapsed, the ">>" label
		// is looked up again before checking that the text area is hidden.
		Ui.click(Ui.button(dialog, details + " >>"));
		final JTextArea info = Ui.await(JTextArea.class, area -> area.getText().contains("ConnectException"));
		Ui.click(Ui.button(dialog, details + " <<"));
		Ui.button(dialog, details + " >>");
		assertFalse(Ui.onEdt(info::isShowing));
		Ui.click(Ui.button(dialog, "OK"));
		cancel(panel);
	}

	@ParameterizedTest
	@CsvSource({ "65535, Error loading", "65536, bigger than 65535" })
	void storeOfSixtyFourKilobytesOrMoreIsRefused(int size, String logged, @TempDir Path dir) throws Exception {
		// A file of zero bytes: 65535 bytes gets past the size check and then fails to load as a
		// store, while 65536 is refused for its size, as the logged messages show.
		final Path store = Files.write(dir.resolve("store.p12"), new byte[size]);
		final List<String> messages = new CopyOnWriteArrayList<>();
		// The handler collects the app logger's messages into a copy-on-write list, since logging
		// may happen on other threads while the test reads it.
		Logger.getLogger(SscdSignerApp.class.getName()).addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		service = Services.start("--keystore", store.toString(), "--keystore-pin", "123456");
		program = Program.launch("signa:k6");
		// Both sizes end in the same message, so only the log tells the two cases apart.
		Ui.awaitMessage(Ui.text(SscdSignerApp.class, "Dialog.noSecureKeyStoreFoundMsg"));
		Ui.click(Ui.button("OK"));
		assertEquals(0, program.exitStatus());
		assertTrue(messages.stream().anyMatch(message -> message.contains(logged)), messages::toString);
	}
}
