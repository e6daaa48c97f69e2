// Stand-in for the Baidu map SDK: the common type of what is drawn over the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
