/*
 * Recommended-users screen. A task fetches recommendations, fills the shared list from the JSON
 * data array with every entry marked as not followed, and redraws the adapter. Each row has a
 * button whose label and listener depend on the entry's isFocus flag. Tapping disables the button
 * and starts a follow or unfollow task for the row index stored in its tag. A successful follow
 * reloads the whole list, while other outcomes only re-bind the rows, which makes the buttons
 * clickable again.
 */
package com.solnorio.solnorio;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorio.entity.MyBody;
import com.solnorio.entity.YouJian;
import com.solnorio.tools.MyTools;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendActivity extends BaseActivity{
	private ListView lv;
	private RecommendAdatper adapter;
	private List<YouJian> list=new ArrayList<YouJian>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend);
		// showImageForEmptyUri puts the textpic drawable in place of a user's face when its URI is
		// empty.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.textpic) 
				.resetViewBeforeLoading(true) 
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer())
				.build();
		initView();
	}
	private DisplayImageOptions options;
	private ImageLoader imageLoader=ImageLoader.getInstance();
	private void initView(){
		ImageView back=(ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv=(ListView) findViewById(R.id.list);
		adapter=new RecommendAdatper();
		lv.setAdapter(adapter);
		GetTuiJianAsyn task=new GetTuiJianAsyn();
		task.execute();
		// This dialog, and the one opened for a follow that succeeds, is closed in
		// GetTuiJianAsyn.onPostExecute.
		showProgress("", "正在加载");
	}
	private class GetTuiJianAsyn extends AsyncTask<String,String,String>{
		@Override
		protected String doInBackground(String... params) {
			return httpApi.getRecommends();
		}
		@Override
		protected void onPostExecute(String result) {
			hideProgress();
			Log.v("getRecommends()",result);
			// Entries are cleared before parsing, so a status other than 1 or a JSON error leaves
			// the list empty and the toast below is shown.
			list.clear();
			try {
				JSONObject obj=new JSONObject(result);
				if(obj.getInt("status")==1){
					JSONArray data=obj.getJSONArray("data");
					for(int i=0;i<data.length();i++){
						YouJian jian=new YouJian();
						JSONObject o=data.getJSONObject(i);
						jian.user_id=o.getString("user_id");
						jian.nickname=o.getString("nickname");
						jian.face=o.getString("face");
						jian.started=o.getLong("started");
						jian.name=o.getString("name");
						jian.alias=o.getString("alias");
						// Every fetched entry starts as not followed, so after a reload each row
						// shows the follow label.
						jian.isFocus=false;
						list.add(jian);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(list.size()==0){
				Toast.makeText(RecommendActivity.this, "暂时没有推荐的园友", 1000).show();
			}
			// The adapter is redrawn even when the list is empty, so rows from an earlier load
			// disappear.
			adapter.notifyDataSetChanged();
		}
	}
	private class RecommendAdatper extends BaseAdapter{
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
			return 0;
		}
		ViewHold hold;
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			hold=new ViewHold();
			if(convertView==null){
				convertView=LayoutInflater.from(RecommendActivity.this).inflate(R.layout.view_listitem_recommend, null);
				hold.nick=(TextView) convertView.findViewById(R.id.nick);
				hold.text=(TextView) convertView.findViewById(R.id.text);
				hold.guangzhu=(TextView) convertView.findViewById(R.id.guangzhu);
				hold.head=(ImageView) convertView.findViewById(R.id.head);
				convertView.setTag(hold);
			}else{
				hold=(ViewHold) convertView.getTag();
			}
			YouJian jian=list.get(position);
			TextPaint tp=hold.nick.getPaint();
			tp.setFakeBoldText(true);
			imageLoader.displayImage(jian.face, hold.head, options);
			hold.nick.setText(jian.nickname);
			// started is a long scaled by 1000 before formatting, so 86400 is passed as 86400000.
			String time = MyTools.getDateToMMDD(jian.started*1000);
			hold.text.setText(time+"种植了"+jian.name);
			// The row index lives in the button's tag and is read back at click time, because a
			// recycled row view is rebound to other positions and the tag always holds the current
			// one.
			hold.guangzhu.setTag(position);
			// Each bind turns the button back on, which is how notifyDataSetChanged re-enables a
			// button a click had disabled.
			hold.guangzhu.setClickable(true);
			if(jian.isFocus==false){
				hold.guangzhu.setText("关注");
				hold.guangzhu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Disabling the button stops repeat taps from starting more follow tasks
						// for the same row.
						v.setClickable(false);
						int position=(Integer)v.getTag();
						GuanZhuAsynTask task=new GuanZhuAsynTask(position);
						task.execute();
						showProgress("", "正在加载");
					}
				});
			}else{
				hold.guangzhu.setText("取消关注");
				hold.guangzhu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.setClickable(false);
						int position=(Integer)v.getTag();
						// Unfollow opens no progress dialog, so its task never calls hideProgress.
						UnGuanZhuAsynTask task=new UnGuanZhuAsynTask(position);
						task.execute();
					}
				});
			}
			return convertView;
		}
	}
	private class ViewHold{
		ImageView head;
		TextView nick;
		TextView text;
		TextView guangzhu;
	}
	/**
	 * Follows the user at the index given at construction; that index is read from the list inside
	 * doInBackground.
	 */
	private class GuanZhuAsynTask extends AsyncTask<String,String,String>{
		int position;
		public GuanZhuAsynTask(int p) {
			position=p;
		}
		@Override
		protected String doInBackground(String... params) {
			return httpApi.setUserFans(list.get(position).user_id);
		}	
		@Override
		protected void onPostExecute(String result) {
			MyBody body=new MyBody();
			if(result!=null&&!result.equals("")){
				Gson gson=new Gson();
				// Gson maps the reply's status field onto MyBody.status, so a reply such as
				// {"status":1} takes the reload branch.
				body=gson.fromJson(result, MyBody.class);
				if(body.status==1){
					// reload the list; the reload hides the progress dialog
					GetTuiJianAsyn task=new GetTuiJianAsyn();
					task.execute();
				}else{
					// Re-binding re-enables the button so the follow can be retried.
					adapter.notifyDataSetChanged();
					hideProgress();
				}
			}else{
				// A null or empty reply (no network) frees the button and the screen the same way.
				adapter.notifyDataSetChanged();
				hideProgress();
			}
		}
	}
	/**
	 * Unfollows the user at the given index; on status 1 it clears that entry's isFocus locally
	 * instead of reloading the list.
	 */
	private class UnGuanZhuAsynTask extends AsyncTask<String,String,String>{
		int position;
		public UnGuanZhuAsynTask(int p) {
			position=p;
		}
		@Override
		protected String doInBackground(String... params) {
			return httpApi.delUserFans(list.get(position).user_id);
		}
		@Override
		protected void onPostExecute(String result) {
			MyBody body=new MyBody();
			if(result!=null&&!result.equals("")){
				Gson gson=new Gson();
				body=gson.fromJson(result, MyBody.class);
				if(body.status==1){
					// With isFocus false, the next bind shows the follow label and attaches the
					// follow listener.
					list.get(position).isFocus=false;
				}
			}
			// Re-binding also re-enables the button after a refusal or an empty reply.
			adapter.notifyDataSetChanged();
		}
	}
	
}
