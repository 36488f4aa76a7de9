/*
 * Acts as the launch screen and decides where the app starts. It registers push and shows a cached
 * splash image or the bundled default. GetLandingThread meanwhile downloads a newer splash image
 * for later launches. On the first run it opens PortraitActivity; after that it enters as a guest
 * when the stored userID is "0". Otherwise LoginThread logs in with the stored mobile and
 * password, and handler sets MyApplication.isLogin and UserID. It then opens ShouYeActivity if a
 * nickname is stored, or RegistActivity1 if not. onActivityResult moves on to ShouYeActivity or
 * finishes, depending on request and result codes.
 */
package com.solnorio.solnorio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.solnorio.tools.HttpApi;
import com.solnorio.tools.MyTools;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.json.JSONObject;

public class FirstActivity extends Activity {
	/**
	 * The "saveInfo" preferences hold isFirst, userID, mobile, password, nickname and
	 * imageVersion, all read or written here.
	 */
	protected SharedPreferences share;
	protected HttpApi httpApi;
	/**
	 * The decoded cached splash image; the reference is dropped before leaving this screen.
	 */
	private Bitmap bm=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.portrait_page);
		registerPush();
		MyApplication.notDestory=true;
		share=getSharedPreferences("saveInfo", Context.MODE_PRIVATE);
		httpApi=new HttpApi();
		initView();
		if(share.getBoolean("isFirst", true)){
			MyApplication.isLogin=false;
			if(bm != null && !bm.isRecycled()){
				bm = null;
			}
			Intent intent=new Intent(FirstActivity.this,PortraitActivity.class);
			startActivityForResult(intent,0);
		}else{
			login();
		}
	}
	
	/**
	 * 注册推送消息
	 */
	private void registerPush(){
		PushAgent mPushAgent=PushAgent.getInstance(this);
		mPushAgent.setNoDisturbMode(0,0, 0, 0);
		mPushAgent.setMuteDurationSeconds(10);
		mPushAgent.setNotificaitonOnForeground(false);
		mPushAgent.onAppStart();
		mPushAgent.enable();
	}
	
	private void initView(){
		ImageView image=(ImageView) findViewById(R.id.image);
		// Uses the same directory and file name that GetLandingThread writes to. An image
		// downloaded during one launch is therefore shown on a later one.
		File dir=StorageUtils.getOwnCacheDirectory(getApplicationContext(), "solnorio");
		File f=new File(dir,"portrait.jpg");
		if(f.exists()){
			bm=BitmapFactory.decodeFile(f.getAbsolutePath());
			image.setImageBitmap(bm);
		}else{
			image.setImageResource(R.drawable.portrait);
		}
		// The download runs alongside login and navigation and never touches the UI.
		new GetLandingThread().start();
	}
	
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				String result=(String)msg.obj;
				// Navigation normally waits 1 second. A response that cannot be parsed shows the
				// timeout toast and sets the delay to 0.
				long delay=1000;
				try {
					JSONObject jo=new JSONObject(result);
					if(jo.getInt("status")==1){
						MyApplication.isLogin=true;
					}else{
						Log.v("FirstActivity", jo.getString("msg"));
						// A failed login falls back to the guest id "0".
						MyApplication.UserID="0";
						MyApplication.isLogin=false;
						Toast.makeText(FirstActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					MyApplication.UserID="0";
					MyApplication.isLogin=false;
					Toast.makeText(FirstActivity.this, "登录超时，网络不给力", Toast.LENGTH_SHORT).show();
					delay=0;
					e.printStackTrace();
				}
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if(bm != null && !bm.isRecycled()){
							bm = null;
						}
						String nickname=share.getString("nickname", "");
						// A non-empty stored nickname goes home with request code 1; otherwise
						// registration opens with request code 2.
						if(!nickname.equals("")&&nickname!=null){
							Intent intent=new Intent(FirstActivity.this,ShouYeActivity.class);
							startActivityForResult(intent,1);
						}else{
							Intent intent=new Intent(FirstActivity.this,RegistActivity1.class);
							startActivityForResult(intent,2);
						}
					};
				}, delay);
			}
		};
	};
	
	private void login(){
		// Defaults to "0" when no id is stored, which takes the guest path below.
		MyApplication.UserID=share.getString("userID", "0");
		//游客登录
		if(MyApplication.UserID.equals("0")){
			MyApplication.isLogin=false;
			// The guest path skips the network and opens home after the same 1-second splash
			// delay.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if(bm != null && !bm.isRecycled()){
						bm = null;
					}
					Intent intent=new Intent(FirstActivity.this,ShouYeActivity.class);
					startActivityForResult(intent,1);
				}
			}, 1000);
		}else{
			new LoginThread().start();
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 comes back from PortraitActivity with any result code. It clears isFirst, so
		// that screen appears only once, then opens home.
		if(requestCode==0){
			SharedPreferences.Editor e=share.edit();
			e.putBoolean("isFirst", false);
			e.commit();
			Intent intent=new Intent(FirstActivity.this,ShouYeActivity.class);
			startActivityForResult(intent,1);
		}else if(requestCode==1&&resultCode==11){
			finish();
		}else if(requestCode==2&&resultCode==200){
			Intent intent=new Intent(FirstActivity.this,ShouYeActivity.class);
			startActivityForResult(intent,1);
		}else if(requestCode==2&&resultCode==100){
			finish();
		}
	}
	
	/**
	 * 登录线程
	 */
	private class LoginThread extends Thread{
		@Override
		public void run() {
			// Missing credentials are sent as empty strings.
			String login_result=httpApi.login(share.getString("mobile", ""), share.getString("password", ""),FirstActivity.this);
			Log.v("Login", login_result);
			Message msg=handler.obtainMessage(0);
			msg.obj=login_result;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 获取启动页图像的信息
	 */
	private class GetLandingThread extends Thread{
		@Override
		public void run() {
			String ss=httpApi.getLanding();
			Log.v("getLanding", ss);
			try {
				JSONObject jo=new JSONObject(ss);
				if(jo.getInt("status")==1){
					JSONObject data=jo.getJSONObject("data");
					String url=data.getString("image");
					String version=data.getString("version");
					// Downloads only when the server's version string differs from the stored one.
					// The version is saved after the file is written, so an exception before the
					// commit leaves the old version and the download is retried on a later launch.
					if(!share.getString("imageVersion", "").equals(version)){
						byte[] b=MyTools.readInputStream(new URL(url).openStream());
						Bitmap bitmap=BitmapFactory.decodeByteArray(b, 0, b.length);
						File dir=StorageUtils.getOwnCacheDirectory(getApplicationContext(), "solnorio");
						File f=new File(dir,"portrait.jpg");
						FileOutputStream out=new FileOutputStream(f);
						// Re-encodes the image as JPEG at quality 100, whatever the source format.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();
						if(bitmap!=null&&!bitmap.isRecycled()){
							bitmap=null;
						}
						SharedPreferences.Editor e=share.edit();
						e.putString("imageVersion", version);
						e.commit();
					}
				}else {
					Log.v("FirstActivity", jo.getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
