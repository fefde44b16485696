/*
 * Runs a signing session for a transaction named by a "signa:" argument or by a URI received as an
 * event, signing data blocks from a signing service with a key the user picks in a dialog. main
 * sets up logging, finds the transaction, builds a SigningServiceClient, queues the dialog build
 * on the Swing event thread, hooks the card listener and any test PKCS12 keys into the panel, and
 * shows the dialog. On sign, onSign creates a SignWorker whose constructor submits the certificate
 * and collects the blocks; doInBackground signs them and submits the signatures, and the DONE
 * state closes the window. Cancelling, or ending without completion, revokes the transaction.
 */
package lt.meltelix.signa.browser;

import app.briteria.CardKeys;
import app.briteria.CardManager;
import app.briteria.CertLoader;
import app.briteria.CombiningSignatureWrapper;
import app.briteria.DigestValue;
import app.briteria.KeyAlgorithm;
import app.briteria.Localized;
import app.briteria.Log;
import app.briteria.LocalizedStrings;
import app.briteria.MessageBox;
import app.briteria.Platform;
import app.briteria.SignDialog;
import app.briteria.SignPanel;
import app.briteria.SignatureAlgorithm;
import app.briteria.SignatureWrapper;
import app.briteria.SigningServiceClient;
import app.briteria.Strings;
import app.briteria.TokenEventListener;
import app.briteria.TokenManager;
import briteria.UriEvents;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.LogManager;

import javax.swing.ImageIcon;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 * Serves as the SignPanel's listener; the certificate filter is delegated to CertLoader, and the
 * sign and cancel actions drive the worker or the revoke.
 */
public class SscdSignerApp implements SignPanel.SignPanelListener {
	
	private static final Log log = Log.forCaller();
	
	/**
	 * Assigned on the event thread inside main's invokeLater block and read from main's thread and
	 * from the worker listener, so volatile makes the write visible.
	 */
	private volatile SignPanel signPanel;
	private volatile SignDialog mainFrame;
	
	@Override
	public final boolean accepts(final X509Certificate certificate) {
		return CertLoader.isAcceptable(certificate);
	}

	/**
	 * The worker is built on the calling thread, so the certificate is submitted before any
	 * signing starts; a failure there is logged and shown in the panel, and the window stays open
	 * so the user can retry.
	 */
	@Override
	public final void onSign(final X509Certificate certificate, final PrivateKey key) {
		try {
			final Provider keyProvider = CardKeys.providerOf(certificate);
			final SignWorker worker = new SignWorker(settings, certificate, key, keyProvider);
			final JProgressBar progressBar;
			// The progress bar is shown only for two or more blocks; with a single block progress
			// events are still fired but ignored.
			if (worker.dataCount() > 1) {
				signPanel.progressBar.setVisible(true);
				progressBar = signPanel.progressBar;
			} else {
				progressBar = null;
			}
			// SwingWorker delivers property change events on the event thread, so the panel can be
			// updated directly here.
			worker.addPropertyChangeListener((e) -> {
				if ("progress".equals(e.getPropertyName())) {
					if (progressBar != null)
						progressBar.setValue((Integer)e.getNewValue());	
				} else if ("state".equals(e.getPropertyName())) {
					if (SwingWorker.StateValue.DONE == e.getNewValue()) {
						signPanel.setBusy(false);
						try {
							// get rethrows any exception from doInBackground wrapped in an
							// ExecutionException, so signing and submission errors are shown here;
							// the window closes whether signing succeeded or not.
							worker.get();
						}
						catch (Throwable t) {
							log.severeThrowable(t);
							signPanel.showError(t);
						}
						closeWindow();
					}
				}
			});
			signPanel.setBusy(true);
			worker.execute();
		} catch (Throwable e) {
			log.severeThrowable(e);
			signPanel.showError(e);
		}
	}

	@Override
	public final void onCancel() {
		try {
			// Revokes with no error kind; the window is closed even if the revoke throws.
			settings.revoke(null);
		} catch (IOException ex) {
			log.severeThrowable(ex);
		} finally {
			closeWindow();
		}
	}
	
	/**
	 * Set once in main before the dialog is queued and read later from the event thread and the
	 * worker.
	 */
	private volatile SigningServiceClient settings;
	
