/*
 * Turns the extensions of an X.509 certificate into typed wrapper objects, choosing each wrapper
 * class from a static registry keyed by OID. Static initializers fill the registry in textual
 * order. CertExtension.create looks up an extension's OID, then each shorter parent arc, until a
 * registered class matches; if none does, it uses a plain CertExtension. The chosen object
 * receives the OID, the critical flag and the decoded ASN.1 value through decode, which subclasses
 * extend to pull out typed fields. A CertificateExtensions instance collects every extension of
 * one certificate, critical ones first, while parseExtension decodes a single extension on demand.
 */
package app.briteria;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.text.MessageFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.x509.qualified.RFC3739QCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.SemanticsInformation;

public class CertificateExtensions {

	private static final Log log = Log.forCaller();

	/**
	 * Maps an OID string to the CertExtension subclass created for it. It is declared before every
	 * register call because static fields and blocks initialize in textual order; placed lower, it
	 * would still be null when register runs.
	 */
	private static HashMap oidClassRegistry = new HashMap();

	/**
	 * register returns its OID, so this field both records the arc and makes StandardExtension the
	 * class for any 2.5.29 OID that has no closer registration.
	 */
	private static String ceOid = register("2.5.29", StandardExtension.class);

	static {
		register("2.5.29.9", SubjectDirectoryAttributes.class);

		register(joinOid(ceOid, "14"), SubjectKeyIdentifier.class);

		register(joinOid(ceOid, "15"), KeyUsage.class);

		register(joinOid(ceOid, "17"), SubjectAlternativeName.class);

		register(joinOid(ceOid, "18"), IssuerAlternativeName.class);

		register(joinOid(ceOid, "20"), CrlNumber.class);

		register(joinOid(ceOid, "21"), MicrosoftCaTemplate.class);

		register(joinOid(ceOid, "27"), DeltaCrlIndicator.class);

		register(joinOid(ceOid, "31"), CrlDistributionPoints.class);

		register(joinOid(ceOid, "32"), CertificatePolicies.class);

		register(joinOid(ceOid, "35"), AuthorityKeyIdentifier.class);

		register(joinOid(ceOid, "37"), ExtendedKeyUsage.class);
	}

	/**
	 * Every OID under this arc without a closer registration, including all the constants below,
	 * resolves to NetscapeCertType, whose toString compares against these constants to choose a
	 * rendering.
	 */
	private static String netscapeOid = register("2.16.840.1.113730.1", NetscapeCertType.class);

	public static final String netscapeCertTypeOid = joinOid(netscapeOid, "1");
	public static final String netscapeBaseUrlOid = joinOid(netscapeOid, "2");
	public static final String netscapeRevocationUrlOid = joinOid(netscapeOid, "3");
	public static final String netscapeCaRevocationUrlOid = joinOid(netscapeOid, "4");
	public static final String netscapeRenewalUrlOid = joinOid(netscapeOid, "7");
	public static final String netscapeCaPolicyUrlOid = joinOid(netscapeOid, "8");
	public static final String netscapeSslServerNameOid = joinOid(netscapeOid, "12");
	public static final String netscapeCommentOid = joinOid(netscapeOid, "13");

	/**
	 * Yields "1.3.6.1.5.5.7.1", the parent arc of the AuthorityInfoAccess and QcStatements
	 * registrations below.
	 */
	private static String pkixOid = register(joinOid("1.3.6.1.5.5.7", "1"), PkixExtension.class);

	static {
		register(joinOid(pkixOid, "1"), AuthorityInfoAccess.class);
	}

	public static final String qcStatementsOid = register(joinOid(pkixOid, "3"), QcStatements.class);


	static {

		// Registered by its full OID; none of its parent arcs is registered here, so sibling OIDs
		// fall through to a plain CertExtension.
		register("1.3.6.1.5.5.7.48.1.5", OcspNoCheck.class);

	}

	/**
	 * Class for every OID under this arc that has no closer match, including children of
	 * microsoftCaOid other than "1".
	 */
	private static String microsoftOid = register("1.3.6.1.4.1.311", MicrosoftExtension.class);

	private static String microsoftCaOid = joinOid(microsoftOid, "21");

	static {

		register(joinOid(microsoftCaOid, "1"), MicrosoftCaVersion.class);

	}

	/**
	 * Compared with each statement id in QcStatements.decode; a match only sets semanticsSeen.
	 */
	private static final ASN1ObjectIdentifier semanticsInformationOid = new ASN1ObjectIdentifier("0.4.0.19422.1.1");

