/*
 * Registers a new account by phone number, SMS code and password. Tapping the code button checks
 * the number format, then asks the server through FindUserAsyn whether the number is already
 * registered; only a status of 0 starts the 60-second countdown and VerifyCodeThread. Tapping
 * register checks the number and password formats and runs RegisterThread. Both worker threads
 * pass their raw replies to the shared handler, which, on a successful registration, saves the
 * credentials and user id and opens RegistActivity1 for a result. Results 200 and 100 from that
 * screen are passed back up before this screen closes.
 */
package com.solnorio.solnorio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */

public class RegistActivity extends BaseActivity {
	private TextView mtv1;
	private EditText med1, med2, med3;// 手机号，验证码，密码
	private Button mbt1, mbt2;//获取验证码，注册按钮
	private ImageView miv;
	private Context context;
	/**
	 * Filled from the three inputs on every click, before the branch on which view was tapped;
	 * RegisterThread and FindUserAsyn read these copies rather than the inputs.
	 */
	private String phonenum;// 手机号码
	private String yanzheng;// 验证码
	private String password;// 密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		context = this;
		// 初始化控件
		initfind();
		// 控件设置数据
		initData();
		// 设置监听
		initEvent();
	}

	private void initfind() {
		med1 = (EditText) findViewById(R.id.registnum);
		med2 = (EditText) findViewById(R.id.yanzhengma);
		med3 = (EditText) findViewById(R.id.password);
		mbt1 = (Button) findViewById(R.id.yanzhengbutton);
		mbt2 = (Button) findViewById(R.id.registerbutton);
		miv = (ImageView) findViewById(R.id.back);
		mtv1 = (TextView) findViewById(R.id.xieyi);
	}

	//控件设置数据
	@SuppressLint("NewApi")
	private void initData() {
		// Draws the agreement link text underlined so it reads as tappable.
		mtv1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	}

	// 设置监听
	private void initEvent() {
		// 监听事件
		View.OnClickListener lis = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phonenum = med1.getText().toString();
				yanzheng = med2.getText().toString();
				password = med3.getText().toString();
				if (v.getId() == mbt1.getId()) {
					if (isMobileNO(phonenum)) {
						//检测该手机号是否已注册
						FindUserAsyn task = new FindUserAsyn();
						task.execute();
					} else {
						Toast.makeText(context, "手机号码格式不正确", 1000).show();
					}
				} else if (v.getId() == mbt2.getId()) {
					if (isMobileNO(phonenum)) {
						if (isPassWord(password)) {
							new RegisterThread().start();
							// Blocks repeated registration taps while the request is in flight;
							// RegisterThread turns clicking back on once the server answers.
							mbt2.setClickable(false);
						} else {
							Toast.makeText(context, "密码格式不正确", 1000).show();
						}
					} else {
						Toast.makeText(context, "手机号码格式不正确", 1000).show();
					}
				} else if (v.getId() == miv.getId()) {
					finish();
				} else if (v.getId() == mtv1.getId()) {
					//进入协议
					Intent i = new Intent(context, XieYiActivity.class);
					startActivity(i);
				}
			}
		};
		mbt1.setOnClickListener(lis);
		mbt2.setOnClickListener(lis);
		miv.setOnClickListener(lis);
		mtv1.setOnClickListener(lis);
	}

	//判断手机号吗格式
	public boolean isMobileNO(String mobiles) {
		// Eleven digits pass when the first three are 13x, 15x, 18x, 145, 147, 170, 176, 177 or
		// 178, followed by eight more digits; e.g. 13812345678 matches while 14612345678 does not.
		Pattern p = Pattern.compile("^((1[3,5,8][0-9])|(14[5,7])|(17[0,6,7,8]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	//判断密码格式
	public boolean isPassWord(String pass) {
		// Accepts only 8 to 20 ASCII letters or digits: abc12345 passes, while abc1234 (seven
		// characters) and any string containing a symbol fail.
		Pattern p = Pattern.compile("^[0-9a-zA-Z]{8,20}$");
		Matcher m = p.matcher(pass);
		return m.matches();
	}

	//检测手机号是否被注册
	private class FindUserAsyn extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			return httpApi.checkUser(phonenum, "");
		}

		@Override
		protected void onPostExecute(String result) {
			// A null or empty reply does nothing, so no countdown starts and the button can be
			// tapped again.
			if (result != null && !result.equals("")) {
				try {
					JSONObject jo = new JSONObject(result);
					// Status 0 is treated as an unused number; the countdown disables the button
					// before the SMS request starts.
					if (jo.getInt("status") == 0) {
						resetTime();
						new VerifyCodeThread().start();
					} else {
						//手机号已被注册
						Toast.makeText(context, "该账号已被注册", 1000).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs on the main thread and receives the raw replies of both worker threads; what 0 carries
	 * the SMS reply and what 1 the registration reply.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				// 验证码接口返回
				try {
					String jsonstr = (String) msg.obj;
					JSONObject jo = new JSONObject(jsonstr);
					// An SMS failure is only logged; nothing is shown to the user.
					if (jo.getInt("status") != 1) {
						Log.v("RegistActivity", jo.getString("msg")+"1");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == 1) {
				// 注册接口返回
				try {
					String jsonstr = (String) msg.obj;
					JSONObject jo = new JSONObject(jsonstr);
					if (jo.getInt("status") == 1) {
						JSONObject data = jo.getJSONObject("data");
						// Stores what the inputs hold now, not the copies taken at click time,
						// along with an empty nickname for RegistActivity1 to fill in.
						SharedPreferences.Editor editor = share.edit();
						editor.putString("mobile",
								med1.getText().toString());
						editor.putString("password",
								med3.getText().toString());
						editor.putString("nickname", "");
						MyApplication.UserID = data.getString("userID");
						editor.putString("userID", MyApplication.UserID);
						editor.commit();
						MyApplication.isLogin = true;
						Intent i = new Intent(context, RegistActivity1.class);
						// Request code 9 is the one onActivityResult checks together with result
						// 200.
						startActivityForResult(i, 9);
					} else {
						Toast.makeText(context, jo.getString("msg"), 1000).show();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	private class VerifyCodeThread extends Thread {
		public void run() {
			String ss = httpApi.sendSMS(med1.getText().toString(), "1");
			Log.v("verifycode", ss);
			Message msg = handler.obtainMessage(0);
			msg.obj = ss;
			handler.sendMessage(msg);
		}
	}

	private class RegisterThread extends Thread {
		public void run() {
			String ss = httpApi.register(phonenum, yanzheng, password,
					RegistActivity.this);
			Log.v("register", ss);
			mbt2.setClickable(true);
			Message msg = handler.obtainMessage(1);
			msg.obj = ss;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Seconds left on the resend countdown, decremented by runnable; TIME is the tick length in
	 * milliseconds.
	 */
	private int time;
	private long TIME = 1000;

	// 重新发送验证码倒计时
	private void resetTime() {
		mbt1.setEnabled(false);
		mbt1.setBackgroundResource(R.drawable.getyanbutstyleno);
		// Starting at 60, the button shows 60, then runnable ticks it to 59, 58 … 1 once a second,
		// and the sixtieth tick, about a minute later, re-enables it.
		time = 60;
		mbt1.setText(time + "秒后重新发送");
		handler.postDelayed(runnable, TIME);
	}

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// handler自带方法实现定时器
			try {
				time--;
				if (time > 0) {
					// Reposts itself only while seconds remain, so the loop stops on its own when
					// time reaches 0.
					handler.postDelayed(this, TIME);
					mbt1.setText(time + "秒后重新发送");
				} else {
					mbt1.setText("重新发送");
					mbt1.setEnabled(true);
					mbt1.setBackgroundResource(R.drawable.getyanbutstyle);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 9 with result 200 means the profile was completed; result 100 ends this screen
		// for any request, passing the user's double back press on to the caller.
		if (requestCode == 9&&resultCode==200) {
			setResult(200);
			finish();
		} else if (resultCode == 100) {
			setResult(100);
			finish();
		}
	}
}
