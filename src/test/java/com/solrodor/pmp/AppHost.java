package com.solrodor.pmp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.solrodor.pmp.ui.activity.LoginActivity;
import com.solrodor.pmp.ui.activity.MainActivity;
import com.solrodor.pmp.version.VerUpdateService;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import pmpstub.PmpServer;

/**
 * The host's part for the start command and the tests: the server stand-in of stubs/pmp-server,
 * started in this JVM when first needed; the device's binding of VerUpdateService, which
 * Robolectric leaves to the host; and a wait that runs the main looper while the app's
 * background work finishes.
 */
public final class AppHost {
	/** The stand-in's data, copied so that a test may change it. */
	public static final Path DATA = Paths.get("target/stand-in-data");
	public static final Path GEN = Paths.get("stubs/pmp-server/gen");
	private static PmpServer server;

	/** Starts the stand-in unless it runs already (here, or on its own). */
	public static synchronized void start() throws Exception {
		if (server == null) {
			copy(Paths.get("stubs/pmp-server/data"), DATA);
			server = new PmpServer(DATA, GEN);
			try {
				server.start();
			} catch (BindException e) {
				System.out.println("Using the stand-in that is already running");
				server = null;
			}
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Logs in on the login screen as the user types it; returns that screen once it has finished or shown an error. */
	public static LoginActivity logIn(String account, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.action_login).performClick();
		waitFor(() -> login.isFinishing() || login.findViewById(R.id.login_err).getVisibility() == View.VISIBLE);
		return login;
	}

	/** Logs in as the stand-in's first user and starts the main screen that the login opens. */
	public static MainActivity startMain() throws Exception {
		start();
		LoginActivity login = logIn("supplier01", "pmp123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(login).getNextStartedActivity()).setup().get();
		// The reports and the banner load run in the background; they finish here, not in a later test.
		ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> background.getActiveCount() == 0 && background.getQueue().isEmpty());
		return main;
	}

	/** The arrow left visible, or 0 when none is. */
	public static int arrow(MainActivity main) {
		int shown = 0;
		for (int id : new int[] { R.id.slide_home_isselected, R.id.slide_bulletin_isselected,
				R.id.slide_finance_isselected, R.id.slide_employee_isselected, R.id.slide_goods_isselected }) {
			if (main.findViewById(id).getVisibility() == View.VISIBLE) {
				if (shown != 0) {
					throw new AssertionError("two arrows shown");
				}
				shown = id;
			}
		}
		return shown;
	}

	/**
	 * The page shown: a view of its own for native pages, the URL for the web page (Cordova keeps
	 * the web view invisible until its page has loaded; a hidden page is gone).
	 */
	public static Object page(MainActivity main) {
		ViewGroup content = main.findViewById(R.id.content_frame);
		for (int i = 0; i < content.getChildCount(); i++) {
			View page = content.getChildAt(i);
			if (page.getVisibility() != View.GONE) {
				if (page instanceof WebView) {
					return Shadows.shadowOf((WebView) page).getLastLoadedUrl();
				}
				for (int id : new int[] { R.id.pmphome_btn, R.id.setting_toggle, R.id.communication_toggle }) {
					if (page.findViewById(id) != null) {
						return id;
					}
				}
			}
		}
		return null;
	}

	public static boolean drawerOpen(MainActivity main) {
		return ((DrawerLayout) main.findViewById(R.id.id_drawerLayout)).isDrawerOpen(main.findViewById(R.id.left_menuPage));
	}

	/** Lets bindService reach a real VerUpdateService, as the device would. */
	public static VerUpdateService bindUpdateService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, VerUpdateService.class);
		VerUpdateService service = Robolectric.buildService(VerUpdateService.class, intent).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, VerUpdateService.class), service.onBind(intent));
		return service;
	}

	/** Runs the main looper for the given time, drawing the window each frame as the device would. */
	public static void frames(Activity activity, int millis) {
		View window = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		for (int time = 0; time < millis; time += 16) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			window.draw(canvas);
		}
	}

	public static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
