/*
 * Collects nickname, birthday, sex and city right after registration and saves them one server
 * call at a time. On create it starts location updates. Each location fix fetches the area list
 * and matches the located city against the area names; on a hit it sends the area id and
 * coordinates, and shows the city once the server accepts them. The finish button runs a strict
 * chain: nickname check, nickname save, birthday save, sex save. Each step starts only from the
 * previous one's success, so a taken nickname or a non-1 status stops the chain and later fields
 * are not sent. Full success returns 200, and a double back press returns 100.
 */
package com.solnorio.solnorio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.solnorio.entity.MyAddress;
import com.solnorio.entity.MyBody;
import com.solnorio.tools.MyTools;
import com.solnorio.utils.MyDataDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */

public class RegistActivity1 extends BaseActivity {
	private TextView mtv1, mBirthday, mAddress, mtv2, mtv3;
	private EditText med1;
	private RadioGroup mrg;
	private RadioButton mrb1, mrb2;
	private LinearLayout lay1, lay2;
	private ImageView miv1;
	Context context;
	/**
	 * Created once in initData, so the birthday dialog always opens on the date it held at that
	 * moment.
	 */
	Calendar mCalendar; // 日历对象
	/**
	 * Server code for the chosen sex: 1 for the boy button and 2 for the girl button. It stays 1
	 * until the group changes.
	 */
	private String sex = "1";
	Gson gson = new Gson();
	private MyBody body;
	private MyAddress add;
	/**
	 * Rebuilt from scratch on every area-list reply.
	 */
	private List<MyAddress> list = new ArrayList<MyAddress>();
	/**
	 * City, longitude and latitude from the latest location fix, sent together by SetAddressAsyn;
	 * the coordinates are kept as strings.
	 */
	String address;
	String lnt = "";
	String lat = "";
	private String nickname;
	private String time;
	/**
	 * Id of the first area in list order whose name occurs in the located city.
	 */
	String addid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_activity1);
		context = this;

		initfind();
		initData();
		initEvent();
	}

	private void initfind() {
		med1 = (EditText) findViewById(R.id.nickname);
		mBirthday = (TextView) findViewById(R.id.birthday);
		mAddress = (TextView) findViewById(R.id.address);
		lay1 = (LinearLayout) findViewById(R.id.birlay);
		lay2 = (LinearLayout) findViewById(R.id.addresslay);
		mtv1 = (TextView) findViewById(R.id.nonick);
		mtv2 = (TextView) findViewById(R.id.setbir);
		mtv3 = (TextView) findViewById(R.id.setaddress);
		mrg = (RadioGroup) findViewById(R.id.sex);
		mrb1 = (RadioButton) findViewById(R.id.boy);
		mrb2 = (RadioButton) findViewById(R.id.girl);
		miv1 = (ImageView) findViewById(R.id.wancheng);
	}

	private void initData() {
		// 获取日历对象
		mCalendar = Calendar.getInstance();
		mLocationClient = new LocationClient(this); // 声明LocationClient类
		mLocationClient.registerLocationListener(myListener); // 注册监听函数
		setLocationOption(); /* 设置定位参数 */
		// The listener is registered and the options are set before start, so the first fix
		// already reaches myListener with these settings.
		mLocationClient.start();
	}

	private void initEvent() {
		// 点击监听
		View.OnClickListener lis = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == miv1.getId()) {
					nickname = med1.getText().toString();
					time = mBirthday.getText().toString();
					// Both fields must be non-empty; sex always has a value, and the address is
					// not required.
					if (!nickname.equals("") && !time.equals("")) {
						FindNickAsyn task = new FindNickAsyn();
						task.execute();
					} else {
						Toast.makeText(context, "不能为空", 1000).show();
					}
				} else if (v.getId() == lay1.getId()) {
					doDialog(mBirthday);
				} else if (v.getId() == lay2.getId()) {
					Intent intent = new Intent(context,
							ChangeAddressActivity.class);
					// Request code 1 is matched in onActivityResult to show the picked address.
					startActivityForResult(intent, 1);
				}
			}
		};
		miv1.setOnClickListener(lis);
		lay1.setOnClickListener(lis);
		lay2.setOnClickListener(lis);
		// 监听事件
		mrg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (mrb1.isChecked()) {
					mrb1.setBackgroundResource(R.drawable.boy1);
					mrb2.setBackgroundResource(R.drawable.girl0);
					sex = "1";
				} else if (mrb2.isChecked()) {
					mrb1.setBackgroundResource(R.drawable.boy0);
					mrb2.setBackgroundResource(R.drawable.girl1);
					sex = "2";
				}
			}
		});
	}

	// 百度使用
	public LocationClient mLocationClient = null;
	public MyLocationListenner myListener = new MyLocationListenner();

	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setPoiExtraInfo(true);
		option.setAddrType("all");
		option.setPriority(LocationClientOption.NetWorkFirst);
		option.setPriority(LocationClientOption.GpsFirst);
		option.setPoiNumber(10);
		option.disableCache(true);
		mLocationClient.setLocOption(option);
	}

	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Every fix overwrites these fields and starts a new area-list request, so several
			// fixes mean several lookups and possibly several address uploads.
			address = location.getCity(); // 获取定位城市
			lnt = location.getLongitude() + ""; // 获取经度
			lat = location.getLatitude() + ""; // 获取纬度
			ChangeAddressAsyn task = new ChangeAddressAsyn();
			task.execute();
		}

		// 返回poi数据
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	// 已退出
	@Override
	public void onDestroy() {
		// Stops location updates before the activity is torn down, so no further fixes start
		// tasks.
		mLocationClient.stop();
		super.onDestroy();
	}

	/**
	 * date对话框
	 */
	protected void doDialog(TextView ed) {
		// 获取当前时间
		int year = mCalendar.get(Calendar.YEAR);
		// The month comes from Calendar and is zero-based, e.g. 0 for January.
		int monthOfYear = mCalendar.get(Calendar.MONTH);
		int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
		// The birthday that the finish button later reads is the text of the view handed to the
		// dialog here.
		long time = MyTools.getnowtime();
		// 创建日期对话框
		MyDataDialog dia = new MyDataDialog(ed);
		dia.init(year, monthOfYear, dayOfMonth, time);
		dia.show();
	}

	// 调取所有地址接口
	private class ChangeAddressAsyn extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			return httpApi.getAreas("");
		}

		@Override
		protected void onPostExecute(String result) {
			// 添加地址
			list = new ArrayList<MyAddress>();
			if (result != null && !result.equals("")) {
				body = gson.fromJson(result, MyBody.class);
				if (body.status == 1) {
					// Each entry needs an id, a name and a charter; an entry missing a key is
					// skipped and the rest are still added.
					JSONArray data = new JSONArray(body.data);
					for (int i = 0; i < data.length(); i++) {
						add = new MyAddress();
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
					if (address != null && !address.equals("")) {
						for (int i = 0; i < list.size(); i++) {
							// Matching is by substring, so any city text that contains an area
							// name hits that area, and the break keeps only the first match.
							if (address.contains(list.get(i).name)) {
								addid = list.get(i).id;
								SetAddressAsyn task = new SetAddressAsyn();
								task.execute();
								break;
							}
						}
					}
				}
			}
		}
	}

	// 传送位置信息
	private class SetAddressAsyn extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			Log.d("城市id", address + "," + addid + "," + lnt + "," + lat);
			return httpApi.setUserAddress(addid, lnt, lat);
		}

		@Override
		protected void onPostExecute(String result) {
			// 显示地址
			if (result != null && !result.equals("")) {
				body = gson.fromJson(result, MyBody.class);
				if (body.status == 1) {
					// The city text appears only after the server has accepted the address.
					mAddress.setText(address);
				}
			}
		}
	}

	// 检查用户昵称
	private class FindNickAsyn extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			return httpApi.checkUser("", nickname);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null && !result.equals("")) {
				try {
					JSONObject jo = new JSONObject(result);
					// Status 1 means the nickname is taken: the hint appears and nothing is saved.
					// Otherwise the hint is hidden and the save chain starts.
					if (jo.getInt("status") == 1) {
						// 昵称被占用
						mtv1.setVisibility(View.VISIBLE);
					} else {
						mtv1.setVisibility(View.GONE);
						CunAsynTask task = new CunAsynTask();
						task.execute();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 存储资料
	private class CunAsynTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			return httpApi.setUserNick(nickname);
		}

		@Override
		protected void onPostExecute(String result) {
			// 验证结果
			body = new MyBody();
			if (result != null && !result.equals("")) {
				body = gson.fromJson(result, MyBody.class); // 将json转为对象
				if (body.status == 1) {
					// 存储昵称
					SharedPreferences.Editor editor = share.edit();// 存储
					// The nickname is stored locally only after the server accepts it, replacing
					// the empty value written at registration.
					editor.putString("nickname", nickname);
					editor.commit();
					SetBirTask task = new SetBirTask();
					task.execute();
				} else {
					Toast.makeText(context, "设置失败，请重试！nick", 1000).show();
				}
			}
		}
	}

	// 存储生日
	private class SetBirTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// time holds the birthday text captured when the finish button was tapped.
			return httpApi.setUserBir(time);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null && !result.equals("")) {
				body = gson.fromJson(result, MyBody.class);
				if (body.status == 1) {
					SetSexTask task = new SetSexTask();
					task.execute();
				} else {
					Toast.makeText(context, "设置失败，请重试！bir", 1000).show();
				}
			}
		}
	}

	// 存储性别
	private class SetSexTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			return httpApi.setUserSex(sex);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null && !result.equals("")) {
				body = gson.fromJson(result, MyBody.class);
				if (body.status == 1) {
					// 200 tells RegistActivity the profile is done, and that screen then closes as
					// well.
					setResult(200);
					finish();
				} else {
					Toast.makeText(context, "设置失败,请重试sex", 1000).show();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == 200) {
			// Only the displayed text changes; addid, lnt and lat keep their located values.
			String add = data.getStringExtra("add");
			mAddress.setText(add);
		}
	}

	/**
	 * Time of the previous back press; it is 0 before the first press.
	 */
	private long firstTime;

	@Override
	public void onBackPressed() {
		// Example: a press at 10000 ms only shows the toast and records 10000. A second press at
		// 11500 ms satisfies 12000 > 11500, returns 100 and closes.
		if (firstTime + 2000 > System.currentTimeMillis()) {
			setResult(100);
			finish();
		} else {
			Toast.makeText(context, "连按2次退出程序", Toast.LENGTH_SHORT).show();
		}
		firstTime = System.currentTimeMillis();
	}
}
