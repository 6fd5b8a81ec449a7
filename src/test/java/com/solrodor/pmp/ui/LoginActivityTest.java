/*
 * Robolectric tests of the login screen against the local test server that AppHost starts before
 * each test. They cover the launcher entry, a good login, a wrong password, no server, and a
 * server whose certificate names a different owner. Logins go through AppHost.logIn, which types
 * the account and password, clicks login and waits until the screen finishes or shows its error
 * line. Tests that stop the server restart it in finally, so later tests still find it running.
 */
package com.solrodor.pmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.solrodor.pmp.AppHost;
import com.solrodor.pmp.PMPApplication;
import com.solrodor.pmp.R;
import com.solrodor.pmp.https.EasyX509TrustManager;
import com.solrodor.pmp.model.dao.UserBeanDao;
import com.solrodor.pmp.ui.activity.LoginActivity;
import com.solrodor.pmp.ui.activity.MainActivity;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import pmpstub.PmpServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void server() throws Exception {
		AppHost.start();
	}

	private String error(LoginActivity login) {
		return ((TextView) login.findViewById(R.id.login_err)).getText().toString();
	}

	@Test
	public void launcherActivityStarts() throws Exception {
		// Asks the package manager for the MAIN/LAUNCHER entry, so the test checks the manifest
		// instead of assuming which activity it names.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertTrue(login.findViewById(R.id.account).isShown());
	}

	@Test
	public void loginStoresUserAndSessionThenOpensMain() throws Exception {
		// For a login the server accepts, the checks cover the started main screen, the supplier
		// name saved through UserBeanDao, the session cookie in both the app's list and the web
		// view's CookieManager, and the fields filled in again on the next launch.
		LoginActivity login = AppHost.logIn("supplier01", "pmp123");
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Harbor Freight Supplies", new UserBeanDao(app).get().getSupplierName());
		assertEquals("JSESSIONID", PMPApplication.cookies.get(0).getName());
		assertTrue(CookieManager.getInstance().getCookie("www.pmp-portal.example").contains("JSESSIONID"));
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("supplier01", ((TextView) next.findViewById(R.id.account)).getText().toString());
		assertEquals("pmp123", ((TextView) next.findViewById(R.id.password)).getText().toString());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		LoginActivity login = AppHost.logIn("supplier01", "wrong");
		assertEquals("Wrong account or password", error(login));
	}

	@Test
	public void noServerShowsTheNetworkMessage() throws Exception {
		// With the server stopped nothing is listening, so the connection fails and the app's
		// network message is expected.
		AppHost.stop();
		try {
			LoginActivity login = AppHost.logIn("supplier01", "pmp123");
			assertEquals(app.getString(R.string.exception_login_net), error(login));
		} finally {
			AppHost.start();
		}
	}

	@Test
	public void certificateOfAnotherOwnerIsRefused() throws Exception {
		// The keystore is generated once and reused by later runs from the target folder.
		Path keys = Paths.get("target/other-owner.jks");
		if (!Files.exists(keys)) {
			PmpServer.makeServerKeys(AppHost.GEN, keys, "CN=www.pmp-portal.example, O=Other Owner");
		}
		AppHost.stop();
		// Binds port 443, the https port HttpsUtil registers, in place of the stopped server; it
		// serves TLS with the other owner's key and has no handlers.
		HttpsServer other = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		other.setHttpsConfigurator(new HttpsConfigurator(PmpServer.sslContext(keys)));
		other.start();
		try {
			LoginActivity login = AppHost.logIn("supplier01", "pmp123");
			assertEquals(app.getString(R.string.exception_certificate_check), error(login));
			KeyStore store = KeyStore.getInstance("JKS");
			try (InputStream in = Files.newInputStream(keys)) {
				store.load(in, "changeit".toCharArray());
			}
			Certificate[] served = store.getCertificateChain("server");
			X509Certificate[] chain = Arrays.copyOf(served, served.length, X509Certificate[].class);
			try {
				// Checks the same chain directly against the trust manager, so the refusal is
				// shown to come from certificate checking and not from the connection.
				new EasyX509TrustManager(null).checkServerTrusted(chain, "RSA");
				fail("accepted");
			} catch (CertificateException expected) {
			}
		} finally {
			other.stop(0);
			AppHost.start();
		}
	}
}
