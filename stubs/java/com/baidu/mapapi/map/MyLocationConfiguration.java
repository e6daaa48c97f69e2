// Stand-in for the Baidu map SDK's settings of the own-location layer. The code passes null as
// the mode.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
	private final Object mode;
	private final boolean enableDirection;
	private final BitmapDescriptor marker;

	public MyLocationConfiguration(Object mode, boolean enableDirection, BitmapDescriptor marker) {
		this.mode = mode;
		this.enableDirection = enableDirection;
		this.marker = marker;
	}
}
