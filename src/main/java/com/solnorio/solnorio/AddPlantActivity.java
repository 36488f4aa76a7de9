/*
 * Shows a grid of plants fetched from the server between two ad banners, and lets the user add one
 * plant to their collection with a chosen start date. onCreate builds the image options, reads
 * has_code and lays out the grid with a header and a footer banner. It then starts worker threads
 * whose replies come back to the main-thread handler as messages keyed by their what code. A plant
 * is chosen by tapping the grid or by scanning a barcode, which the plantCode preferences map to a
 * goods id; either way the date dialog opens. SetGoodsThread then posts the choice, and on success
 * the activity finishes with result 200 carrying a MyPlants. currentPosition, currentTime and
 * myPlant are shared between the UI thread and these workers.
 */
package com.solnorio.solnorio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorio.entity.Images;
import com.solnorio.entity.MyPlants;
import com.solnorio.entity.Plants;
import com.solnorio.tools.MyTools;
import com.solnorio.utils.AddDateDialog;
import com.solnorio.utils.GridViewWithHeaderAndFooter;
import com.solnorio.utils.MyPagerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 添加植物
 * */
public class AddPlantActivity extends BaseActivity
{
	/**
	 * Index 0 is the grid header banner and index 1 the footer banner; each ld layout holds that
	 * banner's page-indicator dots.
	 */
	private ViewPager mPager0, mPager1;
	private LinearLayout ld0, ld1;
	/**
	 * Null until the matching ads reply arrives, then sized to the number of ads so there is one
	 * dot per page.
	 */
	private ImageView dots0[], dots1[];		//保存小原点的视图组件
	
	private GridViewWithHeaderAndFooter gv;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private MyGridAdapter adapter;
	private RelativeLayout relativeBanner0, relativeBanner1;	// 轮播图
	/**
	 * Backs the grid adapter. The handler fills it on a what-0 reply, and grid clicks, addSaoPlant
	 * and onActivityResult index into it.
	 */
	private List<Plants> plantList = new ArrayList<Plants>();

	/**
	 * Read once in onCreate. A value of 1 makes addSaoPlant act on the scanned code once the plant
	 * list has loaded.
	 */
	private int has_code;					//是否带有扫描到的编码   0为无   1为有
	/**
	 * Index into plantList; it must be set before doDialog runs, because doDialog reads it.
	 */
	private int currentPosition;			//保存当前所点击植物的位置
	/**
	 * Written by the date dialog callback on the UI thread, then read by SetGoodsThread on its
	 * worker thread.
	 */
	private String currentTime;				//获取当前设置的时间
	
