/*
 * Shows the users who have sent the current user a watering reminder. GetRemindsThread fetches the
 * reminder list off the main thread and posts the raw JSON to handler with what 0. The handler
 * parses each entry into a string map, appends it to list and notifies the adapter. CuituAdatper
 * renders each map as a nickname and an avatar, and tapping an avatar opens UserInfoActivity for
 * that user. list is written only by the handler and read only by the adapter, so both run on the
 * main thread.
 */
package com.solnorio.solnorio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//催土（提醒浇水就相当于是催土）
public class CuituActivity extends BaseActivity{
	
	private ListView lv;
	/**
	 * Backing rows for the adapter; each map holds user_id, nickname, face and created as strings.
	 */
	private List<Map<String,String>> list;
	Context context;
	private CuituAdatper adapter;
	private ImageLoader imageLoader=ImageLoader.getInstance();
	private DisplayImageOptions options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cuitu);
		context=this;
		// resetViewBeforeLoading clears a recycled row's avatar before the new one loads. RGB_565
		// stores two bytes per pixel, half the memory of ARGB_8888.
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).
				cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
		initView();
	}
	
	@Override
	protected int getPageId() {
		// Sets the inherited page_id as a side effect as well as returning it.
		page_id = 6;
		return page_id;
	}

	private void initView(){
		((ImageView)findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv=(ListView) findViewById(R.id.list);
		
		// The list and the adapter must exist before the thread starts, because the handler fills
		// one and notifies the other.
		list=new ArrayList<Map<String,String>>();
		adapter=new CuituAdatper();
		lv.setAdapter(adapter);
		new GetRemindsThread().start();
	}
	
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg){
			if(msg.what==0){
				try {
					JSONObject jo=new JSONObject((String)msg.obj);
					// getString throws if an entry lacks any of the four keys. That ends the loop
					// before notifyDataSetChanged, and the catch below only prints the error.
					if(jo.getInt("status")==1){
						JSONArray ja=jo.getJSONArray("data");
						for(int i=0;i<ja.length();i++){
							JSONObject o=ja.getJSONObject(i);
							Map<String,String> map=new HashMap<String, String>();
							map.put("user_id", o.getString("user_id"));
							map.put("nickname", o.getString("nickname"));
							map.put("face", o.getString("face"));
							map.put("created", o.getString("created"));
							list.add(map);
						}
						adapter.notifyDataSetChanged();
					}else {
						Log.v("CuituActivity", jo.getString("msg"));
						list.clear();
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private class CuituAdatper extends BaseAdapter{

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// View-holder pattern: the lookups are cached in the row's tag, so recycled rows skip
			// findViewById.
			ViewHold hold=new ViewHold();
			if(convertView==null){
				convertView=LayoutInflater.from(CuituActivity.this).inflate(R.layout.view_listitem_cuitu, null);
				hold.nick=(TextView) convertView.findViewById(R.id.nick);
				hold.head=(ImageView) convertView.findViewById(R.id.head);
				convertView.setTag(hold);
			}else {
				hold=(ViewHold) convertView.getTag();
			}
			Map<String,String> map=list.get(position);
			// An empty face URL skips loading the avatar.
			if(!map.get("face").equals("")){
				imageLoader.displayImage(map.get("face"), hold.head, options);
			}
			hold.nick.getPaint().setFakeBoldText(true);
			hold.nick.setText(map.get("nickname"));
			// The click listener reads the row index back from this tag, so it opens whichever row
			// the avatar currently shows.
			hold.head.setTag(position);
			hold.head.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int position=(Integer)v.getTag();
					Map<String,String> map=list.get(position);
					Intent intent=new Intent(CuituActivity.this,UserInfoActivity.class);
					intent.putExtra("otherid", map.get("user_id"));
					intent.putExtra("nickname", map.get("nickname"));
					startActivity(intent);
				};
			});
			return convertView;
		}
		
	}
	
	private class ViewHold{
		TextView nick;
		ImageView head;
	}
	
	private class GetRemindsThread extends Thread{
		@Override
		public void run() {
			// The network call runs here, off the main thread. Parsing and UI work happen in
			// handler once the message arrives.
			String ss=httpApi.getReminds();
			Log.v("getReminds()", ss);
			Message msg=handler.obtainMessage(0);
			msg.obj=ss;
			handler.sendMessage(msg);
		}
	}
}
