// Stand-in for the Baidu map SDK's geocoder. No address service runs here, so every request for
// the address of a point answers at once, through the listener, with RESULT_NOT_FOUND and no
// address.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public void reverseGeoCode(ReverseGeoCodeOption option) {
		ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		if (listener != null) {
			listener.onGetReverseGeoCodeResult(result);
		}
	}

	public void destroy() {
		listener = null;
	}
}
