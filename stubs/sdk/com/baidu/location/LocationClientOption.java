// Stand-in for the Baidu location SDK's LocationClientOption: keeps the settings the app makes.
// LocationClient reads whether GPS may be used and which provider comes first; the rest is kept
// as given.
package com.baidu.location;

public class LocationClientOption {

	public static final int GpsFirst = 1;
	public static final int NetWorkFirst = 2;

	boolean openGps;
	int priority = NetWorkFirst;
	String serviceName;
	boolean poiExtraInfo;
	String addrType;
	int poiNumber;
	boolean cacheDisabled;

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	public void setServiceName(String name) {
		serviceName = name;
	}

	public void setPoiExtraInfo(boolean extra) {
		poiExtraInfo = extra;
	}

	public void setAddrType(String type) {
		addrType = type;
	}

	public void setPriority(int p) {
		priority = p;
	}

	public void setPoiNumber(int n) {
		poiNumber = n;
	}

	public void disableCache(boolean disable) {
		cacheDisabled = disable;
	}
}
