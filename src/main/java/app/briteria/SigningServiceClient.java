/*
 * Drives one signing transaction against a remote service using JSON over HTTPS. The constructor
 * registers the client with a POST to the transaction's base path and keeps the dialog and test
 * key store settings from the reply. submitCertificate then sends the certificate and collects the
 * algorithms and hashes to sign. submitSignatures returns the results and marks the transaction
 * completed. revoke deletes the transaction, and revokeOnFailure does so only if it is not yet
 * completed. Every request goes through send, which uses one TLS 1.2 socket factory built from
 * TrustAnchors.
 */
package app.briteria;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.smartcardio.ATR;

/**
 * One transaction on the signing service: every request goes to the fixed HTTPS host (or the one
 * that the signa.service property names), under baseUrl built from the transaction id.
 */
public final class SigningServiceClient {

	private static final Log log = Log.forCaller();
	/**
	 * Built once in the static initializer and used by every connection that send opens, so server
	 * certificates are checked by the trust manager that TrustAnchors creates.
	 */
	private static final SSLSocketFactory socketFactory;

	public  boolean forAuth;
	public  String dialogTitle;
	private String dialogColor;
	public  String dialogMessage;
	public  Locale dialogLocale;
	public  String testKeyStoreFile;
	public  String testKeyStoreName;
	public  String testKeyStorePin;

	/**
	 * Set by a successful submitSignatures or revoke. revokeOnFailure reads it so it does not send
	 * a DELETE after that.
	 */
	public boolean completed;

	public enum ErrorKind { TIMEOUT, UNREACHABLE_DEVICE, SYSTEM_ERROR;

		/**
		 * Sent as the reason query value; UNREACHABLE_DEVICE becomes "unreachableDevice" and
		 * SYSTEM_ERROR becomes "systemError".
		 */
		String label = Strings.toCamelCase(name());
	}

	@FunctionalInterface
	interface ResponseHandler {
		void handle(HttpResponse rsp) throws IOException;
	}

	interface HttpResponse {

		int getStatusCode();

		InputStream getBody() throws IOException;

		default boolean isSuccess() {
			// Any 2xx code counts as success: 204 / 100 is 2, while 302 / 100 is 3.
			return getStatusCode() / 100 == 2;
		}
	}

	private final String baseUrl;

	public SigningServiceClient(String transactionPublicId, String appName, String appVersion) throws IOException {
		// Set before the first request so connections can use the operating system's proxy
		// settings; the property applies to the whole JVM.
		System.setProperty("java.net.useSystemProxies", "true");
		// An optional "prefix:" part of the id becomes the first path segment.
		final int colon = transactionPublicId.indexOf(':');
		// For example, "abc" gives /rest-pub/abc and "eu:abc" gives /eu/rest-pub/abc. A leading
		// colon (index 0) counts as no prefix, so ":abc" gives /rest-pub/:abc.
		baseUrl = colon <= 0 ? "/rest-pub/" + transactionPublicId : (
			"/" + transactionPublicId.substring(0, colon) + "/rest-pub/" + transactionPublicId.substring(colon + 1)
		);
		// The registration request. Its reply fills the public fields before the constructor
		// returns, and a non-2xx status makes construction fail with IOException.
		send(baseUrl, "POST",
			os -> {
				try (JsonGenerator jsonOut = Json.createGenerator(os)) {
					jsonOut.writeStartObject()
						.write( "appName", appName)
						.write("appVersion", appVersion)
						.write(       "os", Platform.osName())
						.write(     "arch", Platform.arch())
					.writeEnd();
				}
			},
			rsp -> {
				checkStatus(rsp);
				try (InputStream respIn = rsp.getBody()) {
					JsonObject map = Json.createReader(respIn).readObject();
					// Keys missing from the reply leave the fields at their defaults: forAuth
					// false and the strings null.
					forAuth = map.getBoolean("forAuth", false);
					final JsonObject dialog = map.getJsonObject("dialog");
					if (dialog != null) {
						dialogTitle   = dialog.getString("title"     , null);
						dialogColor   = dialog.getString("color"     , null);
						dialogMessage = dialog.getString("message"   , null);
						final String dialogLang = dialog.getString("language", null);
						if (dialogLang != null) {
							// Parsed as a BCP 47 tag, so "lt" or "en-GB" gives the matching
							// Locale.
							dialogLocale = Locale.forLanguageTag(dialogLang);
						}
					}
					final JsonObject testKS = map.getJsonObject("testKeyStore");
					if (testKS != null) {
						testKeyStoreFile = testKS.getString("file" , null);
						testKeyStoreName = testKS.getString("name" , null);
						testKeyStorePin  = testKS.getString("pin"  , null);
					}
				}
			}
		);
	}

