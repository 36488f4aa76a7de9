/*
 * Logs a user in with phone and password, or sends them to registration or password recovery. The
 * login button starts LoginAsynTask, which passes the two fields to httpApi.login in the
 * background. On status 1 it saves phone, password, user ID and nickname to share, marks
 * MyApplication as logged in, and returns result 200. Registration starts with request code 0, and
 * its result 100 or 200 is passed on to this activity's caller.
 */
package com.solnorio.solnorio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	private EditText med1, med2;
	private Button mbt1, mbt2;
	private TextView mtv1;
	private ImageView miv;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		context = this;
		initfind();
		initData();
		initEvent();
	}

	private void initfind() {
		med1 = (EditText) findViewById(R.id.userphone);
		med2 = (EditText) findViewById(R.id.userpassword);
		mbt1 = (Button) findViewById(R.id.loginbutton);
		mbt2 = (Button) findViewById(R.id.regist);
		mtv1 = (TextView) findViewById(R.id.forget);
		miv=(ImageView) findViewById(R.id.back);
	}

	private void initData() {

	}

	private void initEvent() {
		// One listener serves all four views and picks the action by view id.
		View.OnClickListener lis = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.loginbutton) {
					LoginAsynTask task = new LoginAsynTask();
					task.execute();
				} else if (v.getId() == R.id.regist) {
					Intent intent = new Intent(context, RegistActivity.class);
					startActivityForResult(intent, 0);
				} else if (v.getId() == R.id.forget) {
					Intent intent = new Intent(context,
							FindPassWordActivity.class);
					startActivity(intent);
				}else if(v.getId()==R.id.back){
					finish();
				}
			}
		};
		mtv1.setOnClickListener(lis);
		mbt1.setOnClickListener(lis);
		mbt2.setOnClickListener(lis);
		miv.setOnClickListener(lis);
	}
	@Override
	public void onBackPressed() {
		// Closes without calling setResult, so the caller gets the default RESULT_CANCELED.
		finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0, the registration screen, is handled; any other result code leaves
		// this screen open.
		if (requestCode == 0 && resultCode == 100) {
			// 注册页面返回的结果
			setResult(100);
			finish();
		} else if (requestCode == 0 && resultCode == 200) {
			// 注册页面返回的结果
			setResult(200);
			finish();
		}
	}

	private class LoginAsynTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// The field text is read on the background thread when the task runs, not when the
			// button was pressed.
			return httpApi.login(med1.getText().toString(), med2.getText()
					.toString(), LoginActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A response that is not valid JSON is caught below and only logged, so the screen
				// stays as it was.
				JSONObject jo = new JSONObject(result);
				if (jo.getInt("status") == 1) {
					JSONObject data = jo.getJSONObject("data");
					SharedPreferences.Editor editor = share.edit();
					editor.putString("mobile", med1.getText().toString());
					editor.putString("password", med2.getText().toString());
					// The user ID is set on the global field before the preferences are written,
					// so it is usable at once.
					MyApplication.UserID = data.getString("userID");
					editor.putString("userID", MyApplication.UserID);
					editor.putString("nickname", data.getString("nickname"));
					editor.commit();
					MyApplication.isLogin = true;
					setResult(200);
					finish();
				} else {
					// On any status other than 1, the server's msg text is shown.
					Toast.makeText(context, jo.getString("msg"),
							1000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