	/**
	 * Built on the SetGoodsThread worker before it posts what 1, so the handler can put it into
	 * the result intent.
	 */
	private MyPlants myPlant;				//保存成功添加的植物
	private ImageView saoyisao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_plant);

		// resetViewBeforeLoading clears a recycled grid cell before its new image arrives, and
		// RGB_565 takes two bytes per pixel instead of the four of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer())
				.build();
		
		// Defaults to 0 when the launching intent has no has_code extra.
		has_code = getIntent().getIntExtra("has_code", 0);
		
		initView();
		startJiaocheng();
	}

	@Override
	protected int getPageId() {
		page_id=10;
		return page_id;
	}
	
	private void startJiaocheng()
	{
		// The default of true means the tutorial opens on the first visit without a scanned code.
		// Writing false afterwards makes it show only once, and commit writes the flag
		// synchronously.
		if(has_code == 0 && share.getBoolean("tianjia_sao", true))
		{
			Intent intent = new Intent(this,JiaoChengActivity.class);
			intent.putExtra("jiaocheng", 3);
			startActivity(intent);
			SharedPreferences.Editor editor = share.edit();
			editor.putBoolean("tianjia_sao", false);
			editor.commit();
		}
	}
	
	private void initView()
	{
		ImageView back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		saoyisao = (ImageView)findViewById(R.id.saoyisao);
		// Request code 667 must match the check in onActivityResult, which also requires the
		// scanner to return result code 667.
		saoyisao.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddPlantActivity.this,CaptureActivity.class);
				intent.putExtra("type", 1);
				startActivityForResult(intent, 667);
			}
		});
		gv = (GridViewWithHeaderAndFooter)findViewById(R.id.grid);
		int width = MyTools.getScreenWidth(this);
		// Grid width is 80% of the screen plus 15dp; on a 1080px screen, if dip2px(15) gives 45,
		// that is 864 + 45 = 909px. Height 0 with weight 1 lets the grid fill the space the parent
		// has left over.
		int w = (int)(width*0.8)+MyTools.dip2px(this, 15);
		LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(w, 0);
		la.weight = 1;
		gv.setLayoutParams(la);
		
		// The banner views and fields must exist before GetAdsThread starts, because its replies
		// fill mPager0/ld0 and mPager1/ld1.
		addHeader();
		addFooter();
		new GetAdsThread().start();
		
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Clicks at positions not below plantList.size() are ignored, so
				// plantList.get(currentPosition) in doDialog stays in range.
				if(position<plantList.size())
				{
					currentPosition = position;
					doDialog();
				}
			}
		});
		
		adapter = new MyGridAdapter();
		gv.setAdapter(adapter);
		new GetGoodsThread().start();
		// The handler runs on this same main thread and cannot take the what-0 reply before
		// initView returns. So the dialog is always shown before hideProgress closes it.
		showProgress("", "正在加载");
	}
	
	private void addHeader()
	{
		// The header reuses the footer layout. Each inflation gives its own views, so the two
		// banners do not share pager or dots.
		View view = LayoutInflater.from(this).inflate(R.layout.view_add_plant_footer, null);
		int width = (int)(MyTools.getScreenWidth(this)*0.8+MyTools.dip2px(this, 15));
		relativeBanner0 = (RelativeLayout)view.findViewById(R.id.head_pager);
		// Banner height is width / 3.2, using the same width as the grid; 909px wide gives 284px
		// tall.
		LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(width, (int)(width/3.2));
		relativeBanner0.setLayoutParams(la);
		mPager0 = (ViewPager)view.findViewById(R.id.head_viewpager);
	    ld0 = (LinearLayout)view.findViewById(R.id.dots);
		
		gv.addHeaderView(view);
	}
	
	private void addFooter()
	{
		View view = LayoutInflater.from(this).inflate(R.layout.view_add_plant_footer, null);
		int width = (int)(MyTools.getScreenWidth(this)*0.8+MyTools.dip2px(this, 15));
		relativeBanner1 = (RelativeLayout)view.findViewById(R.id.head_pager);
		LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(width, (int)(width/3.2));
		// Only the footer banner gets a bottom margin.
		la.bottomMargin = MyTools.dip2px(this, 15);
		relativeBanner1.setLayoutParams(la);
		mPager1 = (ViewPager)view.findViewById(R.id.head_viewpager);
	    ld1 = (LinearLayout)view.findViewById(R.id.dots);
		
		gv.addFooterView(view);
	}
	
	/**
	 * Fetches both banners in turn and sends the first reply as what 15 (header banner) and the
	 * second as what 16 (footer banner).
	 */
	private class GetAdsThread extends Thread
	{
		@Override
		public void run()
		{
			String ss = httpApi.getAds(5);
			Log.v("getAds(5)" , ss);
			Message msg = handler.obtainMessage(15);
			msg.obj = ss;
			handler.sendMessage(msg);
			
			ss = httpApi.getAds(3);
			Log.v("getAds(3)" , ss);
			msg = handler.obtainMessage(16);
			msg.obj = ss;
			handler.sendMessage(msg);
		}
	}
	
	//选择种植日期
	protected void doDialog()
	{
		// The dialog starts on today's date; Calendar.MONTH is zero-based, so January is 0.
		Calendar mCalendar = Calendar.getInstance();
		int year = mCalendar.get(Calendar.YEAR);
		int monthOfYear = mCalendar.get(Calendar.MONTH);
		int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);

		AddDateDialog dia = new AddDateDialog(this, new AddDateDialog.MyTimeButton()
		{	
			@Override
			public void myButton(String time)
			{
				// currentTime is stored before the thread starts because SetGoodsThread reads it
				// when it builds its request.
				currentTime = time;
				// The plant object is taken now, so a later change to currentPosition does not
				// alter this request.
				new SetGoodsThread(plantList.get(currentPosition)).start();
			}
		},year,monthOfYear,dayOfMonth,plantList.get(currentPosition).name);
		// Keeps the dialog from closing on a touch outside it, so only its own buttons end it.
		dia.setCanceledOnTouchOutside(false);
		dia.show();
	}
	
	//设置别名
	private void setAlias()
	{
		final View v = LayoutInflater.from(this).inflate(R.layout.view_dialog_add_alias, null);
		new AlertDialog.Builder(this)
		.setTitle("添加"+myPlant.name+"成功")
		.setView(v)
		.setPositiveButton("完成",new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				EditText text = (EditText)v.findViewById(R.id.alias);
				myPlant.alias = text.getText().toString();
				
				//可不设置名字
				if(myPlant.alias.equals(""))
				{
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("myPlant", myPlant);
					intent.putExtras(bundle);
					setResult(200, intent);
					finish();
				}else{
					new SetGoodsAliasThread().start();
					dialog.dismiss();
				}
			}
		})
		.setNegativeButton("取不出来~", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("myPlant", myPlant);
				intent.putExtras(bundle);
				setResult(200, intent);
				finish();
			}
		})
		.show();
	}
	
	/**
	 * Loads the full plant list and sends the raw reply as what 0.
	 */
	private class GetGoodsThread extends Thread
	{
		@Override
		public void run()
		{
			String ss = httpApi.getGoods();
			Log.v("GetGoods" , ss);
			Message msg = handler.obtainMessage(0);
			msg.obj = ss;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Posts the chosen plant with currentTime. Status 1 leads to what 1, and any other status to
	 * what 2 with the server's msg. Any exception while parsing, including a missing key, sends
	 * what 2 with a generic text.
	 */
	private class SetGoodsThread extends Thread
	{
		private Plants plant;
		
		SetGoodsThread(Plants p)
		{
			this.plant = p;
		}
		@Override
		public void run()
		{
			String ss = httpApi.setGoods(plant.goods_id, currentTime);
			Log.v("SetGoods" , ss);
			try {
				JSONObject jo = new JSONObject(ss);
				if(jo.getInt("status")==1)
				{
					JSONObject data = jo.getJSONObject("data");
					// myPlant is set before the message is sent, so the handler's what-1 branch
					// finds it filled in.
					myPlant = new MyPlants(plant);
					myPlant.started = currentTime;
					myPlant.user_goods_id = data.getString("userGoodsID");
					
					Message msg = handler.obtainMessage(1);
					handler.sendMessage(msg);
				}else{
					Log.v("AddPlantActivity", jo.getString("msg"));
					handler.obtainMessage(2, jo.getString("msg")).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.obtainMessage(2, "添加失败，请重试").sendToTarget();
			}
		}
	}
	
	//保存别名
	private class SetGoodsAliasThread extends Thread
	{
		@Override
		public void run()
		{
			String ss = httpApi.setGoodsAlias(myPlant.user_goods_id, myPlant.alias);
			Log.v("SetGoodsAlias" , ss);
			try {
				JSONObject jo = new JSONObject(ss);
				if(jo.getInt("status")==1)
				{
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("myPlant", myPlant);
					intent.putExtras(bundle);
					setResult(200, intent);
					finish();
				}else{
					Log.v("AddPlantActivity", jo.getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so it binds to the main Looper
	 * and handleMessage may touch views.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg) 
		{
			//获取所有的植物
			if(msg.what == 0)
			{
				// Hiding the progress dialog first means a bad status or a parse failure does not
				// leave it on screen.
				hideProgress();
				try {
					JSONObject jo = new JSONObject((String)msg.obj);
					if(jo.getInt("status")==1)
					{
						// Clearing first keeps a second reply from duplicating the grid items.
						plantList.clear();
						JSONArray data = jo.getJSONArray("data");
						SharedPreferences.Editor editor = plantCode.edit();
						for(int i=0; i<data.length(); i++)
						{
							JSONObject o = data.getJSONObject(i);
							Plants plant = new Plants();
							plant.goods_id = o.getString("goods_id");
							plant.name = o.getString("name");
							plant.summary = o.getString("summary");
							plant.img = o.getString("img");
							plant.description = o.getString("description");
							plantList.add(plant);
							
							// Each plant's seed, noble and normal codes are mapped to its
							// goods_id. Only seed_code is checked, so once it is stored none of
							// the three entries for that plant is rewritten.
							if(!plantCode.contains(o.getString("seed_code")))
							{
								editor.putString(o.getString("seed_code"), plant.goods_id);
								editor.putString(o.getString("noble_code"), plant.goods_id);
								editor.putString(o.getString("normal_code"), plant.goods_id);
							}
						}
						// The mappings are committed before addSaoPlant below looks the scanned
						// code up in plantCode.
						editor.commit();
						adapter.notifyDataSetChanged();
						
						// Runs only after plantList is filled, so the scanned plant's index can be
						// found.
						addSaoPlant();
					}else{
						Log.v("AddPlantActivity", jo.getString("msg"));
						Toast.makeText(AddPlantActivity.this, jo.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(AddPlantActivity.this, "加载失败，请重试", Toast.LENGTH_SHORT).show();
				}
			}
			//加入选中的植物
			else if(msg.what == 1)
			{
				// Success path of SetGoodsThread: return the new plant to the caller with result
				// 200 and close.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("myPlant", myPlant);
				intent.putExtras(bundle);
				setResult(200, intent);
				finish();
			}
			//添加失败
			else if(msg.what == 2)
			{
				Toast.makeText(AddPlantActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
			}
			//顶部图片
			else if(msg.what == 15)
			{
				try {
					JSONObject jo = new JSONObject((String)msg.obj);
					if(jo.getInt("status")==1)
					{
						JSONArray data = jo.getJSONArray("data");
						List<View> listViews = new ArrayList<View>();
						LayoutInflater mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); 
						// One page view and one dot are made per ad entry, so the dots0 length
						// equals the page count.
						dots0 = new ImageView[data.length()];
						for(int i=0; i<data.length(); i++)
						{
							JSONObject o = data.getJSONObject(i);
							View view = mInflater.inflate(R.layout.portrait_page, null);
							listViews.add(view);
							ImageView iv = (ImageView)view.findViewById(R.id.image);
							
							imageLoader.displayImage(o.getString("image"), iv, options);
							Images is = new Images();
							is.url = o.getString("url");
							is.title = o.getString("title");
							// The tag carries each ad's url and title, so the shared click logic
							// opens the right page for the image that was tapped.
							iv.setTag(is);
							iv.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									Images images = (Images) v.getTag();
									Intent intent = new Intent(AddPlantActivity.this,BannerActivity.class);
									intent.putExtra("url", images.url);
									intent.putExtra("title", images.title);
									startActivity(intent);
								}
							});
							
							// Each dot is 10dp square with 5dp margins on both sides.
							dots0[i] = new ImageView(AddPlantActivity.this);
					        ld0.addView(dots0[i]);
					        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MyTools.dip2px(AddPlantActivity.this,10),
					        		MyTools.dip2px(AddPlantActivity.this, 10));
					        params.leftMargin = MyTools.dip2px(AddPlantActivity.this,5);
					        params.rightMargin = MyTools.dip2px(AddPlantActivity.this, 5);
					        dots0[i].setLayoutParams(params);
						}
						mPager0.setAdapter(new MyPagerAdapter(listViews));
						mPager0.setCurrentItem(0);
						// The pager makes its pages only while it is in a window. When the ads come
						// with the banner scrolled off the grid, this lets its next measure make them.
						mPager0.requestLayout();
						// Indicator images are set only when there are two or more ads; with three
						// ads, dot 0 gets dot_yes and dots 1 and 2 get dot_no. A single dot is
						// left with no image.
						if(dots0.length>1)
						{
							for(int i=0; i<dots0.length; i++)
							{
								if(i==0)
								{
									dots0[i].setImageResource(R.drawable.dot_yes);
								}else{
									dots0[i].setImageResource(R.drawable.dot_no);
								}
							}
						}
						
						mPager0.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
						{
							@Override
							public void onPageScrollStateChanged(int arg0) {
								
							}
							@Override
							public void onPageScrolled(int arg0, float arg1, int arg2) {
								
							}
							@Override
							public void onPageSelected(int arg0) 
							{
								// Marks only the selected page's dot; for example, selecting page
								// 2 of 3 gives dot_no, dot_no, dot_yes.
								for(int i=0; i<dots0.length; i++)
								{
									if(i==arg0)
									{
										dots0[i].setImageResource(R.drawable.dot_yes);
									}else{
										dots0[i].setImageResource(R.drawable.dot_no);
									}
								}
							}
						});
					}else{
						Log.v("AddPlantActivity", jo.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			//底部图片
			else if(msg.what == 16)
			{
				try {
					JSONObject jo = new JSONObject((String)msg.obj);
					if(jo.getInt("status")==1)
					{
						// Same steps as the what-15 branch, applied to the footer banner's
						// mPager1, ld1 and dots1.
						JSONArray data = jo.getJSONArray("data");
						List<View> listViews = new ArrayList<View>();
						LayoutInflater mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); 
						dots1 = new ImageView[data.length()];
						for(int i=0; i<data.length(); i++)
						{
							JSONObject o = data.getJSONObject(i);
							View view = mInflater.inflate(R.layout.portrait_page, null);
							listViews.add(view);
							ImageView iv = (ImageView)view.findViewById(R.id.image);
							
							imageLoader.displayImage(o.getString("image"), iv, options);
							Images is = new Images();
							is.url = o.getString("url");
							is.title = o.getString("title");
							iv.setTag(is);
							iv.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									Images images = (Images) v.getTag();
									Intent intent = new Intent(AddPlantActivity.this,BannerActivity.class);
									intent.putExtra("url", images.url);
									intent.putExtra("title", images.title);
									startActivity(intent);
								}
							});
							
							dots1[i] = new ImageView(AddPlantActivity.this);
					        ld1.addView(dots1[i]);
					        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MyTools.dip2px(AddPlantActivity.this,10),
					        		MyTools.dip2px(AddPlantActivity.this, 10));
					        params.leftMargin = MyTools.dip2px(AddPlantActivity.this,5);
					        params.rightMargin = MyTools.dip2px(AddPlantActivity.this, 5);
					        dots1[i].setLayoutParams(params);
						}
						mPager1.setAdapter(new MyPagerAdapter(listViews));
						mPager1.setCurrentItem(0);
						mPager1.requestLayout();// as for the header banner above
						if(dots1.length>1)
						{
							for(int i=0; i<dots1.length; i++)
							{
								if(i==0)
								{
									dots1[i].setImageResource(R.drawable.dot_yes);
								}else{
									dots1[i].setImageResource(R.drawable.dot_no);
								}
							}
						}
						
						mPager1.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
						{
							@Override
							public void onPageScrollStateChanged(int arg0) {
								
							}
							@Override
							public void onPageScrolled(int arg0, float arg1, int arg2) {
								
							}
							@Override
							public void onPageSelected(int arg0) 
							{
								// Moves the footer's dot_yes to the newly selected page in the
								// same way as the header listener.
								for(int i=0; i<dots1.length; i++)
								{
									if(i==arg0)
									{
										dots1[i].setImageResource(R.drawable.dot_yes);
									}else{
										dots1[i].setImageResource(R.drawable.dot_no);
									}
								}
							}
						});
					}else{
						Log.v("AddPlantActivity", jo.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	};
	
	/**
	 * Shows one cell per entry in plantList; header and footer banners are not counted here.
	 */
	private class MyGridAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			return plantList.size();
		}

		@Override
		public Object getItem(int position) {
			return plantList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHold hold = new ViewHold();
			// Inflates and tags a cell only when there is none to reuse; a recycled cell takes its
			// cached child views from the tag.
			if(convertView==null)
			{
				convertView = LayoutInflater.from(AddPlantActivity.this).inflate(R.layout.view_griditem_addplant, null);
				hold.pic = (ImageView) convertView.findViewById(R.id.img);
				hold.text = (TextView)convertView.findViewById(R.id.text);
				hold.fenge = convertView.findViewById(R.id.fenge);
				convertView.setTag(hold);
			}else{
				hold = (ViewHold) convertView.getTag();
			}
			
			int width = MyTools.getScreenWidth(AddPlantActivity.this);
			// Picture is a square 40% of screen width; on 1080px that is 432 x 432.
			hold.pic.setLayoutParams(new LinearLayout.LayoutParams((int)((width)*0.4), (int)(width*0.4)));
			LinearLayout.LayoutParams la = new LinearLayout.LayoutParams((int)((width)*0.4), LinearLayout.LayoutParams.WRAP_CONTENT);
			la.topMargin = MyTools.dip2px(AddPlantActivity.this, 10);
			la.bottomMargin = MyTools.dip2px(AddPlantActivity.this, 10);
			// The name text matches the picture width, with 10dp above and below.
			hold.text.setLayoutParams(la);
			
			// The divider is as wide as the picture and 1dp high.
			hold.fenge.setLayoutParams(new LinearLayout.LayoutParams((int)((width)*0.4), MyTools.dip2px(AddPlantActivity.this, 1)));
			Plants plant = plantList.get(position);
			imageLoader.displayImage(plant.img, hold.pic, options);
			
			hold.text.setText(plant.name);
			return convertView;
		}
	}
	/**
	 * Holds a cell's picture, name text and divider so that reused cells skip findViewById.
	 */
	private class ViewHold
	{
		ImageView pic;
		TextView text;
		View fenge;
	}
	
	/**
	 * Uses the style and text extras of the launching intent. A barcode is mapped through
	 * plantCode to a goods_id, which a linear search turns into a list index before the date
	 * dialog opens. An unknown code shows a toast, QR text goes to dealwithCODE, and other formats
	 * do nothing. A goods_id that is in plantCode but not in plantList also does nothing.
	 */
	private void addSaoPlant()
	{
		if(has_code == 1)
		{
			if(isTiaoXingMa(getIntent().getStringExtra("style")))
			{
				String goodsid = plantCode.getString(getIntent().getStringExtra("text"), "");
				if(!goodsid.equals(""))
				{
					for(int i=0; i<plantList.size(); i++)
					{
						Plants plant = plantList.get(i);
						if(plant.goods_id.equals(goodsid))
						{
							currentPosition = i;
							doDialog();
							break;
						}
					}
				}else{
					Toast.makeText(this, "无此植物", Toast.LENGTH_SHORT).show();
				}
			}else if(getIntent().getStringExtra("style").equals("QR_CODE"))
			{
				dealwithCODE(getIntent().getStringExtra("text"));
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		 // Same handling as addSaoPlant, using the extras returned by the scanner. Any other
		 // request or result code is ignored.
		 if (requestCode == 667 && resultCode == 667)
		 {
			if(isTiaoXingMa(data.getStringExtra("style")))
			{
				String goodsid = plantCode.getString(data.getStringExtra("text"), "");
				if(!goodsid.equals(""))
				{
					for(int i=0; i<plantList.size(); i++)
					{
						Plants plant = plantList.get(i);
						if(plant.goods_id.equals(goodsid))
						{
							currentPosition = i;
							doDialog();
							break;
						}
					}
				}else{
					Toast.makeText(this, "无此植物", Toast.LENGTH_SHORT).show();
				}
			}else if(data.getStringExtra("style").equals("QR_CODE"))
			{
				dealwithCODE(data.getStringExtra("text"));
			}
		}
	}
	
	/**
	 * Any text containing "http" anywhere offers to open the whole string in a browser; any other
	 * text is only shown in a dialog.
	 */
	private void dealwithCODE(final String ss)
	{
		if(ss.contains("http"))
		{
			new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage("是否跳转网页  " + ss)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					Intent intent1 = new Intent(Intent.ACTION_VIEW);
	                intent1.setData(Uri.parse(ss));
	                startActivity(intent1);
				}
			})
			.setNegativeButton("取消", null)
			.show();
		}else{
			new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage(ss)
			.setPositiveButton("确定", null)
			.show();
		}
	}
	
	/**
	 * Returns true only for the nine listed one-dimensional barcode format names. s must be
	 * non-null, since equals is called on it.
	 */
	private boolean isTiaoXingMa(String s)
	{
		return (s.equals("UPC_A") || s.equals("UPC_E") || s.equals("EAN_13") 
				|| s.equals("EAN_8") || s.equals("RSS_14") || s.equals("CODE_39") 
				|| s.equals("CODE_93") || s.equals("CODE_128") || s.equals("ITF"));
	}
}
