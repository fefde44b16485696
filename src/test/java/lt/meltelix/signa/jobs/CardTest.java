package lt.meltelix.signa.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.security.Security;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.ListModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.briteria.CardAuthException;
import app.briteria.CardManager;
import app.briteria.TokenEventListener;
import lt.meltelix.pki.signatures.ui.CertificateList;
import stub.PcscProvider;
import stub.SigningService;

/**
 * The smart-card job: with SoftHSM2's token as the card (its module found as libcryptoki.so on
 * java.library.path) in the stand-in PC/SC reader, the card's certificates show, its RSA and EC
 * keys sign what the service verifies, sent with the card's ATR, a wrong PIN is refused,
 * removing and inserting the card or unplugging the reader takes its entries out and brings them
 * back, and the program lets go of the card when it ends.
 */
class CardTest {

	/** The ATR of the stand-in reader's card. */
	private static final String ATR = "3b8a0153747562504353433031b9";
	private static File card;
	private static File unplugged;

	@BeforeAll
	static void insertCard() throws Exception {
		final Process setup = new ProcessBuilder("stubs/card.sh", "--setup-only", "--dir", "target/card-test")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		final Properties settings = new Properties();
		settings.load(setup.getInputStream());
		assertEquals(0, setup.waitFor());
		assertEquals(settings.getProperty("SOFTHSM2_CONF"), System.getenv("SOFTHSM2_CONF"), "pom.xml's SOFTHSM2_CONF");
		System.setProperty("java.library.path", settings.getProperty("PKCS11_LIBRARY_DIR"));
		System.setProperty("stub.pcsc.reader", settings.getProperty("STUB_PCSC_READER"));
		System.setProperty("stub.pcsc.card", settings.getProperty("STUB_PCSC_CARD"));
		System.setProperty("stub.pcsc.unplugged", settings.getProperty("STUB_PCSC_UNPLUGGED"));
		Security.insertProviderAt(new PcscProvider(), 1);
		card = new File(settings.getProperty("STUB_PCSC_CARD"));
		unplugged = new File(settings.getProperty("STUB_PCSC_UNPLUGGED"));
	}

	@Test
	void signsWithRsa() throws Exception {
		final SigningService service = Services.start();
		final Program program = Program.launch("signa:card-rsa");
		final CertificateList list = awaitCard(true);
		sign(list, "CN=Card RSA", "1234");
		assertNotNull(service.awaitLine("verified 2 of 2", 30_000));
		assertNotNull(service.awaitLine("ATR " + ATR, 0));
		assertEquals(0, program.exitStatus());
		service.stop();
		// Ending, the program closes its card sessions, which takes the card's entries out.
		for (long end = System.currentTimeMillis() + 10_000; Ui.onEdt(list.getModel()::getSize) > 0; Thread.sleep(100)) {
			assertTrue(System.currentTimeMillis() < end, "The ended program still follows the card");
		}
	}

	@Test
	void listenerAddedToTheManagerHearsOfTheCard() throws Exception {
		final CountDownLatch opened = new CountDownLatch(1);
		final TokenEventListener listener = (TokenEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TokenEventListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("onTokenInserted")) opened.countDown();
					return null;
				});
		CardManager.getInstance().addListener(listener);
		try {
			assertTrue(opened.await(30, TimeUnit.SECONDS));
		} finally {
			CardManager.getInstance().listeners.removeListener(listener);
		}
	}

	@Test
	void refusesWrongPinFollowsRemovalAndSignsWithEc() throws Exception {
		final SigningService service = Services.start();
		final Program program = Program.launch("signa:card-ec");
		sign(awaitCard(true), "CN=Card RSA", "4321");
		Ui.awaitMessage(Ui.text(CardAuthException.class, "Error.BAD_PIN"));
		Ui.click(Ui.button("OK"));
		assertTrue(service.lines().stream().noneMatch(line -> line.startsWith("cert ")));

		assertTrue(card.delete());
		awaitCard(false);
		assertTrue(card.createNewFile());
		awaitCard(true);
		assertTrue(unplugged.createNewFile());
		awaitCard(false);
		assertTrue(unplugged.delete());
		sign(awaitCard(true), "CN=Card EC", "1234");
		assertNotNull(service.awaitLine("verified 2 of 2", 30_000));
		assertEquals(0, program.exitStatus());
		service.stop();
	}

	/**
	 * The list once it holds just the card's two certificates, or nothing.
	 */
	private static CertificateList awaitCard(boolean inserted) throws Exception {
		return Ui.await(CertificateList.class, list -> inserted
				? list.getModel().getSize() == 2 && indexOf(list, "CN=Card RSA") >= 0 && indexOf(list, "CN=Card EC") >= 0
				: list.getModel().getSize() == 0);
	}

	private static int indexOf(CertificateList list, String subject) {
		final ListModel<CertificateList.Entry> model = list.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			final CertificateList.Entry entry = model.getElementAt(i);
			if (entry.certificate != null && entry.certificate.getSubjectX500Principal().getName().equals(subject)) return i;
		}
		return -1;
	}

	private static void sign(CertificateList list, String subject, String pin) throws Exception {
		Ui.onEdt(() -> {
			list.setSelectedIndex(indexOf(list, subject));
			return null;
		});
		Ui.click(Ui.button("Sign"));
		Ui.answerPin(pin);
	}
}
