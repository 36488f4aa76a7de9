/*
 * Changes the user's password after local checks: both fields must match, and the text must pass
 * isPassWord. ChangePassAsyn then sends pass1 to setUserPass. On status 1 it stores the new
 * password in shared preferences and closes the screen; otherwise it shows a toast.
 */
package com.solnorio.solnorio;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.solnorio.entity.MyBody;
import com.google.gson.Gson;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePassWordActivity extends BaseActivity {
	Context context;
	ImageView miv1, miv2;
	EditText med1, med2;
	String pass1, pass2;
	MyBody body;
	Gson gson = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pass_word);
		context = this;
		initView();
		initdata();
		initEvent();
	}

	private void initView() {
		miv1 = (ImageView) findViewById(R.id.back);
		miv2 = (ImageView) findViewById(R.id.gaimibut);
		med1 = (EditText) findViewById(R.id.password1);
		med2 = (EditText) findViewById(R.id.password2);

	}

	private void initdata() {

	}

	private void initEvent() {
		View.OnClickListener lis = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.back) {
					finish();
				} else if (v.getId() == R.id.gaimibut) {
					pass1 = med1.getText().toString();
					pass2 = med2.getText().toString();

					// Equality is checked before format, so two entries that differ report a
					// mismatch even if both are also malformed.
					if (pass1.equals(pass2)) {
						if (isPassWord(pass1)) {
							ChangePassAsyn task = new ChangePassAsyn();
							task.execute();
						} else {
							Toast.makeText(context, "密码格式不正确", 1000).show();
						}
					} else {
						Toast.makeText(context, "两次输入不一致", 1000).show();
					}
				}
			}
		};
		miv1.setOnClickListener(lis);
		miv2.setOnClickListener(lis);
	}

	public boolean isPassWord(String pass) {
		// Allows 8 to 20 ASCII letters or digits only. Example: "abc12345" passes, while "abc1234"
		// (7 characters) and "abc_12345" (underscore) fail.
		Pattern p = Pattern.compile("^[0-9a-zA-Z]{8,20}$");
		Matcher m = p.matcher(pass);
		return m.matches();
	}

	private class ChangePassAsyn extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// Runs in the background but reads pass1 as it was set by the click that started this
			// task.
			return httpApi.setUserPass(pass1);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty reply (HttpApi's answer when the network fails) is reported as a network
			// problem. Anything else is parsed, and only status 1 counts as success.
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(context, "网络异常", 1000).show();
			} else {
				body = gson.fromJson(result, MyBody.class);
				if (body.status == 1) {
					// 下次启动用新密码自动登录
					share.edit().putString("password", pass1).commit();
					Toast.makeText(context, "修改成功", 1000).show();
					finish();
				} else {
					Toast.makeText(context, "修改失败", 1000).show();
				}
			}
		}

	}
}
