/*
 * Robolectric tests of the main screen after a real login through AppHost.startMain: menu entries
 * with their pages and arrows, the drawer's animation and the back key, the reports sent at start,
 * and the alert dialog. Each user action is followed by 600 ms of looper time drawn frame by
 * frame, so page changes and drawer movement run before the checks. Pages are compared in the form
 * AppHost.page reports them: a URL for web pages and a marker view id for native ones.
 */
package com.solrodor.pmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrodor.pmp.AppHost;
import com.solrodor.pmp.R;
import com.solrodor.pmp.ui.activity.MainActivity;
import com.solrodor.pmp.util.FileUtils;
import com.solrodor.pmp.widget.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.cordova.plugin.SendBackMsg;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	private MainActivity main;
	private DrawerLayout drawer;
	private View menu;

	private void start() throws Exception {
		main = AppHost.startMain();
		drawer = main.findViewById(R.id.id_drawerLayout);
		menu = main.findViewById(R.id.left_menuPage);
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		// 600 ms runs as 38 frames of 16 ms each (0 through 592), and every frame is drawn.
		AppHost.frames(main, 600);
	}

	private void back() {
		// Calls onKeyDown directly, since the activity's own back handling is what these tests
		// check.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.frames(main, 600);
	}

	@Test
	public void eachMenuEntryShowsItsPageWithItsArrow() throws Exception {
		start();
		assertEquals("Harbor Freight Supplies", ((TextView) main.findViewById(R.id.supplier)).getText().toString());
		// Each row is the menu item to click, the page expected, and the arrow that should be
		// visible, or 0 for none; the supplier name, settings and communication entries light no
		// arrow. Home comes last, so the loop ends on the home page.
		Object[][] entries = {
				{ R.id.slide_tobulletin, "file:///android_asset/www/bulletin-index.html", R.id.slide_bulletin_isselected },
				{ R.id.slide_tofinance, "file:///android_asset/www/bill-index.html", R.id.slide_finance_isselected },
				{ R.id.slide_toemployee, "file:///android_asset/www/evaluation-index.html", R.id.slide_employee_isselected },
				{ R.id.slide_togoods, "file:///android_asset/www/property-index.html", R.id.slide_goods_isselected },
				{ R.id.supplier, "file:///android_asset/www/supplier-info.html", 0 },
				{ R.id.slide_menu_setting, R.id.setting_toggle, 0 },
				{ R.id.slide_menu_conmunication, R.id.communication_toggle, 0 },
				{ R.id.slide_tohome, R.id.pmphome_btn, R.id.slide_home_isselected } };
		for (Object[] entry : entries) {
			// The items sit in the drawer, so it is opened before each click, and each click must
			// close it again.
			main.toggle();
			AppHost.frames(main, 600);
			click((Integer) entry[0]);
			assertEquals(entry[1], AppHost.page(main));
			assertEquals(entry[2], AppHost.arrow(main));
			assertFalse(drawer.isDrawerOpen(menu));
		}
	}

	@Test
	public void menuButtonOpensTheDrawerAnimatedAndBackClosesIt() throws Exception {
		start();
		click(R.id.pmphome_btn);
		assertTrue(drawer.isDrawerOpen(menu));
		// The open drawer shrinks the content to 80% and shifts it right by the menu's full width.
		assertEquals(0.8f, drawer.getChildAt(0).getScaleX(), 0.01f);
		assertEquals(menu.getWidth(), drawer.getChildAt(0).getTranslationX(), 1f);
		back();
		assertFalse(drawer.isDrawerOpen(menu));
		assertEquals(1f, drawer.getChildAt(0).getScaleX(), 0.01f);
		assertFalse(main.isFinishing());
	}

	@Test
	public void backGoesHomeFromAnotherPageAndLeavesFromHome() throws Exception {
		start();
		main.slide2setting(null);
		AppHost.frames(main, 600);
		back();
		assertEquals(R.id.pmphome_btn, AppHost.page(main));
		assertEquals(R.id.slide_home_isselected, AppHost.arrow(main));
		assertFalse(main.isFinishing());
		back();
		assertTrue(main.isFinishing());
	}

	private String reports() throws Exception {
		Path log = AppHost.GEN.resolve("reports.log");
		return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void startSendsTheDeviceReportAndUploadsPendingErrorLogs() throws Exception {
		AppHost.start();
		// The nanoTime marker makes this run's log text unique in a report file that many runs
		// share.
		String marker = "failure " + System.nanoTime();
		new SendBackMsg().errorLog(marker + " one");
		new SendBackMsg().errorLog(marker + " two");
		int before = reports().length();
		start();
		// Two logs give two sendBackError entries, which split into three parts; only text after
		// the earlier length counts, so reports from earlier runs are ignored.
		AppHost.waitFor(() -> reports().substring(before).split("sendBackError").length == 3);
		String sent = reports().substring(before);
		assertTrue(sent, sent.contains("/pmp/app/comm/sendBackEquip.ht") && sent.contains("ACCOUNT=100001"));
		assertTrue(sent, sent.contains("CONTENT=" + marker + " one") && sent.contains("CONTENT=" + marker + " two"));
		// Waits until the sent logs are gone and no plain files remain in the directory.
		AppHost.waitFor(() -> FileUtils.getAppExternalFilesDir().listFiles(File::isFile).length == 0);
	}

	@Test
	public void alertDialogShowsItsMessageAndClosesOnItsButton() throws Exception {
		start();
		AlertDialog.showDialog("Saved", main);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
		// The dialog's box holds the message as its first child and the button as its third.
		ViewGroup box = (ViewGroup) content.getChildAt(0);
		assertEquals("Saved", ((TextView) box.getChildAt(0)).getText().toString());
		box.getChildAt(2).performClick();
		assertFalse(dialog.isShowing());
	}
}
