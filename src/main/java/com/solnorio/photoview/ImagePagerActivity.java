/*
 * Reads a list of image URLs and a start index from the Intent, clamps the index into range and
 * pages through the images with a ViewPager. The adapter inflates one page per URL and loads it
 * through the shared Universal Image Loader singleton, showing a spinner until the load ends. A
 * page-change listener and one direct call at start keep the position text in step with the shown
 * page. urls is shared by the adapter and the indicator, and onCreate makes sure it is never null.
 */
package com.solnorio.photoview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnorio.solnorio.BaseActivity;
import com.solnorio.solnorio.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * 看大图：左右滑动浏览"image_urls"，从第"image_index"张开始，顶部显示"当前/总数"
 */
public class ImagePagerActivity extends BaseActivity {

	private ViewPager pager;
	private TextView indicator;
	private ArrayList<String> urls;

	/**
	 * A process-wide loader singleton; the options built below decide caching and decoding for
	 * every page.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		// Views are reset before each load, images are cached in memory and on disk, EXIF
		// orientation is applied, and bitmaps are decoded to the exact target size in RGB_565,
		// which uses half the bytes per pixel of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer())
				.build();

		// A missing extra becomes an empty list, so getCount and showIndicator can rely on urls
		// not being null.
		urls = getIntent().getStringArrayListExtra("image_urls");
		if (urls == null) {
			urls = new ArrayList<String>();
		}
		// 下标超出范围时取最近的一张（帮帮传的是行号，列表里只有一张图）
		int index = getIntent().getIntExtra("image_index", 0);
		// Example: with 1 URL and index 3 this gives 0; with an empty list it gives -1, which the
		// next check raises to 0.
		if (index >= urls.size()) {
			index = urls.size() - 1;
		}
		if (index < 0) {
			index = 0;
		}

		pager = (ViewPager) findViewById(R.id.pager);
		indicator = (TextView) findViewById(R.id.indicator);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				showIndicator(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The indicator is set directly so it is correct from the start, without waiting for a
		// page-change callback.
		pager.setCurrentItem(index);
		showIndicator(index);
	}

	/**
	 * Formats position + 1 and the list size with a string resource; for example, position 0 of 3
	 * URLs passes the values 1 and 3. An empty list clears the text instead.
	 */
	private void showIndicator(int position) {
		if (urls.size() == 0) {
			indicator.setText("");
		} else {
			indicator.setText(getString(R.string.viewpager_indicator, position + 1, urls.size()));
		}
	}

	/**
	 * Each page object is the inflated view itself, so isViewFromObject compares by identity and
	 * destroyItem removes that same view.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated with attachToRoot false and then added below, because instantiateItem must
			// add the page to the container itself.
			View view = LayoutInflater.from(ImagePagerActivity.this).inflate(R.layout.image_detail_fragment, container, false);
			ImageView image = (ImageView) view.findViewById(R.id.image);
			final ProgressBar loading = (ProgressBar) view.findViewById(R.id.loading);
			// The spinner is shown when loading starts and hidden on each of the three ends:
			// success, failure and cancel.
			imageLoader.displayImage(urls.get(position), image, options, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					loading.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					loading.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					loading.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					loading.setVisibility(View.GONE);
				}
			});
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