	/* localization keys of the Netscape certificate type bits, lowest bit first */
	private static String[] netscapeCertTypeKeys = new String[]{"NetscapeCertType.objectSigningCA", "NetscapeCertType.sMimeCA", "NetscapeCertType.sslCA",
			"NetscapeCertType.reserved", "NetscapeCertType.objectSigning", "NetscapeCertType.sMime",
			"NetscapeCertType.sslServer", "NetscapeCertType.sslClient"};


	private static String joinOid(String... parts) {


		StringBuilder b = new StringBuilder(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			b.append(".").append(parts[i]);
		}

		return b.toString();
	}

	/**
	 * Returns the OID unchanged so a field initializer can register and store it in one
	 * expression; registering an OID a second time replaces the earlier class.
	 */
	private static String register(String oid, Class clazz) {
		oidClassRegistry.put(oid, clazz);
		return oid;
	}

	/**
	 * Takes the calendar date of the parsed instant in UTC; a parse failure is logged and yields
	 * null.
	 */
	private static LocalDate toLocalDate(ASN1GeneralizedTime t) {

		try {
			return t.getDate().toInstant().atOffset(ZoneOffset.UTC).toLocalDate();
		} catch (ParseException ex) {
			log.severeThrowable(ex);
		}
		return null;
	}


	/**
	 * Returns null when the object lacks the extension, or when a noncritical extension fails to
	 * decode, after logging the failure. A critical extension that fails to decode raises a
	 * RuntimeException naming the OID, so a caller cannot silently lose it.
	 */
	public static Element parseExtension(X509Extension certObject, String oid) {

		byte[] derBytes;
		if ((derBytes = certObject.getExtensionValue(oid)) != null) {
			// The critical flag comes from the critical OID set because the raw extension bytes do
			// not carry it.
			boolean critical = certObject.getCriticalExtensionOIDs().contains(oid);
			try {
				if (false) {
					// decodeOctets does not declare IOException; this keeps the handler below legal
					throw (IOException) null;
				}
				return (Element) CertExtension.create(oid, critical, CertLoader.decodeOctets(derBytes));
			} catch (IOException | RuntimeException ex) {
				if (critical) {
					throw new RuntimeException(MessageFormat.format("Unable to decode critical extension {0}", oid), ex);
				}
				log.severeWith(ex, "Unable to decode noncritical extension {0}", oid);
			}
		}
		return null;
	}

	/**
	 * Holds every extension in insertion order: all critical ones first, then all noncritical
	 * ones.
	 */
	public ArrayList extensions = new ArrayList();
	/**
	 * Keyed by wrapper class, so when two extensions produce the same class, such as two OIDs that
	 * both fall back to CertExtension, only the one added last is kept here; the extensions list
	 * still holds both.
	 */
	private HashMap extensionsByType = new HashMap();

	/**
	 * Decoding failures in addExtensions are not caught here and leave the constructor, whatever
	 * the extension's criticality.
	 */
	public CertificateExtensions(X509Certificate source) {

		addExtensions(source, source.getCriticalExtensionOIDs(), true);
		addExtensions(source, source.getNonCriticalExtensionOIDs(), false);

	}

	private void addExtensions(X509Extension source, Set oids, boolean critical) {

		// X509Certificate returns null for these OID sets when the certificate has no extensions;
		// a null set adds nothing.
		if (oids != null) {
			for (String oid : (Set<String>) oids) {
				CertExtension ext = CertExtension.create(oid, critical, CertLoader.decodeOctets(source.getExtensionValue(oid)));
				extensions.add(ext);
				extensionsByType.put(ext.getClass(), ext);
			}
		}

	}

	/**
	 * Carries no fields of its own, so its value is only stored and dumped by CertExtension.
	 */
	static final class OcspNoCheck extends CertExtension implements NoCheckable {

	}

	/**
	 * Policies are parsed from the stored sequence on the first entries() call and cached in
	 * policies.
	 */
	static final class CertificatePolicies extends CertExtension implements ExtensionList {

		private ArrayList policies;

		/**
		 * Holds one policy OID with at most one CPS URI and one notice text; when a policy lists
		 * several qualifiers of one kind, the last one read wins.
		 */
		public static final class PolicyInfoWrapper implements AccessLocation {

			String policyId;
			URI cpsUri;
			String userNoticeText;

			/**
			 * getPolicyId and label both return the policy OID.
			 */
			@Override
			public final String getPolicyId() {
				return policyId;
			}


			@Override
			public final URI getCpsUri() {
				return cpsUri;
			}

			@Override
			public final String getUserNotice() {
				return userNoticeText;
			}

			@Override
			public final String label() {

				return policyId;
			}

