/*
 * Shows another user's harvest list in a fragment. onCreateView reads the user id from the
 * arguments, finds the ListView, starts a background fetch, attaches an adapter over the shared
 * list and sets a click handler. The task calls httpApi.getGoodsHarvest off the main thread, then
 * in onPostExecute parses the JSON into GoodsHarvest entries in that list and notifies the
 * adapter. The adapter reads the same list to bind each row, and tapping a row opens a web view at
 * the base url followed by that row's user_goods_id.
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
import android.widget.ListView;
import android.widget.TextView;

import com.solnorio.solnorio.BaseFragment;
import com.solnorio.solnorio.MyWebViewActivity;
import com.solnorio.solnorio.R;
import com.solnorio.entity.GoodsHarvest;
import com.solnorio.entity.MyBody;
import com.solnorio.tools.MyTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTab2 extends BaseFragment
{	
	private Context context;
	private ListView mlv;
	/**
	 * The task fills this list and the adapter reads it; both run on the main thread. It starts
	 * empty, so the list shows no rows until the fetch finishes.
	 */
	private List<GoodsHarvest> list=new ArrayList<GoodsHarvest>();
	private GoodsHarvest harv;
	private MyBaseAdapter adp;
	private ImageLoader imageLoader=ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * The tapped item's user_goods_id is appended, so an id of "57" gives the address ending in
	 * "/id/57".
	 */
	private String url="http://www.app-host.example/page/grows/id/";
	private MyBody body;
	private String otherid;
	
	//定义
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		context=getActivity();
		// The id comes from the arguments rather than the field, so it is still set when the
		// fragment was built through the no-argument constructor.
		otherid=getArguments().getString("otherid");
		View v=LayoutInflater.from(context).inflate(R.layout.view_youinfo_tab2, null);
		// initfind must run first, because initdata and initevent both use mlv.
		initfind(v);
		initdata();
		initevent();
		return v;
	}
	
	//声明固定变量
	public YouTab2(String otheridx)
	{
		otherid=otheridx;
		Bundle args=new Bundle();
		args.putString("otherid", otheridx);
		setArguments(args);
	}
	
	// The framework makes the fragment anew with this after a recreation, with the arguments kept.
	public YouTab2()
	{
	}
	
	//统计页面
	protected int getPageId()
	{
		// Stores 41 in the inherited page_id field and returns it.
		this.page_id=41;
		return page_id;
	}
	
	//用于初始化控件
	private void initfind(View v)
	{
		mlv=(ListView)v.findViewById(R.id.youinfoshoulist);
	}

	//用于初始化数据、适配器等
	private void initdata()
	{
		//收获列表异步加载
		GetHarvAsyn asyn=new GetHarvAsyn();
		// onPostExecute can only run after this method returns, so the adapter and the image
		// options below are both ready before any row is bound.
		asyn.execute();
		adp=new MyBaseAdapter();
		mlv.setAdapter(adp);
		
		//图片加载
		options=new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer())
				.build();
	}

	//事件处理
	private void initevent()
	{
		mlv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				Intent intent=new Intent(context,MyWebViewActivity.class);
				// Position indexes list directly, because the adapter maps each row to the list
				// element at that index.
				intent.putExtra("URL", url+list.get(position).user_goods_id);
				startActivity(intent);
			}	
		});
	}
	
	private class GetHarvAsyn extends AsyncTask<String, String, String>
	{

		@Override
		protected String doInBackground(String... params)
		{
			// Runs on a worker thread, and the raw response string is handed to onPostExecute.
			return httpApi.getGoodsHarvest("0", "0", otherid, "");
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			try
			{
				if(result!="" && result!=null)
				{
				    JSONObject  jo=new JSONObject(result);
				    // Only a status of 1 is parsed; any other status leaves the list as it was.
				    if(jo.getInt("status")==1)
				    {
				    	JSONObject data=jo.getJSONObject("data");
				    	JSONArray arr=data.getJSONArray("harvests");
				    	Log.d("arrsize", arr.length()+"");
				    	// Clearing before refilling keeps a repeated fetch from duplicating rows.
				    	list.clear();
				    	for(int a=0;a<arr.length();a++)
				    	{
				    		// Each entry gets its own object, because the list keeps references;
				    		// reusing one object would make every row show the last entry.
				    		harv=new GoodsHarvest();
					    	JSONObject o=arr.getJSONObject(a);
					    	// A missing or mistyped key throws JSONException, which stops parsing
					    	// at that entry; the catch logs it and shows the entries read before it.
					    	harv.user_goods_id=o.getString("user_goods_id");
					    	harv.user_id=o.getString("user_id");
					    	harv.nickname=o.getString("nickname");
					    	harv.face=o.getString("face");
					    	harv.name=o.getString("name");
					    	harv.alias=o.getString("alias");
					    	harv.img=o.getString("img");
					    	harv.started=o.getLong("started");
					    	harv.ended=o.getLong("ended");
					    	harv.experience=o.getString("experience");
					    	harv.share_msg=o.getString("share_msg");
					    	list.add(harv);
				    	}
					    adp.notifyDataSetChanged();
					}
				}
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
				// The list may already have changed: the adapter must hear of it.
				adp.notifyDataSetChanged();
			}
		}	
	}
	
    //适配器
    private class MyBaseAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHold hold=new ViewHold();
			if(convertView==null)
			{
				convertView=LayoutInflater.from(context).inflate(R.layout.view_listitem_mygain1, null);
				hold.time=(TextView)convertView.findViewById(R.id.time);
				hold.img=(ImageView)convertView.findViewById(R.id.img);
				hold.text=(TextView)convertView.findViewById(R.id.text);
				hold.name=(TextView)convertView.findViewById(R.id.name);
				hold.date=(TextView)convertView.findViewById(R.id.date);
				hold.delete=(TextView)convertView.findViewById(R.id.delete);
				convertView.setTag(hold);
			}
			else
			{
			    hold=(ViewHold)convertView.getTag();
			}
			// Hidden on every bind, recycled rows included, so this list never shows the delete
			// control.
			hold.delete.setVisibility(View.GONE);

			GoodsHarvest harvest=list.get(position);
			// ended is multiplied by 1000 before formatting, so it is treated as seconds:
			// 1,500,000,000 becomes 1,500,000,000,000 ms.
			hold.time.setText(MyTools.getDateToMMDD(harvest.ended*1000));
			imageLoader.displayImage(harvest.img,hold.img,options);
			hold.name.getPaint().setFakeBoldText(true);
			hold.name.setText(harvest.name);
			hold.date.setText(MyTools.getDateToMMDD(harvest.started*1000)+" - "+MyTools.getDateToMMDD(harvest.ended*1000));
			// getString never yields null, so equals is safe here. An empty message hides the
			// text, and the else branch shows it again in case a recycled row had it hidden.
			if(harvest.share_msg.equals(""))
			{
				hold.text.setVisibility(View.GONE);
			}
			else
			{
				hold.text.setVisibility(View.VISIBLE);
				hold.text.setText(harvest.share_msg);
			}
			return convertView;
		}
    }
    /**
     * Cached as the row's tag, so a recycled row skips the findViewById lookups.
     */
    private class ViewHold
    {
    	TextView time;
    	ImageView img;
    	TextView name;
    	TextView date;
    	TextView text;
    	TextView delete;
    }
}
