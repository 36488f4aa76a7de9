/*
 * Sends the text typed into the EditText to the server as an issue. Tapping submit copies the text
 * into jianyi and starts SetJianYiAsyn, which posts it through httpApi.setIssue in the background.
 * A response with status 1 shows a success toast and closes the screen, and any other status shows
 * a failure toast. A null or empty response shows nothing.
 */
package com.solnorio.solnorio;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorio.entity.MyBody;
import com.google.gson.Gson;

/**
 * 我的问题
 */
public class MyJianYiActivity extends BaseActivity {

	ImageView miv;
	TextView mtv;
	//EditText
	EditText ed;
	/**
	 * Set on the main thread before each task starts, then read by doInBackground.
	 */
	String jianyi=null;
	Gson gson = new Gson();
	private MyBody body ;
	Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_jian_yi);
		context =  this;
		initfind();
		initData();
		initEvent();
	}
	@Override
	protected int getPageId() {
		// Stores 44 in the inherited page_id field as well as returning it.
		page_id = 44;
		return page_id;
	}
	private void initfind() {
		miv = (ImageView) findViewById(R.id.jianyiback);
		ed = (EditText) findViewById(R.id.yijiantext);
		mtv = (TextView) findViewById(R.id.jianyitijiao);
	}

	private void initData() {
	}

	private void initEvent() {

		View.OnClickListener lis = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.jianyiback:
					MyJianYiActivity.this.finish();
					break;
				case R.id.jianyitijiao:
					// The text is read at tap time, and each tap starts a new task, so repeated
					// taps send it again.
					jianyi = ed.getText().toString();
					SetJianYiAsyn task =  new SetJianYiAsyn();
					task.execute();
					
				default:
					break;
				}
			}
		};
		miv.setOnClickListener(lis);
		mtv.setOnClickListener(lis);
		
	}
	
	//发送问题
	private class SetJianYiAsyn extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			return httpApi.setIssue(jianyi);
		}
		@Override
		protected void onPostExecute(String result) {
			// A null or empty result skips both toasts and leaves the screen open.
			if (result != null && !result.equals("")) {
				body = gson.fromJson(result, MyBody.class);
				if(body.status ==1){
					Toast.makeText(context, "提交成功", 1000).show();
					MyJianYiActivity.this.finish();
				}else{
					Toast.makeText(context, "遇到问题，没成功", 1000).show();
				}
			}
			
		}
		
	}
}
