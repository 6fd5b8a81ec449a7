/*
 * Robolectric tests of the home page of MainActivity: its banner pager, the dots under it, its
 * tiles and its swipe. startWithBanner starts the main screen and waits until the pager holds a
 * banner of a given pixel width, which tells which image reached the screen. The cache test relies
 * on this: it overwrites a saved banner with a 7-pixel bitmap and starts again. Other tests check
 * the pager's timed advance, the banner's height share, and the web page and slide arrow each tile
 * leads to.
 */
package com.solrodor.pmp.ui.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solrodor.percentlayout.PercentLinearLayout;
import com.solrodor.pmp.AppHost;
import com.solrodor.pmp.R;
import com.solrodor.pmp.ui.activity.MainActivity;
import com.solrodor.pmp.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PmpHomePageFragTest {
	private MainActivity main;

	/** Starts the main screen and waits until the pager shows a banner image of the given width. */
	private ViewPager startWithBanner(int width) throws Exception {
		main = AppHost.startMain();
		ViewPager pager = main.findViewById(R.id.pmp_viewpager);
		// Each poll first calls AppHost.frames on the main screen, then scans every pager child
		// for a bitmap background of the wanted width; a background of any other type is skipped.
		AppHost.waitFor(() -> {
			AppHost.frames(main, 16);
			for (int i = 0; i < pager.getChildCount(); i++) {
				if (pager.getChildAt(i).getBackground() instanceof BitmapDrawable
						&& ((BitmapDrawable) pager.getChildAt(i).getBackground()).getBitmap().getWidth() == width) {
					return true;
				}
			}
			return false;
		});
		return pager;
	}

	private int dot(int index) {
		ViewGroup dots = main.findViewById(R.id.viewGroup);
		// The shadow reports the drawable resource the dot's background was made from, so a
		// selected dot reads R.drawable.point_select and the others R.drawable.point.
		return shadowOf(dots.getChildAt(index).getBackground()).getCreatedFromResId();
	}

	@Test
	public void bannersComeFromTheServerOnceThenFromTheCache() throws Exception {
		ViewPager pager = startWithBanner(72);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, ((ViewGroup) main.findViewById(R.id.viewGroup)).getChildCount());
		assertEquals(R.drawable.point_select, dot(0));
		assertEquals(R.drawable.point, dot(1));
		// Both cached files must exist so that the overwrite below replaces a saved banner; the
		// second start must then show the 7-pixel bitmap instead of the 72-pixel image, which
		// shows it read the cache.
		AppHost.waitFor(() -> FileUtils.isExistImage("banner1.png") && FileUtils.isExistImage("banner3.png"));
		FileUtils.saveMyBitmap(Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888), "banner1.png");
		startWithBanner(7);
	}

	@Test
	public void pagerAdvancesEveryFourSecondsWithItsDot() throws Exception {
		ViewPager pager = startWithBanner(72);
		long start = System.currentTimeMillis();
		AppHost.waitFor(() -> pager.getCurrentItem() == 1);
		// The first advance must come within 4.5 seconds of the banner showing, which is four
		// seconds plus half a second of slack.
		assertTrue(System.currentTimeMillis() - start < 4500);
		assertEquals(R.drawable.point, dot(0));
		assertEquals(R.drawable.point_select, dot(1));
	}

	@Test
	public void bannerTakesItsShareOfTheScreenHeight() throws Exception {
		main = AppHost.startMain();
		View banner = main.findViewById(R.id.pmp_banner_layout);
		View page = (View) banner.getParent();
		float share = ((PercentLinearLayout.LayoutParams) banner.getLayoutParams()).getPercentLayoutInfo().heightPercent;
		// The expected share is width times 320/720 over the root height, with the integer
		// division done first: a 480-pixel width gives 480*320/720 = 213 (213.33 cut), and over an
		// 800-pixel root that is 0.266.
		assertEquals(page.getWidth() * 320 / 720 / (float) page.getRootView().getHeight(), share, 0.001f);
		assertEquals(Math.round(page.getHeight() * share), banner.getHeight());
	}

	@Test
	public void tilesOpenTheirWebPages() throws Exception {
		main = AppHost.startMain();
		// Each row holds the tile's view id, the page path expected after the common www prefix,
		// and the slide arrow id expected afterwards.
		Object[][] tiles = {
				{ R.id.homeToUncomfirmed, "bill-index.html#/confirmed", R.id.slide_finance_isselected },
				{ R.id.homeToHistoryBill, "bill-index.html#/history", R.id.slide_finance_isselected },
				{ R.id.homeToInvoice, "bill-index.html#/invoice/add", R.id.slide_finance_isselected },
				{ R.id.homeToAdvance, "bill-index.html#/prepayment/new", R.id.slide_finance_isselected },
				{ R.id.assessment, "evaluation-index.html#/evaluation", R.id.slide_employee_isselected },
				{ R.id.homeToAssets, "property-index.html", R.id.slide_goods_isselected },
				{ R.id.homeToMateriels, "property-index.html#/materiels", R.id.slide_goods_isselected },
				{ R.id.homeToGoods, "property-index.html#/goods", R.id.slide_goods_isselected } };
		for (Object[] tile : tiles) {
			// Going back home before each click puts the tile on screen again, since the previous
			// click left the home page for a web page.
			main.slide2home(null);
			AppHost.frames(main, 100);
			main.findViewById((Integer) tile[0]).performClick();
			AppHost.frames(main, 100);
			assertEquals("file:///android_asset/www/" + tile[1], AppHost.page(main));
			assertEquals(tile[2], AppHost.arrow(main));
		}
	}

	@Test
	public void rightSwipeOpensTheMenu() throws Exception {
		main = AppHost.startMain();
		View home = (View) main.findViewById(R.id.pmphome_btn).getParent().getParent();
		home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 20, 0));
		home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 250, 20, 0));
		AppHost.frames(main, 600);
		assertTrue(AppHost.drawerOpen(main));
	}
}
