/*
 * Full-screen pager over local images. The URL array from the intent drives the adapter, which
 * decodes each page's file from the URI path when the pager asks for it and removes the view when
 * the page leaves. The start index picks the first page, and an indicator of position and count
 * follows every page change. The delete button ends with RESULT_OK and an extra naming the action,
 * so the deletion itself is left to whoever started the activity.
 */
package com.solrodor.pmp.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrodor.pmp.R;

/**
 * 图片浏览：ImagePlugin的imgdetail打开，显示image_urls中的图片，从image_index开始。
 * 删除按钮以extra "call"返回结果，由ImagePlugin交给网页。
 */
public class ImagePagerActivity extends Activity {
	public static final String EXTRA_IMAGE_URLS = "image_urls";
	public static final String EXTRA_IMAGE_INDEX = "image_index";

	private String[] urls;
	private TextView indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		urls = getIntent().getStringArrayExtra(EXTRA_IMAGE_URLS);
		indicator = (TextView) findViewById(R.id.indicator);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndicator(position);
			}
		});
		// setCurrentItem does not fire onPageSelected when the item is already current (index 0),
		// so the indicator is set by hand on the next line.
		pager.setCurrentItem(getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0));
		showIndicator(pager.getCurrentItem());
	}

	private void showIndicator(int position) {
		// Position is zero-based, so the first of three images shows 1 and 3.
		indicator.setText(getString(R.string.viewpager_indicator, position + 1, urls.length));
	}

	// 按钮[返回action<event onClick>]
	public void back(View view) {
		finish();
	}

	// 按钮[删除action<event onClick>]
	public void delimg(View view) {
		Intent data = new Intent();
		data.putExtra("call", "delimg");
		setResult(RESULT_OK, data);
		finish();
	}

	class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the ImageView itself, so an identity check is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(ImagePagerActivity.this);
			// The file is decoded at full size with no options; a path that can't be decoded gives
			// a null bitmap and an empty page.
			image.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(urls[position]).getPath()));
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
