/*
 * Shows another user's profile. On creation it reads that user's id and nickname from the
 * launching intent, loads the profile in the background to fill the avatar, name, follow button
 * and nudge button, and shows the first of three tab fragments. Follow, unfollow and nudge taps
 * each start their own background task, and its reply, handled on the main thread, updates the
 * shared isfan flag and the button states. The three tabs share one content container: each
 * selection hides every added fragment, then shows the chosen one or creates it on first use.
 */
package com.solnorio.solnorio;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorio.entity.MyBody;
import com.solnorio.entity.UserInfo;
import com.solnorio.tab.YouTab1;
import com.solnorio.tab.YouTab2;
import com.solnorio.tab.YouTab3;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity{
	
	public static String UserID="0";
	
	
	private TextView tab0;private TextView tab1;private TextView tab2;private TextView mtv1;
	
	/**
	 * Index of the selected tab, 0 to 2. It starts at 0, so the first tab shows when the screen
	 * opens; any other value hides everything and shows nothing.
	 */
	private int type;
	
	/**
	 * Reused for every transaction: hideAll and choseFragment each begin and commit their own.
	 */
	private FragmentTransaction ft;
	private FragmentManager fm;
	
	/**
	 * Each tab fragment is created on its first selection and then kept, so switching back shows
	 * the same instance with its state.
	 */
	private YouTab1 fragment0;
	private YouTab2 fragment1;
	private YouTab3 fragment2;
	
	private TextView mtv2;
	
	Context context;
	
	private String otherid;
	private ImageView miv1;private ImageView miv2;private ImageView miv3;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * Filled only when the profile reply has status 1 and every expected key is present.
	 */
	private UserInfo userinfo;
	/**
	 * Last parsed reply of a nudge, follow or unfollow task; each reply overwrites it.
	 */
	private MyBody body;
	/**
	 * Whether the viewed user is already followed. It is set by the profile reply and changes only
	 * when a follow or unfollow reply reports status 1. It decides which of the two tasks a tap on
	 * mtv1 starts.
	 */
	private boolean isfan = false;
	
	private String name;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		context = this;
		
		// Views must be found first, because initData calls choseFragment, which recolours the tab
		// views.
		initfind();
		initData();
		initEvent();
	}
	
	private void initfind(){
		miv1 = (ImageView) findViewById(R.id.userinfoicon);
		miv2 = (ImageView) findViewById(R.id.userinfoback);
		miv3 = (ImageView) findViewById(R.id.cuitu);
		mtv1 = (TextView) findViewById(R.id.youinfoguanzhu);
		mtv2 = (TextView) findViewById(R.id.userinfoname);
		tab0 = (TextView) findViewById(R.id.userinfozhongzhi);
		tab1 = (TextView) findViewById(R.id.userinfoshouhuo);
		tab2 = (TextView) findViewById(R.id.userinfoxihuan);
	}
	
	private void initData(){
		options=new DisplayImageOptions.Builder()
		.showImageForEmptyUri( R.drawable.textpic )
		.resetViewBeforeLoading(true)
		.cacheInMemory(true) 
		.cacheOnDisc(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)						
		.displayer(new SimpleBitmapDisplayer())
		.build();
		
		Intent in = getIntent();
		// Both extras go into the fragments as they are built, so they are read before
		// choseFragment runs.
		otherid = in.getStringExtra("otherid");
		name = in.getStringExtra("nickname");
		UserAsyntask ua = new UserAsyntask();
		ua.execute();
		
		fm = getFragmentManager();
		choseFragment();
	}
	
	private void initEvent(){
		View.OnClickListener lis = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.youinfoguanzhu:
					// This stays unclickable until a follow or unfollow reply re-enables it in
					// onPostExecute. That keeps taps from starting overlapping requests. A guest is
					// sent to the login instead, and the button is usable again when they come back.
					mtv1.setClickable(false);
					if(MyApplication.isLogin){
						if(isfan){
							UnGuanZhuAsynTask uga = new UnGuanZhuAsynTask();
							uga.execute();
						}else{
							GuanZhuAsynTask ga = new GuanZhuAsynTask();
							ga.execute();
						}
					}else{
						mtv1.setClickable(true);
						Intent intent = new Intent(context, LoginActivity.class);
						startActivityForResult(intent, 4);
					}
					break;
				case R.id.cuitu:
					CuiTuAsyn ca = new CuiTuAsyn();
					ca.execute();
					break;
				case R.id.userinfozhongzhi:
					type=0;
					break;
				case R.id.userinfoshouhuo:
					type=1;
					break;
				case R.id.userinfoxihuan:
					type=2;
					break;
				case R.id.userinfoback:
					finish();
					break;
				}
				// Runs after every handled tap, not just tab taps, so follow, nudge and back taps
				// also hide and show the current tab again.
				choseFragment();
			}
		};
		tab0.setOnClickListener(lis);
		tab1.setOnClickListener(lis);
		tab2.setOnClickListener(lis);
		mtv1.setOnClickListener(lis);
		miv2.setOnClickListener(lis);
		miv3.setOnClickListener(lis);
	}
	
	
	
	/**
	 * Applies the choice in type. hideAll first gives every tab the dark background with white
	 * text, then the chosen tab is inverted. For example, type 1 on its first selection hides
	 * fragment0 and adds a new YouTab2 built with otherid.
	 */
	private void choseFragment() {
		hideAll();
		switch (type) {
		case 0:
			tab0.setBackgroundColor(Color.WHITE);
			tab0.setTextColor(0xff596b53);
			ft = fm.beginTransaction();
			// isAdded guards against a fragment object that exists but is not attached; in that
			// case a new instance replaces it.
			if (fragment0 != null && fragment0.isAdded()) {
				ft.show(fragment0);
			} else {
				fragment0 = new YouTab1(name,otherid);
				ft.add(R.id.youinfocontent, fragment0);
			}
			ft.commit();
			break;
		case 1:
			tab1.setBackgroundColor(Color.WHITE);
			tab1.setTextColor(0xff596b53);
			ft = fm.beginTransaction();
			if (fragment1 != null && fragment1.isAdded()) {
				ft.show(fragment1);
			} else {
				fragment1 = new YouTab2(otherid);
				ft.add(R.id.youinfocontent, fragment1);
			}
			ft.commit();
			break;
		case 2:
			tab2.setBackgroundColor(Color.WHITE);
			tab2.setTextColor(0xff596b53);
			ft = fm.beginTransaction();
			if (fragment2 != null && fragment2.isAdded()) {
				ft.show(fragment2);
			} else {
				fragment2 = new YouTab3(otherid);
				ft.add(R.id.youinfocontent, fragment2);
			}
			ft.commit();
			break;
		}

	}
	
	/**
	 * Commits its own hide transaction before choseFragment begins the show or add, so the two
	 * happen as separate commits.
	 */
	private void hideAll() {
		ft = fm.beginTransaction();
		if (fragment0 != null && fragment0.isAdded()) {
			ft.hide(fragment0);
		}
		if (fragment1 != null && fragment1.isAdded()) {
			ft.hide(fragment1);
		}
		if (fragment2 != null && fragment2.isAdded()) {
			ft.hide(fragment2);
		}
		ft.commit();
		tab0.setBackgroundColor(0xff596b53);
		tab0.setTextColor(Color.WHITE);
		tab1.setBackgroundColor(0xff596b53);
		tab1.setTextColor(Color.WHITE);
		tab2.setBackgroundColor(0xff596b53);
		tab2.setTextColor(Color.WHITE);
	}
	
	
	
	private class CuiTuAsyn extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			// A null or empty reply leaves the nudge button as it was.
			return httpApi.setUserRemind(otherid);
		}
		
		@Override
		protected void onPostExecute(String s) {
			Gson gson = new Gson();
			if(s!=null && !s.equals("")){
				body = gson.fromJson(s, MyBody.class);
				// On status 1 the nudge button is disabled and shows the used image. This is the
				// same state the profile load sets when is_reminds is 1.
				if(body.status == 1){
					Toast.makeText(context, "每天只能催TA一次哦！", 1000).show();
					miv3.setEnabled(false);
					miv3.setImageResource(R.drawable.cuiyes);
				}else{
					Toast.makeText(context, "失败", 1000).show();
				}
			}
		}
	}
	
	private class GuanZhuAsynTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			return httpApi.setUserFans(otherid);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Re-enabled before the reply is checked, so after an empty or failed reply the user
			// can tap again, while the label and isfan stay unchanged.
			mtv1.setClickable(true);
			if(result!=null && !result.equals("") ){
				Gson gson = new Gson();
				body = gson.fromJson(result, MyBody.class);
				if(body.status == 1){
					mtv1.setText("取消关注");
					isfan = true;
				}
			}
		}
	}
	
	private class UnGuanZhuAsynTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			return httpApi.delUserFans(otherid);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Mirrors the follow task: only status 1 restores the follow label and clears isfan.
			mtv1.setClickable(true);
			if(result!=null && !result.equals("") ){
				Gson gson = new Gson();
				body = gson.fromJson(result, MyBody.class);
				if(body.status == 1){
					mtv1.setText("关注");
					isfan = false;
				}
			}
		}
	}
	
	private class UserAsyntask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			return httpApi.getUserData(otherid);
		}
		@Override
		protected void onPostExecute(String s) {
			Log.d("userinfo", s);
			if(s != null && !s.equals("")){
				try {
					JSONObject jo = new JSONObject(s);
					if(jo.getInt("status")==1){
						// The data member is read as a string and parsed again as its own object.
						// A missing key in either object throws JSONException, which is caught
						// below, so none of the views change.
						JSONObject info = new JSONObject(jo.getString("data"));
						Log.d("data", jo.getString("data"));
						userinfo = new UserInfo();
						userinfo.nickname = info.getString("nickname");
						userinfo.face = info.getString("face");
						userinfo.sex = info.getInt("sex");
						userinfo.birthday = info.getLong("birthday");
						userinfo.points = info.getString("points");
						userinfo.is_fans = info.getInt("is_fans");
						userinfo.is_reminds = info.getInt("is_reminds");
						// Only is_fans equal to 1 counts as followed. Otherwise the button keeps
						// its current label.
						if(userinfo.is_fans == 1){
							isfan = true;
							mtv1.setText("取消关注");
						}else{
							isfan = false;
						}
						
						Log.d("userinfo.is_reminds", userinfo.is_reminds+"?");
						// is_reminds equal to 1 means a nudge was already sent, so the button
						// starts disabled. Otherwise it shows the unused image and stays enabled.
						if(userinfo.is_reminds == 1){
							miv3.setImageResource(R.drawable.cuiyes);
							miv3.setEnabled(false);
						}else{
							miv3.setImageResource(R.drawable.cuino);
						}
						
						
						// An empty face value shows the textpic drawable, set through
						// showImageForEmptyUri in options.
						imageLoader.displayImage(userinfo.face, miv1, options);
						mtv2.setText(userinfo.nickname);
					}else{
						Log.d("tag",jo.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
