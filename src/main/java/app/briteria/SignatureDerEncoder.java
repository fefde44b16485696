package app.briteria;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;

public final class SignatureDerEncoder {

	/**
	 * Converts a raw signature (two equal halves r and s) into a DER SEQUENCE of two INTEGERs.
	 */
	public static byte[] toDerSignature(byte[] sig) {
		// Split in half: a 64-byte input gives 32-byte r and s; with an odd length the last byte
		// is dropped.
		final byte[] r = new byte[sig.length/2];
		final byte[] s = new byte[sig.length/2];
		System.arraycopy(sig, 0,    r, 0, r.length);
		System.arraycopy(sig, r.length, s, 0, s.length);
		final ASN1EncodableVector v = new ASN1EncodableVector();
		// Signum 1 keeps values positive even when the top bit is set.
		v.add(new ASN1Integer(new BigInteger(1, r)));
		v.add(new ASN1Integer(new BigInteger(1, s)));
		try {
			return new DERSequence(v).getEncoded("DER");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
