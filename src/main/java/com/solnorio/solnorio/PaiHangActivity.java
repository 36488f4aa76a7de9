/*
 * Ranking screen. On creation it builds image options, binds an empty adapter to the list and
 * starts an AsyncTask that fetches the harvest list while a progress dialog is shown. When the
 * reply arrives on the main thread, the task hides the dialog, rebuilds the shared list from the
 * JSON data array, sorts it and tells the adapter to redraw. The adapter reads that same list for
 * its count and rows, and the list is changed only in onPostExecute. Each row shows two loaded
 * images, the name, the water value, a date range and a nickname, with a medal on the first three
 * rows.
 */
package com.solnorio.solnorio;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnorio.entity.PaiHang;
import com.solnorio.tools.MyTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaiHangActivity extends BaseActivity{
	private ImageView back;
	private ListView mlv;
	private ImageLoader imageLoader=ImageLoader.getInstance();
	private MyBaseAdapter adapter;
	private DisplayImageOptions options;
	private List<PaiHang> list=new ArrayList<PaiHang>();
	Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pai_hang);
		context=this;
		// One options object serves every row: images are cached in memory and on disk, the view
		// is cleared before each load so a recycled row does not keep showing the previous image,
		// and RGB_565 uses two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true) 
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new SimpleBitmapDisplayer())
		.build();
		// initdata and initevent use the views that initfind looks up, so initfind must run first.
		initfind();
		initdata();
		initevent();
	}
	private void initfind(){
		back=(ImageView) findViewById(R.id.back);
		mlv=(ListView) findViewById(R.id.list);
	}
	private void initdata(){
		adapter=new MyBaseAdapter();
		mlv.setAdapter(adapter);
		PaiHangAsyn task=new PaiHangAsyn();
		task.execute();
		// The dialog is hidden in onPostExecute, which is posted to this same main thread and so
		// cannot run before this method returns.
		showProgress("", "正在加载");
	}
	private void initevent(){
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PaiHangActivity.this.finish();
			}
		});
	}
	private class MyBaseAdapter extends BaseAdapter{
		ViewHold hold;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			hold = new ViewHold();
			// A recycled row reuses the holder kept in its tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				convertView = LinearLayout.inflate(context,
						R.layout.view_listitem_paihang, null);
				hold.img1=(ImageView) convertView.findViewById(R.id.img);
				hold.img2=(ImageView) convertView.findViewById(R.id.mici);
				hold.img3=(ImageView) convertView.findViewById(R.id.icon);
				hold.tv1=(TextView) convertView.findViewById(R.id.name);
				hold.tv2=(TextView) convertView.findViewById(R.id.nicheng);
				hold.tv3=(TextView) convertView.findViewById(R.id.alias);
				hold.tv4=(TextView) convertView.findViewById(R.id.time);
				hold.tv5=(TextView) convertView.findViewById(R.id.nickname);
				
				convertView.setTag(hold);
			}else{
				hold =(ViewHold) convertView.getTag();
			}
			// medal icons for the top three ranks
			if(position==0){
				hold.img2.setVisibility(View.VISIBLE);
				hold.img2.setImageResource(R.drawable.yi);
			}else if(position==1){
				hold.img2.setVisibility(View.VISIBLE);
				hold.img2.setImageResource(R.drawable.er);
			}else if(position==2){
				hold.img2.setVisibility(View.VISIBLE);
				hold.img2.setImageResource(R.drawable.san);
			}else{
				hold.img2.setVisibility(View.GONE);
			}
			PaiHang pai = list.get(position);
			imageLoader.displayImage(pai.img, hold.img1, options);
			imageLoader.displayImage(pai.face, hold.img3, options);
			hold.tv1.setText(pai.name);
			// Concatenating with "" turns the int into text; passing the int directly to setText
			// would treat it as a string resource id.
			hold.tv3.setText(""+pai.water);
			// Both values are longs multiplied by 1000 before formatting, so a started value of
			// 86400 is passed as 86400000, with no int overflow.
			String startDate = MyTools.getDateToMMdd(pai.started*1000);
			String endDate = MyTools.getDateToMMdd(pai.ended*1000);
			hold.tv4.setText(startDate+"-"+endDate);
			hold.tv5.setText(pai.nickname);
			
			return convertView;
		}
		
	}
	private class PaiHangAsyn extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... arg0) {
			return httpApi.getHarvestList();
		}
		@Override
		protected void onPostExecute(String result) {
			Log.d("排行", result+"排行");
			hideProgress();
			// Old entries are removed first, so a successful reply replaces the rows instead of
			// adding to them.
			list.clear();
			if(result!=null&&!result.equals("")){
				try {
					JSONObject obj= new JSONObject(result);
					if(obj.getInt("status")==1){
						JSONArray data = obj.getJSONArray("data");
						for(int i = 0;i<data.length();i++){
							PaiHang pai = new PaiHang();
							JSONObject o = data.getJSONObject(i);
							pai.user_goods_id = o.getString("user_goods_id");
							pai.nickname = o.getString("nickname");
							pai.face = o.getString("face");
							pai.name = o.getString("name");
							pai.alias = o.getString("alias");
							pai.img = o.getString("image");
							pai.started = o.getLong("started");
							pai.ended = o.getLong("ended");
							// water arrives as a JSON string and is parsed, so "12" becomes the
							// int 12.
							pai.water = Integer.parseInt(o.getString("water"));
							list.add(pai);
						}
						// sort by order, highest first
						Collections.sort(list, new Comparator<PaiHang>() {   
					        @Override
							public int compare(PaiHang arg0, PaiHang arg1) {
					            // Comparing arg1 to arg0 reverses the natural order: for orders 3
					            // and 5 this returns a positive number for (3, 5), so 5 comes
					            // first.
					            return arg1.getOrder().compareTo(arg0.getOrder());
					            
					        }   
					    }); 
						// Only a reply with status 1 redraws the list.
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			}
		}
		
	}
	/**
	 * Holds one row's views so they are found once per inflated row; the adapter stores it as the
	 * row view's tag.
	 */
	private class ViewHold{
		ImageView img1;
		ImageView img2;
		ImageView img3;
		TextView tv1;
		TextView tv2;
		TextView tv3;
		TextView tv4;
		TextView tv5;
	}
}
