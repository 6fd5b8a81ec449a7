package com.solrodor.pmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.solrodor.pmp.AppHost;
import com.solrodor.pmp.R;
import com.solrodor.pmp.ui.activity.LoginActivity;
import com.solrodor.pmp.ui.activity.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity main;

	@Before
	public void logIn() throws Exception {
		main = AppHost.startMain();
	}

	@Test
	public void drawer() throws Exception {
		DrawerLayout drawer = main.findViewById(R.id.id_drawerLayout);
		View menu = main.findViewById(R.id.left_menuPage);
		main.toggle();
		AppHost.frames(main, 1000);
		assertTrue(drawer.isDrawerOpen(menu));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.frames(main, 1000);
		assertFalse(drawer.isDrawerOpen(menu));
		main.findViewById(R.id.slide_tobulletin).performClick();
		AppHost.frames(main, 1000);
		assertEquals(View.VISIBLE, main.findViewById(R.id.slide_bulletin_isselected).getVisibility());
	}
}
