/*
 * The application object, reached through the static instance, holds a key-value map shared
 * between screens. It also keeps three lists of activities that can be finished as a group, and
 * finishOthersActivity closes every activity in the first list except those of one class. onCreate
 * sends every network image URI through ApiCaller.toServer. initLocationClient writes coordinates
 * into the map and later replaces "address" with a place name looked up on a background thread.
 */
package com.dorratia.merchant.view;

import android.app.Activity;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.util.LogFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用：页面之间共享的数据、三个页面栈、图片加载和定位
 */
public class AppContext extends Application {
	/**
	 * This is set in onCreate, so getInstance returns null before the application has been
	 * created.
	 */
	private static AppContext instance;
	/**
	 * The map is a plain HashMap with no locking. The geocoder thread therefore posts its write to
	 * the main thread instead of calling put itself.
	 */
	private final Map<String, Object> values = new HashMap<String, Object>();
	private final List<Activity> activities = new ArrayList<Activity>();
	private final List<Activity> activities2 = new ArrayList<Activity>();
	private final List<Activity> activities3 = new ArrayList<Activity>();

	public static AppContext getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// 服务的图片地址和请求一样改到 merchant.server
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.imageDownloader(new BaseImageDownloader(this) {
					@Override
					protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
						return super.getStreamFromNetwork(ApiCaller.toServer(imageUri), extra);
					}
				}).build());
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void removeKey(String key) {
		values.remove(key);
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void clearActivity() {
		finish(activities);
	}

	public void addActivity2(Activity activity) {
		activities2.add(activity);
	}

	public void clearActivity2() {
		finish(activities2);
	}

	public void addActivity3(Activity activity) {
		activities3.add(activity);
	}

	public void clearActivity3() {
		finish(activities3);
	}

	/** 关闭第一个栈中除 keep 类以外的页面 */
	public void finishOthersActivity(Class<?> keep) {
		List<Activity> others = new ArrayList<Activity>();
		for (Activity a : activities) {
			if (a.getClass() != keep) {
				others.add(a);
			}
		}
		// The activities are removed before they are finished, so the list keeps only the kept
		// class. The finish helper then clears the temporary list.
		activities.removeAll(others);
		finish(others);
	}

	private static void finish(List<Activity> list) {
		for (Activity a : list) {
			a.finish();
		}
		// Clearing after finishing drops the references, so finished activities are not finished
		// again by a later call.
		list.clear();
	}

	/** 开始定位：先用最近一次的位置，再等一次新的位置；存入 "address"、"latitude"、"lontitude" */
	public void initLocationClient() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			// Only enabled providers are used. For each one, the last known fix is stored at once
			// and one fresh fix is requested, so whichever fix arrives last sets the stored
			// values.
			for (String provider : lm.getProviders(true)) {
				Location last = lm.getLastKnownLocation(provider);
				if (last != null) {
					storeLocation(last);
				}
				lm.requestSingleUpdate(provider, new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						storeLocation(location);
					}
				}, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// Without location permission, the provider calls throw SecurityException. It is
			// logged here, and no more providers are tried after it.
			LogFactory.createLog().e(e);
		}
	}

	private void storeLocation(Location location) {
		final double latitude = location.getLatitude();
		final double longitude = location.getLongitude();
		// Until a place name is found, the address is the coordinate text, such as "31.2,121.5".
		String address = latitude + "," + longitude;
		// 地址要联网查，放到后台线程；查到后在主线程换掉先存的坐标
		new Thread() {
			@Override
			public void run() {
				try {
					// Geocoder asks for at most one result. Either an empty list or an exception
					// leaves the coordinate text in place.
					List<Address> list = new Geocoder(AppContext.this).getFromLocation(latitude, longitude, 1);
					if (list != null && !list.isEmpty() && list.get(0).getAddressLine(0) != null) {
						final String found = list.get(0).getAddressLine(0);
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								put("address", found);
							}
						});
					}
				} catch (Exception e) {
					LogFactory.createLog().e(e);
				}
			}
		}.start();
		// The key is spelled "lontitude", and readers of the map have to use that same spelling.
		put("latitude", latitude);
		put("lontitude", longitude);
		put("address", address);
	}
}
