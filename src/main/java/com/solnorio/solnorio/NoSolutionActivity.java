/*
 * Screen where the user types a text and submits it to the server through httpApi.setIssue. The
 * submit button is disabled while a background thread makes the call. The thread then posts the
 * raw reply to a main-thread Handler, which re-enables the button and parses the JSON. A status of
 * 1 clears the field and shows a thank-you dialog whose button closes the screen.
 */
package com.solnorio.solnorio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

public class NoSolutionActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_solution);
		initView();
	}
	@Override
	protected int getPageId() {
		// Stores the id in the inherited page_id field as well as returning it, so after any call
		// page_id holds 18.
		page_id=18;
		return page_id;
	}
	private EditText edit;
	private TextView finish;
	private void initView(){
		ImageView back=(ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoSolutionActivity.this.finish();
			}
		});
		edit=(EditText) findViewById(R.id.edit);
		finish=(TextView) findViewById(R.id.finish);
		finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field sends nothing, but whitespace-only text is not equal to "" and is
				// still sent.
				if(!edit.getText().toString().equals("")){
					// Disabling the button before the thread starts keeps a second tap from
					// sending a duplicate request; only the handler turns it back on.
					finish.setClickable(false);
					Thread t=new SetIssueThread();
					t.start();
				}
			}
		});
	}
	private class SetIssueThread extends Thread{
		@Override
		public void run() {
			String ss=httpApi.setIssue(edit.getText().toString());
			Log.v("SetIssueThread", ss);
			// The reply goes through the Handler because the views it touches may only be changed
			// on the main thread.
			Message msg=handler.obtainMessage(0);
			msg.obj=ss;
			handler.sendMessage(msg);
		}
	}
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				finish.setClickable(true);
				try {
					JSONObject jo=new JSONObject((String)msg.obj);
					if(jo.getInt("status")==1){
						edit.setText("");
						new AlertDialog.Builder(NoSolutionActivity.this)
						.setTitle("提交成功")
						.setMessage("感谢您耐心的等待~")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								NoSolutionActivity.this.finish();
							}
						}).show();
					}else{
						// Any other status only logs the server's msg and keeps the typed text, so
						// the user can tap again.
						Log.v("NoSolutionActivity", jo.getString("msg"));
					}
				} catch (Exception e) {
					// A reply that is not JSON or lacks status or msg ends here; the button was
					// already re-enabled above.
					e.printStackTrace();
				}
			}
		}
	};
}