	/**
	 * Returns null when no test key store file is configured, when fetching fails or when the file
	 * is too large; every error is logged, not thrown.
	 */
	private KeyStore loadKeyStore() {
		// one-element holder so the stream callback can hand back the loaded store
		final KeyStore[] keyStore = new KeyStore[1];
		String testKeyStoreFile = settings.testKeyStoreFile;
		if (testKeyStoreFile != null) {
			try {
				SigningServiceClient.fetch(testKeyStoreFile, (final InputStream keyStoreStream) -> {
					try {
						final byte[] keyStoreBytes = new byte[0x10000];
						int n;
						// A read that fills the whole 65536-byte buffer counts as too large, so a
						// 70000-byte file reads 65536 bytes and is refused, while a 4000-byte file
						// is loaded from the first 4000 bytes.
						if ((n = Strings.readFully(keyStoreStream, keyStoreBytes)) < keyStoreBytes.length) {
							final ByteArrayInputStream storeStream = new ByteArrayInputStream(keyStoreBytes, 0, n);
							final KeyStore loaded = KeyStore.getInstance("PKCS12");
							loaded.load(storeStream, settings.testKeyStorePin.toCharArray());
							keyStore[0] = loaded;
						}
						else {
							log.severe("Key store file is bigger than " + (keyStoreBytes.length - 1));
						}
					}
					catch (final Exception e) {
						log.severeWith(e, "Error loading {0}", testKeyStoreFile);
					}
				});
			}
			catch (final IOException e) {
				log.severeThrowable(e);
			}
		}
		return keyStore[0];
	}
	
	private void closeWindow() {
		mainFrame.setVisible(false);
		mainFrame.dispose();
	}
	
	/**
	 * Prefers the user's own logging.properties under the home directory, falling back to the
	 * bundled resource, which yields null if it is absent.
	 */
	private static InputStream openLoggingConfig() {
		try {
			final String userHome = System.getProperty("user.home");
			if (userHome != null) {
				final File userLogConfig = new File(new File(userHome, ".signa"), "logging.properties");
				if (userLogConfig.exists()) return new FileInputStream(userLogConfig);
			}
		}
		catch (IOException e) {
			log.severeThrowable(e);
		}
		return SscdSignerApp.class.getResourceAsStream("/logging.properties");
	}
	
	/**
	 * Waits up to 5 seconds for the first URI event and returns null on timeout or interrupt; the
	 * listener is cleared afterwards so later URI events are not captured.
	 */
	private static String awaitSignerUri() {
		final CountDownLatch latch = new CountDownLatch(1);
		final AtomicReference<String> result = new AtomicReference<>();
		try {
			UriEvents.setListener((URI reference) -> {
				result.set(reference.toString());
				latch.countDown();
			});
			latch.await(5, TimeUnit.SECONDS); // wait for 5 seconds for a reference
		} catch (InterruptedException e) {
		} finally {
			UriEvents.setListener(null);
		}
		return result.get();
	}
	
	static final class SignWorker extends SwingWorker {
		
		private SigningServiceClient settings;
		private X509Certificate certificate;
		private PrivateKey privateKey;
		private Provider provider;
		private ArrayList signatureAlgorithms;
		private ArrayList dataBlocks;
		
		/**
		 * Contacts the signing service here: the card's ATR is sent only when the certificate
		 * belongs to a token session, otherwise null, and an IOException is rethrown unchecked for
		 * onSign to catch.
		 */
		SignWorker(SigningServiceClient settings, X509Certificate certificate, PrivateKey privateKey, Provider provider) {
			this.settings = settings;
			this.certificate = certificate;
			this.privateKey = privateKey;
			this.provider = provider;
			this.signatureAlgorithms = new ArrayList();
			this.dataBlocks = new ArrayList();
			try {
				final TokenManager.TokenSession session = CardKeys.sessionOf(certificate);
				settings.submitCertificate(certificate, session != null ? CardManager.atrOf(session.token) : null, signatureAlgorithms, dataBlocks);
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
		final int dataCount() {
			return dataBlocks.size();
		}

		/**
		 * Signs each block with a raw NONEwith signature fed a DigestValue made from the block and
		 * the digest of its paired algorithm; RSA keys go through CombiningSignatureWrapper, all
		 * others through a plain SignatureWrapper.
		 */
		@Override
		protected final Object doInBackground() throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
			final int count = dataCount();
			final ArrayList signatures = new ArrayList(count);
			final KeyAlgorithm keyAlgorithm = KeyAlgorithm.fromName(privateKey.getAlgorithm());
			final SignatureWrapper signatureWrapper;
			// EC keys map to NONEwithECDSA and the rest take the key algorithm's name, so an RSA
			// key gives NONEwithRSA.
			final String noneAlgorithm = "NONEwith" + (keyAlgorithm == KeyAlgorithm.EC ? "ECDSA" : keyAlgorithm.name());
			if (keyAlgorithm == KeyAlgorithm.RSA)
				signatureWrapper = new CombiningSignatureWrapper(noneAlgorithm, provider);
			else
				signatureWrapper = new SignatureWrapper(noneAlgorithm, provider);
			for (int i = 0; i < count; i++) {
				// Re-initialised before every block so each signature covers only its own block.
				signatureWrapper.initSigning(privateKey);
				final byte[] dataBlock = (byte[])dataBlocks.get(i);
				// signatureAlgorithms and dataBlocks are parallel lists filled by submitCertificate,
				// so index i pairs a digest with its block.
				final SignatureAlgorithm algorithm = (SignatureAlgorithm)signatureAlgorithms.get(i);
				signatureWrapper.update(new DigestValue(algorithm.digest, dataBlock));
				signatures.add(signatureWrapper.sign());
				// Progress is the whole-number percentage of blocks done; three blocks report 33,
				// 66 and 100.
				setProgress(100 * (i + 1) / count);
			}
			// Signatures are sent together only after every block is signed, so an exception on
			// any block sends none.
			settings.submitSignatures(signatures);
			return null;
		}
		
	}
	
