/*
 * Robolectric tests of the web pages in MainActivity and NewFunctionActivity and of the plugins
 * their pages call. Before each test the main screen slides to the supplier page and a JsBridge is
 * bound to its CordovaWebView, so a test calls a plugin through exec and reads the plugins'
 * replies through answers. finishLoading plays the web view client's start and finish callbacks
 * for the spinner tests. sendPicture writes a JPEG to external storage, registers
 * MediaStoreStandIn under the media authority and sends the picture's file URI to ImagePlugin.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrodor.pmp.AppHost;
import com.solrodor.pmp.R;
import com.solrodor.pmp.common.SystemConstants;
import com.solrodor.pmp.ui.activity.ImagePagerActivity;
import com.solrodor.pmp.ui.activity.LoginActivity;
import com.solrodor.pmp.ui.activity.MainActivity;
import com.solrodor.pmp.ui.activity.NewFunctionActivity;
import com.solrodor.pmp.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.JsBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPagesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity main;
	private CordovaWebView web;
	private JsBridge page;

	@Before
	public void openSupplierPage() throws Exception {
		main = AppHost.startMain();
		main.slide2supplier(null);
		AppHost.frames(main, 200);
		web = main.findViewById(R.id.cordovaWeb);
		// JsBridge's constructor runs the bridge start to get the secret that exec and answers
		// pass, so it is made after the supplier page is in place.
		page = new JsBridge(web);
	}

	/** What the device's web view does when the page has loaded. */
	private static void finishLoading(WebView view) {
		// The started callback comes before the finished one.
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageStarted(view, view.getUrl(), null);
		client.onPageFinished(view, view.getUrl());
	}

	@Test
	public void pageShowsTheSpinnerUntilItHasLoaded() throws Exception {
		main.slide2bulletin(null);
		AppHost.frames(main, 200);
		assertEquals("file:///android_asset/www/bulletin-index.html", web.getUrl());
		// Opening another page clears the web view's history, and the spinner dialog stays up
		// until finishLoading.
		assertTrue(shadowOf(web).wasClearHistoryCalled());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		finishLoading(web);
		AppHost.frames(main, 100);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void supplierAnswersTheSavedSupplier() throws Exception {
		page.exec("Supplier", "supplier", "[]");
		String answer = page.answers();
		// The reply must carry the saved supplier's values.
		assertTrue(answer, answer.contains("100001") && answer.contains("Harbor Freight Supplies") && answer.contains("5000.00"));
	}

	@Test
	public void toggleReachesTheMainScreen() throws Exception {
		// As the assertions below read them, argument 1 opens the menu with the bulletin arrow and
		// -1 closes it and clears the arrow to 0. -4 shows the communication page, and -3 shows
		// the home page with the home arrow.
		page.exec("Toggle", "toggle", "[1]");
		AppHost.frames(main, 600);
		assertTrue(AppHost.drawerOpen(main));
		assertEquals(R.id.slide_bulletin_isselected, AppHost.arrow(main));
		page.exec("Toggle", "toggle", "[-1]");
		AppHost.frames(main, 600);
		assertFalse(AppHost.drawerOpen(main));
		assertEquals(0, AppHost.arrow(main));
		page.exec("Toggle", "toggle", "[-4]");
		AppHost.frames(main, 100);
		assertEquals(R.id.communication_toggle, AppHost.page(main));
		page.exec("Toggle", "toggle", "[-3]");
		AppHost.frames(main, 100);
		assertEquals(R.id.pmphome_btn, AppHost.page(main));
		assertEquals(R.id.slide_home_isselected, AppHost.arrow(main));
	}

	@Test
	public void backToSettingOpensTheNewFeaturesPage() throws Exception {
		page.exec("Toggle", "backToSetting", "[]");
		assertEquals(NewFunctionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void reloginReturnsToLoginWithoutVersionCheck() throws Exception {
		page.exec("Relogin", "relogin", "[]");
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(main.isFinishing());
		// The test counts bound service connections before and after starting login with the
		// relogin intent; an equal count shows that login bound nothing new, which is how it sees
		// no version check.
		int bound = shadowOf(app).getBoundServiceConnections().size();
		Robolectric.buildActivity(LoginActivity.class, login).setup();
		assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void errorLogIsWrittenForTheNextStart() throws Exception {
		page.exec("SendBackMsg", "errorLog", "[\"page failed\"]");
		assertTrue(FileUtils.getErrorLog(app).contains("\"errorContent\":\"page failed\""));
	}

	@Test
	public void imageBrowserOpensAndItsResultReachesThePage() throws Exception {
		page.exec("ImagePlugin", "imgdetail", "[\"file:///sdcard/photo.jpg\",\"edit\"]");
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		// resolveActivity names the activity the intent would open, however the intent names its
		// target.
		assertEquals(ImagePagerActivity.class.getName(),
				app.getPackageManager().resolveActivity(opened.intent, 0).activityInfo.name);
		// Each browser gets its own copy of the intent.
		ActivityController<ImagePagerActivity> browser = Robolectric.buildActivity(ImagePagerActivity.class, new Intent(opened.intent)).setup();
		browser.get().findViewById(R.id.delimg).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(browser.get()).getResultCode());
		// The browser's result is fed back to main as the answer to the same request, and the page
		// must then receive delimg.
		shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(browser.get()).getResultIntent());
		assertTrue(page.answers().contains("delimg"));
		// A second browser covers the back button, which finishes with RESULT_CANCELED.
		ImagePagerActivity closed = Robolectric.buildActivity(ImagePagerActivity.class, new Intent(opened.intent)).setup().get();
		closed.findViewById(R.id.back).performClick();
		assertTrue(closed.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
	}

	/** The device's media store, answering the path of a picture as it was asked. */
	public static class MediaStoreStandIn extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// One row, id 1, whose DATA column is the first selection argument, so a picture
			// looked up by path gets that path back.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA });
			// A picture asked by its content address has no path here.
			cursor.addRow(new Object[] { 1, args == null ? null : args[0] });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Sends a picture from the device through the page; returns the compressed copy's file. */
	private File sendPicture(String name) throws Exception {
		return sendPicture(name, ".jpg");
	}

	private File sendPicture(String name, String extension) throws Exception {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// UPLOAD_URL is a static field, so this setting stays for any later test in the same
		// process.
		SystemConstants.UPLOAD_URL = "http://127.0.0.1:8080/MyServer/servlet/testServlet";
		File picture = new File(Environment.getExternalStorageDirectory(), name + extension);
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		page.exec("ImagePlugin", "sendimg", "[\"" + Uri.fromFile(picture) + "\"]");
		// The copy's name ignores the extension: upload123 with .jpg or with an empty extension
		// both give upload123compress.jpg.
		return new File(Environment.getExternalStorageDirectory(), name + "compress.jpg");
	}

	@Test
	public void pictureIsCompressedUploadedAndItsCopyDeleted() throws Exception {
		// The nanoTime suffix gives each run a new name, so a copy or upload left by an earlier
		// run cannot satisfy the checks.
		File copy = sendPicture("upload" + System.nanoTime());
		AppHost.waitFor(() -> page.answers().contains("sendok"));
		assertFalse(copy.exists());
		// Once sent, the compressed copy is gone from external storage and is found by name under
		// the uploads folder of AppHost.GEN.
		assertTrue(Files.exists(AppHost.GEN.resolve("uploads").resolve(copy.getName())));
	}

	@Test
	public void pictureNamedWithoutExtensionIsSentAndOneWithoutPathAnswersSendErr() throws Exception {
		File copy = sendPicture("noextension" + System.nanoTime(), "");
		AppHost.waitFor(() -> page.answers().contains("sendok"));
		assertFalse(copy.exists());
		// A content address answers senderr at once, so it is checked right after exec with no
		// wait.
		page.exec("ImagePlugin", "sendimg", "[\"content://media/external/images/media/7\"]");
		assertTrue(page.answers().contains("senderr"));
	}

	@Test
	public void closedPageClearsItsStorageAndIgnoresALateLoad() throws Exception {
		Fragment webFrag = main.getFragmentManager().findFragmentById(R.id.content_frame);
		// The fragment is removed with commitNow before the load finishes; the web view's last
		// loaded URL must then be the removeLocalStorage call, and its cache must be cleared.
		main.getFragmentManager().beginTransaction().remove(webFrag).commitNow();
		finishLoading(web);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:removeLocalStorage()", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).wasClearCacheCalled());
	}

	@Test
	public void pictureUploadWithTheEndpointDownAnswersSendErr() throws Exception {
		AppHost.stop();
		try {
			File copy = sendPicture("offline");
			AppHost.waitFor(() -> page.answers().contains("senderr"));
			// With AppHost stopped, the upload answers senderr and the compressed copy stays on
			// disk; finally starts AppHost again for later tests.
			assertTrue(copy.exists());
		} finally {
			AppHost.start();
		}
	}

	@Test
	public void newFeaturesPageShowsTheSpinnerUntilItHasLoaded() throws Exception {
		NewFunctionActivity features = Robolectric.buildActivity(NewFunctionActivity.class).setup().get();
		CordovaWebView view = features.findViewById(100);
		assertEquals("file:///android_asset/www/newFunctions.html", view.getUrl());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		finishLoading(view);
		// Unlike the bulletin test, no frames run between finishLoading and this check.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
