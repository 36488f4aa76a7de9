/*
 * A menu page with four entries that open other activities, placed above a banner pager filled
 * from the server. GetAdsThread fetches the ads off the calling thread and posts the raw reply to
 * handler as what 16. handleMessage parses that reply and builds one page view per ad, each with a
 * click that opens BannerActivity with the ad's url and title. It also adds one indicator dot per
 * ad, and the page change listener keeps the dots in step with the current page. The fetch starts
 * once per view creation, from initfind.
 */
package com.solnorio.tab;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solnorio.solnorio.BaikeActivity;
import com.solnorio.solnorio.BannerActivity;
import com.solnorio.solnorio.BaseFragment;
import com.solnorio.solnorio.LoginActivity;
import com.solnorio.solnorio.MyApplication;
import com.solnorio.solnorio.MyGainActivity;
import com.solnorio.solnorio.NoSolutionActivity;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.WenDaActivity;
import com.solnorio.entity.Images;
import com.solnorio.tools.MyTools;
import com.solnorio.utils.MyPagerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tab01_1 extends BaseFragment
{
	private Context				context;

	// 控件
	private LinearLayout		gain, baike, wenda, fangan;
	private RelativeLayout		relativeBanner;
	private ViewPager			mPager;
	private LinearLayout		ld;
	private ImageLoader			imageLoader	= ImageLoader.getInstance();
	/**
	 * Views are reset before loading, images are cached in memory and on disc, and they are
	 * decoded as RGB_565.
	 */
	private DisplayImageOptions	options;
	private ImageView			shop;
	/**
	 * One indicator per ad, created when a reply arrives and indexed by page number in
	 * onPageSelected.
	 */
	private ImageView[]			dots;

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

		View view = LayoutInflater.from(context).inflate(R.layout.view_tab01_1, null);
		initfind(view);
		initdata();
		initevent();

		return view;
	}

	@Override
	protected int getPageId()
	{
		// Stores 12 in the inherited page_id as well as returning it.
		page_id = 12;
		return page_id;
	}

	private void initfind(View view)
	{
		gain = (LinearLayout) view.findViewById(R.id.my_gain);
		baike = (LinearLayout) view.findViewById(R.id.baike);
		wenda = (LinearLayout) view.findViewById(R.id.wenda);
		fangan = (LinearLayout) view.findViewById(R.id.fangan);

		// 设置banner广告栏显示尺寸
		int screenWidth = MyTools.getScreenWidth(context);
		relativeBanner = (RelativeLayout) view.findViewById(R.id.head_pager);
		// The banner height is the screen width divided by 3.2, cut to an int: a width of 1080
		// gives 337.
		relativeBanner.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, (int) (screenWidth / 3.2)));

		// 广告栏
		mPager = (ViewPager) view.findViewById(R.id.head_viewpager);
		ld = (LinearLayout) view.findViewById(R.id.dots);
		// Started only after mPager and ld are found, because the handler writes into both.
		new GetAdsThread().start();
	}

	private void initdata()
	{}

	private void initevent()
	{
		gain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Without login, the login screen is started from the activity with request code
				// 4, so its result goes to the activity rather than to this fragment.
				if (MyApplication.isLogin)
				{
					Intent intent = new Intent(getActivity(), MyGainActivity.class);
					startActivity(intent);
				}
				else
				{
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					getActivity().startActivityForResult(intent, 4);
				}
			}
		});

		baike.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), BaikeActivity.class);
				startActivity(intent);
			}
		});

		wenda.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), WenDaActivity.class);
				startActivity(intent);
			}
		});

		fangan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), NoSolutionActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private Handler	handler	= new Handler() {

		@Override
		public void handleMessage(Message msg)
		{
			int what = msg.what;
			try
			{
				// Only what 16 is handled. A failure before setAdapter is caught below and leaves
				// the pager without pages, though dots already added stay in ld.
				if (what == 16)
				{
					JSONObject jo = new JSONObject((String) msg.obj);
					if (jo.getInt("status") == 1)
					{

						JSONArray data = jo.getJSONArray("data");

						List<View> listViews = new ArrayList<View>();

						LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						dots = new ImageView[data.length()];

						for (int i = 0; i < data.length(); i++)
						{
							JSONObject o = data.getJSONObject(i);
							View view = mInflater.inflate(R.layout.portrait_page, null);
							listViews.add(view);
							ImageView iv = (ImageView) view.findViewById(R.id.image);
							imageLoader.displayImage(o.getString("image"), iv, options);
							Images is = new Images();
							is.url = o.getString("url");
							is.title = o.getString("title");
							// The ad's url and title are stored in the image view's tag, where the
							// click listener reads them back.
							iv.setTag(is);
							iv.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v)
								{
									Images images = (Images) v.getTag();
									Intent intent = new Intent(getActivity(), BannerActivity.class);
									intent.putExtra("url", images.url);
									intent.putExtra("title", images.title);
									startActivity(intent);
								}
							});

							// 添加点
							dots[i] = new ImageView(context);
							// Dots are appended to ld, 10 by 10 through MyTools.dip2px, with a
							// margin of 5 on each side.
							ld.addView(dots[i]);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MyTools.dip2px(
									context, 10), MyTools.dip2px(context, 10));
							params.leftMargin = MyTools.dip2px(context, 5);
							params.rightMargin = MyTools.dip2px(context, 5);
							dots[i].setLayoutParams(params);
						}

						// The pager gets its pages only after all views and dots exist, and it
						// starts on the first ad.
						mPager.setAdapter(new MyPagerAdapter(listViews));
						mPager.setCurrentItem(0);

						// With a single ad no dot gets an image; with two or more, the first dot
						// is marked as selected.
						if (dots.length > 1)
						{
							for (int i = 0; i < dots.length; i++)
							{
								if (i == 0)
								{
									dots[i].setImageResource(R.drawable.dot_yes);
								}
								else
								{
									dots[i].setImageResource(R.drawable.dot_no);
								}
							}
						}

						mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
							@Override
							public void onPageSelected(int arg0)
							{
								// arg0 is the selected page index, which matches a dot index
								// because pages and dots are built from the same data array in the
								// same order.
								for (int i = 0; i < dots.length; i++)
								{
									if (i == arg0)
									{
										dots[i].setImageResource(R.drawable.dot_yes);
									}
									else
									{
										dots[i].setImageResource(R.drawable.dot_no);
									}
								}
							}

							@Override
							public void onPageScrolled(int arg0, float arg1, int arg2)
							{
							}

							@Override
							public void onPageScrollStateChanged(int arg0)
							{
							}
						});
					}
					else
					{
						Log.v("Tab01_1", jo.getString("msg"));
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	private class GetAdsThread extends Thread
	{
		@Override
		public void run()
		{
			// The reply string is posted unparsed; the views are only touched in handleMessage.
			String ss = httpApi.getAds(2);
			Log.v("getAds()", ss);
			Message msg = handler.obtainMessage(16);
			msg.obj = ss;
			handler.sendMessage(msg);
		}

	}
	
}