	/**
	 * Results are appended to the caller's lists rather than returned. The ATR is sent as hex, or
	 * as JSON null when absent, and a certificate that cannot be encoded surfaces as
	 * IllegalArgumentException.
	 */
	public final void submitCertificate(X509Certificate x509, ATR atr, List<SignatureAlgorithm> signAlgs, List<byte[]> hashes) throws IOException {
		try {
			final String x509b64 = Strings.toBase64(x509.getEncoded());
			send(baseUrl + "/cert", "POST",
				os -> {
					try (JsonGenerator jsonOut = Json.createGenerator(os)) {
						jsonOut.writeStartObject()
								.write("cert", x509b64);
						if (atr != null) {
							jsonOut.write("atr", Strings.toHex(atr.getBytes()));
						} else {
							jsonOut.writeNull("atr");
						}
						jsonOut.writeEnd();
					}
				},
				rsp -> {
					checkStatus(rsp);
					try (InputStream respIn = rsp.getBody();
						 JsonReader jsonIn = Json.createReader(respIn)) {
						final JsonObject response = jsonIn.readObject();
						try {
							// Each sigAlg entry is mapped by JCA name and each hash entry is
							// Base64-decoded. A missing array or a non-string element throws here;
							// the whole response is logged and the error rethrown, and entries
							// added before the failure stay in the lists.
							response.getJsonArray("sigAlg").forEach(v -> signAlgs.add(SignatureAlgorithm.fromJcaName(stringValue(v))));
							response.getJsonArray("hash").forEach(v -> hashes.add(Strings.fromBase64(stringValue(v))));
						} catch (Throwable e) {
							log.severe("Failed to parse: " + response);
							throw e;
						}
					}
				}
			);
		} catch (CertificateEncodingException e) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Signatures go out as Base64 strings in list order under "sig", and completed is set only
	 * after a 2xx reply.
	 */
	public final void submitSignatures(ArrayList<byte[]> sig) throws IOException {
		send(baseUrl + "/sig", "POST",
			os -> {
				try (JsonGenerator jsonOut = Json.createGenerator(os)) {
					jsonOut.writeStartObject()
						.writeStartArray("sig");
					sig.forEach(sigData -> jsonOut.write(Strings.toBase64(sigData)));
					jsonOut.writeEnd()
					.writeEnd();
				}
			},
			rsp -> {
				checkStatus(rsp);
				completed = true;
			}
		);
	}

	/**
	 * Sends a DELETE on the base path with an optional reason. A 404 is handled like success, so
	 * completed is also set when the service no longer knows the transaction.
	 */
	public final void revoke(ErrorKind kind) throws IOException {
		String suffix = baseUrl;
		if (kind != null) {
			// For example, TIMEOUT gives "?reason=timeout", which buildUrl later splits off as the
			// query.
			suffix += "?reason=" + kind.label;
		}
		send(suffix, "DELETE", null,
			rsp -> {
				if (rsp.isSuccess() || rsp.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					completed = true;
				} else {
					throw new IOException("HTTP Status " + rsp.getStatusCode());
				}
			}
		);
	}

	public final void revokeOnFailure() throws IOException {
		if (!completed) {
			revoke(ErrorKind.SYSTEM_ERROR);
		}
	}

	/**
	 * A static GET of any path on the service host. The consumer reads the body, already gunzipped
	 * if it was compressed, and the stream is closed once the consumer returns.
	 */
	public static void fetch(String relative, Consumer<InputStream> r) throws IOException {
		send(relative, "GET", null,
			rsp -> {
				checkStatus(rsp);
				try (InputStream rawIn = rsp.getBody()) {
					r.accept(rawIn);
				}
			}
		);
	}

	/**
	 Sends an HTTPS request and handles the response.
	 */
	private static void send(String path,
	                         String method,
	                         Encodable body,
	                         ResponseHandler rspHandler) throws IOException {
		// Each call opens a new connection and disconnects it in finally, so a handler must finish
		// reading the body inside handle.
		final URL requestUrl = buildUrl(path);
		final URLConnection conn = requestUrl.openConnection();
		// buildUrl always uses the https scheme; any other connection type is rejected with
		// IllegalStateException.
		if (conn instanceof HttpsURLConnection) {
			final HttpsURLConnection https = (HttpsURLConnection) conn;
			try {
				https.setSSLSocketFactory(socketFactory);
				https.setConnectTimeout(10_000); // 10 sec
				https.setReadTimeout(10_000);    // 10 sec
				https.setUseCaches(false);
				// Asks for gzip; getBody unwraps the stream only when the reply's Content-Encoding
				// is gzip.
				https.setRequestProperty("Accept-Encoding", "gzip");
				https.setRequestMethod(method);
				if (body != null) {
					https.setRequestProperty("Content-Type", "application/json");
					https.setDoOutput(true);
					try (OutputStream os = https.getOutputStream()) {
						body.writeTo(os);
					}
				}
				// getResponseCode sends the request, including any body written above, and reads
				// the status before the handler runs.
				final int statusCode = https.getResponseCode();
				final HttpResponse rsp = new HttpResponse() {
					@Override
					public final int getStatusCode() {
						return statusCode;
					}
					@Override
					public final InputStream getBody() throws IOException {
						// For 4xx and 5xx replies getInputStream throws IOException, which is why
						// the handlers call checkStatus before reading.
						InputStream is = https.getInputStream();
						if ("gzip".equalsIgnoreCase(https.getContentEncoding())) {
							is = new GZIPInputStream(is);
						}
						return is;
					}
				};
				// With no handler, a non-2xx status still raises IOException.
				if (rspHandler != null) {
					rspHandler.handle(rsp);
				} else {
					checkStatus(rsp);
				}
			} finally {
				https.disconnect();
			}
		} else {
			throw new IllegalStateException();
		}
	}

	private static URL buildUrl(String relative) {
		try {
			// Host is fixed unless the signa.service property names host[:port] in its place. What
			// follows the first "?" is the query, the rest the path. With a scheme given, the path
			// must begin with "/", else IllegalArgumentException.
			final int q = relative.indexOf('?');
			// normalize() also collapses "." and ".." segments. For example,
			// "/rest-pub/abc?reason=timeout" yields path /rest-pub/abc and query reason=timeout on
			// the chosen host.
			return new URI("https", System.getProperty("signa.service", "tsp.service.example"),
				q < 0 ? relative : relative.substring(0, q), q < 0 ? null : relative.substring(q + 1), null).normalize().toURL();
		} catch (URISyntaxException | MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static void checkStatus(HttpResponse rsp) throws IOException {
		if (!rsp.isSuccess()) {
			throw new IOException("HTTP Status " + rsp.getStatusCode());
		}
	}

	/**
	 * Expects each array element to be a JSON string; any other value type throws
	 * ClassCastException.
	 */
	private static String stringValue(JsonValue v) { return ((JsonString) v).getString(); }
	
	static {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			// Creates the shared TrustAnchors instance if nothing has set it yet, so this
			// initializer works either way.
			if (TrustAnchors.instance == null) {
				TrustAnchors.instance = new TrustAnchors();
			}
			sslContext.init(null, new TrustManager[] { TrustAnchors.instance.createTrustManager() }, null);
			socketFactory = sslContext.getSocketFactory();
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			// An exception here fails class initialization, so first use of the class throws
			// ExceptionInInitializerError.
			throw new RuntimeException(e);
		}
	}
}
