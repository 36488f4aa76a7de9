package com.solnorio.tab;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorio.solnorio.BaseActivity;
import com.solnorio.solnorio.BaseFragment;
import com.solnorio.solnorio.HarvestRecoderActivity;
import com.solnorio.solnorio.JiaoChengActivity;
import com.solnorio.solnorio.MyGainActivity;
import com.solnorio.solnorio.R;
import com.solnorio.entity.GoodsHarvest;
import com.solnorio.tools.MyTools;
import com.solnorio.utils.AutoListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的收获：用户收获过的全部植物，分页加载。点一行打开该收获的种植记录。
 */
public class MyGain_0 extends BaseFragment
{
	private Context					context;
	private ImageLoader				imageLoader	= ImageLoader.getInstance();
	private DisplayImageOptions		options;

	// 控件
	private AutoListView			lv;

	// 变量
	private long					offset;
	private long					last_ended;

	private List<GoodsHarvest>		harvestList	= new ArrayList<GoodsHarvest>();

	private MyGain0Adapter			adapter;

	// 回调
	private MyGainActivity.MyGainListener	mListener	= null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		context = getActivity();

		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer())
				.build();

		View view = LayoutInflater.from(context).inflate(R.layout.view_my_gain_0, null);
		initView(view);
		startJiaocheng();

		return view;
	}

	@Override
	protected int getPageId()
	{
		page_id = 14;
		return page_id;
	}

	private void startJiaocheng()
	{
		// 收获发布的教程只显示一次
		if (share.getBoolean("shouhuo_fabu", true))
		{
			Intent intent = new Intent(context, JiaoChengActivity.class);
			intent.putExtra("jiaocheng", 8);
			startActivity(intent);
			SharedPreferences.Editor editor = share.edit();
			editor.putBoolean("shouhuo_fabu", false);
			editor.commit();
		}
	}

	private void initView(View view)
	{
		lv = (AutoListView) view.findViewById(R.id.list_gain0);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// 空列表时只有一行占位
				if (harvestList.size() == 0)
				{
					return;
				}
				if (!allClickable)
				{
					return;
				}
				allClickable = false;

				Intent intent = new Intent(context, HarvestRecoderActivity.class);
				intent.putExtra("harvestList", (Serializable) harvestList);
				intent.putExtra("position", position);
				// 从本页启动，201（删除）和202（发布）回到本页的onActivityResult
				MyGain_0.this.startActivityForResult(intent, 1);
			}
		});
		lv.setOnLoadListener(new AutoListView.OnLoadListener() {

			@Override
			public void onLoad()
			{
				new GetGoodsHarvestThread().start();
			}
		});
		lv.setResultSize(1, 1);

		adapter = new MyGain0Adapter();
		lv.setAdapter(adapter);

		offset = 0;
		harvestList.clear();
		new GetGoodsHarvestThread().start();
		((BaseActivity) getActivity()).showProgress("", "正在加载");
	}

	public void setMyGainListener(MyGainActivity.MyGainListener listener)
	{
		mListener = listener;
	}

	/**
	 * 从第一页重新加载
	 */
	public void refresh()
	{
		offset = 0;
		harvestList.clear();
		adapter.notifyDataSetChanged();
		lv.setResultSize(1, 1);
		new GetGoodsHarvestThread().start();
		((BaseActivity) getActivity()).showProgress("", "正在加载");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == 201 && data != null)
		{
			// 整条种植记录已删除
			int index = data.getIntExtra("delete", 0);
			if (index < harvestList.size())
			{
				harvestList.remove(index);
				adapter.notifyDataSetChanged();
			}
		}
		else if (resultCode == 202 && data != null)
		{
			// 已发布，转到"我的发布"
			int index = data.getIntExtra("publish", 0);
			if (index < harvestList.size())
			{
				harvestList.get(index).is_share = "1";
				adapter.notifyDataSetChanged();
			}
			if (mListener != null)
			{
				mListener.myChange(1);
			}
		}
	}

	/** 处理分页加载的返回结果 **/
	private Handler	handler	= new Handler() {

								@Override
								public void handleMessage(Message msg)
								{
									if (msg.what == 0)
									{
										((BaseActivity) getActivity()).hideProgress();
										try
										{
											JSONObject jo = new JSONObject((String) msg.obj);
											if (jo.getInt("status") == 1)
											{
												JSONObject data = jo.getJSONObject("data");
												last_ended = data.getLong("last_ended");
												JSONArray harvests = data.getJSONArray("harvests");
												for (int i = 0; i < harvests.length(); i++)
												{
													JSONObject o = harvests.getJSONObject(i);
													GoodsHarvest harvest = new GoodsHarvest();
													harvest.user_id = o.getString("user_id");
													harvest.nickname = o.getString("nickname");
													harvest.face = o.getString("face");
													harvest.user_goods_id = o.getString("user_goods_id");
													harvest.name = o.getString("name");
													harvest.alias = o.getString("alias");
													harvest.img = o.getString("img");
													harvest.experience = o.getString("experience");
													harvest.share_msg = o.getString("share_msg");
													harvest.is_share = o.getString("is_share");
													// 秒转为毫秒
													harvest.started = o.getLong("started") * 1000;
													offset = o.getLong("ended");
													harvest.ended = o.getLong("ended") * 1000;
													harvestList.add(harvest);
												}
												lv.setResultSize(offset, last_ended);
												adapter.notifyDataSetChanged();
												lv.onLoadComplete();
											}
											else
											{
												Log.v("MyGain_0", jo.getString("msg"));
											}
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								}
							};

	/**
	 * 空列表显示一行占位图，否则每条收获一行
	 */
	private class MyGain0Adapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return harvestList.size() == 0 ? 1 : harvestList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return harvestList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public int getItemViewType(int position)
		{
			return harvestList.size() == 0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (getItemViewType(position) == 0)
			{
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_listitem_null, null);
				ImageView no = (ImageView) convertView.findViewById(R.id.img_no);
				int width = MyTools.getScreenWidth(context);
				LinearLayout.LayoutParams ln = new LinearLayout.LayoutParams((int) (width * 0.6), LinearLayout.LayoutParams.WRAP_CONTENT);
				no.setLayoutParams(ln);
				no.setImageResource(R.drawable.list_null_2);
			}
			else
			{
				ViewHold hold;
				if (convertView == null)
				{
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_listitem_mygain0, null);
					hold = new ViewHold();
					hold.time = (TextView) convertView.findViewById(R.id.time);
					hold.img = (ImageView) convertView.findViewById(R.id.img);
					hold.text = (TextView) convertView.findViewById(R.id.text);
					hold.name = (TextView) convertView.findViewById(R.id.name);
					hold.date = (TextView) convertView.findViewById(R.id.date);
					hold.share = (TextView) convertView.findViewById(R.id.share);
					convertView.setTag(hold);
				}
				else
				{
					hold = (ViewHold) convertView.getTag();
				}

				GoodsHarvest harvest = harvestList.get(position);
				hold.time.setText(MyTools.getDateToMMdd(harvest.ended));
				imageLoader.displayImage(harvest.img, hold.img, options);
				hold.name.getPaint().setFakeBoldText(true); // 文字加粗
				hold.name.setText(harvest.name);
				hold.date.setText(MyTools.getDateToMMdd(harvest.started) + " - " + MyTools.getDateToMMdd(harvest.ended));
				// 收获心得
				if (harvest.experience.equals(""))
				{
					hold.text.setVisibility(View.GONE);
				}
				else
				{
					hold.text.setVisibility(View.VISIBLE);
					hold.text.setText(harvest.experience);
				}
				// 已发布的收获标出来
				hold.share.setVisibility(harvest.is_share.equals("1") ? View.VISIBLE : View.GONE);
			}
			return convertView;
		}
	}

	private class ViewHold
	{
		TextView	time;
		ImageView	img;
		TextView	name;
		TextView	date;
		TextView	text;
		TextView	share;
	}

	/**
	 * 取一页：offset为0时取第一页，否则以上一页最后一条的ended（秒）为游标
	 */
	private class GetGoodsHarvestThread extends Thread
	{
		@Override
		public void run()
		{
			String ss;
			if (offset == 0)
			{
				ss = httpApi.getGoodsHarvest("false", "0", share.getString("userID", "0"), "");
			}
			else
			{
				ss = httpApi.getGoodsHarvest("false", "0", share.getString("userID", "0"), offset + "");
			}
			Log.v("getGoodsHarvest()", ss);
			Message msg = handler.obtainMessage(0);
			msg.obj = ss;
			handler.sendMessage(msg);
		}
	}
}