			/**
			 * Renders the CPS URI, then the notice text, with a line separator only when both are
			 * present; with neither, the result is the empty string.
			 */
			@Override
			public final String toString() {

				StringBuilder b = new StringBuilder();

				if (cpsUri != null) {
					b.append(cpsUri);
				}
				if (userNoticeText != null) {
					if (b.length() > 0) {
						b.append(Strings.LINE_SEPARATOR);
					}
					b.append(userNoticeText);
				}

				return b.toString();
			}
		}


		/**
		 * Later calls return the same cached list object without parsing again.
		 */
		@Override
		public final Collection entries() {

			if (policies == null) {

				ArrayList entriesList = new ArrayList();

				ASN1Sequence policySequence = (ASN1Sequence) this.value;
				for (Enumeration j = policySequence.getObjects(); j.hasMoreElements(); ) {

					PolicyInformation policyInfo = PolicyInformation.getInstance(j.nextElement());

					PolicyInfoWrapper policy = new PolicyInfoWrapper();
					policy.policyId = policyInfo.getPolicyIdentifier().getId();

					{
						ASN1Sequence policyQualifiers;
						if ((policyQualifiers = policyInfo.getPolicyQualifiers()) != null) {

							for (Enumeration k = policyQualifiers.getObjects(); k.hasMoreElements(); ) {
								PolicyQualifierInfo qualInfo;
								ASN1ObjectIdentifier id;

								// Qualifiers whose id is neither CPS nor user notice are skipped.
								if ((id = (qualInfo = PolicyQualifierInfo.getInstance(k.nextElement())).getPolicyQualifierId()).equals(PolicyQualifierId.id_qt_cps)) {

									try {
										// An unparsable CPS string is logged and leaves cpsUri as
										// it was, so the policy is still listed.
										policy.cpsUri = new URI(DERIA5String.getInstance(qualInfo.getQualifier()).getString());
									} catch (URISyntaxException ex) {
										log.severeThrowable(ex);
									}
								} else if (id.equals(PolicyQualifierId.id_qt_unotice)) {

									ASN1Sequence seq = ASN1Sequence.getInstance(qualInfo.getQualifier());


									// An empty notice sequence carries neither reference nor text
									// and is skipped; a notice with no explicit text leaves
									// userNoticeText unchanged.
									if (seq.size() != 0) {
										UserNotice notice = UserNotice.getInstance(seq);

										if (notice.getExplicitText() != null) {
											policy.userNoticeText = notice.getExplicitText().getString();
										}

									}
								}
							}


						}

					}

					entriesList.add(policy);
				}

				policies = entriesList;
			}

			return policies;
		}
	}

	/**
	 * Shared by the subject and issuer alternative name extensions; decode converts each
	 * GeneralName into a Principal, while toString reads the raw value again.
	 */
	public static abstract class GeneralNamesBase extends StandardExtension implements SignatureIdentifier {

		private List names;

		@Override
		final void decode(String oid, boolean critical, ASN1Primitive value) {

			super.decode(oid, critical, value);

			// The names list keeps the order of the encoded sequence.
			GeneralName[] generalNames = GeneralNames.getInstance(value).getNames();

			names = new ArrayList(generalNames.length);

			for (GeneralName n : generalNames) {

				final Principal p;
				switch (n.getTagNo()) {


					case GeneralName.directoryName: {
						DistinguishedName dn = new DistinguishedName((X500Name) n.getName());
						p = new DirectoryNameImpl(dn);
						break;
					}

					case GeneralName.rfc822Name: {
						p = new StringValueImpl(((ASN1String) n.getName()).getString());
						break;
					}

					// Any other name form becomes an empty anonymous Principal, so the entry still
					// counts but holds none of the name's content.
					default:
						p = new Principal() {


						};
				}

				names.add(p);
			}

			// The list is wrapped after it is filled, so callers see it read-only.
			names = Collections.unmodifiableList(names);

		}

		@Override
		public String toString() {

			StringBuilder b = new StringBuilder();

			// Each name's text is appended with no separator between entries.
			GeneralNames generalNames = GeneralNames.getInstance(value);

			for (GeneralName n : generalNames.getNames()) {
				b.append(n.toString());
			}
			return b.toString();
		}
	}

	public static final class SubjectAlternativeName extends GeneralNamesBase {

	}

	public static final class IssuerAlternativeName extends GeneralNamesBase {

	}

	/**
	 * Each constant holds its key usage bit position, 0 through 8. decode indexes values() by
	 * declaration position, so reordering the constants would change which bit maps to which
	 * usage.
	 */
	public enum KeyUsageBit {
		DIGITAL_SIGNATURE(0),
		NON_REPUDIATION(1),
		KEY_ENCIPHERMENT(2),
		DATA_ENCIPHERMENT(3),
		KEY_AGREEMENT(4),
		KEY_CERT_SIGN(5),

