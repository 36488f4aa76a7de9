/*
 * Shows a grid of Baike entries with a search box, opening the detail page for the one tapped.
 * GetBaikesThread fetches the list off the main thread and posts the raw reply to handler. handler
 * parses it on the main thread into allList and shows it. Typing filters by title into baikeList,
 * which the adapter, the empty-result image and the click handler all read, so grid positions
 * always index baikeList.
 */
package com.solnorio.solnorio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorio.entity.Baike;
import com.solnorio.tools.MyTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaikeActivity extends BaseActivity{
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private EditText edit;
	private BaikeAdapter adapter;
	/**
	 * The full list from the last successful fetch.
	 */
	private List<Baike> allList=new ArrayList<Baike>();
	/**
	 * What the grid shows: either the same object as allList or a filtered copy of it.
	 */
	private List<Baike> baikeList=new ArrayList<Baike>();
	private GridView gv;
	private ImageView imgNo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baike);
		options = new DisplayImageOptions.Builder()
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
	@Override
	protected int getPageId() {
		page_id=16;
		return page_id;
	}
	private void initView(){
		imgNo = (ImageView) findViewById(R.id.img_no);
		int width = MyTools.getScreenWidth(this);		
		// The empty-result image is 0.6 of the screen wide and sits 20dp below the search box.
		int w = (int)(width*0.6);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);		
		llp.topMargin = MyTools.dip2px(this, 20);
		imgNo.setLayoutParams(llp);
		imgNo.setImageResource(R.drawable.list_null_9);
		
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		edit = (EditText) findViewById(R.id.edit);
		edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				String se = edit.getText().toString();
				if(se.equals("")){
					// An empty query shares allList itself rather than a copy, so the full list is
					// shown.
					baikeList = allList;
				}else{
					baikeList = new ArrayList<Baike>();
					for(int i=0;i<allList.size();i++){
						Baike baike = allList.get(i);
						// Matches a case-sensitive substring of the title only.
						if(baike.title.contains(se)){
							baikeList.add(baike);
						}
					}
				}
				// When nothing matches, the grid is swapped for the empty-result image.
				if(baikeList.size()==0){
					imgNo.setVisibility(View.VISIBLE);
					gv.setVisibility(View.GONE);
				}else{
					gv.setVisibility(View.VISIBLE);
					imgNo.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			}
		});
		gv = (GridView) findViewById(R.id.grid);
		// Width is 0.8 of the screen plus 15dp, room for two 0.4-wide cells from getView. Height 0
		// with weight 1 makes the grid fill the space left in the column.
		int w2 = (int)(width*0.8) + MyTools.dip2px(this, 15);
		LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(w2, 0);
		llp2.weight = 1;
		gv.setLayoutParams(llp2);
		gv.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(BaikeActivity.this,BaikeDetailActivity.class);
				// Reads from baikeList, not allList, so the tapped position matches the filtered
				// grid. Passing Baike as an extra requires it to be Serializable or Parcelable.
				intent.putExtra("baike", baikeList.get(position));
				startActivity(intent);
			}
		});
		adapter = new BaikeAdapter();
		gv.setAdapter(adapter);
		
		new GetBaikesThread().start();
		showProgress("", "正在加载");
	}
	private class BaikeAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return baikeList.size();
		}

		@Override
		public Object getItem(int position) {
			return baikeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHold holder = new ViewHold();
			if(convertView==null){
				convertView = LayoutInflater.from(BaikeActivity.this).inflate(R.layout.view_listitem_baike, null);
				holder.pic = (ImageView) convertView.findViewById(R.id.img);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.fenge = convertView.findViewById(R.id.fenge);
				convertView.setTag(holder);
			}else{
				holder = (ViewHold) convertView.getTag();
			}
			int width = MyTools.getScreenWidth(BaikeActivity.this);
			// Each cell is a square picture 0.4 of the screen wide, with the title and a 1dp
			// divider of the same width below it.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int)(width*0.4), (int)(width*0.4));
			llp.topMargin = MyTools.dip2px(BaikeActivity.this, 15);
			holder.pic.setLayoutParams(llp);
			LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams((int)(width*0.4), LinearLayout.LayoutParams.WRAP_CONTENT);
			holder.text.setLayoutParams(llp2);

			holder.fenge.setLayoutParams(new LinearLayout.LayoutParams((int)(width*0.4), MyTools.dip2px(BaikeActivity.this, 1)));
			Baike baike = baikeList.get(position);
			imageLoader.displayImage(baike.img, holder.pic, options);
			holder.text.setText(baike.title);
			return convertView;
		}
		
	}
	private class ViewHold{
		ImageView pic;
		TextView text;
		View fenge;
	}
	/**
	 * Created on the main thread with the activity, so handleMessage runs there and may touch
	 * views and the adapter.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				// The progress is hidden before parsing, so it clears even if the reply is bad. A
				// status other than 1 or a parse error leaves the grid as it was.
				hideProgress();
				try {
					JSONObject root = new JSONObject((String) msg.obj);
					if(root.getInt("status")==1){
						allList.clear();
						JSONArray data = root.getJSONArray("data");
						// Each entry must carry name, img, title and description; a missing key
						// throws and stops the load.
						for(int i=0;i<data.length();i++){
							JSONObject obj = data.getJSONObject(i);
							Baike baike = new Baike();
							baike.name = obj.getString("name");
							baike.img = obj.getString("img");
							baike.title = obj.getString("title");
							baike.description = obj.getString("description");
							allList.add(baike);
						}
						baikeList = allList;
						adapter.notifyDataSetChanged();
					}else{
						Log.v("BaikeActivity", root.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	};
	private class GetBaikesThread extends Thread{
		
		@Override
		public void run() {
			
			// The fetch blocks, so it runs here. Only the raw reply is passed on, as message 0,
			// for the handler to parse.
			String result = httpApi.getBaikes();
			Log.v("GetBaikes", result);
			Message msg = handler.obtainMessage(0);
			msg.obj = result;
			handler.sendMessage(msg);
		}

	}
}
