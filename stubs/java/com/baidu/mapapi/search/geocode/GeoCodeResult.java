// Stand-in for the Baidu map SDK's result of an address search; the stand-in never makes one.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
