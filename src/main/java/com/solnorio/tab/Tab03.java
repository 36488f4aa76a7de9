/*
 * Builds a home screen as a list whose header holds a paged banner with dot indicators and a grid
 * of category and special images, and whose rows are articles. initView wires up the list and
 * header, empties the grid's data and starts GetThread, which fetches four replies in turn on a
 * worker thread and posts each one as a message with a code: 16 for banners, 1 for categories, 2
 * for specials and 0 for articles. The handler parses each reply as JSON, fills the shared lists
 * that the two adapters read, and notifies those adapters. The grid depends on category URLs
 * sitting before special URLs in urlList, so a grid position can be split by categoryList.size().
 */
package com.solnorio.tab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnorio.solnorio.BannerActivity;
import com.solnorio.solnorio.BaseActivity;
import com.solnorio.solnorio.BaseFragment;
import com.solnorio.solnorio.CategoryActivity;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.ThemeDetailActivity;
import com.solnorio.entity.Categories;
import com.solnorio.entity.Images;
import com.solnorio.entity.MyArticle;
import com.solnorio.entity.Specials;
import com.solnorio.tools.MyTools;
import com.solnorio.utils.AllGridView;
import com.solnorio.utils.MyPagerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 健康汇 主界面
 * */
@SuppressLint("HandlerLeak")
public class Tab03 extends BaseFragment {
	
