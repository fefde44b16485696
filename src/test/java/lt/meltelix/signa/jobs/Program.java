package lt.meltelix.signa.jobs;

import java.security.Permission;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import lt.meltelix.signa.browser.SscdSignerApp;

/**
 * Starts the program the way a browser does, through SscdSignerApp.main, in this JVM, and keeps
 * the status of its System.exit instead of letting it end the JVM.
 */
final class Program extends Thread {

	static {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				if (Thread.currentThread() instanceof Program) {
					// Only the first exit counts: main catches this one and exits again with 1.
					((Program) Thread.currentThread()).exit.complete(status);
					throw new SecurityException("exit " + status);
				}
			}
		});
	}

	private final CompletableFuture<Integer> exit = new CompletableFuture<>();
	private final String[] args;

	private Program(String[] args) {
		super("program");
		this.args = args;
	}

	@Override
	public void run() {
		try {
			SscdSignerApp.main(args);
		} catch (SecurityException exited) {
		}
		exit.complete(null);
	}

	static Program launch(String... args) {
		final Program program = new Program(args);
		program.start();
		return program;
	}

	/**
	 * The status the program exited with; null when main returned without exiting.
	 */
	Integer exitStatus() throws Exception {
		return exit.get(60, TimeUnit.SECONDS);
	}
}
