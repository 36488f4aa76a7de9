/*
 * Shows the stored user's harvest entries as a paged list, where each entry can be opened in a web
 * view or deleted. Page loads and deletes run on their own threads. Those threads only make the
 * HTTP call and post the raw reply to handler, so parsing and the adding and removing of rows
 * happen in handleMessage, not on the worker thread. offset carries the paging position from one
 * reply into the next request. refreshes tags each page request so replies to a superseded load
 * can be told apart. The adapter draws harvestList, with a single placeholder row when the list is
 * empty.
 */
package com.solnorio.tab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.solnorio.solnorio.MyGainActivity;
import com.solnorio.solnorio.MyWebViewActivity;
import com.solnorio.solnorio.R;
import com.solnorio.entity.GoodsHarvest;
import com.solnorio.tools.MyTools;
import com.solnorio.utils.AutoListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGain_1 extends BaseFragment
{
	private Context					context;
	private ImageLoader				imageLoader	= ImageLoader.getInstance();
	private DisplayImageOptions		options;

	// 控件
	private AutoListView			lv;

	// 变量
	private long					offset;
	/**
	 * Read from each accepted page's data and passed, together with offset, to lv.setResultSize.
	 */
	private long					last_ended;
	/**
	 * Counts refresh() calls; each page request keeps the count it was made under.
	 */
	private int						refreshes;

	/**
	 * Rows in server order, appended page by page. The adapter, the item click handler and the
	 * delete thread all index into this list by list position.
	 */
	private List<GoodsHarvest>		harvestList	= new ArrayList<GoodsHarvest>();

	private MyGain1Adapter			adapter;

	// 回调
	private MyGainActivity.MyGainListener	mListener	= null;

	// 图文URL
	private String					url			= "http://www.app-host.example/page/grows/id/";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		context = getActivity();

		// Views are reset before loading, so a recycled row never shows the previous row's picture
		// while the new one loads; images are cached in memory and on disc and decoded as RGB_565.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer())
				.build();

		// Inflated with no parent, so layout attributes on the layout's root element are not
		// applied.
		View view = LayoutInflater.from(context).inflate(R.layout.view_my_gain_1, null);
		initView(view);

		return view;
	}

	/**
	 * Stores 15 in the inherited page_id as well as returning it.
	 */
	@Override
	protected int getPageId()
	{
		page_id = 15;
		return page_id;
	}

	private void initView(View view)
	{
		// 获取控件引用
		lv = (AutoListView) view.findViewById(R.id.list_gain1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				// When the list is empty the only row is the placeholder, which has no entry to
				// open.
				if (harvestList.size() == 0)
				{
					return;
				}
				
				if(!allClickable)
				{
					return ;
				}
				// Cleared before the activity starts, so a second quick tap returns at the check
				// above while the flag stays false.
				allClickable = false;

				Intent it = new Intent(context, MyWebViewActivity.class);
				// The page URL is the fixed prefix followed by the entry's user_goods_id.
				it.putExtra("URL", url + harvestList.get(position).user_goods_id);
				startActivity(it);

			}
		});
		// Each load-more asks for the page after offset; initView and refresh start the first page
		// themselves.
		lv.setOnLoadListener(new AutoListView.OnLoadListener() {

			@Override
			public void onLoad()
			{
				new GetGoodsHarvestThread().start();
			}
		});
		// Set before any page has arrived; each accepted page replaces these values with offset
		// and last_ended.
		lv.setResultSize(1, 1);

		adapter = new MyGain1Adapter();
		lv.setAdapter(adapter);

		// The first page is requested with offset 0, which makes the thread send an empty last
		// argument instead of a number.
		offset = 0;
		harvestList.clear();
		new GetGoodsHarvestThread().start();
		((BaseActivity) getActivity()).showProgress("", "正在加载");
	}

	/**
	 * The listener is told after each successful delete; with none set, deletes still update the
	 * list.
	 */
	public void setMyGainListener(MyGainActivity.MyGainListener listener)
	{
		mListener = listener;
	}

	/**
	 * Reloads from the first page. offset is reset and the list is cleared (and the adapter told)
	 * before the thread starts, so no old rows stay.
	 */
	public void refresh()
	{
		offset = 0;
		harvestList.clear();
		adapter.notifyDataSetChanged();
		// A page asked for before this refresh is dropped when it comes, or its rows would be
		// added to the new list.
		refreshes++;
		new GetGoodsHarvestThread().start();
		((BaseActivity) getActivity()).showProgress("", "正在加载");
	}

	/** 处理分页加载和删除的返回结果 **/
	private Handler	handler	= new Handler() {

								@Override
								public void handleMessage(Message msg)
								{
									// what 0 carries a page from GetGoodsHarvestThread, with the
									// refresh it was asked for in arg1. what 1 carries a delete
									// result, with the row index in arg1.
									if (msg.what == 0 && msg.arg1 == refreshes)
									{
										// A reply that comes after the screen has gone finds no
										// activity, and no dialog to hide.
										if (getActivity() != null)
										{
											((BaseActivity) getActivity()).hideProgress();
										}
										// Any failure, from a reply that is not JSON to a missing
										// key, is caught and printed. Rows already added from the
										// page stay in the list, but setResultSize, the adapter
										// notice and onLoadComplete after the loop are skipped.
										try
										{
											JSONObject jo = new JSONObject((String) msg.obj);
											// A status other than 1 only logs the server's msg;
											// the list and paging state are left as they were and
											// onLoadComplete is not called.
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
													harvest.started = o.getLong("started") * 1000;
													// started and ended are stored multiplied by 1000,
													// while offset keeps the unscaled ended of the last
													// row parsed. For example, rows ending at 100 and
													// 120 leave offset at 120, and the next request
													// sends "120".
													offset = o.getLong("ended");
													harvest.ended = o.getLong("ended") * 1000;
													harvestList.add(harvest);
												}
												// Also called when the page held no rows, in which
												// case offset keeps its earlier value.
												lv.setResultSize(offset, last_ended);
												adapter.notifyDataSetChanged();
												lv.onLoadComplete();
											}
											else
											{
												Log.v("MyGain_1", jo.getString("msg"));
											}

										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
									// 发布删除
									else if (msg.what == 1)
									{
										try
										{
											JSONObject jo = new JSONObject((String) msg.obj);
											if (jo.getInt("status") == 1)
											{
												// arg1 is an int, so List.remove(int) runs and
												// removes by index: the row at the position captured
												// when delete was tapped.
												harvestList.remove(msg.arg1);
												adapter.notifyDataSetChanged();
												if (mListener != null)
												{
													mListener.myChange(0);
												}
											}
											else
											{
												Log.v("MyGain_1", jo.getString("msg"));
											}
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								}
							};

	private class MyGain1Adapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// An empty list still reports one row, the placeholder drawn by getView.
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

		// list中有几种UI元素
		@Override
		public int getViewTypeCount()
		{
			// Two types keep the placeholder and entry layouts in separate recycling pools, so
			// convertView for an entry row is either null or an entry layout with a ViewHold tag.
			return 2;
		}

		// 返回指定UI的元素在list中的标记
		@Override
		public int getItemViewType(int position)
		{
			// Decided by whether the list is empty, not by position: with entries every row is
			// type 1, and without them the one row is type 0.
			return harvestList.size() == 0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (getItemViewType(position) == 0)
			{
				// The placeholder is inflated anew each time, ignoring convertView. Its image is
				// sized to 60% of the screen width, e.g. 648 for a width of 1080.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_listitem_null, null);
				ImageView no = (ImageView) convertView.findViewById(R.id.img_no);
				int width = MyTools.getScreenWidth(context);
				LinearLayout.LayoutParams ln = new LinearLayout.LayoutParams((int) (width * 0.6), LinearLayout.LayoutParams.WRAP_CONTENT);
				no.setLayoutParams(ln);
				no.setImageResource(R.drawable.list_null_3);
			}
			else
			{
				ViewHold hold;
				if (convertView == null)
				{
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_listitem_mygain1, null);
					hold = new ViewHold();
					hold.time = (TextView) convertView.findViewById(R.id.time);
					hold.img = (ImageView) convertView.findViewById(R.id.img);
					hold.text = (TextView) convertView.findViewById(R.id.text);
					hold.name = (TextView) convertView.findViewById(R.id.name);
					hold.date = (TextView) convertView.findViewById(R.id.date);
					hold.delete = (TextView) convertView.findViewById(R.id.delete);
					// The holder stored as the tag lets a recycled row skip the findViewById
					// lookups.
					convertView.setTag(hold);
				}
				else
				{
					hold = (ViewHold) convertView.getTag();
				}

				// 赋值
				GoodsHarvest harvest = harvestList.get(position);
				hold.time.setText(MyTools.getDateToMMdd(harvest.ended));
				imageLoader.displayImage(harvest.img, hold.img, options);
				hold.name.getPaint().setFakeBoldText(true); // 文字加粗
				hold.name.setText(harvest.name);
				hold.date.setText(MyTools.getDateToMMdd(harvest.started) + " - " + MyTools.getDateToMMdd(harvest.ended));
				// Both branches set visibility, because a recycled row keeps whatever visibility
				// the previous row left.
				if (harvest.share_msg.equals(""))
				{
					hold.text.setVisibility(View.GONE);
				}
				else
				{
					hold.text.setVisibility(View.VISIBLE);
					hold.text.setText(harvest.share_msg);
				}
				// The tag is rewritten on every bind, so a recycled delete button reports the row
				// it now shows.
				hold.delete.setTag(position);

				hold.delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						final int position = (Integer) v.getTag();
						// Made at the tap, so it takes the entry tapped even if an earlier delete's
						// answer shifts the rows while the dialog is open.
						final DelGoodsShareThread delete = new DelGoodsShareThread(position);
						new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("确认删除该条发布？")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										delete.start();
									}
								}).setNegativeButton("取消", null).show();
					}
				});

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
		TextView	delete;
	}

	private class GetGoodsHarvestThread extends Thread
	{
		/**
		 * A field initializer, so it runs on the thread that creates the object. It captures the
		 * refresh count when the load is requested, not when run() starts.
		 */
		private int	refresh	= refreshes;

		@Override
		public void run()
		{
			String ss;
			// With offset 0 the last argument is empty; otherwise it is the raw ended value of the
			// last row loaded. The user id comes from share under userID, with "0" when absent.
			if (offset == 0)
			{
				ss = httpApi.getGoodsHarvest("false", "1", share.getString("userID", "0"), "");
			}
			else
			{
				ss = httpApi.getGoodsHarvest("false", "1", share.getString("userID", "0"), offset + "");
			}
			Log.v("getGoodsHarvest()", ss);
			Message msg = handler.obtainMessage(0);
			msg.arg1 = refresh;
			msg.obj = ss;
			handler.sendMessage(msg);
		}
	}

	private class DelGoodsShareThread extends Thread
	{
		/**
		 * Index at tap time; the handler removes this index once the server confirms the delete.
		 */
		private int				position;
		// Taken on the main thread when the thread is made: the list may change before run().
		private GoodsHarvest	harvest;

		DelGoodsShareThread(int position)
		{
			this.position = position;
			harvest = harvestList.get(position);
		}

		@Override
		public void run()
		{
			// Only the entry's user_goods_id is sent to the server.
			String ss = httpApi.delGoodsShare(harvest.user_goods_id);
			Log.v("DelGoodsShareThread", ss);
			Message msg = handler.obtainMessage(1);
			msg.arg1 = position;
			msg.obj = ss;
			handler.sendMessage(msg);
		}
	}
}
