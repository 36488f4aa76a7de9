// Stand-in for the Baidu location SDK's BDLocationListener: receives the fixes a LocationClient
// delivers. The stand-in finds no points of interest, so onReceivePoi is never called.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