	/**
	 * Set from getActivity in onCreateView and used afterwards for inflating, sizing and image
	 * views, including by the handler and both adapters.
	 */
	private Context context;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built in onCreateView before any load is started and shared by the banner, grid and list
	 * images; RGB_565 uses two bytes per pixel instead of four.
	 */
	private DisplayImageOptions options;
	private ViewPager mPager;
	private ListView lv;
	private AllGridView gv;
	private RelativeLayout relativeBanner;
	private List<Categories> categoryList = new ArrayList<Categories>();
	private List<Specials> specialList = new ArrayList<Specials>();
	/**
	 * categoryList and specialList hold the parsed items, and urlList holds their images in grid
	 * order: every category image first, then every special image.
	 */
	private List<String> urlList = new ArrayList<String>();
	private List<MyArticle> articleList = new ArrayList<MyArticle>();
	private LinearLayout ld;
	/**
	 * One dot per banner page, sized again on each banner reply and read by the page-change
	 * listener.
	 */
	private ImageView[] dots;
	private JiankangAdapter articleAdapter;
	private CategoriesAdapter gridAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// context has to be set before initView, because addHeader and the adapters use it for
		// inflating and measuring.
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
		View view = LayoutInflater.from(context).inflate(R.layout.view_tab03, null);
		initView(view);
		return view;
	}
	
	@Override
	protected int getPageId() {
		// Sets the inherited page_id to 25 as well as returning it.
		page_id = 25;
		return page_id;
	}
	
	private void initView(View view){
		
		lv = (ListView)view.findViewById(R.id.banglist);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header from addHeader, so list position p holds
				// articleList.get(p-1); with 5 articles, positions 1 to 5 open an article and
				// position 6 is skipped.
				if(0 != position && articleList.size()+1 != position){
					Intent intent = new Intent(getActivity(), ThemeDetailActivity.class);
					intent.putExtra("article", articleList.get(position-1));
					startActivity(intent);
				}
			}
		});
		// The header is added before setAdapter, which older Android versions require of
		// addHeaderView.
		addHeader();
		articleAdapter = new JiankangAdapter();
		lv.setAdapter(articleAdapter);
		
		// A view made again starts a new load: the grid's lists are emptied first, or its images
		// would be added a second time after the old ones.
		categoryList.clear();
		specialList.clear();
		urlList.clear();
		new GetThread().start();
		
		((BaseActivity)getActivity()).showProgress("", "正在加载");
		
	}
	
	private void addHeader(){
		
		View view = LayoutInflater.from(context).inflate(R.layout.view_tab03_head, null);
		
		int screenWidth = MyTools.getScreenWidth(context);
		
		relativeBanner = (RelativeLayout)view.findViewById(R.id.head_pager);
		// The banner height is the width divided by 3.2, so a 1080 px screen gives a 337 px
		// banner.
		relativeBanner.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, (int)(screenWidth/3.2)));
		
		mPager = (ViewPager) view.findViewById(R.id.head_viewpager);
		ld = (LinearLayout)view.findViewById(R.id.dots);
		
		gv = (AllGridView)view.findViewById(R.id.grid_imgs);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id){
				// Grid positions below the category count open the category screen; the rest index
				// specialList. With 3 categories and 2 specials, position 4 gives special index 1.
				if(position < categoryList.size()){
					Intent intent = new Intent(getActivity(), CategoryActivity.class);
					intent.putExtra("categoryList", (Serializable) categoryList);
					intent.putExtra("position", position);
					startActivity(intent);
				}else{
					int i = position - categoryList.size();
					Intent intent = new Intent(getActivity(), BannerActivity.class);
					Specials special = specialList.get(i);
					intent.putExtra("url", special.url);
					intent.putExtra("title", special.name);
					startActivity(intent);
				}
			}
		});
		gridAdapter = new CategoriesAdapter();
		gv.setAdapter(gridAdapter);
		
		// lv is already set by initView, which calls this method only after it has found the list.
		lv.addHeaderView(view);
		
	}
	
	/**
	 * Bound to the Looper of the thread that creates the fragment, so parsing and view updates
	 * happen there and not on GetThread.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			// Only code 0 hides the progress dialog, because GetThread sends it last. A failed
			// parse still leaves the dialog hidden. A reply that comes after the fragment has left
			// its activity has no dialog to hide.
			if(msg.what == 0){
				if(getActivity() != null)
					((BaseActivity)getActivity()).hideProgress();
				try{
					JSONObject jo = new JSONObject((String) msg.obj);
					if(jo.getInt("status") == 1){
						articleList.clear();
						JSONArray data = jo.getJSONArray("data");
						for(int i=0; i<data.length(); i++){
							JSONObject o = data.getJSONObject(i);
							MyArticle article = new MyArticle();
							article.content_id = o.getString("content_id");
							article.is_like = o.getInt("is_like");
							article.title = o.getString("title");
							article.summary = o.getString("summary");
							article.img = o.getString("img");
							article.description = o.getString("description");
							// The reply gives seconds, and the field holds milliseconds for
							// MyTools.getDateToWeek in the list adapter.
							article.updated = o.getLong("updated")*1000;
							article.likeCnt = o.getInt("likeCnt");
							
							article.imgs = new ArrayList<Map<String,String>>();
							JSONArray imgs = o.getJSONArray("imgs");
							for(int j=0; j<imgs.length(); j++){
								JSONObject img = imgs.getJSONObject(j);
								Map<String,String> map = new HashMap<String, String>();
								map.put("img", img.getString("img"));
								map.put("description", img.getString("description"));
								article.imgs.add(map);
							}
							
							articleList.add(article);
						}
						// Only a status of 1 replaces the articles; any other status, and any
						// parse error, leaves the earlier list in place.
						articleAdapter.notifyDataSetChanged();
					}else{
						Log.v("Tab03", jo.getString("msg"));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(msg.what == 1){
				try{
					JSONObject jo = new JSONObject((String) msg.obj);
					if(jo.getInt("status") == 1){
						categoryList.clear();
						JSONArray data = jo.getJSONArray("data");
						for(int i=0; i<data.length(); i++){
							JSONObject o = data.getJSONObject(i);
							Categories category = new Categories();
							category.category_id = o.getString("category_id");
							category.name = o.getString("name");
							category.img = o.getString("img");
							categoryList.add(category);
						}
						// Inserting at index j places category URLs ahead of whatever is already
						// in urlList. Code 1 is sent before code 2, so with 3 categories the
						// category images take grid positions 0 to 2.
						for(int j=0; j<categoryList.size(); j++){
							urlList.add(j, categoryList.get(j).img);
						}
						gridAdapter.notifyDataSetChanged();
					}else{
						Log.v("Tab03", jo.getString("msg"));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(msg.what == 2){
				try{
					JSONObject jo = new JSONObject((String) msg.obj);
					if(jo.getInt("status") == 1){
						specialList.clear();
						JSONArray data = jo.getJSONArray("data");
						for(int i=0; i<data.length(); i++){
							JSONObject o = data.getJSONObject(i);
							Specials special = new Specials();
							special.url = o.getString("url");
							special.name = o.getString("name");
							special.img = o.getString("img");
							specialList.add(special);
						}
						for(int j=0; j<specialList.size(); j++){
							// Special images are appended after the category images, matching the
							// offset the grid click handler subtracts.
							urlList.add(specialList.get(j).img);
						}
						gridAdapter.notifyDataSetChanged();
					}else{
						Log.v("Tab03", jo.getString("msg"));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(msg.what == 16){
				try{
					JSONObject jo = new JSONObject((String) msg.obj);
					if(jo.getInt("status") == 1){
						JSONArray data = jo.getJSONArray("data");
						List<View> listViews = new ArrayList<View>();
						LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// The dot array is sized to the number of banners in this reply, and the
						// page listener reads it.
						dots = new ImageView[data.length()];
						for(int i=0; i<data.length(); i++){
							JSONObject o = data.getJSONObject(i);
							View view = mInflater.inflate(R.layout.portrait_page, null);
							listViews.add(view);
							ImageView iv = (ImageView)view.findViewById(R.id.image);
							imageLoader.displayImage(o.getString("image"), iv, options);
							Images is = new Images();
							is.url = o.getString("url");
							is.title = o.getString("title");
							// The tag carries that banner's url and title, so one listener shape
							// serves every page and reads its own target.
							iv.setTag(is);
							iv.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Images images = (Images)v.getTag();
									Intent intent = new Intent(getActivity(), BannerActivity.class);
									intent.putExtra("url", images.url);
									intent.putExtra("title", images.title);
									startActivity(intent);
								}
							});
							// ld是个小点的layout
							dots[i] = new ImageView(context);
							ld.addView(dots[i]);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									MyTools.dip2px(context, 10), MyTools.dip2px(context, 10));
							params.leftMargin=MyTools.dip2px(context, 5);
							params.rightMargin=MyTools.dip2px(context, 5);
							dots[i].setLayoutParams(params);
						}
						mPager.setAdapter(new MyPagerAdapter(listViews));
						mPager.setCurrentItem(0);
						// With a single banner, no dot is given an image.
						if(dots.length > 1){
							for(int i=0; i<dots.length; i++){
								if(i==0)
									dots[i].setImageResource(R.drawable.dot_yes);
								else
									dots[i].setImageResource(R.drawable.dot_no);
							}
						}
						mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
							
							@Override
							public void onPageSelected(int arg0) {
								// Marks only the dot whose index equals the selected page; with 4
								// banners, selecting page 2 lights dots[2].
								for(int i=0; i<dots.length; i++){
									if(i==arg0)
										dots[i].setImageResource(R.drawable.dot_yes);
									else
										dots[i].setImageResource(R.drawable.dot_no);
								}
							}
							
							@Override
							public void onPageScrolled(int arg0, float arg1, int arg2) {
								
							}
							
							@Override
							public void onPageScrollStateChanged(int arg0) {
								
							}
						});
					}else{
						Log.v("Tab03", jo.getString("msg"));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	};
	
	private class GetThread extends Thread{

		@Override
		public void run() {
			
			// The four requests run one after another, and the send order fixes the order the
			// handler sees: banners, categories, specials, then the articles whose message hides
			// the progress dialog.
			String ss = httpApi.getAds(4);
			Log.v("getAds()", ss);
			Message msg = handler.obtainMessage(16);
			msg.obj = ss;
			handler.sendMessage(msg);
			
			ss = httpApi.getCategories();
			Log.v("getCategories()", ss);
			msg = handler.obtainMessage(1);
			msg.obj = ss;
			handler.sendMessage(msg);
			
			ss = httpApi.getSpecials();
			Log.v("getSpecials()", ss);
			msg = handler.obtainMessage(2);
			msg.obj = ss;
			handler.sendMessage(msg);
			
			ss = httpApi.getIndexRecommends();
			Log.v("getIndexRecommends()", ss);
			msg = handler.obtainMessage(0);
			msg.obj = ss;
			handler.sendMessage(msg);
		}
		
	}
	
	private class JiankangAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return articleList.size();
		}

		@Override
		public Object getItem(int position) {
			return articleList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A reused row brings its ViewHold back from the tag, so the lookups by id happen only
			// when the row is first inflated.
			ViewHold hold = new ViewHold();
			if(convertView==null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_listitem_jiankanghui, null);
				hold.imageView = (ImageView) convertView.findViewById(R.id.img);
				hold.textView = (TextView) convertView.findViewById(R.id.date);
				hold.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(hold);
			}else{
				hold = (ViewHold) convertView.getTag();
			}
			int width = MyTools.getScreenWidth(context);
			// The image is as wide as the screen and 0.38 times as tall, so 1080 px gives 410 px.
			hold.imageView.setLayoutParams(new RelativeLayout.LayoutParams(width, (int)(width*0.38)));
			MyArticle myArticle = articleList.get(position);
			// updated is already in milliseconds, converted by the handler.
			hold.textView.setText(MyTools.getDateToWeek(myArticle.updated));
			imageLoader.displayImage(myArticle.img, hold.imageView, options);
			hold.text.setText(myArticle.title);
			return convertView;
		}
		
	}
	
	private class ViewHold{
		ImageView imageView;
		TextView textView;
		TextView text;
	}
	
	private class CategoriesAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			// The count comes from urlList, so the grid shows one cell for each category and each
			// special.
			return urlList.size();
		}

		@Override
		public Object getItem(int position) {
			return urlList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh cell on every call, without reusing convertView.
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_griditem_categories, null);
			ImageView imageView = (ImageView)view.findViewById(R.id.img);
			imageLoader.displayImage(urlList.get(position), imageView, options);
			return view;
		}
	}
	
}
