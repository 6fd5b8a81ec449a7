/*
 * Robolectric tests of the version check and update download that starting LoginActivity sets off.
 * Each test starts AppHost, binds the update service and saves version.properties, which is
 * written back afterwards; serve() rewrites it to set the offered version and update mark. The
 * tests read the alert dialog and then drive the shadow DownloadManager. They set progress or
 * success on the enqueued request, send the completion broadcast and see what activity the
 * application starts.
 */
package com.solrodor.pmp.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.solrodor.pmp.AppHost;
import com.solrodor.pmp.DeviceDownloadManager;
import com.solrodor.pmp.model.dao.VersionBeanDao;
import com.solrodor.pmp.ui.activity.LoginActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerUpdateServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final DownloadManager downloads = app.getSystemService(DownloadManager.class);
	private final Path versionFile = AppHost.DATA.resolve("version.properties");
	/**
	 * Bytes of version.properties saved in bind and written back in restore, so one test's serve()
	 * does not carry over to the next.
	 */
	private byte[] version;

	@Before
	public void bind() throws Exception {
		AppHost.start();
		AppHost.bindUpdateService();
		version = Files.readAllBytes(versionFile);
	}

	@After
	public void restore() throws Exception {
		Files.write(versionFile, version);
	}

	/**
	 * The parameter version hides the byte-array field, and only the string is written; the
	 * feature line is what the dialog message is checked for.
	 */
	private void serve(String version, String updateMarks) throws Exception {
		Files.write(versionFile, ("version=" + version + "\nupdateMarks=" + updateMarks + "\nfeatures=Faster home page\n")
				.getBytes(StandardCharsets.UTF_8));
	}

	private AlertDialog startLogin() throws Exception {
		Robolectric.buildActivity(LoginActivity.class).setup();
		// Any alert dialog ends the wait, and the latest one is returned.
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerVersionOffersAnOptionalUpdate() throws Exception {
		AlertDialog dialog = startLogin();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains("1.1") && message.contains("Faster home page"));
		// A visible negative button lets the user decline, which makes this update optional; with
		// updateMarks 1 that button is GONE.
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void updateMarksOneForcesTheUpdate() throws Exception {
		serve("2.0", "1");
		AlertDialog dialog = startLogin();
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void currentVersionAsksNothing() throws Exception {
		serve("1.0", "1");
		Robolectric.buildActivity(LoginActivity.class).setup();
		// Waiting for the DAO to hold 1.0 shows the check has finished, so the null dialog below
		// means none was shown rather than none yet.
		AppHost.waitFor(() -> "1.0".equals(new VersionBeanDao(app).get().getVersion()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Clicks update in the dialog at start; returns the request that it enqueued. */
	private DownloadManager.Request clickUpdate() throws Exception {
		startLogin().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what is queued on it after the click, before the download
		// table is read.
		shadowOf(Looper.getMainLooper()).idle();
		Cursor cursor = downloads.query(new DownloadManager.Query());
		assertTrue(cursor.moveToFirst());
		// The first row's id maps back to the request the shadow stored.
		return shadowOf(downloads).getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
	}

	@Test
	public void downloadProgressShowsInTheProgressDialog() throws Exception {
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(clickUpdate());
		request.setStatus(DownloadManager.STATUS_RUNNING);
		request.setTotalSize(1000);
		// 250 of 1000 bytes is the 25 percent expected below; notifyChange on the downloads URI
		// reaches whatever observes that URI.
		request.setBytesSoFar(250);
		app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(25, progress.getProgress());
	}

	/** Clicks update, lets the download finish with the given archive, and returns what was started. */
	private Intent download(String archivePackage) throws Exception {
		ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(clickUpdate());
		String file = AppHost.DATA.resolve("pmp.apk").toAbsolutePath().toString();
		// storedFile gets the same path that is given package archive info below.
		DeviceDownloadManager.storedFile = file;
		assertEquals("https://www.pmp-portal.example/pmp/app/AppManage/AppManage/downloadApp.ht?appType=2",
				shadowRequest.getUri().toString());
		shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);

		// The installed app and the archive get the same signature, so the two download tests
		// differ only by the archive's package name.
		Signature[] signer = { new Signature("0a0b0c") };
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signer;
		PackageInfo archive = new PackageInfo();
		archive.packageName = archivePackage;
		archive.signatures = signer;
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(file, archive);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowRequest.getId()));
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric returns null here when no activity was started, which is what the refused
		// case expects.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void downloadedPackageOfThisAppIsInstalled() throws Exception {
		Intent install = download(app.getPackageName());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void downloadedPackageOfAnotherAppIsRefused() throws Exception {
		assertNull(download("com.example.other"));
	}
}
