/*
 * Lets the user pick their area from a list fetched from the server and sorted with
 * PinyinComparator, with a letter side bar that jumps to the first area under that letter.
 * onCreate starts ChangeAddressAsyn to fetch the areas and starts a LocationClient whose listener
 * keeps the latest longitude and latitude as strings in lnt and lat. Tapping an area records its
 * id and name and runs SetAddressAsyn, which sends the area id together with whatever coordinates
 * are held at that moment. On status 1 it returns the area name as "add" with result code 200 and
 * finishes.
 */
package com.solnorio.solnorio;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.solnorio.entity.MyAddress;
import com.solnorio.entity.MyBody;
import com.solnorio.utils.MySideBar;
import com.solnorio.utils.MyUserInfoAdapter;
import com.solnorio.utils.PinyinComparator;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeAddressActivity extends BaseActivity implements MySideBar.OnTouchingLetterChangedListener {
	private ListView lvShow;
	private MyUserInfoAdapter adapter;
	private MySideBar myView;
	private TextView overlay;
	/**
	 * One shared Runnable, so removeCallbacks can cancel the pending hide before a new one is
	 * posted.
	 */
	private OverlayThread overlayThread = new OverlayThread();
	// Empty until the areas arrive, so a side-bar touch before then finds no letter.
	private List<MyAddress> list = new ArrayList<MyAddress>();
	private MyAddress add;
	private MyBody body;
	Gson gson = new Gson();
	Context context;
	String address;
	String areaid;
	/**
	 * Both stay empty strings until the first location fix, and are sent that way if the user
	 * picks an area earlier.
	 */
	String lnt = "";
	String lat = "";

	public LocationClient mLocationClient = null;
	public MyLocationListenner myListener = new MyLocationListenner();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_address);
		context = this;
		lvShow = (ListView) findViewById(R.id.lvShow);
		myView = (MySideBar) findViewById(R.id.myView);
		overlay = (TextView) findViewById(R.id.tvLetter);
		lvShow.setTextFilterEnabled(true);
		overlay.setVisibility(View.INVISIBLE);
		ChangeAddressAsyn task = new ChangeAddressAsyn();
		task.execute();
		// 声明LocationClient类
		mLocationClient = new LocationClient(this);
		// 注册监听函数
		mLocationClient.registerLocationListener(myListener);
		setLocationOption();
		mLocationClient.start();
		myView.setOnTouchingLetterChangedListener(this);

		lvShow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes list, which is the same sorted list the adapter was given.
				add = list.get(position);
				areaid = add.id;
				address = add.name;
				SetAddressAsyn task1 = new SetAddressAsyn();
				task1.execute();
			}
		});

	}


	/***
	 * 更改设置
	 * 
	 */
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setPoiExtraInfo(true);
		option.setAddrType("all");
		option.setPriority(LocationClientOption.NetWorkFirst); // 设置网络优先
		option.setPriority(LocationClientOption.GpsFirst); // 设置gps优先
		option.setPoiNumber(10);
		option.disableCache(true);
		mLocationClient.setLocOption(option);
	}

	@Override
	public void onDestroy() {
		// Stops location updates before the activity is torn down, so the listener stops writing
		// lnt and lat.
		mLocationClient.stop();
		super.onDestroy();
	}

	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			 // String concatenation yields the decimal text of the coordinate, for example 116.4
			 // becomes "116.4".
			 lnt = location.getLongitude() + "";
			 lat = location.getLatitude() + "";
		}

		@Override
		public void onReceivePoi(BDLocation poilocation) {
		}
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		Log.i("coder", "s:" + s);
		overlay.setText(s);
		overlay.setVisibility(View.VISIBLE);
		// Each touch restarts the one-second timer. Example: touching A and then B half a second
		// later hides the overlay one second after B.
		handler.removeCallbacks(overlayThread);
		handler.postDelayed(overlayThread, 1000);
		// 该字母首次出现的位置
		if (alphaIndexer(s) >= 0) {
			int position = alphaIndexer(s);
			Log.i("coder", "position:" + position);
			lvShow.setSelection(position);
		}
	}

	/**
	 * Returns the index of the first entry whose "charter" starts with s, or -1 when none does, so
	 * the first group (index 0) can be jumped to as well.
	 */
	public int alphaIndexer(String s) {
		int position = -1;
		for (int i = 0; i < list.size(); i++) {
			// startsWith is case-sensitive, and the list is sorted, so the first match is the
			// start of that letter's group. Example: charters "A", "A", "B" and s "B" give 2.
			if (list.get(i).charter.startsWith(s)) {
				position = i;
				break;
			}
		}
		return position;
	}

	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	private Handler handler = new Handler() {

	};

	private class ChangeAddressAsyn extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			return httpApi.getAreas("");
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("dizhi", result + "");
			// The list is reset before parsing; if the reply is empty or its status is not 1, it
			// stays empty and no adapter is set.
			list = new ArrayList<MyAddress>();
			if (result != null && !result.equals("")) {
				body = gson.fromJson(result, MyBody.class);
				if (body.status == 1) {
					// body.data is read as the text of a JSON array of area objects.
					JSONArray data = new JSONArray(body.data);
					for (int i = 0; i < data.length(); i++) {
						add = new MyAddress();
						// An entry missing any of the three fields is skipped, and the rest are
						// kept.
						try {
							JSONObject o = data.getJSONObject(i);
							add.id = o.getString("id");
							add.name = o.getString("name");
							add.charter = o.getString("charter");
							list.add(add);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Sorting goes through an array; Arrays.asList then gives a fixed-size list
					// backed by that array.
					MyAddress[] arr = list.toArray(new MyAddress[list.size()]);
					Arrays.sort(arr, new PinyinComparator());
					list = Arrays.asList(arr);
					adapter = new MyUserInfoAdapter(context, list);
					lvShow.setAdapter(adapter);
				}

			}
		}

	}

	private class SetAddressAsyn extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			Log.d("location", address + "," + areaid + "," + lnt + "," + lat);
			return httpApi.setUserAddress(areaid, lnt, lat);
		}

		@Override
		protected void onPostExecute(String result) {
			if (!TextUtils.isEmpty(result)) {
				body = gson.fromJson(result, MyBody.class);
				if (body.status == 1) {
					Intent i = new Intent();
					i.putExtra("add", address);
					// The caller receives 200 as the result code, with the chosen area name under
					// "add".
					setResult(200, i);
					finish();
				}
			}
		}

	}
}
