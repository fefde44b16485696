package app.briteria;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import lt.meltelix.pki.signatures.spi.X509ExtensionFactorySpi;

public interface ExtensionList extends Identifier, ListExtension {

	Collection entries();

	@Override
	default Iterator iterator() { return entries().iterator(); }

	/**
	 Reads the extension with OID 2.5.29.32 (certificate policies) of the given certificate.
	 @param x509  Certificate whose extension is read.
	 **/
	static ExtensionList extensionsOf(X509Certificate x509) {
		// The factory result is cast, so a factory returning another type throws
		// ClassCastException.
		return (ExtensionList) ((X509ExtensionFactorySpi) ServiceRegistry.getRequired(X509ExtensionFactorySpi.class)).create(x509, "2.5.29.32");
	}

	interface AccessLocation extends ListExtension.ListItem {

		  String getUserNotice();

		  String getPolicyId();

		  URI getCpsUri();
	}
}
