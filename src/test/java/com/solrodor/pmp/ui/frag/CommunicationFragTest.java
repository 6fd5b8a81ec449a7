/*
 * Robolectric tests of the communication page of MainActivity. open() starts the main screen and
 * slides to that page before every test. The tests then click its rows and check the web page and
 * dialog that follow, and read the call and mail intents from the activity's shadow. They also
 * open and close the side menu with its button, toggle() and touch swipes, checking the drawer
 * through AppHost.drawerOpen.
 */
package com.solrodor.pmp.ui.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.solrodor.pmp.AppHost;
import com.solrodor.pmp.R;
import com.solrodor.pmp.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunicationFragTest {
	private MainActivity main;

	@Before
	public void open() throws Exception {
		main = AppHost.startMain();
		main.slide2communicate(null);
		AppHost.frames(main, 100);
	}

	@Test
	public void messageBoardOpensItsWebPageWithTheSpinner() throws Exception {
		assertEquals(View.INVISIBLE, main.findViewById(R.id.message_count).getVisibility());
		main.findViewById(R.id.communicate_message_layout).performClick();
		AppHost.frames(main, 100);
		assertEquals("file:///android_asset/www/communication-index.html#/communication", AppHost.page(main));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void callAndMailStartTheirIntents() throws Exception {
		main.findViewById(R.id.communicate_call_layout).performClick();
		// getNextStartedActivity hands out started intents one at a time in order, so the call
		// intent is read here before the mail row is clicked.
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel", call.getData().getScheme());
		main.findViewById(R.id.communicate_sendmail_layout).performClick();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
	}

	@Test
	public void menuButtonAndRightSwipeToggleTheMenu() throws Exception {
		main.findViewById(R.id.communication_toggle).performClick();
		AppHost.frames(main, 600);
		assertTrue(AppHost.drawerOpen(main));
		main.toggle();
		AppHost.frames(main, 600);
		// Two getParent steps go from the toggle button up to the view that takes the swipe
		// touches.
		View page = (View) main.findViewById(R.id.communication_toggle).getParent().getParent();
		// A 30-pixel move to the right (150 to 180) is expected to leave the menu closed, while
		// the 100-pixel move below (150 to 250) opens it.
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 20, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 180, 20, 0));
		AppHost.frames(main, 600);
		assertFalse(AppHost.drawerOpen(main));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 20, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 250, 20, 0));
		AppHost.frames(main, 600);
		assertTrue(AppHost.drawerOpen(main));
	}
}
