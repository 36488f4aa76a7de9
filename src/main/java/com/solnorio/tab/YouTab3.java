/*
 * Shows another user's articles in a fragment. onCreateView reads the user id from the arguments,
 * finds the ListView, builds image options, starts a fetch and sets a click handler. The task
 * calls httpApi.getUserContents, parses the response with Gson into MyBody, re-serializes
 * body.data and parses that as a list of MyArticle, then creates and sets the adapter. Tapping a
 * row marks that article's is_like as 1 and opens ThemeDetailActivity with the article as an
 * extra.
 */
package com.solnorio.tab;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnorio.solnorio.BaseFragment;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.ThemeDetailActivity;
import com.solnorio.entity.MyArticle;
import com.solnorio.entity.MyBody;
import com.solnorio.tools.MyTools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class YouTab3 extends BaseFragment
{
	private Context context;
	private ListView mlv;
	/**
	 * Stays null until a fetch succeeds. The adapter is set only after this is assigned, and with
	 * no adapter there are no rows to bind or click.
	 */
	private List<MyArticle> list;
	private MyArticle fav;
	private ImageLoader imageLoader=ImageLoader.getInstance();
	private DisplayImageOptions options;
	private MyBody body;
	private String otherid;
	
	//定义
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		context=getActivity();
		// The id comes from the arguments, so it is also present when the no-argument constructor
		// was used.
		otherid=getArguments().getString("otherid");
		View v=LayoutInflater.from(context).inflate(R.layout.view_youinfo_tab3, null);
		initfind(v);
		initdata();
		initevent();
		return v;
	}

	//声明固定变量
	public YouTab3(String otheridx)
	{
		otherid=otheridx;
		Bundle args=new Bundle();
		args.putString("otherid", otheridx);
		setArguments(args);
	}
	
	// The framework makes the fragment anew with this after a recreation, with the arguments kept.
	public YouTab3()
	{
	}
	
	//统计页面
	protected int getPageId()
	{
		// Stores 42 in the inherited page_id field and returns it.
		this.page_id=42;
		return page_id;
	}
	
	//用于初始化控件
	private void initfind(View v)
	{
		mlv=(ListView)v.findViewById(R.id.youinfoxihuanlist);
	}

	//用于初始化数据、适配器等
	private void initdata()
	{
		// The options are built before the task starts, so rows never bind without them. A row
		// with an empty image address shows the textpic drawable instead.
		options=new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.textpic)
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new SimpleBitmapDisplayer())
		.build();
		
        OtherFavAsynTask asynTask=new OtherFavAsynTask();
		asynTask.execute();
	}
	
	//事件处理
	private void initevent()
	{
		mlv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				Intent intent=new Intent(context,ThemeDetailActivity.class);
				// The flag is set on the list element itself, so the change stays in this list
				// after the detail screen opens.
				list.get(position).is_like=1;
				// MyArticle is Serializable, so the whole article goes as the extra.
                intent.putExtra("article",list.get(position));
				startActivity(intent);
			}

		});
	}
	
    private class OtherFavAsynTask extends AsyncTask<String,String,String>
	{

		@Override
		protected String doInBackground(String... arg0)
		{
			// Runs on a worker thread; the response string goes to onPostExecute.
			return httpApi.getUserContents(otherid);
		}
		@Override
		protected void onPostExecute(String result)
		{
			// A failed request answers "" (Gson reads it as a null body): no adapter is set and the
			// list stays empty.
			if(result!=null && !result.equals(""))
			{
			    Gson gson=new Gson();
			    body=gson.fromJson(result, MyBody.class);
			    // body.data is turned back into JSON text so it can be parsed again below with a
			    // concrete list type.
			    String json=gson.toJson(body.data);
			    if(body.status==1)
			    {
				    // The anonymous TypeToken subclass keeps the generic type ArrayList<MyArticle>
				    // available at runtime for Gson.
				    Type type= new TypeToken<ArrayList<MyArticle>>(){}.getType();
				    list=gson.fromJson(json, type);
				    // A new adapter is set on each successful fetch, so the rows always reflect
				    // the newly assigned list.
				    MyBaseAdapter adp=new MyBaseAdapter();
				    mlv.setAdapter(adp);
			    }
			}
		}
    }
    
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
				convertView=LayoutInflater.from(context).inflate(R.layout.view_listitem_xihuan, null);
				hold.iv=(ImageView)convertView.findViewById(R.id.fimageview);
				hold.tv1=(TextView)convertView.findViewById(R.id.ftitle);
				hold.tv2=(TextView)convertView.findViewById(R.id.ftime);
				hold.tv3=(TextView)convertView.findViewById(R.id.fsum);
				hold.tv4=(TextView)convertView.findViewById(R.id.retext);
				convertView.setTag(hold);
			}
			else
			{
			    hold=(ViewHold)convertView.getTag();
			}
			fav=list.get(position);
			imageLoader.displayImage(fav.img,hold.iv,options);
			hold.tv1.setText(fav.title);
			// updated is a long count of seconds, so 1,500,000,000 becomes 1,500,000,000,000 ms
			// without overflow.
			hold.tv2.setText(MyTools.getDateToString(fav.updated*1000L));
			// Concatenating with "" turns the count into a string; a bare int passed to setText
			// would be read as a resource id.
			hold.tv3.setText(fav.likeCnt+"");
			// The title is bound to both tv1 and tv4.
			hold.tv4.setText(fav.title);
			return convertView;
		}
    }
    /**
     * Cached as each row's tag, so recycled rows reuse these references without new lookups.
     */
    class ViewHold
	{
    	ImageView iv;
    	TextView tv1;
    	TextView tv2;
    	TextView tv3;
    	TextView tv4;
	}
}
