/*
 * Shows the layouts in PAGES in order in a pager and wires only the last page's btn_start. Its
 * click opens MainActivity and finishes this screen, so Back does not return to the guide.
 */
package com.dorratia.merchant.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dorratia.merchant.R;

/**
 * 首次启动的引导页: guide_a to guide_d, one page each. The last page's button goes on to
 * MainActivity, where SplashActivity's GoIndex goes when no user is saved, as on a first start.
 */
public class GuideActivity extends Activity implements View.OnClickListener {
	/**
	 * Adding or reordering layouts changes the pages; only the layout that ends up last needs a
	 * btn_start.
	 */
	static final int[] PAGES = { R.layout.guide_a, R.layout.guide_b, R.layout.guide_c, R.layout.guide_d };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		ViewPager viewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The page is inflated against the container without attaching, so it gets its
				// layout params, and is then added by hand as PagerAdapter requires.
				View page = getLayoutInflater().inflate(PAGES[position], container, false);
				if (position == PAGES.length - 1) {
					page.findViewById(R.id.btn_start).setOnClickListener(GuideActivity.this);
				}
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
