/*
 * Shows a full-screen pager over the given image URLs, with one new ImageView per page, loaded
 * through the Universal Image Loader singleton.
 */
package com.dorratia.merchant.imgswitch;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorratia.merchant.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The "image_urls" pictures full screen, one page each, opened at "image_index" (ViewPager keeps
 * an index past the end on the last page).
 */
public class ImageSwitchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_image_switch);
		final String[] urls = getIntent().getStringArrayExtra("image_urls");
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// The pager asks only for pages near the current one and removes those it drops, so going
		// back to a far page makes a new ImageView and requests its image again.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its own view, so identity is the match.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(ImageSwitchActivity.this);
				ImageLoader.getInstance().displayImage(urls[position], imageView);
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Set after the adapter so that there are pages to select; a negative index opens the
		// first page.
		pager.setCurrentItem(getIntent().getIntExtra("image_index", 0));
	}
}
