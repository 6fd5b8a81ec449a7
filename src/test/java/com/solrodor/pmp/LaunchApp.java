package com.solrodor.pmp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of the README start command: launches the activity that the manifest marks
 * MAIN/LAUNCHER and writes its screen to target/launch.png; once its version check has answered,
 * writes the screen with the update dialog, if one shows, to target/launch-update.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		AppHost.start();
		AppHost.bindUpdateService();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		write(activity, null, "target/launch.png");
		long end = System.currentTimeMillis() + 5000;
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null || System.currentTimeMillis() > end);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null) {
			write(activity, dialog, "target/launch-update.png");
		} else {
			System.out.println("No update dialog");
		}
	}

	/** Draws the activity's window, and the dialog's over it, into a PNG file. */
	private static void write(Activity activity, Dialog dialog, String file) throws Exception {
		View window = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		window.draw(canvas);
		if (dialog != null) {
			View dialogWindow = dialog.getWindow().getDecorView();
			canvas.drawColor(0x99000000);
			canvas.translate((window.getWidth() - dialogWindow.getWidth()) / 2f,
					(window.getHeight() - dialogWindow.getHeight()) / 2f);
			dialogWindow.draw(canvas);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + file);
	}
}
