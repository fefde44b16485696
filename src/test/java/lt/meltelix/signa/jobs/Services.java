package lt.meltelix.signa.jobs;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.SigningService;

/**
 * Starts the stand-in signing service and points the program at it, as the README's settings do.
 */
final class Services {

	static SigningService start(String... options) throws Exception {
		final File certificate = Files.createTempFile("signing-service", ".crt").toFile();
		certificate.deleteOnExit();
		final List<String> args = new ArrayList<>(Arrays.asList("--port", "0", "--cert-out", certificate.getPath()));
		args.addAll(Arrays.asList(options));
		final SigningService service = SigningService.start(args.toArray(new String[0]));
		System.setProperty("signa.service", service.address());
		System.setProperty("signa.trust", service.certificateFile());
		return service;
	}

	/**
	 * The file of a test resource beside this class, e.g. "rsa.p12" (store password 123456).
	 */
	static String resource(String name) throws URISyntaxException {
		return new File(Services.class.getResource(name).toURI()).getPath();
	}
}
