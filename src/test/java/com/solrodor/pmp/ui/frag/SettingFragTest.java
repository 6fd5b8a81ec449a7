/*
 * Robolectric tests of the settings page of MainActivity. open() calls AppHost.start and
 * AppHost.bindUpdateService before starting the main screen and sliding to settings. The update
 * tests then click update and read the state button. For the other outcomes they rewrite
 * version.properties or stop AppHost, and they put each back in a finally block so later tests see
 * the usual setup.
 */
package com.solrodor.pmp.ui.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solrodor.pmp.AppHost;
import com.solrodor.pmp.R;
import com.solrodor.pmp.ui.activity.InstalAndShareActivity;
import com.solrodor.pmp.ui.activity.MainActivity;
import com.solrodor.pmp.ui.activity.NewFunctionActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingFragTest {
	private MainActivity main;

	@Before
	public void open() throws Exception {
		AppHost.start();
		AppHost.bindUpdateService();
		main = AppHost.startMain();
		main.slide2setting(null);
		AppHost.frames(main, 100);
	}

	/**
	 * Waits until the state button is shown, then returns it, since its text is what tells the
	 * outcomes apart.
	 */
	private Button checkUpdate() throws Exception {
		main.findViewById(R.id.update).performClick();
		Button state = main.findViewById(R.id.btn_hasnewver);
		AppHost.waitFor(() -> state.getVisibility() == View.VISIBLE);
		return state;
	}

	@Test
	public void showsTheAppVersion() throws Exception {
		assertEquals("Version 1.0", ((TextView) main.findViewById(R.id.txt_appversion)).getText().toString());
	}

	@Test
	public void updateCheckShowsTheNewVersionAndItsDialog() throws Exception {
		// With version.properties as it stands, the check reports a newer version and also opens
		// an alert dialog.
		assertEquals(main.getString(R.string.newversion_find), checkUpdate().getText().toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void updateCheckShowsUpToDateForTheCurrentVersion() throws Exception {
		Path version = AppHost.DATA.resolve("version.properties");
		byte[] saved = Files.readAllBytes(version);
		// A file that matches the shown app version (1.0) turns the result into
		// R.string.newedition; the saved bytes are written back in finally even if the assertion
		// fails.
		Files.write(version, "version=1.0\nupdateMarks=0\n".getBytes(StandardCharsets.UTF_8));
		try {
			assertEquals(main.getString(R.string.newedition), checkUpdate().getText().toString());
		} finally {
			Files.write(version, saved);
		}
	}

	@Test
	public void updateCheckWithoutServerShowsAToast() throws Exception {
		AppHost.stop();
		try {
			main.findViewById(R.id.update).performClick();
			// The toast is awaited rather than read right after the click; its text must then be
			// R.string.exception_login_serv.
			AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(main.getString(R.string.exception_login_serv), ShadowToast.getTextOfLatestToast());
		} finally {
			AppHost.start();
		}
	}

	@Test
	public void newFeaturesShareAndExit() throws Exception {
		main.findViewById(R.id.newfeature).performClick();
		assertEquals(NewFunctionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.shareapp).performClick();
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(InstalAndShareActivity.class.getName(), share.getComponent().getClassName());
		// Builds the share screen from the intent main started, so it runs with whatever main put
		// in that intent.
		InstalAndShareActivity shareScreen = Robolectric.buildActivity(InstalAndShareActivity.class, share).setup().get();
		assertTrue(shareScreen.findViewById(R.id.qr_image).isShown());
		shareScreen.findViewById(R.id.back).performClick();
		assertTrue(shareScreen.isFinishing());
		// Exit is clicked last, because it finishes main.
		main.findViewById(R.id.exit_setting).performClick();
		assertTrue(main.isFinishing());
	}
}