		CRL_SIGN(6),

		ENCIPHER_ONLY(7),

		DECIPHER_ONLY(8);

		int bitValue;

		KeyUsageBit(int bitValue) {
			this.bitValue = bitValue;
		}

	}

	/**
	 * Keeps only the first value of each recognized attribute. A repeated attribute type
	 * overwrites the earlier one, and unrecognized types are ignored.
	 */
	public static final class SubjectDirectoryAttributes extends CertExtension implements DigestIdentifier {

		@Override
		final void decode(String oid, boolean critical, ASN1Primitive value) {
			super.decode(oid, critical, value);

			ASN1Sequence sequence = ASN1Sequence.getInstance(value);
			for (Iterator i = sequence.iterator(); i.hasNext(); ) {


				Attribute attribute = Attribute.getInstance(i.next());
				ASN1ObjectIdentifier type = attribute.getAttrType();
				// An attribute with an empty value set makes getObjectAt(0) fail, and that
				// exception leaves decode.
				ASN1Encodable firstElement = attribute.getAttrValues().getObjectAt(0);

				if (type.equals(BCStyle.DATE_OF_BIRTH)) {
					// Stays null when the time cannot be parsed, because toLocalDate logs the
					// failure and returns null.
					dateOfBirth = toLocalDate(ASN1GeneralizedTime.getInstance(firstElement));
				} else if (type.equals(BCStyle.PLACE_OF_BIRTH)) {
					placeOfBirth = firstElement.toString();
				} else if (type.equals(BCStyle.GENDER)) {
					gender = firstElement.toString();
				} else if (type.equals(BCStyle.COUNTRY_OF_CITIZENSHIP)) {
					countryOfCitizenship = firstElement.toString();
				} else if (type.equals(BCStyle.COUNTRY_OF_RESIDENCE)) {
					countryOfResidence = firstElement.toString();
				}
			}


		}

		private LocalDate dateOfBirth;
		private String placeOfBirth;
		private String gender;
		private String countryOfCitizenship;
		private String countryOfResidence;
	}


	public static final class KeyUsage extends CertExtension implements KeyUsages {

		@Override
		final void decode(String oid, boolean critical, ASN1Primitive value) {


			super.decode(oid, critical, value);

			this.usageBits = EnumSet.noneOf(KeyUsageBit.class);

			// The code reads mask 128 as usage bit 0 and mask 1 << 15 as DECIPHER_ONLY.
			int x = ((ASN1BitString) value).intValue();

			if ((x & (1 << 15)) != 0) {
				this.usageBits.add(KeyUsageBit.DECIPHER_ONLY);
			}

			// This assumes the first eight KeyUsageBit constants are declared in bit order 0 to
			// 7.
			KeyUsageBit[] bits = KeyUsageBit.values();

			int flagRange = 8;
			// Each pass tests mask 128 and then shifts x left, so pass i reads original bit 7 - i.
			// For x = 0xA0, passes 0 and 2 fire, adding DIGITAL_SIGNATURE and KEY_ENCIPHERMENT.
			for (int i = 0; i < flagRange; i++) {
				if ((x & 128) != 0) {
					this.usageBits.add(bits[i]);
				}
				x <<= 1;
			}

			usageBits = Collections.unmodifiableSet(usageBits);

		}

		private Set usageBits;


		/**
		 * Returns null for a null array; otherwise it returns one localized name per true entry,
		 * looked up under the key "KeyUsage.<index>".
		 */
		public static List fromBits(boolean[] x) {
			return fromBitsWithNames(x, false);
		}

		private static List fromBitsWithNames(boolean[] x, boolean showBitPosition) {

			List entriesList = null;

			if (x != null) {

				LocalizedStrings s = LocalizedStrings.getBundle(CertificateExtensions.class);
				entriesList = new ArrayList();

				String keyName;

				for (int i = 0; i < x.length; i++) {
					if (x[i]) {
						keyName = s.getString("KeyUsage." + i);
						// With showBitPosition, a true entry at index 5 whose name is N renders as
						// "N (5)".
						entriesList.add((showBitPosition) ? MessageFormat.format("{0} ({1})", keyName, i) : keyName);
					}
				}
			}
			return entriesList;
		}

