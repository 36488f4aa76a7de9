/*
 * Shows a paged list of harvest records fetched as JSON, with pull-to-refresh and loading more as
 * the list asks for it. Both the refresh listener and the list's load listener start a
 * GetHarvAsyn, which copies the shared offset cursor when it is created. When the reply arrives,
 * it parses rows into list, moves offset to the last row's ended value and notifies MyBaseAdapter,
 * which binds rows from that same list. A cursor of 0 marks a first page. Row and avatar taps act
 * only when MyApplication.isLogin is set, and otherwise open the login screen.
 */
package com.solnorio.tab;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnorio.solnorio.BaseFragment;
import com.solnorio.solnorio.LoginActivity;
import com.solnorio.solnorio.MyApplication;
import com.solnorio.solnorio.MyWebViewActivity;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.UserInfoActivity;
import com.solnorio.entity.GoodsHarvest;
import com.solnorio.entity.MyBody;
import com.solnorio.tools.MyTools;
import com.solnorio.utils.AutoListView;
import com.solnorio.utils.RefreshableView;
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

public class Tab02_2 extends BaseFragment{
	
	//控件
	private MyBaseAdapter adp;
	private AutoListView mlv;
	private RefreshableView refresh;
	//数据
	private List<GoodsHarvest> list = new ArrayList<>();
	private Gson gson = new Gson();
	private Context context;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private MyBody body;
	private GoodsHarvest harv;
	private DisplayImageOptions options;
	/**
	 * Base of the page opened when a row is tapped; the row's user_goods_id is appended with no
	 * separator.
	 */
	private String url = "http://www.shop.example/page/grows/id/";
	/**
	 * Set from data.last_ended on each successful reply and handed with offset to the list's
	 * setResultSize.
	 */
	private long last_id = 0;
	/**
	 * Paging cursor: the ended value of the last row received, or 0 after a pull-to-refresh. A new
	 * GetHarvAsyn copies it when created, so changes made later do not reach a load already
	 * running.
	 */
	private long offset = 0;
	
	private Tab02.Tab2ChangeListener changeListener = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters: context is needed for inflation, initfind must set mlv and refresh before
		// initevent uses them, and initdata builds options before the adapter can bind a row.
		context = getActivity();
		View v = LayoutInflater.from(context).inflate(R.layout.view_tab02_2, null);
		initfind(v);
		initdata();
		initevent();
		
