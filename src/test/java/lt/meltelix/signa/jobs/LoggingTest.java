package lt.meltelix.signa.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lt.meltelix.signa.browser.SscdSignerApp;
import stub.SigningService;

/**
 * ~/.signa/logging.properties configures logging, and the directory of its log file is made.
 */
class LoggingTest {

	@Test
	void userLoggingConfigurationIsUsed(@TempDir Path home) throws Exception {
		runWith(home, "handlers=java.util.logging.FileHandler\n"
				+ "java.util.logging.FileHandler.pattern=%h/.signa/logs/signa.log\n"
				+ "java.util.logging.FileHandler.formatter=java.util.logging.SimpleFormatter\n");
		final File log = home.resolve(".signa/logs/signa.log").toFile();
		assertTrue(Files.readString(log.toPath()).contains("launched for l1"));
	}

	/**
	 * A log file named without a directory needs none made; no handler is set, so none is written.
	 */
	@Test
	void logFileWithoutDirectoryIsTaken(@TempDir Path home) throws Exception {
		runWith(home, "java.util.logging.FileHandler.pattern=signa.log\n");
	}

	/**
	 * Runs the program with the configuration and no key store: it tells so and exits normally.
	 */
	private static void runWith(Path home, String configuration) throws Exception {
		Files.createDirectories(home.resolve(".signa"));
		Files.writeString(home.resolve(".signa/logging.properties"), configuration);
		System.setProperty("user.home", home.toString());
		final SigningService service = Services.start();
		try {
			final Program program = Program.launch("signa:l1");
			Ui.awaitMessage(Ui.text(SscdSignerApp.class, "Dialog.noSecureKeyStoreFoundMsg"));
			Ui.click(Ui.button("OK"));
			assertEquals(0, program.exitStatus());
		} finally {
			service.stop();
		}
	}
}