		@Override
		public final String toString() {

			// Nine slots, one per KeyUsageBit, filled with the same bit mapping as decode so the
			// text matches the stored value.
			boolean[] bits = new boolean[9];

			int x = ((ASN1BitString) value).intValue();

			if ((x & (1 << 15)) != 0) {
				bits[8] = true;
			}

			int flagRange = 8;
			for (int i = 0; i < flagRange; i++) {
				if ((x & 128) != 0) {
					bits[i] = true;
				}
				x <<= 1;
			}

			return Strings.join(KeyUsage.fromBitsWithNames(bits, true), Strings.LINE_SEPARATOR);
		}
	}


	/**
	 * Each of the three fields is null when the encoded identifier omits that part.
	 */
	public static final class AuthorityKeyIdentifier extends CertExtension implements Signable {

		private Descriptor.KeyId authorityKeyIdentifier;

		private GeneralNames authorityCertIssuer;
		private BigInteger authorityCertSerialNumber;

		@Override
		final void decode(String oid, boolean critical, ASN1Primitive value) {
			super.decode(oid, critical, value);

			org.bouncycastle.asn1.x509.AuthorityKeyIdentifier ext = org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(super.value);

			this.authorityKeyIdentifier = KeyIdentifier.wrap(ext.getKeyIdentifier());
			this.authorityCertIssuer = ext.getAuthorityCertIssuer();
			this.authorityCertSerialNumber = ext.getAuthorityCertSerialNumber();
		}

		/**
		 * Parts are joined by line separators; when the key identifier is absent, the text starts
		 * with a separator.
		 */
		public final String toString() {


			StringBuilder b = new StringBuilder();

			if (authorityKeyIdentifier != null) {
				b.append(authorityKeyIdentifier.toString());
			}
			if (authorityCertIssuer != null) {
				b.append(Strings.LINE_SEPARATOR).append(authorityCertIssuer);
			}
			if (authorityCertSerialNumber != null) {
				b.append(Strings.LINE_SEPARATOR).append(authorityCertSerialNumber);
			}

			return b.toString();
		}


	}

	/**
	 * Equality and hashing compare byte contents, so identifiers from different certificates match
	 * whenever their bytes do.
	 */
	static final class KeyIdentifier implements Descriptor.KeyId {

		private final byte[] bytes;

		private KeyIdentifier(byte[] v) {
			this.bytes = v;
		}

		/**
		 * Maps null to null, so callers can pass an optional field straight through.
		 */
		static Descriptor.KeyId wrap(byte[] bytes) {
			return (bytes != null) ? new KeyIdentifier(bytes) : null;
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			KeyIdentifier that = (KeyIdentifier) o;
			return Arrays.equals(bytes, that.bytes);
		}

		@Override
		public final int hashCode() {
			return Arrays.hashCode(bytes);
		}

		@Override
		public final String toString() {
			return Strings.toSpacedHex(bytes);
		}
	}

	public static final class SubjectKeyIdentifier extends CertExtension implements NamedIdentifier {

		private Descriptor.KeyId keyIdentifier;

		@Override
		final void decode(String oid, boolean critical, ASN1Primitive value) {
			super.decode(oid, critical, value);
			this.keyIdentifier = KeyIdentifier.wrap(ASN1OctetString.getInstance(value).getOctets());
		}

		/**
		 * When no identifier was stored, String.valueOf gives "null".
		 */
		public final String toString() {
			return String.valueOf(keyIdentifier);
		}
	}


	static final class CrlNumber extends CertExtension implements CrlNumberExtension {

	}

	static final class DeltaCrlIndicator extends CertExtension implements DeltaCrlIndicatorExtension {

	}

	public static final class CrlDistributionPoints extends CertExtension implements Printable {
		private CRLDistPoint distPoint;

		@Override
		final void decode(String oid, boolean critical, ASN1Primitive value) {
			super.decode(oid, critical, value);
			this.distPoint = CRLDistPoint.getInstance(value);
		}

		/**
		 * Uses the CRLDistPoint parsed in decode and delegates to the library object's own text.
		 */
		public final String toString() {
			return distPoint.toString();
		}
	}

	public static final class ExtendedKeyUsage extends CertExtension implements KeyPurposes {

		/**
		 * Maps each purpose OID through KeyPurpose.fromId into a set, so repeated purposes
		 * collapse and the encoded order is not kept.
		 */
		@Override
		final void decode(String oid, boolean critical, ASN1Primitive value) {
			super.decode(oid, critical, value);

			KeyPurposeId[] src = org.bouncycastle.asn1.x509.ExtendedKeyUsage.getInstance(super.value).getUsages();

			this.usages = new HashSet(src.length);

			for (KeyPurposeId s : src) {
				usages.add(KeyPurpose.fromId(s.getId()));
			}


			usages = Collections.unmodifiableSet(usages);
		}