		return v;
	}
	
	@Override
	protected int getPageId() {
		// Also stores 22 in the inherited page_id, not just returns it.
		page_id = 22;
		return page_id;
	}
	private void initfind(View v) {
		refresh = (RefreshableView) v.findViewById(R.id.refreshlayout2);
		mlv = (AutoListView) v.findViewById(R.id.shoulist);
	}

	private void initdata() {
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
	
		
	}

	private void initevent() {
		mlv.setOnLoadListener(new AutoListView.OnLoadListener() {
			
			@Override
			public void onLoad() {
				// The task is created here on the main thread, so it starts from the current
				// offset, the ended value of the last loaded row.
				GetHarvAsyn task = new GetHarvAsyn();
				task.execute();
				
			}
		});
		// Starting values for the list; after each successful page the call is repeated with
		// offset and last_id.
		mlv.setResultSize(1, 1);
		adp = new MyBaseAdapter();
		mlv.setAdapter(adp);
		refresh.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
            	// Reset before the task is created so that it copies 0 and its reply replaces the
            	// rows instead of appending.
            	offset = 0;
            	GetHarvAsyn task = new GetHarvAsyn();
            	
            	task.execute();
            }
        }, 0);
		mlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Logged in, the tapped row's id opens its page in MyWebViewActivity; otherwise
				// only the login screen opens.
				if(MyApplication.isLogin){
					Log.d("goodid",list.get(position).user_goods_id);
					Intent it = new Intent(context, MyWebViewActivity.class);
					it.putExtra("URL", url+list.get(position).user_goods_id);
					startActivity(it);
				}else{
					Intent intent = new Intent(context, LoginActivity.class);
					startActivity(intent);
				}
			}
			
		});
	}
	
	/**
	 * 
	 * 异步获取数据
	 *
	 */
	private class GetHarvAsyn extends AsyncTask<String, String, String>{

		// The cursor this load started with: a pull-to-refresh while it runs resets offset, and
		// must not make this reply a first page.
		private long from = offset;

		@Override
		protected String doInBackground(String... params) {
			// The cursor is sent as a decimal string, for example 1700 becomes "1700". The other
			// arguments are fixed for every request.
			return httpApi.getGoodsHarvest("1", "1", "", from+"");
		}

		@Override
		protected void onPostExecute(String result) {
			// Cursor 0 marks a pull-to-refresh or the first page, so the refresh indicator stops
			// and the old rows are dropped once the new page has arrived.
			if(from == 0){
				refresh.finishRefreshing();
			}
			if(result!="" && result!=null){
				try {
					JSONObject jo = new JSONObject(result);
					if(jo.getInt("status")==1){	
						JSONObject data = jo.getJSONObject("data");
						// Read before the rows, so it is updated even when the harvests array is
						// empty.
						last_id = data.getLong("last_ended");
						JSONArray arr = data.getJSONArray("harvests");
						if(from == 0){
							list.clear();
						}
						for(int i=0;i<arr.length();i++){
							harv = new GoodsHarvest();
							JSONObject o = arr.getJSONObject(i);
							harv.user_goods_id = o.getString("user_goods_id");
							harv.user_id = o.getString("user_id");
							harv.nickname = o.getString("nickname");
							harv.face = o.getString("face");
							harv.name = o.getString("name");
							harv.alias = o.getString("alias");
							harv.img = o.getString("img");
							harv.started = o.getLong("started");
							harv.ended = o.getLong("ended");
							// Overwritten for every row, so after the loop it holds the last row's
							// value. For example, rows ending 1500 and then 1700 leave offset at
							// 1700 for the next load. An empty array leaves it unchanged.
							offset = harv.ended;
							harv.experience = o.getString("experience");
							harv.share_msg = o.getString("share_msg");
							list.add(harv);
						}
						mlv.setResultSize(offset, last_id);
						adp.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					// A failure partway through the loop keeps the rows already added and the
					// offset already moved, but skips setResultSize and the redraw.
					e.printStackTrace();
				}
			}
			// This runs when the call fails, is refused or cannot be parsed too, so the list's
			// loading state is still completed. Such a reply leaves the rows as they were, and
			// redraws nothing that would ask for the same page again at once.
			mlv.onLoadComplete();
		}
	}
	/**
	 * 
	 * 设置数据
	 *
	 */
	private class MyBaseAdapter extends BaseAdapter{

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
			// Every row reports id 0; the click listener works by position instead.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled view replaces this fresh holder with the one stored in its tag, so each
			// inflated view keeps a single holder.
			ViewHold hold = new ViewHold();
			if(convertView==null){
				convertView = LayoutInflater.from(context).inflate(R.layout.view_listitem_shouhuo, null);
				hold.miv1 = (ImageView) convertView.findViewById(R.id.shouicon);
				hold.miv2 = (ImageView) convertView.findViewById(R.id.shouimage);
				hold.mtv1 = (TextView) convertView.findViewById(R.id.shouname);
				hold.mtv2 = (TextView) convertView.findViewById(R.id.shoucontent);
				hold.mtv4 = (TextView) convertView.findViewById(R.id.cainame);
				hold.mtv5 = (TextView) convertView.findViewById(R.id.shoudata);
				convertView.setTag(hold);
			}else{
				hold = (ViewHold) convertView.getTag();
			}
			final GoodsHarvest harv = list.get(position);
			// Timestamps are multiplied by 1000 before MyTools formats them, for example 86400
			// becomes 86400000.
			String start = MyTools.getDateToMMDD(harv.started*1000);
			String end = MyTools.getDateToMMDD(harv.ended*1000);
			
			imageLoader.displayImage(harv.face, hold.miv1, options);
			imageLoader.displayImage(harv.img, hold.miv2, options);
			hold.mtv1.setText(harv.nickname);
			// The message row is shown only when share_msg, the text it shows, is non-empty.
			if(harv.share_msg.length()>0){
				hold.mtv2.setVisibility(View.VISIBLE);
				hold.mtv2.setText(harv.share_msg);
			}else{
				hold.mtv2.setVisibility(View.GONE);
				}
			hold.mtv4.setText(harv.name);
			hold.mtv5.setText(start+"-"+end);
			hold.mtv4.getPaint().setFakeBoldText(true);
			// Created on every bind and capturing this position's row, so a recycled view's avatar
			// always acts for the row it now shows.
			View.OnClickListener lis = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.shouicon:
						if(MyApplication.isLogin){
							// If no user id is stored, "0" is compared. Tapping your own avatar
							// goes to changeListener instead of opening a profile page.
							if(harv.user_id.equals(share.getString("userID", "0"))){
								if(changeListener!=null){
									changeListener.myChange2();
								}
								
							}else{
								Intent intent = new Intent(context, UserInfoActivity.class);
								intent.putExtra("otherid", harv.user_id);
								intent.putExtra("nickname", harv.nickname);
								startActivity(intent);
							}
						}else{
							Intent intent = new Intent(context, LoginActivity.class);
							startActivity(intent);
						}
						break;

					default:
						break;
					}
				}
			};
			hold.miv1.setOnClickListener(lis);
			
			return convertView;
		}
		
	}
	
	
	class ViewHold{
		ImageView miv1,miv2;
		TextView mtv1,mtv2,mtv4,mtv5;
	}
	
	/**
	 * The listener is called when a logged-in user taps their own avatar. If none is set, that tap
	 * does nothing.
	 */
	public void setTab2ChangeListener(Tab02.Tab2ChangeListener l){
		changeListener = l;
	}
	public void scrollTop(){
		// Smoothly scrolls back to the first row.
		mlv.smoothScrollToPosition(0);
	}
	
}
