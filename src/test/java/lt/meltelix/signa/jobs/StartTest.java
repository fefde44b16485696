package lt.meltelix.signa.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import lt.meltelix.signa.browser.SscdSignerApp;

/**
 * Started without a signa: link, the program says it was not launched from a browser.
 */
class StartTest {

	@ParameterizedTest
	@ValueSource(strings = { "", "https://example.com/sign" })
	void notLaunchedFromBrowser(String argument) throws Exception {
		final Program program = Program.launch(argument.isEmpty() ? new String[0] : new String[] { argument });
		Ui.awaitMessage(Ui.text(SscdSignerApp.class, "Dialog.notLaunchedFromBrowserMsg"));
		Ui.click(Ui.button("OK"));
		assertEquals(0, program.exitStatus());
	}
}
