// Stand-in for the Baidu map SDK's map: it keeps its overlays, status, location settings and
// click listener, and draws nothing.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	private final List<OverlayOptions> overlays = new ArrayList<>();
	private MapStatus status;
	private MyLocationConfiguration locationConfiguration;
	private boolean myLocationEnabled;
	private OnMapClickListener clickListener;

	BaiduMap() {
	}

	/**
	 * The options are only stored. The Baidu SDK's addOverlay returns the drawn Overlay, but this
	 * stub returns nothing.
	 */
	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
	}

	public void clear() {
		overlays.clear();
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = update.status;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		locationConfiguration = configuration;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	void clickCentre() {
		if (clickListener != null && status != null) {
			clickListener.onMapClick(status.target);
		}
	}
}
