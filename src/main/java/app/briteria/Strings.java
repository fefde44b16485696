/*
 * Static text helpers: Base64 through Bouncy Castle, hex formatting with optional byte separators
 * and line breaks, list joining, right trimming, filling a buffer from a stream and turning
 * constant names into camel case. The hex variants all delegate to formatHex, which does the
 * counting.
 */
package app.briteria;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.util.encoders.Base64;

public final class Strings {

	public static final Charset UTF8 = StandardCharsets.UTF_8;

	public static final String LINE_SEPARATOR;

	static {
		// First non-null of the platform separator and "\n"
		final String platform = System.getProperty("line.separator");
		LINE_SEPARATOR = platform != null ? platform : "\n";
	}

	public static boolean localeEquals(Locale self, Locale other) {
		// Null-safe: two nulls match, but a single null does not.
		return self != null ? self.equals(other) : other == null;
	}

	public static String toBase64(byte[] raw) {
		return new String(Base64.encode(raw), UTF8);
	}

	public static byte[] fromBase64(String b64d) {
		return Base64.decode(b64d);
	}

	/* Raw byte array to hex: */
	public static String toSpacedHex(byte[] raw) { return toHexGrouped(raw, false,  " ", "\n"); }
	/**
	 * Passing -1 for both limits turns off separators and breaks, so { 0x0A, 0xFF } gives "0aff".
	 */
	public static String toHex(byte[] raw) { return formatHex(raw, false, -1, null, -1, null); }

	public static String toHexGrouped(byte[] raw,
	                                  boolean upperCase,
	                                  String byteSeparator,
	                                  String lineSeparator) {
		// Breaks lines every 16 bytes only when a non-empty line separator is given; otherwise a
		// limit of 0 turns them off.
		return formatHex(raw, upperCase,
				1, byteSeparator,
				lineSeparator != null && lineSeparator.length() > 0 ? 16 : 0, lineSeparator
		);
	}

	public static String formatHex(byte[] raw,
	                               boolean upperCase,
	                               int hexDigitLimit,
	                               String byteSeparator,
	                               int byteLimit,
	                               String lineSeparator) {
		// Null input gives null, and an empty array gives an empty string.
		if (raw != null) {
			final StringBuilder s = new StringBuilder();
			// Both counters start at -1 because each byte pre-increments them. With byteLimit 16,
			// bytes 0 to 15 take nLine 0 to 15 and byte 16 reaches the limit, so the line
			// separator goes before it. With hexDigitLimit 1, the first byte takes nByte to 0 and
			// each later byte reaches 1, so the separator goes before every byte but the first.
			// Resetting nByte to -1 after a break keeps a separator from following it.
			int nLine = -1;
			int nByte = -1; // Take into account 1st explicit increment
			for (byte b: raw) {
				if (byteLimit > 0) {
					if (++nLine == byteLimit) {
						nLine = 0;
						nByte = -1;
						s.append(lineSeparator);
					}
				}
				if (hexDigitLimit > 0) {
					if (++nByte == hexDigitLimit) {
						nByte = 0;
						s.append(byteSeparator);
					}
				}
				final int bb = b & 0xFF;
				// Pads to two digits because toHexString drops the leading zero; 0x0A gives "a",
				// which becomes "0a".
				if (bb < 0x10) {
					s.append(0);
				}
				String hex = Integer.toHexString(bb);
				if (upperCase) {
					hex = hex.toUpperCase();
				}
				s.append(hex);
			}
			return s.toString();
		} else return null;
	}

	public static String join(List<?> array, String separator) {
		final StringBuilder s = new StringBuilder();
		// Separators go only between elements, so an empty list gives "" and a single element has
		// none.
		for (Iterator<?> i = array.iterator(); i.hasNext();) {
			s.append(i.next());
			if (i.hasNext()) {
				s.append(separator);
			}
		}
		return s.toString();
	}

	public static boolean isNullOrEmpty(List<?> hashes) {
		return hashes == null || hashes.isEmpty();
	}

	public static int readFully(InputStream src, byte[] dest) throws java.io.IOException {
		int offset = 0, n;
		// Reads until dest is full or the stream ends and returns the byte count. The count is
		// below dest.length only at end of stream, and an empty dest returns 0.
		while ((n = src.read(dest, offset, dest.length - offset)) != -1) {
			if ((offset += n) < dest.length) continue;
			break;
		}
		return offset;
	}

	public static String rtrim(String s) {
		// Strips every trailing char at or below a space, control chars included. The same
		// instance is returned when nothing is removed, and an all-blank string becomes "".
		int i = s.length() - 1;
		while (i >= 0 && s.charAt(i) <= ' ') i--;
		if (i != s.length() - 1) {
			s = s.substring(0, i + 1);
		}
		return s;
	}

	public static String toCamelCase(String s) {
		if (s == null) return s;
		s = s.toLowerCase();
		// For example, "UNREACHABLE_DEVICE" becomes "unreachableDevice". Empty parts from doubled
		// underscores are skipped, and a name without an underscore is only lower-cased.
		String parts[] = s.split("_");
		if (parts.length > 1) {
			final StringBuilder ss = new StringBuilder(parts[0]);
			for (int i = 1; i < parts.length; i++) {
				if (parts[i].length() > 0) {
					ss.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
				}
			}
			s = ss.toString();
		}
		return s;
	}

	public static boolean endsWithIgnoreCase(String s, String str) {
		int len = str.length();
		// When str is longer than s, the start offset is negative and regionMatches returns false.
		return s.regionMatches(true, s.length() - len, str, 0, len);
	}
}
