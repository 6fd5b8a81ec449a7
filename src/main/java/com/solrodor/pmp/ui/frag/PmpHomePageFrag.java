/*
 * Shows the home page: a banner carousel fed by a JSON list fetched from
 * SystemConstants.PMP_BANNER_URL, and shortcut labels that open bundled HTML asset pages through
 * MainActivity.toWebPage. The banner flow runs getImageData, then dealWithImageResult, which sizes
 * mBitmap, asks mHandler to build the pager and dots, and then loads each image from the file
 * cache or over HTTPS, posting each bitmap to mHandler. Because mHandler handles messages in the
 * order sent, the pager's ImageViews exist before any image is set on them. A Timer started in
 * initViewPager advances the pager every four seconds until onDestroy cancels it.
 */
package com.solrodor.pmp.ui.frag;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrodor.percentlayout.PercentLinearLayout;
import com.solrodor.percentlayout.PercentRelativeLayout;
import com.solrodor.pmp.PMPApplication;
import com.solrodor.pmp.R;
import com.solrodor.pmp.common.Const;
import com.solrodor.pmp.common.SystemConstants;
import com.solrodor.pmp.https.HttpsUtil;
import com.solrodor.pmp.https.PmpCallback;
import com.solrodor.pmp.https.RetrieveCookieTask;
import com.solrodor.pmp.ui.activity.MainActivity;
import com.solrodor.pmp.util.FileUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("HandlerLeak")
public class PmpHomePageFrag extends Fragment {

	private View rootView;
	private PercentRelativeLayout bannerLayout;
	/**
	 * One slot per banner entry, in JSON array order; a slot stays null when its download fails or
	 * the status is not 200.
	 */
	private Bitmap mBitmap[];
	private TextView home2Uncomfiremd;
	private TextView home2HistoryBill;
	private TextView home2Invoice;
	private TextView home2Advance;
	private TextView home2Assessment;
	private TextView home2Assets;
	private TextView home2Materiels;
	private TextView home2Goods;
	private Button pmpSlideController;
	private ViewPager pager;
	private ViewGroup group;
	private ImageView mImages[];
	private ImageView[] dots;
	/**
	 * Counts timer ticks and only grows; the page shown is index modulo the number of banners.
	 */
	private int index;
	private float x1 = 0;
	private float x2 = 0;

	/**
	 * Message codes handled by mHandler; the auto-advance tick uses the literal 2.
	 */
	private final int INIT_VIEWPAGER = 5;
	private final int SET_IMAGE_VIEW = 6;
	private JSONArray imageArray = new JSONArray();
	private Timer timer;

	public static PmpHomePageFrag newInstance() {
		PmpHomePageFrag fragment = new PmpHomePageFrag();
		fragment.setArguments(null);

		return fragment;
	}

	@Override
	public void onDestroy() {
		// 停止轮播计时器
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A cached root view still attached to an earlier container must be detached, because
		// adding a view that already has a parent throws.
		if (rootView != null) {
			ViewGroup vp = (ViewGroup) rootView.getParent();
			if (vp != null) {
				vp.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.pmp_homepage, null);
			this.findElement(rootView);
			// Must follow findElement, which assigns bannerLayout.
			this.setImagePercent();
			rootView.setOnTouchListener(fragTouch);
			this.getImageData();
			this.pmphomeAction();
		}
		return rootView;
	}

