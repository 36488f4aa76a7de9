/*
 * Screen for entering a code, laid out in proportion to the screen size. A tap on push with
 * non-empty text sends it through httpApi.setUserRecommend on a background thread, and the reply
 * goes to handler on the UI thread. Status 1 closes the screen; any other status shows the
 * server's "msg" in tishi.
 */
package com.solnorio.solnorio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnorio.tools.MyTools;

import org.json.JSONObject;

public class TuijianmaActivity extends BaseActivity{

	private LinearLayout linear;
	private EditText edit;
	private TextView tishi;
	private ImageView push;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuijianma);
		
		initView();
	}
	
	private void initView() {
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		linear = (LinearLayout) findViewById(R.id.linearlayout);
		edit = (EditText) findViewById(R.id.edit);
		tishi = (TextView) findViewById(R.id.tishi);
		push = (ImageView) findViewById(R.id.push);
		
		// Sizes are fractions of the screen; on a 1080x1920 screen the block sits 595 px down, the
		// field is 658 px wide, and the button is 615x115 px with a 134 px top margin.
		int screenWidth = MyTools.getScreenWidth(this);
		int screenHeight = MyTools.getScreenHeight(this);
		
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.topMargin = (int)(screenHeight*0.31);
		rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		linear.setLayoutParams(rp);
		
		edit.setLayoutParams(new LinearLayout.LayoutParams((int)(screenWidth*0.61),
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(screenWidth*0.57), (int)(screenHeight*0.06));
		lp.topMargin = (int)(screenHeight*0.07);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		push.setLayoutParams(lp);
		
		push.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Empty input sends nothing; otherwise the button stays disabled until handler
				// receives the reply, so repeated taps cannot send twice.
				if(!edit.getText().toString().equals("")){
					push.setClickable(false);
					new SetUserRecommendThread().start();
				}
			}
		});
	}
	
	private class SetUserRecommendThread extends Thread{
		public void run() {
			// Reads the field from this background thread and posts the raw reply as message 0.
			String ss = httpApi.setUserRecommend(edit.getText().toString());
			Log.v("SetUserRecommendThread", ss);
			Message msg = handler.obtainMessage(0);
			msg.obj = ss;
			handler.sendMessage(msg);
		}
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what==0){
				// Re-enabled before parsing, so a reply that fails to parse still leaves the
				// button usable.
				push.setClickable(true);
				JSONObject jo;
				try {
					jo = new JSONObject((String)msg.obj);
					if(jo.getInt("status")==1){
						finish();
					}
					else{
						tishi.setText(jo.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
}
