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
		Files.createDirectories(home.resolve(".signa"));
		Files.writeString(home.resolve(".signa/logging.properties"), "handlers=java.util.logging.FileHandler\n"
				+ "java.util.logging.FileHandler.pattern=%h/.signa/logs/signa.log\n"
				+ "java.util.logging.FileHandler.formatter=java.util.logging.SimpleFormatter\n");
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
		final File log = home.resolve(".signa/logs/signa.log").toFile();
		assertTrue(Files.readString(log.toPath()).contains("launched for l1"));
	}
}
