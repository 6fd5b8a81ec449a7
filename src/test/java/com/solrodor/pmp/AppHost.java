package com.solrodor.pmp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.solrodor.pmp.version.VerUpdateService;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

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
	private static PmpServer server;

	public static synchronized void start() throws Exception {
		if (server == null) {
			server = new PmpServer(Paths.get("stubs/pmp-server"));
			server.start();
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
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
