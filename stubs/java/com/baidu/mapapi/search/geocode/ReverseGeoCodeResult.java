// Stand-in for the Baidu map SDK's result of finding the address of a point. The stand-in's
// GeoCoder finds none, so there is no address.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

	public String getAddress() {
		return null;
	}
}