	private void dealWithImageResult(JSONArray imageArray) {
		// Sized before INIT_VIEWPAGER is sent because initViewPager and the adapter take their
		// counts from mBitmap.length.
		mBitmap = new  Bitmap[imageArray.length()];
		mHandler.sendEmptyMessage(INIT_VIEWPAGER);
		for (int i = 0; i < imageArray.length(); i++) {
			try {
				// Images are cached by their "name" field: a cached file is read directly,
				// otherwise "url" is fetched and the decoded bitmap saved under that name.
				if (!FileUtils.isExistImage(imageArray.getJSONObject(i).getString("name"))) {
					System.out.println("缓存不存在，网络请求");
					HttpParams params = new BasicHttpParams();  
					params.setBooleanParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);  
			        ClientConnectionManager manager = HttpsUtil.getSfHttpsClientConnectionManager(params);  
			        DefaultHttpClient httpClient = new DefaultHttpClient(manager, params);
			        // Connection attempts give up after 10000 ms; a failure is caught per image,
			        // so the loop moves on to the next banner.
			        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000); 
			        
					// Copies the application cookies into this client so the image request carries
					// the same cookies passed to the banner list request.
					for (int j = 0; j < PMPApplication.cookies.size(); j++) {
						httpClient.getCookieStore().addCookie(
								PMPApplication.cookies.get(j));
					}
					HttpGet httpGet = new HttpGet(imageArray.getJSONObject(i).getString("url"));
					try {
						HttpResponse httpResponse = httpClient.execute(httpGet);
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {					
							mBitmap[i] = BitmapFactory.decodeStream(httpResponse.getEntity().getContent());
							Message msg = new Message();
							msg.what = SET_IMAGE_VIEW;
							msg.arg1 = i;
							msg.obj = mBitmap[i];
							// arg1 carries the page position and obj the bitmap; the message is
							// posted before the bitmap is written to the cache.
							mHandler.sendMessage(msg);
							FileUtils.saveMyBitmap(mBitmap[i], imageArray.getJSONObject(i).getString("name"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					System.out.println("缓存存在，直接取");
					mBitmap[i] = FileUtils.getBitmapByName(imageArray.getJSONObject(i).getString("name"));
					Message msg = new Message();
					msg.what = SET_IMAGE_VIEW;
					msg.arg1 = i;
					msg.obj = mBitmap[i];
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	private void getImageData() {
		RetrieveCookieTask task = new RetrieveCookieTask(
				SystemConstants.PMP_BANNER_URL, new ArrayList<NameValuePair>(),
				PMPApplication.cookies, new PmpCallback<String>() {
					@Override
					public void onSuccess(String result) {
						System.out.println(result);
						JSONTokener jsonToken = new JSONTokener(result);
						JSONObject jsonObject;
						try {
							jsonObject = (JSONObject) jsonToken.nextValue();
							// The response must be a JSON object whose Const.KEY_RESULT member is
							// an array of entries with "name" and "url" strings; a parse error
							// leaves the banner unbuilt.
							PmpHomePageFrag.this.imageArray = jsonObject.getJSONArray(Const.KEY_RESULT);
							PmpHomePageFrag.this.dealWithImageResult(PmpHomePageFrag.this.imageArray);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// On failure nothing is built, so the pager gets no adapter and the timer
					// never starts.
					@Override
					public void onFailure(int errorNo, String strMsg) {

					}
				});
		task.execute();
	}

	private void setImagePercent() {
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		PercentLinearLayout.LayoutParams pl = (PercentLinearLayout.LayoutParams) this.bannerLayout.getLayoutParams();
		// Keeps a 720:320 aspect ratio relative to the screen width, expressed as a fraction of
		// screen height; the integer division runs before the cast, e.g. 1080x1920 gives
		// 1080*320/720 = 480 and 480/1920 = 0.25.
		float percent = (float) (wm.getDefaultDisplay().getWidth() * 320 / 720)
				/ wm.getDefaultDisplay().getHeight();
		pl.getPercentLayoutInfo().heightPercent = percent;
		this.bannerLayout.setLayoutParams(pl);
	}

	public void findElement(View view) {
		this.home2Uncomfiremd = (TextView) view
				.findViewById(R.id.homeToUncomfirmed);
		this.home2HistoryBill = (TextView) view
				.findViewById(R.id.homeToHistoryBill);
		this.home2Invoice = (TextView) view.findViewById(R.id.homeToInvoice);
		this.home2Advance = (TextView) view.findViewById(R.id.homeToAdvance);
		this.home2Assessment = (TextView) view.findViewById(R.id.assessment);
		this.home2Assets = (TextView) view.findViewById(R.id.homeToAssets);
		this.home2Materiels = (TextView) view.findViewById(R.id.homeToMateriels);
		this.home2Goods = (TextView) view.findViewById(R.id.homeToGoods);
		this.pmpSlideController = (Button) view.findViewById(R.id.pmphome_btn);
		this.pager = (ViewPager) view.findViewById(R.id.pmp_viewpager);
		this.group = (ViewGroup) view.findViewById(R.id.viewGroup);
		this.bannerLayout = (PercentRelativeLayout) view.findViewById(R.id.pmp_banner_layout);
	}

	private void pmphomeAction() {
		// Passes an id to toggle, unlike the swipe gesture, which calls the no-argument toggle().
		this.pmpSlideController.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) PmpHomePageFrag.this.getActivity()).toggle(
						R.id.slide_home_isselected);
			}
		});

		// Each shortcut passes an asset page URL, often with a route after '#', plus a resource id
		// that changeFrag forwards unchanged to toWebPage.
		this.home2Uncomfiremd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeFrag("file:///android_asset/www/bill-index.html#/confirmed",
						R.id.slide_finance_isselected);
			}
		});

		this.home2HistoryBill.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeFrag("file:///android_asset/www/bill-index.html#/history",
						R.id.slide_finance_isselected);
			}
		});

		this.home2Invoice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeFrag("file:///android_asset/www/bill-index.html#/invoice/add",
						R.id.slide_finance_isselected);
			}
		});

		this.home2Advance.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeFrag("file:///android_asset/www/bill-index.html#/prepayment/new",
						R.id.slide_finance_isselected);
			}
		});

		this.home2Assessment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeFrag("file:///android_asset/www/evaluation-index.html#/evaluation",
						R.id.slide_employee_isselected);
			}
		});

		this.home2Assets.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeFrag("file:///android_asset/www/property-index.html",
						R.id.slide_goods_isselected);
			}
		});

		this.home2Materiels.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeFrag("file:///android_asset/www/property-index.html#/materiels",
						R.id.slide_goods_isselected);
			}
		});

		this.home2Goods.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeFrag("file:///android_asset/www/property-index.html#/goods",
						R.id.slide_goods_isselected);
			}
		});

		this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the dot row in step with the page, whether it was swiped by hand or
				// advanced by the timer.
				PmpHomePageFrag.this.setImageDotSelect(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void changeFrag(String url, int resID) {
		((MainActivity) this.getActivity()).toWebPage(url, resID);
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// With 3 banners, ticks raise index to 1, 2, 3, 4, showing pages 1, 2, 0, 1; the
			// length check avoids a modulo by zero when the list is empty.
			case 2:
				PmpHomePageFrag.this.index++;
				if (PmpHomePageFrag.this.mBitmap.length != 0)
					pager.setCurrentItem(index % mBitmap.length);
				break;
			case INIT_VIEWPAGER:
				initViewPager();
				break;
			case SET_IMAGE_VIEW:
				// mImages exists here because INIT_VIEWPAGER was queued before any SET_IMAGE_VIEW;
				// the bitmap replaces the placeholder background.
				PmpHomePageFrag.this.mImages[msg.arg1].setBackgroundDrawable(new BitmapDrawable((Bitmap)msg.obj));
				break;
			}
		};
	};

	@SuppressLint("ClickableViewAccessibility")
	private View.OnTouchListener fragTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean isConsumed = false;
			// Only touches on the root view are handled; returning true for ACTION_DOWN is what
			// makes Android deliver the matching ACTION_UP.
			if (v.getId() == rootView.getId()) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					x1 = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					x2 = event.getX();
					// Only a left-to-right movement wider than Const.TOUCH_PIX toggles; a leftward
					// swipe gives a negative difference.
					if ((x2 - x1) > Const.TOUCH_PIX) {
						((MainActivity) PmpHomePageFrag.this.getActivity())
								.toggle();
					}
					break;
				}
				isConsumed = true;
			}
			return isConsumed;
		}
	};

	private void initViewPager() {
		// One indicator dot per banner, the first drawn as selected, each with 5 px margins on
		// both sides.
		dots = new ImageView[mBitmap.length];

		for (int i = 0; i < mBitmap.length; i++) {
			ImageView imgTip = new ImageView(getActivity());
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			imgTip.setLayoutParams(lp);
			dots[i] = imgTip;
			if (i == 0) {
				dots[i]
						.setBackgroundResource(R.drawable.point_select);
			} else {
				dots[i].setBackgroundResource(R.drawable.point);
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			group.addView(imgTip, layoutParams);
		}

		// Each page view starts with the placeholder R.drawable.banner until its bitmap arrives
		// through SET_IMAGE_VIEW.
		mImages = new ImageView[mBitmap.length];
		for (int i = 0; i < mImages.length; i++) {
			ImageView imageView = new ImageView(getActivity());
			mImages[i] = imageView;
			imageView.setBackgroundResource(R.drawable.banner);
		}
		pager.setAdapter(new PmpAdAdapter());
		timer = new Timer();// 实例化Timer类
		// The first tick comes after 4000 ms, then one every 4000 ms; the task runs on the timer's
		// own thread, so it only posts message 2 and lets mHandler change the pager on its thread.
		timer.schedule(new TimerTask() {
			public void run() {
				mHandler.sendEmptyMessage(2);// 发送空消息到主线程中
			}
		}, 4000, 4000);
	}

	private void setImageDotSelect(int selectItem) {
		// Relies on dots having the same length as mBitmap, which initViewPager sets up.
		for (int i = 0; i < mBitmap.length; i++) {
			if (i == selectItem) {
				dots[i]
						.setBackgroundResource(R.drawable.point_select);
			} else {
				dots[i].setBackgroundResource(R.drawable.point);
			}
		}
	}

	class PmpAdAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mBitmap.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so an identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			// The view leaves the container but stays in mImages, so instantiateItem can add it
			// again when the page returns.
			container.removeView((View) view);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mImages[position]);
			return mImages[position];
		}
	}
}
