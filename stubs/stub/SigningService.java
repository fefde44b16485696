/*
 * SigningService: a stand-in for the signing service, for trying and testing the program on this
 * machine. It serves over HTTPS on 127.0.0.1 exactly the requests SigningServiceClient makes, and
 * does the real work: it hashes its documents for the certificate it is sent and verifies the
 * signatures it gets back. One file, JDK classes only.
 *
 * Usage (from /work/main):  java stubs/stub/SigningService.java [options]
 * In-process (tests):       SigningService s = SigningService.start("--port", "0", ...);
 *                           then -Dsigna.service=127.0.0.1:<s.port()>, -Dsigna.trust=<s.certificateFile()>
 *   --port N                 port on 127.0.0.1 (default 8443; 0 picks a free port)
 *   --cert-out FILE          where the service's self-signed certificate is written as PEM, for
 *                            the signa.trust setting (default target/signing-service.crt)
 *   --for-auth               answer forAuth true
 *   --title T, --message M, --language TAG, --color C   the dialog fields (only those given)
 *   --keystore FILE.p12 --keystore-pin PIN [--keystore-name NAME]
 *                            the test key store handed to the program (name defaults to the file name)
 *   --document FILE, --text TEXT   a document to sign (repeatable, in order; default two texts)
 *   --refuse-revoke          a DELETE without a reason answers 500 (with a reason it revokes)
 * Requests: POST [/<prefix>]/rest-pub/<id> opens a transaction (anew if it exists); GET /test-keystore/<name> gives the
 * key store; POST <base>/cert and <base>/sig; DELETE <base>[?reason=R] (the reason is read from the
 * query only). One line is printed per request.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SigningService {

	private static final Pattern TX_PATH = Pattern.compile("(?:/([^/]+))?/rest-pub/([^/]+)(/cert|/sig)?");
	private static final String KEYSTORE_DIR = "/test-keystore/";

	private boolean forAuth, refuseRevoke;
	private String title, message, language, color, keystorePin, keystoreName, keystorePath;
	private Path certOut = Paths.get("target", "signing-service.crt");
	private int port = 8443;
	private byte[] keystore;
	private final List<byte[]> documents = new ArrayList<>();
	private final List<String> lines = new ArrayList<>();
	private final Map<String, Tx> transactions = new ConcurrentHashMap<>();
	private HttpsServer server;
	private ExecutorService executor;

	/** One transaction, keyed by its base path. */
	private static final class Tx {
		X509Certificate cert;
		String sigAlg;
		boolean revoked, signed;
	}

	/** Starts the service with the given options and returns once it listens. */
	public static SigningService start(String... args) throws IOException, GeneralSecurityException {
		SigningService s = new SigningService();
		s.parse(args);
		s.listen();
		return s;
	}

	public static void main(String[] args) throws Exception {
		try {
			start(args); // the server's dispatcher thread keeps the JVM running
		} catch (IllegalArgumentException | NoSuchFileException e) {
			System.err.println((e instanceof NoSuchFileException ? "No such file: " : "") + e.getMessage() + "\nSee the comment at the top of stubs/stub/SigningService.java for the options.");
			System.exit(2);
		}
	}

	public int port() { return server.getAddress().getPort(); }

	/** host:port, for the signa.service setting. */
	public String address() { return "127.0.0.1:" + port(); }

	/** Absolute path of the PEM certificate, for the signa.trust setting. */
	public String certificateFile() { return certOut.toAbsolutePath().toString(); }

	/** A copy of the lines printed so far. */
	public List<String> lines() { synchronized (lines) { return new ArrayList<>(lines); } }

	/** Waits until a printed line contains the text; returns that line, or null on timeout. */
	public String awaitLine(String text, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (lines) {
			for (;;) {
				for (String l : lines) if (l.contains(text)) return l;
				long left = end - System.currentTimeMillis();
				if (left <= 0) return null;
				lines.wait(left);
			}
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void print(String line) {
		synchronized (lines) { lines.add(line); lines.notifyAll(); }
		System.out.println(line);
	}

	private void parse(String[] args) throws IOException {
		String keystoreFile = null;
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.equals("--for-auth")) { forAuth = true; continue; }
			if (a.equals("--refuse-revoke")) { refuseRevoke = true; continue; }
			if (i + 1 >= args.length || !a.startsWith("--")) throw new IllegalArgumentException("Bad option or missing value: " + a);
			String v = args[++i];
			switch (a) {
				case "--port": port = Integer.parseInt(v); break;
				case "--cert-out": certOut = Paths.get(v); break;
				case "--title": title = v; break;
				case "--message": message = v; break;
				case "--language": language = v; break;
				case "--color": color = v; break;
				case "--keystore": keystoreFile = v; break;
				case "--keystore-pin": keystorePin = v; break;
				case "--keystore-name": keystoreName = v; break;
				case "--document": documents.add(Files.readAllBytes(Paths.get(v))); break;
				case "--text": documents.add(v.getBytes(StandardCharsets.UTF_8)); break;
				default: throw new IllegalArgumentException("Unknown option: " + a);
			}
		}
		if (documents.isEmpty()) {
			documents.add("First test document, signed through the stand-in signing service.".getBytes(StandardCharsets.UTF_8));
			documents.add("Second test document, signed through the stand-in signing service.".getBytes(StandardCharsets.UTF_8));
		}
		if (keystoreFile != null) {
			if (keystorePin == null) throw new IllegalArgumentException("--keystore needs --keystore-pin");
			Path p = Paths.get(keystoreFile);
			keystore = Files.readAllBytes(p);
			String file = p.getFileName().toString();
			if (keystoreName == null) keystoreName = file;
			keystorePath = KEYSTORE_DIR + file.replaceAll("[^A-Za-z0-9._-]", "_");
			try {
				KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(keystore), keystorePin.toCharArray());
			} catch (Exception e) {
				System.err.println("warning: key store " + p + " does not open with the given PIN: " + e);
			}
		}
	}

	/** Made once per JVM, so every service that tests start in one JVM has the certificate the program trusts. */
	private static KeyStore tlsKeys;
	private static final char[] TLS_PASS = Long.toHexString(new SecureRandom().nextLong()).toCharArray();

	private static synchronized KeyStore tlsKeys() throws IOException, GeneralSecurityException {
		if (tlsKeys != null) return tlsKeys;
		char[] pass = TLS_PASS;
		Path dir = Files.createTempDirectory("signing-service");
		Path p12 = dir.resolve("server.p12");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try {
			Process proc = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-keystore", p12.toString(), "-storetype", "PKCS12", "-storepass", new String(pass),
					"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
					"-dname", "CN=localhost, O=Signing service stand-in", "-ext", "san=ip:127.0.0.1,dns:localhost")
					.redirectErrorStream(true).start();
			proc.getOutputStream().close();
			String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (proc.waitFor() != 0) throw new IOException("keytool failed: " + out);
			try (InputStream in = Files.newInputStream(p12)) { ks.load(in, pass); }
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		} finally {
			Files.deleteIfExists(p12);
			Files.deleteIfExists(dir);
		}
		return tlsKeys = ks;
	}

	private void listen() throws IOException, GeneralSecurityException {
		KeyStore ks = tlsKeys();
		char[] pass = TLS_PASS;
		String pem = "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(ks.getCertificate("server").getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
		if (certOut.toAbsolutePath().getParent() != null) Files.createDirectories(certOut.toAbsolutePath().getParent());
		Files.write(certOut, pem.getBytes(StandardCharsets.US_ASCII));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "signing-service"); t.setDaemon(true); return t; });
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		print("signing service on https://" + address() + ", certificate in " + certificateFile());
	}

	/** What a handler answers: status, JSON body (or null), and the line to print. */
	private static final class Answer {
		final int status; final String json, line;
		Answer(int status, String json, String line) { this.status = status; this.json = json; this.line = line; }
	}

	private void handle(HttpExchange ex) throws IOException {
		Answer a;
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
		String what = method + " " + path;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Matcher m = TX_PATH.matcher(path);
			if (keystorePath != null && path.equals(keystorePath) && method.equals("GET")) {
				ex.getResponseHeaders().set("Content-Type", "application/x-pkcs12");
				ex.sendResponseHeaders(200, keystore.length);
				try (OutputStream os = ex.getResponseBody()) { os.write(keystore); }
				print("keystore served (" + keystore.length + " bytes)");
				return;
			} else if (m.matches()) {
				String base = path.substring(0, m.start(3) < 0 ? path.length() : m.start(3));
				String label = (m.group(1) != null ? m.group(1) + ":" : "") + m.group(2);
				String op = m.group(3) == null ? method : method + " " + m.group(3);
				String kind = op.equals("POST") ? "handshake" : op.equals("DELETE") ? "revoke" : op.startsWith("POST /") ? op.substring(6) : null;
				if (kind != null) what = kind + " " + label;
				switch (op) {
					case "POST": a = handshake(base, label, body); break;
					case "POST /cert": a = cert(base, label, body); break;
					case "POST /sig": a = sig(base, label, body); break;
					case "DELETE": a = revoke(base, label, query); break;
					default: a = new Answer(405, null, "unexpected request: " + method + " " + path);
				}
			} else {
				a = new Answer(404, null, "unexpected request: " + method + " " + path);
			}
		} catch (Exception e) {
			boolean bad = e instanceof IllegalArgumentException || e instanceof ClassCastException
					|| e instanceof java.security.cert.CertificateException;
			a = new Answer(bad ? 400 : 500, null, what + (bad ? ": bad request, " : ": failed, ") + e);
		}
		try {
			byte[] out = a.json == null ? new byte[0] : a.json.getBytes(StandardCharsets.UTF_8);
			if (a.json != null) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(a.status, out.length == 0 ? -1 : out.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(out); }
		} finally {
			print(a.line);
			ex.close();
		}
	}

	private Answer handshake(String base, String label, byte[] body) {
		Map<?, ?> req = (Map<?, ?>) parseJson(body);
		transactions.put(base, new Tx());
		StringBuilder json = new StringBuilder("{\"forAuth\":").append(forAuth);
		StringBuilder dialog = new StringBuilder();
		member(dialog, "title", title); member(dialog, "message", message);
		member(dialog, "language", language); member(dialog, "color", color);
		if (dialog.length() > 0) json.append(",\"dialog\":{").append(dialog).append('}');
		if (keystore != null) {
			StringBuilder ks = new StringBuilder();
			member(ks, "file", keystorePath); member(ks, "name", keystoreName); member(ks, "pin", keystorePin);
			json.append(",\"testKeyStore\":{").append(ks).append('}');
		}
		return new Answer(200, json.append('}').toString(), "handshake " + label + ": " + field(req, "appName") + " "
				+ field(req, "appVersion") + " on " + field(req, "os") + " " + field(req, "arch"));
	}

	private static String field(Map<?, ?> map, String name) {
		Object v = map.get(name);
		return v == null ? "?" : v.toString();
	}

	private Answer cert(String base, String label, byte[] body) throws GeneralSecurityException {
		Tx tx = transactions.get(base);
		if (tx == null || tx.revoked || tx.signed) return closed("cert " + label, tx);
		Map<?, ?> req = (Map<?, ?>) parseJson(body);
		Object certB64 = req.get("cert"), atr = req.get("atr");
		if (!(certB64 instanceof String)) return new Answer(400, null, "cert " + label + ": no certificate in request");
		if (atr != null && !(atr instanceof String && ((String) atr).matches("(?i)([0-9a-f]{2})+")))
			return new Answer(400, null, "cert " + label + ": atr is not hex: " + atr);
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode((String) certB64)));
		String keyAlg = cert.getPublicKey().getAlgorithm();
		String sigAlg = keyAlg.equals("RSA") ? "SHA256withRSA" : keyAlg.equals("EC") ? "SHA256withECDSA"
				: keyAlg.equals("DSA") ? "SHA256withDSA" : null;
		if (sigAlg == null) return new Answer(422, null, "cert " + label + ": unsupported key algorithm " + keyAlg);
		StringBuilder algs = new StringBuilder(), hashes = new StringBuilder();
		for (byte[] doc : documents) {
			if (algs.length() > 0) { algs.append(','); hashes.append(','); }
			algs.append(quote(sigAlg));
			hashes.append(quote(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(doc))));
		}
		synchronized (tx) { tx.cert = cert; tx.sigAlg = sigAlg; }
		return new Answer(200, "{\"sigAlg\":[" + algs + "],\"hash\":[" + hashes + "]}", "cert " + label + ": "
				+ cert.getSubjectX500Principal().getName() + ", " + keyAlg + ", " + documents.size() + " documents"
				+ (atr != null ? ", ATR " + atr : ""));
	}

	private Answer sig(String base, String label, byte[] body) {
		Tx tx = transactions.get(base);
		if (tx == null || tx.revoked || tx.signed) return closed("sig " + label, tx);
		Object sigs = ((Map<?, ?>) parseJson(body)).get("sig");
		if (!(sigs instanceof List)) return new Answer(400, null, "sig " + label + ": no sig array in request");
		List<?> list = (List<?>) sigs;
		synchronized (tx) {
			if (tx.cert == null) return new Answer(409, null, "sig " + label + ": no certificate submitted yet");
			if (list.size() != documents.size())
				return new Answer(400, null, "sig " + label + ": " + list.size() + " signatures for " + documents.size() + " documents");
			int ok = 0;
			for (int i = 0; i < list.size(); i++) {
				try {
					Signature s = Signature.getInstance(tx.sigAlg);
					s.initVerify(tx.cert.getPublicKey());
					s.update(documents.get(i));
					if (s.verify(Base64.getMimeDecoder().decode((String) list.get(i)))) ok++;
				} catch (Exception e) { /* malformed: not verified */ }
			}
			tx.signed = ok == documents.size();
			return new Answer(tx.signed ? 200 : 400, null, "sig " + label + ": verified " + ok + " of " + documents.size());
		}
	}

	private Answer revoke(String base, String label, String query) throws UnsupportedEncodingException {
		String reason = null;
		for (String kv : query == null ? new String[0] : query.split("&"))
			if (kv.startsWith("reason=")) reason = URLDecoder.decode(kv.substring(7), "UTF-8");
		Tx tx = transactions.get(base);
		if (tx == null || tx.revoked || tx.signed) return closed("revoke " + label, tx);
		if (reason == null && refuseRevoke) return new Answer(500, null, "revoke " + label + ": refused");
		synchronized (tx) { tx.revoked = true; }
		return new Answer(204, null, "revoke " + label + ": revoked, " + (reason == null ? "no reason" : "reason " + reason));
	}

	private static Answer closed(String what, Tx tx) {
		return new Answer(404, null, what + ": " + (tx == null ? "unknown transaction" : tx.revoked ? "transaction revoked" : "transaction already signed"));
	}

	// ---- JSON: writing strings, and a tiny reader for objects, arrays, strings, numbers, literals.

	private static void member(StringBuilder sb, String name, String value) {
		if (value == null) return;
		if (sb.length() > 0) sb.append(',');
		sb.append(quote(name)).append(':').append(quote(value));
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default: if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c)); else sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/** Objects become Maps, arrays Lists, strings Strings, numbers their text, true/false Booleans, null null. */
	static Object parseJson(byte[] json) {
		String s = new String(json, StandardCharsets.UTF_8);
		int[] at = {0};
		Object v = value(s, at);
		if (skip(s, at) < s.length()) throw new IllegalArgumentException("JSON: trailing text at " + at[0]);
		if (!(v instanceof Map)) throw new IllegalArgumentException("JSON: not an object");
		return v;
	}

	private static int skip(String s, int[] at) {
		while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
		return at[0];
	}

	private static boolean take(String s, int[] at, char c) {
		if (skip(s, at) < s.length() && s.charAt(at[0]) == c) { at[0]++; return true; }
		return false;
	}

	private static void expect(String s, int[] at, char c) {
		if (!take(s, at, c)) throw new IllegalArgumentException("JSON: expected '" + c + "' at " + at[0]);
	}

	private static Object value(String s, int[] at) {
		if (skip(s, at) >= s.length()) throw new IllegalArgumentException("JSON: unexpected end");
		char c = s.charAt(at[0]);
		if (take(s, at, '{')) {
			Map<String, Object> map = new LinkedHashMap<>();
			if (take(s, at, '}')) return map;
			do {
				skip(s, at);
				String key = string(s, at);
				expect(s, at, ':');
				map.put(key, value(s, at));
			} while (take(s, at, ','));
			expect(s, at, '}');
			return map;
		}
		if (take(s, at, '[')) {
			List<Object> list = new ArrayList<>();
			if (take(s, at, ']')) return list;
			do list.add(value(s, at)); while (take(s, at, ','));
			expect(s, at, ']');
			return list;
		}
		if (c == '"') return string(s, at);
		for (String lit : new String[] {"true", "false", "null"})
			if (s.startsWith(lit, at[0])) { at[0] += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
		int start = at[0];
		while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) at[0]++;
		if (start == at[0]) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
		return s.substring(start, at[0]);
	}

	private static String string(String s, int[] at) {
		if (at[0] >= s.length() || s.charAt(at[0]) != '"') throw new IllegalArgumentException("JSON: expected string at " + at[0]);
		StringBuilder sb = new StringBuilder();
		for (int i = at[0] + 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"') { at[0] = i + 1; return sb.toString(); }
			if (c != '\\') { sb.append(c); continue; }
			if (++i >= s.length()) break;
			char e = s.charAt(i);
			switch (e) {
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					if (i + 4 >= s.length()) throw new IllegalArgumentException("JSON: bad \\u escape");
					sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
				default: sb.append(e); // \" \\ \/
			}
		}
		throw new IllegalArgumentException("JSON: unterminated string");
	}
}
