/*
 * Shows the signed-in user's plants as a list that alternates two row layouts, framed by a header
 * and a footer. The header holds an ad banner pager, a scan entry image and four shortcut images;
 * the footer holds an add-plant image. Background threads fetch plants, ads and recommendations
 * through httpApi and post the raw JSON strings to the main-thread handler, which dispatches on
 * message codes 0, 1, 2, 6 and 16 to fill plantList and the views. Two per-user SharedPreferences
 * files hold shortcut flags and per-plant watering values, and listeners on them update the views
 * whenever a value is written. Results of started activities come back through onActivityResult,
 * keyed by request and result code.
 */
package com.solnorio.tab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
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

import com.solnorio.solnorio.AddPlantActivity;
import com.solnorio.solnorio.BannerActivity;
import com.solnorio.solnorio.BaseActivity;
import com.solnorio.solnorio.BaseFragment;
import com.solnorio.solnorio.CaptureActivity;
import com.solnorio.solnorio.CuituActivity;
import com.solnorio.solnorio.HotSaleActivity;
import com.solnorio.solnorio.JiaoChengActivity;
import com.solnorio.solnorio.LoginActivity;
import com.solnorio.solnorio.MyApplication;
import com.solnorio.solnorio.PaiHangActivity;
import com.solnorio.solnorio.PlantRecoderActivity;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.RecommendActivity;
import com.solnorio.entity.Images;
import com.solnorio.entity.MyPlants;
import com.solnorio.tools.MyTools;
import com.solnorio.utils.JianceyiView;
import com.solnorio.utils.MyPagerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tab01_0 extends BaseFragment {

	/**
	 * Set from getActivity() at the start of onCreateView; header, footer, banner and preference
	 * code all read it, so it must be assigned before initfind runs.
	 */
	private Context context;
	private RelativeLayout relativeBanner;
	private ViewPager mPager;
	private LinearLayout ld;
	/**
	 * One indicator per banner page, created and added to ld while message 16 is handled;
	 * onPageSelected walks the same array.
	 */
	private ImageView[] dots;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private MyPlantAdapter adapter;
	private JianceyiView refresh;
	private ListView lv;
	/**
	 * Shared by the adapter, onWatersChanged, GetWaterTipsThread and every handler branch.
	 * onActivityResult may swap in a whole new list object, so code must read the field each time
	 * and not keep a reference to an old list.
	 */
	private List<MyPlants> plantList = new ArrayList<MyPlants>();
	private DisplayImageOptions options;
	private ImageView jianceyi, tuijian, cuitu, cai, shou;
	private SharedPreferences pushMsg;// 推送事件和浇水提醒容器
	private SharedPreferences waters;// 浇水提醒容器
	/**
	 * Set through setMyListener; it is called only after a plant-record result with code 202.
	 */
	private Tab01.MyListener mListener = null;
	/**
	 * Maps the keys cuitu, cai and shou in pushMsg to the visibility of the matching shortcut
	 * image, so any write to those flags updates the header at once. The key msg is matched but
	 * does nothing, and other keys are ignored.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener onPushMsgChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			if (key.equals("cuitu")) {
				if (sharedPreferences.getBoolean("cuitu", false)) {
					cuitu.setVisibility(View.VISIBLE);
				} else {
					cuitu.setVisibility(View.GONE);
					// Only clearing the cuitu flag also tells the server, through
					// DelRemindsThread; clearing cai or shou just hides the image.
					new DelRemindsThread().start();
				}
				
			} else if (key.equals("cai")) {
				if (sharedPreferences.getBoolean("cai", false)) {
					cai.setVisibility(View.VISIBLE);
				} else {
					cai.setVisibility(View.GONE);
				}
			} else if (key.equals("shou")) {
				if (sharedPreferences.getBoolean("shou", false)) {
					shou.setVisibility(View.VISIBLE);
				} else {
					shou.setVisibility(View.GONE);
				}
			} else if (key.equals("msg")) {
				
			}
		}
	};
	/**
	 * Any key change in waters is matched against each plant's user_goods_id, and message 2 is
	 * posted with the plant's index and the current value. A removed key reads back as 0, which
	 * hides that plant's watering icon.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener onWatersChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			for (int i = 0; i < plantList.size(); i++) {
				if (plantList.get(i).user_goods_id.equals(key)) {
					Message msg = handler.obtainMessage(2);
					msg.arg1 = i;
					msg.obj = sharedPreferences.getLong(key, 0l);
					handler.sendMessage(msg);
				}
			}
		}
	};

	/**
	 * Bound to the looper of the thread that constructs the fragment; work threads post here so
	 * that all view and plantList changes happen on that one thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// A reply that comes after the screen has gone finds no activity, and no dialog to
				// hide.
				if (getActivity() != null) {
					((BaseActivity) getActivity()).hideProgress();
				}
				try {
					JSONObject jo = new JSONObject((String) msg.obj);
					// Status 1 means the data array is valid. Any other status clears the list, so
					// an empty or failed reply shows only the header and footer.
					if (jo.getInt("status") == 1) {
						plantList.clear();
						JSONArray data = jo.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							JSONObject o = data.getJSONObject(i);
							MyPlants plant = new MyPlants();
							plant.user_goods_id = o.getString("user_goods_id");
							plant.goods_id = o.getString("goods_id");
							plant.name = o.getString("name");
							plant.summary = o.getString("summary");
							plant.img = o.getString("img");
							plant.alias = o.getString("alias");
							// The server gives seconds and the date helper takes milliseconds, so
							// the value is scaled: 1500000000 becomes 1500000000000.
							plant.started = MyTools.getDateToString(o.getLong("started") * 1000);
							plant.records = o.getInt("records");
							// Starts at 0, so no watering icon shows until GetWaterTipsThread
							// posts the stored value for this plant.
							plant.isWater = 0l;
							plantList.add(plant);
						}
					} else {
						plantList.clear();
						Log.v("Tab01_0", jo.getString("msg"));
					}
					adapter.notifyDataSetChanged();
					// Started only after the list is rebuilt, so the indices it posts match the
					// new plantList; if parsing throws, the jump to the catch skips both the
					// redraw and this thread.
					new GetWaterTipsThread().start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == 1) {
				// The recommendation reply only decides whether the tuijian shortcut shows: status
				// 1 shows it and any other status hides it.
				try {
					JSONObject jo = new JSONObject((String) msg.obj);
					if (jo.getInt("status") == 1) {
						tuijian.setVisibility(View.VISIBLE);
					} else {
						tuijian.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == 2) {
				// arg1 is the index the plant had when the message was sent, and obj is the Long
				// read from waters; a non-zero value shows the icon in getView.
				MyPlants plant = plantList.get(msg.arg1);
				try {
					plant.isWater = (Long) msg.obj;
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == 6) {
				// Same action as tapping the jianceyi header image; writing "jianceyi" false keeps
				// that image hidden on later views (see addHeader, default true).
				if (MyApplication.isLogin) {
					SharedPreferences.Editor editor = share.edit();
					editor.putBoolean("jianceyi", false);
					editor.commit();
					jianceyi.setVisibility(View.GONE);
					Intent intent = new Intent(getActivity(), CaptureActivity.class);
					intent.putExtra("type", 0);
					startActivityForResult(intent, 667);
				} else {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					getActivity().startActivityForResult(intent, 4);
				}
			} else if (msg.what == 16) {
				// Builds one pager page and one dot per ad item. Each image's tag carries the ad's
				// url and title, and the click listener reads them from the tag rather than from
				// the loop variables.
				try {
					JSONObject jo = new JSONObject((String) msg.obj);
					if (jo.getInt("status") == 1) {
						JSONArray data = jo.getJSONArray("data");
						List<View> listViews = new ArrayList<View>();
						LayoutInflater mInflater = (LayoutInflater) context
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						dots = new ImageView[data.length()];
						for (int i = 0; i < data.length(); i++) {
							JSONObject o = data.getJSONObject(i);
							View view = mInflater.inflate(R.layout.portrait_page, null);
							listViews.add(view);
							ImageView iv = (ImageView) view.findViewById(R.id.image);
							imageLoader.displayImage(o.getString("image"), iv, options);
							Images is = new Images();
							is.url = o.getString("url");
							is.title = o.getString("title");
							iv.setTag(is);
							iv.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (allClickable) {
										allClickable = false;
										Images images = (Images) v.getTag();
										Intent it = new Intent(getActivity(), BannerActivity.class);
										it.putExtra("url", images.url);
										it.putExtra("title", images.title);
										startActivity(it);
									}
								}
							});
							dots[i] = new ImageView(context);
							ld.addView(dots[i]);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									MyTools.dip2px(context, 10), MyTools.dip2px(context, 10));
							// Each dot is 10dp square with 5dp on each side, so dot centres sit
							// 20dp apart.
							params.leftMargin = MyTools.dip2px(context, 5);
							params.rightMargin = MyTools.dip2px(context, 5);
							dots[i].setLayoutParams(params);
						}
						mPager.setAdapter(new MyPagerAdapter(listViews));
						mPager.setCurrentItem(0);
						// With a single ad, no dot gets an image, so the indicator stays blank;
						// with no ads, the pager gets an empty adapter and no dots.
						if (dots.length > 1) {
							for (int i = 0; i < dots.length; i++) {
								if (i == 0) {
									dots[i].setImageResource(R.drawable.dot_yes);
								} else {
									dots[i].setImageResource(R.drawable.dot_no);
								}
							}
						}
						mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
							public void onPageScrollStateChanged(int arg0) {
							}

							public void onPageScrolled(int arg0, float arg1, int arg2) {
							}

							// arg0 is the selected page index, and pages and dots share indices
							// because both were built in the same loop.
							public void onPageSelected(int arg0) {
								for (int i = 0; i < dots.length; i++) {
									if (i == arg0) {
										dots[i].setImageResource(R.drawable.dot_yes);
									} else {
										dots[i].setImageResource(R.drawable.dot_no);
									}
								}
							}
						});
					} else {
						Log.v("Tab01_0", jo.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		// Built before initfind because the banner reply and each list row display images with
		// these options. Images are cached in memory and on disk and decoded as RGB_565 at the
		// exact view size.
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
		// initfind must run first: it creates the list, header and shortcut views that refresh()
		// and the handler then use.
		View view = LayoutInflater.from(context).inflate(R.layout.view_tab01_0, null);
		initfind(view);
		initdata();
		initevent();
		return view;
	}

	@Override
	protected int getPageId() {
		// Fixes this page's page_id at 1 each time the base class asks.
		page_id = 1;
		return page_id;
	}

	// 显示新功能教程
	private void startJiaocheng(int i) {
		// Each tutorial opens only once, because its flag in share defaults to true and is written
		// false right after the screen starts. Tutorial 1 follows a scan that ended without a
		// plant, and tutorial 4 follows a return from any shortcut screen.
		if (i == 1 && share.getBoolean("WoDeZhongZhi", true)) {
			Intent intent = new Intent(getActivity(), JiaoChengActivity.class);
			intent.putExtra("jiaocheng", i);
			startActivity(intent);
			SharedPreferences.Editor editor = share.edit();
			editor.putBoolean("WoDeZhongZhi", false);
			editor.commit();
		} else if (i == 4 && share.getBoolean("wode_changan", true)) {
			Intent intent = new Intent(getActivity(), JiaoChengActivity.class);
			intent.putExtra("jiaocheng", i);
			startActivity(intent);
			SharedPreferences.Editor editor = share.edit();
			editor.putBoolean("wode_changan", false);
			editor.commit();
		}
	}

	private void initfind(View view) {
		// Pulling down does not reload data: it posts message 6, which opens the scanner or the
		// login screen, and then ends the pull animation at once.
		refresh = (JianceyiView) view.findViewById(R.id.refresh);
		refresh.setOnRefreshListener(new JianceyiView.PullToRefreshListener() {
			public void onRefresh() {
				if (allClickable) {
					allClickable = false;
					Message msg = handler.obtainMessage(6);
					handler.sendMessage(msg);
				}
				refresh.finishRefreshing();
			}
		}, 0);
		// The list must exist before addHeader and addFooter attach views to it, and those views
		// are attached before setAdapter.
		lv = (ListView) view.findViewById(R.id.list);
		addHeader();
		addFooter();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (plantList.size() != 0) {
					// Position 0 is the header and position size+1 the footer, so list position p
					// is plant p-1. With three plants, positions 1 to 3 open plants and position 4
					// does nothing here.
					if (position != 0 && position != (plantList.size() + 1)) {
						if (allClickable) {
							allClickable = false;
							Intent intent = new Intent(getActivity(), PlantRecoderActivity.class);
							// The whole list and the chosen index go to the record screen, which
							// may answer under request code 1 with results 201, 202 or 203, each
							// handled in onActivityResult.
							intent.putExtra("userGoodsList", (Serializable) plantList);
							intent.putExtra("position", position - 1);
							startActivityForResult(intent, 1);
						}
					}
				}
			}

		});
		adapter = new MyPlantAdapter();
		lv.setAdapter(adapter);
		// Called last because it sets the visibility of the shortcut images that addHeader
		// created.
		refresh();
	}

	private void initdata() {

	}

	private void initevent() {

	}

	/**
	 * 供Tab01调用此方法完成回调实现
	 */
	public void setMyListener(Tab01.MyListener l) {
		this.mListener = l;
	}

	/**
	 * Builds the list header. Its views share the fragment's fields with the handler and
	 * refresh(), and it starts the ad request, so the banner fills in later when message 16
	 * arrives.
	 */
	private void addHeader() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_tab01_head, null);
		jianceyi = (ImageView) view.findViewById(R.id.jianceyi);
		int screenWidth = MyTools.getScreenWidth(context);
		// The scan image is as wide as the screen and a third as tall; at 1080 px wide it is 360
		// px high.
		jianceyi.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenWidth / 3));
		jianceyi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (allClickable) {
					allClickable = false;
					if (MyApplication.isLogin) {
						SharedPreferences.Editor editor = share.edit();
						editor.putBoolean("jianceyi", false);
						editor.commit();
						jianceyi.setVisibility(View.GONE);
						Intent intent = new Intent(getActivity(), CaptureActivity.class);
						intent.putExtra("type", 0);
						startActivityForResult(intent, 667);
					} else {
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						getActivity().startActivityForResult(intent, 4);
					}
				}
			}
		});
		// The image shows by default until the scan flow writes jianceyi false, either from a tap
		// or from a pull-down, and it then stays hidden on later header builds.
		if (share.getBoolean("jianceyi", true)) {
			jianceyi.setVisibility(View.VISIBLE);
		} else {
			jianceyi.setVisibility(View.GONE);
		}
		relativeBanner = (RelativeLayout) view.findViewById(R.id.head_pager);
		relativeBanner.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
				(int) (screenWidth / 3.2)));
		mPager = (ViewPager) view.findViewById(R.id.head_viewpager);
		ld = (LinearLayout) view.findViewById(R.id.dots);
		new GetAdsThread().start();
		// One LayoutParams object is shared by all four shortcut images, so changing it for one
		// changes every one of them. Each image spans the width less 20dp and is one eleventh of
		// that width tall.
		int width = MyTools.getScreenWidth(context) - MyTools.dip2px(context, 20);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width / 11);
		params.topMargin = MyTools.dip2px(context, 5);
		params.leftMargin = MyTools.dip2px(context, 10);
		params.rightMargin = MyTools.dip2px(context, 10);
		tuijian = (ImageView) view.findViewById(R.id.jian);
		tuijian.setLayoutParams(params);
		tuijian.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (allClickable) {
					allClickable = false;
					Intent intent = new Intent(getActivity(), RecommendActivity.class);
					// All four shortcuts use request code 158, so returning from any of them goes
					// to tutorial 4 in onActivityResult.
					startActivityForResult(intent, 158);
				}
			}
		});
		tuijian.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle("提示")
						.setMessage("是否删除园友推荐")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Unlike the other three shortcuts, this one keeps no local flag:
								// it is hidden at once and deleted on the server, and its
								// visibility later comes only from the recommendation reply.
								tuijian.setVisibility(View.GONE);
								DelTuiJianAsyn task = new DelTuiJianAsyn();
								task.execute();
							}
						}).setNegativeButton("取消", null);
				dialog.show();
				return true;
			}
		});
		cuitu = (ImageView) view.findViewById(R.id.cui);
		cuitu.setLayoutParams(params);
		cuitu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (allClickable) {
					allClickable = false;
					Intent intent = new Intent(getActivity(), CuituActivity.class);
					startActivityForResult(intent, 158);
				}
			}
		});
		cuitu.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle("提示").setMessage("是否删除催图提醒")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The long-press only writes the flag; onPushMsgChanged reacts to the
								// write and hides the view.
								SharedPreferences.Editor editor = pushMsg.edit();
								editor.putBoolean("cuitu", false);
								editor.commit();
							}
						}).setNegativeButton("取消", null);
				dialog.show();
				return true;
			}
		});
		cai = (ImageView) view.findViewById(R.id.cai);
		cai.setLayoutParams(params);
		cai.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (allClickable) {
					allClickable = false;
					Intent intent = new Intent(getActivity(), HotSaleActivity.class);
					startActivityForResult(intent, 158);
				}
			}
		});
		cai.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle("提示")
						.setMessage("是否删除菜菜热卖榜")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							// As with cuitu, onPushMsgChanged sees this write and hides the image.
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences.Editor editor = pushMsg.edit();
								editor.putBoolean("cai", false);
								editor.commit();
							}
						}).setNegativeButton("取消", null);
				dialog.show();
				return true;
			}
		});
		shou = (ImageView) view.findViewById(R.id.shou);
		shou.setLayoutParams(params);
		shou.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (allClickable) {
					allClickable = false;
					Intent intent = new Intent(getActivity(), PaiHangActivity.class);
					startActivityForResult(intent, 158);
				}
			}
		});
		shou.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle("提示")
						.setMessage("是否删除收获排行榜")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences.Editor editor = pushMsg.edit();
								editor.putBoolean("shou", false);
								editor.commit();
							}
						}).setNegativeButton("取消", null);
				dialog.show();
				return true;
			}
		});
		lv.addHeaderView(view);
	}

	private void addFooter() {
		// Builds the list footer with the add-plant image.
		View view = LayoutInflater.from(context).inflate(R.layout.view_tab01_foot, null);
		ImageView add = (ImageView) view.findViewById(R.id.add);
		int screenWidth = MyTools.getScreenWidth(context);
		// The add image is full width and 0.19 of the width tall, so 1080 px gives 205 px, plus
		// 10dp above and 15dp below.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, (int) (screenWidth * 0.19));
		params.topMargin = MyTools.dip2px(context, 10);
		params.bottomMargin = MyTools.dip2px(context, 15);
		add.setLayoutParams(params);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (allClickable) {
					allClickable = false;
					if (MyApplication.isLogin) {
						Intent intent = new Intent(getActivity(), AddPlantActivity.class);
						// has_code 0 marks a manual add, while a scan result passes 1 along with
						// the scanned style and text.
						intent.putExtra("has_code", 0);
						startActivityForResult(intent, 0);
					} else {
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						getActivity().startActivityForResult(intent, 4);
					}
				}
			}
		});
		lv.addFooterView(view);
	}

	// Activity返回的结果
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == 200) {// 添加的植物
			// A new plant goes to the top of the list with no records, so its new icon shows, and
			// the recommendation check runs again to refresh the tuijian shortcut.
			MyPlants myPlant = (MyPlants) data.getSerializableExtra("myPlant");
			myPlant.isWater = 0l;// 标记浇水事件
			myPlant.records = 0;
			plantList.add(0, myPlant);
			adapter.notifyDataSetChanged();
			// Scrolls to list position 0, the header; the new plant sits just below it at position
			// 1.
			lv.smoothScrollToPosition(0);
			new GetIndexReminds().start();
			// RecordActivity
		} else if (requestCode == 1 && resultCode == 201) {// 删除植物
			// The "delete" index points into the list as it was, so the deleted plant is taken
			// from it before the returned list replaces it; the waters entry is removed only after
			// that, or onWatersChanged would queue message 2 with the old index (the wrong plant's icon,
			// or past the end of the shorter list).
			int i = data.getIntExtra("delete", 0);
			MyPlants deleted = plantList.get(i);
			// The adapter, onWatersChanged and GetWaterTipsThread all read the plantList field, so
			// replacing it here is enough for them to see the new list.
			plantList = (List<MyPlants>) data.getSerializableExtra("userGoodsList");
			if (waters.contains(deleted.user_goods_id)) {
				SharedPreferences.Editor editor = waters.edit();
				// Removing the key triggers onWatersChanged, which sends message 2 for any plant still
				// in plantList with that id.
				editor.remove(deleted.user_goods_id);
				editor.commit();
				// 获取记录的数量，默认为0
				int cnt = pushMsg.getInt("waters", 0);
				editor = pushMsg.edit();
				// Guarded so the count never goes below 0, even when the waters entry existed but
				// the count had not been raised.
				if (cnt > 0) {
					editor.putInt("waters", cnt - 1);
				}
				editor.commit();
			}
			adapter.notifyDataSetChanged();
		} else if (requestCode == 1 && resultCode == 202) {// 删除植物
			int i = data.getIntExtra("delete", 0);
			MyPlants deleted = plantList.get(i);
			plantList = (List<MyPlants>) data.getSerializableExtra("userGoodsList");
			if (waters.contains(deleted.user_goods_id)) {
				SharedPreferences.Editor editor = waters.edit();
				editor.remove(deleted.user_goods_id);
				editor.commit();
				// 获取记录的数量，默认为0
				int cnt = pushMsg.getInt("waters", 0);
				editor = pushMsg.edit();
				if (cnt > 0) {
					editor.putInt("waters", cnt - 1);
				}
				editor.commit();
			}
			adapter.notifyDataSetChanged();
			if (mListener != null) {// 如果接口实现类有被赋值，那就调用接口实现类的方法
				mListener.myListener();
			}
		} else if (requestCode == 1 && resultCode == 203) {
			// Only the list is replaced; no preference entries change.
			plantList = (List<MyPlants>) data.getSerializableExtra("userGoodsList");
			adapter.notifyDataSetChanged();
		} else if (requestCode == 667 && resultCode == 667) {// 成功扫描到植物
			// A plant found by scanning goes on to the add screen under request code 0, so its
			// result comes back through the first branch above.
			Intent intent = new Intent(getActivity(), AddPlantActivity.class);
			intent.putExtra("has_code", 1);
			intent.putExtra("style", data.getStringExtra("style"));
			intent.putExtra("text", data.getStringExtra("text"));
			startActivityForResult(intent, 0);
		} else if (requestCode == 667 && resultCode != 667) {
			startJiaocheng(1);// 跳转到新功能教程
		} else if (requestCode == 158) {
			startJiaocheng(4);// 跳转到新功能教程
		}
	}

	/**
	 * Public so callers can reload this page. Each call reopens both preference files under the
	 * current UserID and registers the listeners on them. The listeners are fields because
	 * preference objects hold registered listeners only weakly.
	 */
	public void refresh() {
		pushMsg = context.getSharedPreferences("pushMsg" + MyApplication.UserID, Context.MODE_PRIVATE);
		pushMsg.registerOnSharedPreferenceChangeListener(onPushMsgChanged);
		waters = context.getSharedPreferences("waters" + MyApplication.UserID, Context.MODE_PRIVATE);
		waters.registerOnSharedPreferenceChangeListener(onWatersChanged);
		if (MyApplication.isLogin) {
			((BaseActivity) getActivity()).showProgress("", "正在加载");
			new GetUserGoodsThread().start();
			new GetIndexReminds().start();
			// Shortcut flags default to false, so a user with no pushMsg entries sees none of the
			// three shortcuts.
			if (pushMsg.getBoolean("cuitu", false)) {
				cuitu.setVisibility(View.VISIBLE);
			} else {
				cuitu.setVisibility(View.GONE);
			}
			if (pushMsg.getBoolean("cai", false)) {
				cai.setVisibility(View.VISIBLE);
			} else {
				cai.setVisibility(View.GONE);
			}
			if (pushMsg.getBoolean("shou", false)) {
				shou.setVisibility(View.VISIBLE);
			} else {
				shou.setVisibility(View.GONE);
			}
		} else {
			// When logged out, the list and all four shortcuts are cleared at once, and no server
			// request is made.
			plantList.clear();
			adapter.notifyDataSetChanged();
			tuijian.setVisibility(View.GONE);
			cuitu.setVisibility(View.GONE);
			cai.setVisibility(View.GONE);
			shou.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches the ad list and hands the raw reply to the handler as message 16; it runs once for
	 * each header build.
	 */
	private class GetAdsThread extends Thread {
		@Override
		public void run() {
			String ss = httpApi.getAds(1);
			Log.v("getAds()", ss);
			Message msg = handler.obtainMessage(16);
			msg.obj = ss;
			handler.sendMessage(msg);
		}
	}

	private class GetUserGoodsThread extends Thread {
		@Override
		public void run() {
			// Loads the plant list for the userID stored in share, which defaults to "0", and
			// posts the reply as message 0.
			String ss = httpApi.getUserGoods(share.getString("userID", "0"));
			Log.v("GetUserGoods", ss);
			Message msg = handler.obtainMessage(0);
			msg.obj = ss;
			handler.sendMessage(msg);
		}
	}

	private class GetIndexReminds extends Thread {
		@Override
		public void run() {
			// Posts the recommendation reply as message 1, which only sets tuijian's visibility.
			String ss = httpApi.getRecommends();
			Log.v("getRecommends", ss);
			Message msg = handler.obtainMessage(1);
			msg.obj = ss;
			handler.sendMessage(msg);
		}
	}

	/**
	 * The delete request is not awaited by anything; its reply is only logged.
	 */
	private class DelRemindsThread extends Thread {
		@Override
		public void run() {
			String ss = httpApi.delReminds();
			Log.v("delReminds()", ss);
		}
	}

	/**
	 * Reads plantList and waters off the main thread and posts one message 2 per plant, carrying 0
	 * when the plant has no waters entry.
	 */
	private class GetWaterTipsThread extends Thread {
		@Override
		public void run() {
			for (int i = 0; i < plantList.size(); i++) {
				Message msg = handler.obtainMessage(2);
				msg.arg1 = i;
				msg.obj = waters.getLong(plantList.get(i).user_goods_id, 0l);
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Deletes the recommendation on a background thread; onPostExecute runs on the main thread and
	 * only logs the reply.
	 */
	private class DelTuiJianAsyn extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			return httpApi.delRecommends();
		}

		@Override
		protected void onPostExecute(String result) {
			Log.v("delRecommends()", result);
		}
	}

	/**
	 * Counts only plants: ListView wraps this adapter with the header and footer, so the positions
	 * this adapter sees are plantList indices.
	 */
	private class MyPlantAdapter extends BaseAdapter {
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
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Even positions use the left layout and odd positions the right. With two view types,
			// ListView hands back only a convertView of the same type, so the holder casts in
			// both branches hold.
			return position % 2 == 0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == 0) {//左
				ViewHold0 hold = null;
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.view_listitem_myplant0, null);
					hold = new ViewHold0();
					hold.mlay = (LinearLayout) convertView.findViewById(R.id.mlay);
					hold.img = (ImageView) convertView.findViewById(R.id.img);
					hold.gua_icon = (ImageView) convertView.findViewById(R.id.gua_icon);
					hold.new_icon = (ImageView) convertView.findViewById(R.id.new_icon);
					hold.text0 = (TextView) convertView.findViewById(R.id.name);
					hold.text1 = (TextView) convertView.findViewById(R.id.days);
					convertView.setTag(hold);
				} else {
					hold = (ViewHold0) convertView.getTag();
				}
				// Each row is as wide as the screen and a third as tall, set again on every bind,
				// even for recycled rows.
				int width = MyTools.getScreenWidth(context);
				hold.mlay.setLayoutParams(new LinearLayout.LayoutParams(width, width / 3));
				MyPlants myplant = plantList.get(position);
				imageLoader.displayImage(myplant.img, hold.img, options);
				TextPaint tp = hold.text0.getPaint();
				tp.setFakeBoldText(true);
				hold.text0.setText(myplant.name);
				// Day count is computed from the started string built in handleMessage.
				hold.text1.setText("" + MyTools.calculationDays(myplant.started));
				// The watering icon shows for any non-zero value from waters. INVISIBLE rather
				// than GONE keeps the row layout the same whether or not it shows.
				if (myplant.isWater != 0) {
					hold.gua_icon.setVisibility(View.VISIBLE);
				} else {
					hold.gua_icon.setVisibility(View.INVISIBLE);
				}
				// records is 0 for a plant just added in onActivityResult, so the new icon marks
				// plants with no records yet.
				if (myplant.records == 0) {
					hold.new_icon.setVisibility(View.VISIBLE);
				} else {
					hold.new_icon.setVisibility(View.INVISIBLE);
				}
			} else {//右
				// Mirror of the left branch, but with the right-hand layout and its own holder
				// type.
				ViewHold1 hold = null;
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.view_listitem_myplant1, null);
					hold = new ViewHold1();
					hold.mlay = (LinearLayout) convertView.findViewById(R.id.mlay);
					hold.img = (ImageView) convertView.findViewById(R.id.img);
					hold.gua_icon = (ImageView) convertView.findViewById(R.id.gua_icon);
					hold.new_icon = (ImageView) convertView.findViewById(R.id.new_icon);
					hold.text0 = (TextView) convertView.findViewById(R.id.name);
					hold.text1 = (TextView) convertView.findViewById(R.id.days);
					convertView.setTag(hold);
				} else {
					hold = (ViewHold1) convertView.getTag();
				}
				int width = MyTools.getScreenWidth(context);
				hold.mlay.setLayoutParams(new LinearLayout.LayoutParams(width, width / 3));
				MyPlants myplant = plantList.get(position);
				imageLoader.displayImage(myplant.img, hold.img, options);
				TextPaint tp = hold.text0.getPaint();
				tp.setFakeBoldText(true);
				hold.text0.setText(myplant.name);
				hold.text1.setText("" + MyTools.calculationDays(myplant.started));
				if (myplant.isWater != 0) {
					hold.gua_icon.setVisibility(View.VISIBLE);
				} else {
					hold.gua_icon.setVisibility(View.INVISIBLE);
				}
				if (myplant.records == 0) {
					hold.new_icon.setVisibility(View.VISIBLE);
				} else {
					hold.new_icon.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}

		/**
		 * The two holders have the same fields but separate classes, so the cast in each branch
		 * only matches a row view built by that branch.
		 */
		private class ViewHold0 {
			LinearLayout mlay;
			ImageView img, gua_icon, new_icon;
			TextView text0, text1;
		}
		private class ViewHold1 {
			LinearLayout mlay;
			ImageView img, gua_icon, new_icon;
			TextView text0, text1;
		}
	}
}