	/**
	 * Filled by LocalizedStrings.injectResources; main leaves the button text and tips unchanged
	 * when an auth field stays null.
	 */
	@Localized
	static class Dialog {
		static String title;
		static String authTitle;
		static String authOkLabel;
		static String authOkTip;
		static String authCancelTip;
		static String notLaunchedFromBrowserMsg;
		static String noSecureKeyStoreFoundMsg;
	}
	
	/**
	 * Exits with status 0 once the flow ends and 1 on any throwable that escapes it.
	 */
	public static void main(String[] args) {
		try {
			try (final InputStream loggingConfigStream = openLoggingConfig()) {
				final LogManager logManager = LogManager.getLogManager();
				if (loggingConfigStream != null) {
					logManager.readConfiguration(loggingConfigStream);
					// The %h token is expanded by hand so the log directory can be created
					// beforehand, since FileHandler cannot open a file whose directory does not
					// exist.
					String fileHandlerPath = logManager.getProperty("java.util.logging.FileHandler.pattern"); 
					if (fileHandlerPath != null) {
						fileHandlerPath = fileHandlerPath.replace("%h", System.getProperty("user.home"));
						final File logFile = new File(fileHandlerPath);
						File parentFile = logFile.getParentFile();
						if (parentFile != null) parentFile.mkdirs();
					}
				}
			} catch (IOException ex) {
				log.severeThrowable(ex);
			}
			// Only a single argument is used; with none or several, the app falls back to waiting
			// for a URI event where the platform supports it.
			String firstArg = (args.length == 1) ? args[0] : null;
			if ((firstArg == null) && Platform.hasUriEvents()) {
				firstArg = awaitSignerUri();
			}
			if ((firstArg != null) && firstArg.startsWith("signa:")) {
				final SscdSignerApp signerApp = new SscdSignerApp();
				// "signa:X" yields the transaction "X".
				String transaction = firstArg.substring("signa:".length());
				final Package appPackage = signerApp.getClass().getPackage();
				log.info("{0} by {1}, version {2} launched for {3}", appPackage.getImplementationTitle(), appPackage.getImplementationVendor(), appPackage.getImplementationVersion(), transaction);
				try {
					// The client supplies the dialog locale, title, message, auth mode and test
					// key store settings used below.
					signerApp.settings = new SigningServiceClient(transaction, appPackage.getImplementationTitle(), appPackage.getImplementationVersion());
					final Locale dialogLocale = signerApp.settings.dialogLocale;
					if (dialogLocale != null) LocalizedStrings.setLocale(dialogLocale);
					// Strings are injected before the dialog is queued so the Dialog fields are
					// set when the event thread reads them.
					LocalizedStrings.injectResources(SscdSignerApp.class);
					// Queued before the invokeAndWait calls below, so the event thread builds the
					// dialog first and signPanel and mainFrame are set before those blocks read
					// them.
					SwingUtilities.invokeLater(() -> {
						UIManager.put("swing.boldMetal", Boolean.FALSE);
						final String title = signerApp.settings.dialogTitle != null ? signerApp.settings.dialogTitle : (signerApp.settings.forAuth ? Dialog.authTitle : Dialog.title);
						signerApp.signPanel = new SignPanel(title, signerApp.settings.dialogMessage, false, signerApp);
						if (signerApp.settings.forAuth) {
							final String authOkLabel = Dialog.authOkLabel;
							final String authOkTip = Dialog.authOkTip;
							if (authOkLabel != null) signerApp.signPanel.signButton.setText(authOkLabel);
							if (authOkTip != null) signerApp.signPanel.signButton.setToolTipText(authOkTip);
							final String authCancelTip = Dialog.authCancelTip;
							if (authCancelTip != null) signerApp.signPanel.cancelButton.setToolTipText(authCancelTip);
						}
						signerApp.mainFrame = new SignDialog(null, signerApp.signPanel);
						final int[] iconSizes = {16, 32, 48, 128};
						final List signerIcons = new ArrayList(iconSizes.length);
						for (final int iconSize : iconSizes) {
							final URL resource = SscdSignerApp.class.getResource("/icons/signa_window_" + iconSize + ".png");
							if (resource != null) {
								final Image signerIcon = new ImageIcon(resource).getImage();
								signerIcons.add(signerIcon);
							}
						}
						signerApp.mainFrame.setIconImages(signerIcons);
						signerApp.mainFrame.setAlwaysOnTop(true);
						final Dimension frameSize = signerApp.mainFrame.getSize();
						final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
						final int frameX = (screenSize.width - frameSize.width) / 2;
						final int frameY = (screenSize.height - frameSize.height) / 2;
						signerApp.mainFrame.setLocation(frameX, frameY);
					});
					final CardManager cardManager = CardManager.getInstance();
					final KeyStore testKeyStore = signerApp.loadKeyStore();
					// Keys can be offered only when card modules are configured or a test store
					// was loaded; otherwise the user is told and the transaction is revoked as an
					// unreachable device.
					if (!Strings.isNullOrEmpty(cardManager.modules) || testKeyStore != null) {
						SwingUtilities.invokeAndWait(() -> {
							final CardKeys cardKeys = signerApp.signPanel.cardKeys;
							final TokenEventListener tokenEventListener = cardKeys.listener;
							cardManager.listeners.addListener(tokenEventListener);
							if (testKeyStore != null) {
								try {
									final String testKeyStoreName = signerApp.settings.testKeyStoreName;
									final char[] testKeyStorePin = signerApp.settings.testKeyStorePin.toCharArray();
									final Enumeration aliases = testKeyStore.aliases();
									while (aliases.hasMoreElements()) {
										final String alias = (String)aliases.nextElement();
										if (testKeyStore.isKeyEntry(alias)) {
											final X509Certificate cert = (X509Certificate)testKeyStore.getCertificate(alias);
											// Each key entry in the test store is wrapped as a
											// pin-protected key and reported through the card
											// event path, so the panel lists it like a card
											// certificate.
											final CardKeys.KeyCertificate keyCertificate = new CardKeys.KeyCertificate(cert, cardKeys.new PinProtectedKey(testKeyStore, testKeyStoreName, alias, testKeyStorePin));
											cardKeys.events.onCertificate(testKeyStore, keyCertificate);
										}
									}
								} catch (Exception ex) {
									log.severeThrowable(ex);
								}
							}
							signerApp.mainFrame.setVisible(true);
						});
					}
					else {
						SwingUtilities.invokeAndWait(() -> {
							MessageBox.show(signerApp.mainFrame, Dialog.noSecureKeyStoreFoundMsg);
						});
						signerApp.settings.revoke(SigningServiceClient.ErrorKind.UNREACHABLE_DEVICE);
					}
					// Any run that ends without the client marked completed is handled as a
					// cancel, which revokes and closes the window.
					if (!signerApp.settings.completed) {
						signerApp.onCancel();
					}
				} catch (Throwable t) {
					log.severeThrowable(t);
				} finally {
					// A null client means construction failed before the dialog was queued, so
					// listener removal and revokeOnFailure are skipped; otherwise both run on
					// every outcome.
					if (signerApp.settings != null) {
						CardManager.getInstance().listeners.removeListener(signerApp.signPanel.cardKeys.listener);
						try {
							signerApp.settings.revokeOnFailure();
						} catch (IOException e) {
							log.severeThrowable(e);
						}
					}
				}
			} else {
				LocalizedStrings.injectResources(SscdSignerApp.class);
				SwingUtilities.invokeAndWait(() -> {
					MessageBox.showDialog(null, Dialog.notLaunchedFromBrowserMsg, null);
				});
			}
			// An explicit exit is needed to end the process even while Swing threads are still
			// running.
			System.exit(0);
		} catch (Throwable t) {
			log.severeThrowable(t);
			System.exit(1);
		}
	}
	
}