		private Set usages;


		public static List fromOids(List oids) {
			return fromOidsWithNames(oids, false);
		}

		/**
		 * Looks up each OID in the localized bundle by its dotted form; an unknown OID stays as
		 * the raw OID, and showOid appends the OID in parentheses after a known name. Null input
		 * yields null.
		 */
		private static List fromOidsWithNames(List oids, boolean showOid) {
			List entriesList = null;

			if (oids != null) {

				LocalizedStrings s = LocalizedStrings.getBundle(CertificateExtensions.class);


				entriesList = new ArrayList();
				String purpose;
				for (String id : (List<String>) oids) {
					String purposeName = s.getString(id);
					if (purposeName != null) {
						purpose = (showOid) ? MessageFormat.format("{0} ({1})", purposeName, id) : purposeName;
					} else {
						purpose = id;
					}
					entriesList.add(purpose);
				}
			}

			return entriesList;
		}


		@Override
		public final String toString() {

			List entriesList = new ArrayList();

			// Reads the raw value again rather than usages, which keeps the encoded order and
			// every OID, including repeats.
			for (KeyPurposeId pid : org.bouncycastle.asn1.x509.ExtendedKeyUsage.getInstance(value).getUsages()) {
				entriesList.add(pid.getId());
			}

			return Strings.join(ExtendedKeyUsage.fromOidsWithNames(entriesList, true), Strings.LINE_SEPARATOR);
		}
	}

	/**
	 * Base wrapper holding the OID, the critical flag and the decoded value. Instances come from
	 * create, which calls decode right after construction.
	 */
	public static class CertExtension implements Element {

		protected String oid;
		private boolean critical;
		protected ASN1Primitive value;

		/**
		 * Subclass overrides call this first, so oid, critical and value are set before they parse
		 * value.
		 */
		void decode(String oid, boolean critical, ASN1Primitive value) {
			this.oid = oid;
			this.critical = critical;
			this.value = value;
		}

		static CertExtension create(String oid, boolean critical, ASN1Primitive value) {


			CertExtension ext = null;

			String seekOid = oid;

			int dot;


			/* look up the OID, then each shorter parent arc, until a registered class is found */
			while (true) {
				Class clazz;
				if ((clazz = (Class) oidClassRegistry.get(seekOid)) != null) {
					try {
						// Registered classes need an accessible no-argument constructor. If
						// instantiation fails, the error is printed, ext stays null and the walk
						// continues with the parent arc.
						ext = (CertExtension) clazz.newInstance();
					} catch (Exception e) {
						e.printStackTrace(System.out);
					}
				}
				// Stops once a class has been created, or when no dot remains past position 0,
				// e.g. after trimming down to "1".
				if (ext != null || (dot = seekOid.lastIndexOf('.')) <= 0) {
					break;
				}
				seekOid = seekOid.substring(0, dot);
			}


			// When no registered arc matched, the extension is kept as a generic one whose
			// toString dumps its ASN.1.
			if (ext == null) {
				ext = new CertExtension();
			}

			ext.decode(oid, critical, value);

			return ext;
		}

		/**
		 * Uses the OID itself as the bundle key and returns the OID when the bundle has no
		 * localized name for it.
		 */
		public final String getOidName() {
			String name;
			LocalizedStrings s = LocalizedStrings.getBundle(CertificateExtensions.class);
			if ((name = s.getString(this.oid)) != null) {
				return name;
			}
			return this.oid;
		}

		public final String getOid() {
			return oid;
		}

		public final boolean isCritical() {
			return critical;
		}

		public String toString() {
			return ASN1Dump.dumpAsString(value);
		}


	}


	/**
	 * Serves every OID under the Netscape arc; toString chooses bit flags, IA5 text or the generic
	 * dump by exact OID.
	 */
	static final class NetscapeCertType extends CertExtension implements NetscapeExtension {

