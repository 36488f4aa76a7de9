/*
 * Resets a forgotten password through an SMS verification code. The get-code button checks the
 * phone number, starts a 60-second countdown on itself and requests the SMS through SendMsgAsyn.
 * The submit button runs FindUserAsyn to check the account. If the status is not 0 and the
 * password passes isPassWord, it chains FindPassAsyn to send the phone number, new password and
 * code. A status of 1 from that request closes the screen. Each task reads the shared fields
 * phonenum, pass and yan, which every click refreshes.
 */
package com.solnorio.solnorio;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solnorio.entity.MyBody;
import com.google.gson.Gson;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPassWordActivity extends BaseActivity{
	ImageView miv1;
	EditText med1,med2,med3;
	Button mbt1,mbt2;
	LinearLayout haveuser;
	Context context;
	MyBody body;
	Gson gson=new Gson();
	/**
	 * Snapshot of the three inputs, refreshed on each click and read later by the background
	 * tasks.
	 */
	String phonenum=null;
	String pass;
	String yan;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pass_word);
		context=this;
		initView();
		initdata();
		initEvent();
	}

	private void initView(){
		miv1=(ImageView)findViewById(R.id.back);
		med1=(EditText)findViewById(R.id.phonenum);
		med2=(EditText)findViewById(R.id.yanzheng);
		med3=(EditText)findViewById(R.id.password);
		mbt1=(Button)findViewById(R.id.getyanzheng);
		mbt2=(Button)findViewById(R.id.tijiao);
		haveuser=(LinearLayout)findViewById(R.id.haveuser);
	}
	
	private void initdata(){
		
	}
	
	private void initEvent(){
		View.OnClickListener lis=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The inputs are read before the switch, so even the back button refreshes them.
				phonenum=med1.getText().toString();
				yan=med2.getText().toString();
				pass=med3.getText().toString();
				switch (v.getId()) {
					case R.id.back:
						finish();
						break;
					case R.id.getyanzheng:
						// An invalid number only shows a toast; no request and no countdown start.
						if(isMobileNO(phonenum)){
							resetTime();
							SendMsgAsyn task1=new SendMsgAsyn();
							task1.execute();
						}else{
							Toast.makeText(FindPassWordActivity.this.context, "请输入正确的手机号", 1000).show();
						}
						break;
					// Submitting does no local check of the phone number or code; the server
					// account check comes first.
					case R.id.tijiao:
						FindUserAsyn task=new FindUserAsyn();
						task.execute();
						break;
					default:
						break;
				}
			}
		};
		miv1.setOnClickListener(lis);
		mbt1.setOnClickListener(lis);
		mbt2.setOnClickListener(lis);
	}
	
	public  boolean isMobileNO(String mobiles){   
        // The whole string must match: a three-digit prefix from the listed sets, then exactly 8
        // digits. For example, "13812345678" matches as "138" followed by "12345678".
        Pattern p = Pattern.compile("^((1[3,5,8][0-9])|(14[5,7])|(17[0,6,7,8]))\\d{8}$");  
        Matcher m = p.matcher(mobiles);   
        return m.matches();   
    }  
	
	public  boolean isPassWord(String pass){   
        // 8 to 20 ASCII letters or digits. "abc12345" passes at exactly 8 characters; "abc 1234"
        // fails because of the space.
        Pattern p = Pattern.compile("^[0-9a-zA-Z]{8,20}$");  
        Matcher m = p.matcher(pass);   
         return m.matches();   
    } 
	
	/**
	 * 两次验证码事件
	 */
	private int time;
	/**
	 * An empty handler, used only to schedule the countdown runnable on the main thread.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
		};
	};
	private long TIME=1000L;
	/**
	 * Each tick decrements time and reschedules itself one second later while time is positive.
	 * Starting from 60, the button shows 59, 58 and so on. The tick that reaches 0 re-enables the
	 * button about 60 seconds after resetTime.
	 */
	private Runnable run=new Runnable() {
		
		@Override
		public void run() {
			time--;
			if(time>0){
				handler.postDelayed(this, TIME);
				mbt1.setText(time+"秒后重新发送");
			}else {
				mbt1.setBackgroundResource(R.drawable.getyanbutstyle);
				mbt1.setText("重新发送");
				mbt1.setClickable(true);
			}
		}
	};
	/**
	 * Makes the button unclickable first, so repeated taps cannot start overlapping countdowns.
	 */
	private void resetTime(){
		mbt1.setBackgroundResource(R.drawable.getyanbutstyleno);
		mbt1.setClickable(false);
		time=60;
		mbt1.setText(time+"秒后重新发送");
		handler.postDelayed(run, TIME);
	}
	
	/**
	 * 发送验证码请求
	 */
	private class SendMsgAsyn extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... params) {
			return httpApi.sendSMS(phonenum,"2");
		}

		@Override
		protected void onPostExecute(final String result) {
			Log.d("yanzheng", result);
			// An empty result is ignored, and a non-1 status is only logged, so the user sees no
			// error.
			if(!TextUtils.isEmpty(result)){
				body=gson.fromJson(result, MyBody.class);
				if(!(body.status==1)){
					Log.d("tag", body.msg);
				}
			}
		}
	}
	
	/**
	 * 检查用户是否存在
	 */
	private class FindUserAsyn extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			return httpApi.checkUser(phonenum, "");
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(result!=null&&!result.equals("")){
				try {
					JSONObject jo=new JSONObject(result);
					// Status 0 shows the haveuser panel and stops. Any other status hides it and
					// continues only if the password format is valid.
					if(jo.getInt("status")==0){
						haveuser.setVisibility(View.VISIBLE);
					}else{
						haveuser.setVisibility(View.GONE);
						if(isPassWord(pass)){
							FindPassAsyn task=new FindPassAsyn();
							task.execute();	
						}else{
							Toast.makeText(context, "密码格式不正确", 1000).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 发送完成密码请求
	 */
	private class FindPassAsyn extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
				// The activity itself is passed as the context argument.
				return httpApi.resetPass(phonenum, pass, yan,FindPassWordActivity.this);
		}
		@Override
		protected void onPostExecute(String result) {
			if(result!=null&&!result.equals("")){
				try {
					JSONObject jo=new JSONObject(result);
					// A null or empty result does nothing, and a JSON error is only printed.
					if(jo.getInt("status")==1){
						Toast.makeText(context, "设置成功", 1000).show();
						finish();
					}else{
						Toast.makeText(context, "设置失败，请重试！", 1000).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
