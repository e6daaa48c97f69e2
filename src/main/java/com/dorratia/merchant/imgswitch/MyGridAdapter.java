/*
 * Adapts an array of image URLs to a grid. Each cell is a 90 dp high, centre-cropped ImageView
 * filled by the app's ImageLoader, whose memory cache is shared by all loaders.
 */
package com.dorratia.merchant.imgswitch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorratia.merchant.image.util.ImageLoader;

/** Grid cell i shows the image at urls[i]. */
public class MyGridAdapter extends BaseAdapter {
	private final String[] urls;
	private final Context context;
	private final ImageLoader imageLoader;

	public MyGridAdapter(String[] urls, Context context) {
		this.urls = urls;
		this.context = context;
		imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return urls.length;
	}

	@Override
	public Object getItem(int position) {
		return urls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		// Only new cells get their size and scale type; a recycled cell keeps them. Example: at
		// density 2 the height is 180 px.
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					(int) (90 * context.getResources().getDisplayMetrics().density)));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// A recycled cell may still be loading an earlier URL; ImageLoader shows a result only
		// when it matches the view's latest URL.
		imageLoader.DisplayImage(urls[position], imageView, false);
		return imageView;
	}
}