		@Override
		public final String toString() {
			if (oid.equals(netscapeCertTypeOid)) {
				StringBuilder b = new StringBuilder();
				LocalizedStrings s = LocalizedStrings.getBundle(CertificateExtensions.class);
				// Bit i of the integer selects key i of netscapeCertTypeKeys; with bits 0 and 6
				// set, for instance, it lists objectSigningCA and sslServer, each followed by a
				// line separator.
				int bits = DERBitString.getInstance(value).intValue();
				int i = 0;
				int mask = 1;
				while (i < netscapeCertTypeKeys.length) {
					if ((bits & mask) != 0) {
						String name = s.getString(netscapeCertTypeKeys[i]);
						b.append(name != null ? name : netscapeCertTypeKeys[i]).append(Strings.LINE_SEPARATOR);
					}
					i++;
					mask <<= 1;
				}
				return b.toString();
			}
			// OIDs under the arc other than the text-valued ones listed here fall back to the
			// ASN.1 dump.
			if (!oid.equals(netscapeBaseUrlOid) && !oid.equals(netscapeRevocationUrlOid) && !oid.equals(netscapeCaRevocationUrlOid)
					&& !oid.equals(netscapeRenewalUrlOid) && !oid.equals(netscapeSslServerNameOid)
					&& !oid.equals(netscapeCommentOid) && !oid.equals(netscapeCaPolicyUrlOid)) {
				return super.toString();
			}
			// The listed OIDs are rendered as IA5 strings.
			return DERIA5String.getInstance(value).getString();
		}
	}


	static final class MicrosoftCaTemplate extends CertExtension implements ReadableSub {

	}


	static final class MicrosoftExtension extends CertExtension implements app.briteria.MicrosoftExtension {

	}

	static final class MicrosoftCaVersion extends CertExtension implements Composite {

	}


	/**
	 * Also created for any OID under the 2.5.29 arc that has no closer registration.
	 */
	public static class StandardExtension extends CertExtension implements Identifier {

	}

	/**
	 * decode fills typed fields from each statement, while toString re-reads the raw sequence, so
	 * the fields and the text are produced independently.
	 */
	public static final class QcStatements extends CertExtension implements QualifiedStatements {

