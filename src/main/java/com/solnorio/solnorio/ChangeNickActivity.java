/*
 * Changes the user's nickname in two server steps: FindNickAsyn asks checkUser about the new name,
 * and only when the status is 0 does it start CunAsynTask to save it. The save button copies the
 * field into newnick, which both tasks read later. The back button finishes the screen, and the
 * delete button clears the field.
 */
package com.solnorio.solnorio;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorio.entity.MyBody;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeNickActivity extends BaseActivity {
	Context context;
	ImageView back, del;
	TextView cun;
	EditText ed;
	MyBody body;
	String nick, newnick;
	Gson gson = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_info);
		context = this;
		initfind();
		initdata();
		initevent();
	}

	private void initfind() {
		back = (ImageView) findViewById(R.id.back);
		del = (ImageView) findViewById(R.id.del);
		cun = (TextView) findViewById(R.id.nickcun);
		ed = (EditText) findViewById(R.id.nickeditx);
	}

	private void initdata() {
		// The field starts with the nickname passed by the caller under "nick".
		nick = getIntent().getStringExtra("nick");
		ed.setText(nick);

	}

	private void initevent() {
		View.OnClickListener lis = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.back:
					finish();
					break;
				case R.id.nickcun:
					// The text is sent as typed, without trimming.
					newnick = ed.getText().toString();
					FindNickAsyn task = new FindNickAsyn();
					task.execute();

					break;
				case R.id.del:
					ed.setText("");
					break;
				}
			}
		};
		back.setOnClickListener(lis);
		cun.setOnClickListener(lis);
		del.setOnClickListener(lis);
	}

	/**
	 * Second step of saving: stores newnick and returns result code 200 with no data. An empty
	 * reply (the network failed) shows nothing.
	 */
	private class CunAsynTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			return httpApi.setUserNick(newnick);
		}

		@Override
		protected void onPostExecute(String result) {
			// body is replaced by the parsed reply only when a reply arrived.
			body = new MyBody();

			if (!TextUtils.isEmpty(result)) {
				body = gson.fromJson(result, MyBody.class);
				if (body.status == 1) {
					// 其它页面按保存的昵称认出自己的评论
					share.edit().putString("nickname", newnick).commit();

					// Result code 200 with no data; the caller has to reread the nickname itself.
					setResult(200);
					finish();
				} else {
					Toast.makeText(context, "设置失败", 1000).show();
				}
			}
		}

	}

	private class FindNickAsyn extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			return httpApi.checkUser("", newnick);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null && !result.equals("")) {
				try {
					JSONObject o = new JSONObject(result);
					// Only status 0 leads to saving; any other status is shown as a name already
					// in use, and a reply that is not JSON is only logged.
					if (o.getInt("status") == 0) {
						CunAsynTask task = new CunAsynTask();
						task.execute();
					} else {
						Toast.makeText(context, "该昵称已存在", 1000).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
