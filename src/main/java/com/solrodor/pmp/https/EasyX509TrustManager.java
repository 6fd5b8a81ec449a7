/*
 * Wraps the platform's default X509 trust manager, built from a given keystore, and adds a name
 * check on servers. Client checks and the accepted-issuer list are passed straight to the
 * delegate. A server check first runs the standard chain validation, then parses the leaf
 * certificate's subject and issuer names into attribute maps with getItemMap and requires their CN
 * and O to equal the Const values, ignoring case. A mismatch or missing attribute raises
 * CertificateException, and a null or empty chain raises IllegalArgumentException.
 */
package com.solrodor.pmp.https;

import com.solrodor.pmp.common.Const;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class EasyX509TrustManager implements X509TrustManager {

	/**
	 * Delegate taken from the factory in the constructor; all standard checks go through it.
	 */
	private X509TrustManager standardTrustManager = null;

	/**
	 * Constructor for EasyX509TrustManager.
	 */
	public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException,
			KeyStoreException {
		super();
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
		// With a null keystore the factory falls back to the system's default trusted CAs.
		factory.init(keystore);
		TrustManager[] trustmanagers = factory.getTrustManagers();
		// An empty result is reported as NoSuchAlgorithmException so callers see one checked
		// exception type.
		if (trustmanagers.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}
		// Only the first manager is used; the cast fails with ClassCastException if it is not an
		// X509TrustManager.
		this.standardTrustManager = (X509TrustManager) trustmanagers[0];
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
	 *      String authType)
	 */

	@Override
	public void checkClientTrusted(X509Certificate[] certificates, String authType)
			throws CertificateException {
		standardTrustManager.checkClientTrusted(certificates, authType);
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
	 *      String authType)
	 */

	@Override
	public void checkServerTrusted(X509Certificate[] certificates, String authType)
			throws CertificateException {
		if ((certificates != null) && (certificates.length > 0)) {
			// Validate the chain first, then pin the expected subject and issuer names
			standardTrustManager.checkServerTrusted(certificates, authType);

			String certificateOwnerCN = null;
			String certificateOwnerO = null;
			String certificateAwardCN = null;
			String certificateAwardO = null;

			// Index 0 is the server's own certificate in a TLS chain, so only its names are
			// checked.
			String certsBasicInfo = certificates[0].getSubjectDN().getName();
			Map<String, String> itemMap = getItemMap(certsBasicInfo);
			certificateOwnerCN = itemMap.get(Const.KEY_CERTIFICATE_CN);
			certificateOwnerO = itemMap.get(Const.KEY_CERTIFICATE_O);
			System.out.println(certsBasicInfo);
			System.out.println("证书使用者: CN=" + certificateOwnerCN + "  O=" + certificateOwnerO);


			certsBasicInfo = certificates[0].getIssuerDN().getName();
			itemMap = getItemMap(certsBasicInfo);
			certificateAwardCN = itemMap.get(Const.KEY_CERTIFICATE_CN);
			certificateAwardO = itemMap.get(Const.KEY_CERTIFICATE_O);
			System.out.println(certsBasicInfo);
			System.out.println("证书颁发者: CN=" + certificateAwardCN + "  O=" + certificateAwardO);

			// A missing attribute counts as a mismatch; for example, a subject with CN but no O
			// fails even when the CN matches.
			if ((certificateOwnerCN == null || !certificateOwnerCN.equalsIgnoreCase(Const.CERTIFICATE_OWNER_CN))
					|| (certificateOwnerO == null || !certificateOwnerO.equalsIgnoreCase(Const.CERTIFICATE_OWNER_O))
					|| (certificateAwardCN == null || !certificateAwardCN.equalsIgnoreCase(Const.CERTIFICATE_AWARD_CN))
					|| (certificateAwardO == null || !certificateAwardO.equalsIgnoreCase(Const.CERTIFICATE_AWARD_O))) {
				throw new CertificateException(
						"checkServerTrusted: Expected X509Certificate is incorrect");
			}
		} else if (certificates == null) {
			throw new IllegalArgumentException(
					"checkServerTrusted: X509Certificate array is null");
		} else {
			throw new IllegalArgumentException(
					"checkServerTrusted: X509Certificate is empty");
		}
	}

	private Map<String, String> getItemMap(String str) {
		Map<String, String> ret = new HashMap<String, String>();

		// Escaped commas are hidden as "@" before splitting, then restored: "CN=A\, B,O=C" gives
		// "CN"→"A, B" and "O"→"C". Keys keep surrounding spaces, so ", O=C" yields key " O", which
		// does not match "O".
		String items[] = str.replace("\\,", "@").split(",");
		for (int i = 0; i < items.length; i++) {
			String pair[] = items[i].replace("@", ",").split("=");
			// Parts without "=" are skipped, text after a second "=" is lost, and a repeated key
			// keeps its last value.
			if(pair.length>1)
				ret.put(pair[0], pair[1]);
		}
		return ret;
	}
	
	/**
	 * To contribute a X509TrustManager method implementation.
	 * 
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return this.standardTrustManager.getAcceptedIssuers();
	}
}