		@Override
		final void decode(String oid, boolean critical, ASN1Primitive value) {
			super.decode(oid, critical, value);

			ASN1Sequence sequence = ASN1Sequence.getInstance(value);
			for (Iterator i = sequence.iterator(); i.hasNext(); ) {

				ASN1Encodable next = (ASN1Encodable) i.next();
				ASN1ObjectIdentifier statementType = null;

				// Each statement is decoded in its own try, so a malformed statement is logged and
				// the rest still load; statementType is null in the log when the statement itself
				// fails to parse.
				try {


					QCStatement statement = QCStatement.getInstance(next);
					statementType = statement.getStatementId();
					ASN1Encodable statementInfo = statement.getStatementInfo();


					if (statementType.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)) {
						qcCompliance = true;
					} else if (statementType.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD)) {
						qcSscd = true;
					} else if (statementType.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcType)) {
						// For QcType, retention period and PDS, only the first occurrence is kept,
						// and later ones are logged as duplicates.
						if (qcType == null) {
							// Takes only the first type OID in the statement's sequence.
							qcType = QcType.fromOid(ASN1ObjectIdentifier.getInstance(ASN1Sequence.getInstance(statementInfo).getObjectAt(0)).getId());
						} else {
							log.severe("Duplicate QCStatement identified by {0}", statementType);
						}
					} else if (statementType.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod)) {
						if (retentionPeriod == null) {
							retentionPeriod = ASN1Integer.getInstance(statementInfo).getValue().intValue();
						} else {
							log.severe("Duplicate QCStatement identified by {0}", statementType);
						}
					} else if (statementType.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcPds)) {
						if (qcPds == null) {
							// Each PDS entry is read as a sequence of URL then language; a
							// malformed entry fails the whole statement through the catch below
							// and leaves qcPds null.
							qcPds = Collections.unmodifiableList(
									StreamSupport.stream(ASN1Sequence.getInstance(statementInfo).spliterator(), false)
											.map(object -> {
												ASN1Sequence elem = ASN1Sequence.getInstance(object);
												URI registeredAddress = URI.create(elem.getObjectAt(0).toString());
												String language = elem.getObjectAt(1).toString();
												return new PdsLocation(registeredAddress, language);
											}).collect(Collectors.toList())
							);
						} else {
							log.severe("Duplicate QCStatement identified by {0}", statementType);
						}
					} else if (statementType.equals(RFC3739QCObjectIdentifiers.id_qcs_pkixQCSyntax_v1)) {
						// Version 1 and version 2 syntaxes share one list, in encoded order; a
						// statement without info adds nothing.
						if (statementInfo != null) {
							if (syntaxes == null) {
								syntaxes = new ArrayList<>();
							}
							SemanticsInformation si = SemanticsInformation.getInstance(statementInfo);
							ASN1ObjectIdentifier id = si.getSemanticsIdentifier();
							GeneralName[] gns = si.getNameRegistrationAuthorities();
							// The stored SemanticsInfo may hold a null semantics OID, a null name
							// list, or both.
							String semanticsOid = id != null ? id.getId() : null;
							List<String> names = gns != null ? Arrays.stream(gns)
									.map(GeneralName::getName)
									.map(Object::toString)
									.collect(Collectors.toList()) : null;

							syntaxes.add(new SemanticsInfo(semanticsOid, names));
						}
					} else if (statementType.equals(RFC3739QCObjectIdentifiers.id_qcs_pkixQCSyntax_v2)) {
						if (statementInfo != null) {
							if (syntaxes == null) {
								syntaxes = new ArrayList<>();
							}
							SemanticsInformation si = SemanticsInformation.getInstance(statementInfo);
							ASN1ObjectIdentifier id = si.getSemanticsIdentifier();
							GeneralName[] gns = si.getNameRegistrationAuthorities();
							String semanticsOid = id != null ? id.getId() : null;
							List<String> names = gns != null ? Arrays.stream(gns)
									.map(GeneralName::getName)
									.map(Object::toString)
									.collect(Collectors.toList()) : null;

							syntaxes.add(new SemanticsInfo(semanticsOid, names));
						}
					} else if (statementType.equals(semanticsInformationOid)) {
						semanticsSeen = true;
					}
				} catch (Exception ex) {
					log.severeWith(ex, "Error decoding QCStatement identified by {0}", statementType);
				}
			}

			// syntaxes stays null when no syntax statement carried info.
			if (syntaxes != null) {
				syntaxes = Collections.unmodifiableList(syntaxes);
			}
		}

		boolean qcCompliance;
		private boolean qcSscd;
		private QcType qcType;
		private Integer retentionPeriod;
		private List qcPds;
		private List syntaxes;
		private boolean semanticsSeen;


		/**
		 * Lists each statement on its own line, as "name (oid)" when localized or as the bare OID
		 * otherwise, followed by ": info" when info is present. Any decoding error falls back to
		 * the ASN.1 dump of the whole value.
		 */
		public final String toString() {
			try {

				LocalizedStrings lb = LocalizedStrings.getBundle(CertificateExtensions.class);

				StringBuilder b = new StringBuilder();
				QCStatement statement;
				ASN1ObjectIdentifier statementId;
				ASN1Encodable statementInfo;

				for (Iterator i = ASN1Sequence.getInstance(value).iterator(); i.hasNext(); ) {


					ASN1Encodable next = (ASN1Encodable) i.next();
					statement = QCStatement.getInstance(next);

					if (b.length() != 0) {
						b.append(Strings.LINE_SEPARATOR);
					}

					String literal;
					statementId = statement.getStatementId();
					String oid = statementId.getId();
					String localization;
					if ((localization = lb.getString(oid)) != null) {
						literal = MessageFormat.format("{0} ({1})", localization, oid);
					} else {
						literal = oid;
					}

					b.append(literal);


					if ((statementInfo = statement.getStatementInfo()) != null) {
						b.append(": ").append(statementInfo);
					}


				}
				return b.toString();
			} catch (Exception ex) {
				return super.toString();
			}


		}

	}


	/**
	 * Access descriptions are wrapped on the first iterator() call and cached for later calls.
	 */
	public static final class AuthorityInfoAccess extends CertExtension implements ContainerExt, AccessDescriptionList {

		public static final class AccessDescriptionWrapper implements ListItem {

			public AccessDescriptionWrapper(AccessDescription value) {
				this.description = value;
			}

			/**
			 * Returns the localized name of the access method OID, or the OID itself when the
			 * bundle has no name for it.
			 */
			@Override
			public final String label() {


				String methodName = this.description.getAccessMethod().getId();

				String localization;
				LocalizedStrings s = LocalizedStrings.getBundle(CertificateExtensions.class);

				if ((localization = s.getString(methodName)) != null) {
					return localization;
				}
				return methodName;
			}

			private AccessDescription description;

			@Override
			public final String toString() {
				// Renders the access method OID and a colon, then the location on the next line.
				return this.description.getAccessMethod().getId() + ":" + Strings.LINE_SEPARATOR + this.description.getAccessLocation();
			}
		}

		private ArrayList accessList;

		@Override
		public final Iterator iterator() {

			if (accessList == null) {


				AccessDescription[] descriptions = AuthorityInformationAccess.getInstance(value).getAccessDescriptions();

				ArrayList entriesList = new ArrayList(descriptions.length);
				for (AccessDescription d : descriptions) {
					entriesList.add(new AccessDescriptionWrapper(d));
				}

				accessList = entriesList;
			}

			return accessList.iterator();
		}
	}


	/**
	 * Class for any OID under pkixOid that has no closer registration.
	 */
	public static final class PkixExtension extends CertExtension implements Attribute2 {

	}
}
