// Stand-in for the Baidu location SDK's LocationClient: works over the host's LocationManager
// (last known location of the gps or network provider) and Geocoder (city name). start() looks
// the location up on a worker thread and delivers one BDLocation to the registered listeners on
// the main thread; when no location is known nothing is delivered. stop() stops delivering.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final BDLocation location = locate();
				if (location == null) {
					return;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!started) {
							return;
						}
						for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
							l.onReceiveLocation(location);
						}
					}
				});
			}
		}).start();
	}

	public void stop() {
		started = false;
	}

	private BDLocation locate() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		List<String> providers = new ArrayList<String>();
		if (option.openGps && option.priority == LocationClientOption.GpsFirst) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		providers.add(LocationManager.NETWORK_PROVIDER);
		if (option.openGps && option.priority != LocationClientOption.GpsFirst) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		Location last = null;
		for (String provider : providers) {
			try {
				last = lm.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				// No location permission: this provider tells nothing.
			} catch (IllegalArgumentException e) {
				// No such provider on this host.
			}
			if (last != null) {
				break;
			}
		}
		if (last == null) {
			return null;
		}
		String city = null;
		try {
			List<Address> found = new Geocoder(context).getFromLocation(last.getLatitude(), last.getLongitude(), 1);
			if (found != null && !found.isEmpty()) {
				city = found.get(0).getLocality();
			}
		} catch (IOException e) {
			// No geocoder answer: the fix goes out without a city.
		}
		return new BDLocation(last.getLatitude(), last.getLongitude(), city);
	}
}
