/*
 * Shows the user's favourited articles in a list. MyFavAsynTask fetches JSON from
 * httpApi.getUserContents, parses it with Gson into MyArticle objects, replaces the shared list
 * and tells the adapter to redraw. The adapter reads that same list field. When the list is empty
 * it reports a single placeholder row, which shows either a network-error image that retries the
 * fetch on tap or an empty-list image, depending on neterror. Tapping a real row opens
 * ThemeDetailActivity with that article marked as liked. initfind must run before initData and
 * initEvent, because the task's callback and the listeners use the views and adapter it creates.
 */
package com.solnorio.solnorio;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnorio.entity.MyArticle;
import com.solnorio.entity.MyBody;
import com.solnorio.tools.MyTools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏（喜欢）
 */
public class MyFavouriteActivity extends BaseActivity {

	ImageView miv;
	ListView mlv;

	/**
	 * Shared by the adapter and the task; each successful load assigns a new list here, so the
	 * adapter reads this field on every call instead of keeping its own copy.
	 */
	private List<MyArticle> list = new ArrayList<MyArticle>();
	/**
	 * Scratch field that getView points at the row currently being bound.
	 */
	private MyArticle fav;
	//listview 适配器
	private MyBaseAdapter adapter;
	private MyBody body;
	//加载图片类
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private String otherid;
	Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myfavoutite);
		context = this;
		initfind();
		initData();
		initEvent();
	}
	@Override
	protected int getPageId() {
		// Stores 35 in the inherited page_id field as well as returning it.
		page_id = 35;
		return page_id;
	}

	private void initfind() {
		miv = (ImageView) findViewById(R.id.back);

		mlv = (ListView) findViewById(R.id.listViewmf1);
		
		adapter = new MyBaseAdapter();
		mlv.setAdapter(adapter);
	}

	private void initData() {
		// Empty image URIs fall back to textpic, and images are cached in memory and on disk;
		// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.textpic)
		.resetViewBeforeLoading(true).cacheInMemory(true)
		.cacheOnDisc(true).considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new SimpleBitmapDisplayer()).build();
		MyFavAsynTask task = new MyFavAsynTask();
		task.execute();
		// The dialog is shown after execute but is still up before hideProgress, since
		// onPostExecute runs on the main thread only after onCreate returns.
		showProgress("", "正在加载");
	}

	private void initEvent() {
		View.OnClickListener lis = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.back:
					MyFavouriteActivity.this.finish();
					break;
					
				default:
					break;
				}
			}
		};

		miv.setOnClickListener(lis);

		mlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// With an empty list the only row is the placeholder, so this check keeps a click
				// on it from indexing into list.
				if(list.size()!=0){
					Intent intent = new Intent(context,ThemeDetailActivity.class);
					// Flag is set on the shared object before it is passed, since every entry on
					// this screen is a favourite.
					list.get(position).is_like =1;
					intent.putExtra("article", list.get(position));
					startActivity(intent);
					
				}
			}
		});
	}

	
	
	private class MyBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// An empty list still reports one row so the placeholder can be drawn; for example, 0
			// articles gives 1 row and 5 articles give 5.
			return list.size()==0?1:list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			//将getview 分为两个种类  状态码
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			//getview itemid 的状态  1 代表有item 0 代表是 nullItem
			return list.size()==0?0:1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == 0) {
				// The placeholder is inflated fresh each time rather than reusing convertView; its
				// image is 60% of the screen width (1080 px gives 648 px) with a 50 dp top margin.
				convertView = LayoutInflater.from(context).inflate(
						R.layout.view_listitem_null, null);
				ImageView no = (ImageView) convertView.findViewById(R.id.img_no);
				int width = MyTools.getScreenWidth(context);
				
				LinearLayout.LayoutParams ln = new LinearLayout.LayoutParams(
						(int) (width * 0.6), LinearLayout.LayoutParams.WRAP_CONTENT);
				ln.topMargin = MyTools.dip2px(context, 50);
			
				no.setLayoutParams(ln);
				// neterror is set to 1 by the task after a null or empty response.
				if(neterror ==1){
					no.setImageResource(R.drawable.neterror);
					no.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							MyFavAsynTask task = new MyFavAsynTask();
							task.execute();
							showProgress("", "正在加载");
						}
					});
					
				}else{
					no.setImageResource(R.drawable.list_null_7);
				}
			} else {
				ViewHold hold = new ViewHold();
				// Because there are two view types, ListView hands back only views of this type
				// here, so a recycled convertView always carries a ViewHold tag.
				if (convertView == null) {

					convertView = LayoutInflater.from(context).inflate(
							R.layout.view_listitem_xihuan, null);

					hold.iv = (ImageView) convertView.findViewById(R.id.fimageview);
					hold.tv1 = (TextView) convertView.findViewById(R.id.ftitle);
					hold.tv2 = (TextView) convertView.findViewById(R.id.ftime);
					hold.tv3 = (TextView) convertView.findViewById(R.id.fsum);
					hold.tv4 = (TextView) convertView.findViewById(R.id.retext);
					convertView.setTag(hold);
				} else {
					hold = (ViewHold) convertView.getTag();
				}

				fav = list.get(position);
				
				imageLoader
				.displayImage(fav.img, hold.iv, options);
				
				hold.tv1.setText(fav.title);
				// updated is in seconds; the cast applies before the multiply, so the millisecond
				// value is computed in long and cannot overflow int.
				String date = MyTools.getDateToString((long)fav.updated * 1000);
				hold.tv2.setText(date);
				hold.tv3.setText(fav.likeCnt+"");
				hold.tv4.setText(fav.title);
			}

			return convertView;
		}

	}

	private class MyFavAsynTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			return httpApi.getUserContents("");
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("MyFavAsynTaskresult", String.valueOf(result));
			hideProgress();
			// Cleared before the response is checked, so a failed load leaves no old articles
			// behind.
			list.clear();
			if (result != null && !result.equals("")) {
				neterror = 0;
				Gson gson = new Gson();
				body = gson.fromJson(result, MyBody.class);
				// data is turned back into JSON so it can be parsed a second time with a TypeToken
				// into a typed ArrayList of MyArticle.
				String data = gson.toJson(body.data);
				if (body.status == 1) {
					list = gson.fromJson(data, new TypeToken<ArrayList<MyArticle>>() {
							}.getType());
					
					adapter.notifyDataSetChanged();
				} else {
					Log.d("MyFavAsynTask", body.msg);
				}
			}else{
				neterror =1;
				// The placeholder is drawn again as the network-error image that retries.
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Holds a row's image and four text views, kept as the row view's tag so recycled rows skip
	 * findViewById.
	 */
	class ViewHold {
		ImageView iv;
		TextView tv1 ,tv2 ,tv3, tv4;
	}
	
}
