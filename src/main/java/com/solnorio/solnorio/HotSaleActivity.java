/*
 * Shows a ranked list of hot-selling items fetched from the server, with a banner image as the
 * list header. onCreate builds the image options, finds the views, adds the header and adapter,
 * then starts HotListAsyn. Its onPostExecute refills the shared list, sorts it and notifies the
 * adapter, which reads the same list to draw rows. Because the header takes list position 0, click
 * handling subtracts one to reach the matching item, while the adapter's own positions start at
 * the first item.
 */
package com.solnorio.solnorio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

import com.solnorio.entity.HotSale;
import com.solnorio.tools.MyTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotSaleActivity extends BaseActivity {

	private ListView mlv;
	private MyBaseAdapter adapter;
	Context context;
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageView back;
	/**
	 * Shared by the adapter and HotListAsyn. It is only changed in onPostExecute, which runs on
	 * the UI thread, so the adapter never reads it mid-update.
	 */
	private List<HotSale> list = new ArrayList<HotSale>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hot_sale);

		context = this;
		// Images are cached in memory and on disk, scaled exactly to the view, and decoded as
		// RGB_565, which uses 2 bytes per pixel instead of 4 for ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
		// Order matters: initdata and initevent both use the views that initfind looks up.
		initfind();
		initdata();
		initevent();
	}

	private void initfind() {
		back = (ImageView) findViewById(R.id.back);
		mlv = (ListView) findViewById(R.id.list);
	}

	private void initdata() {
		// The header is added before setAdapter, which ListView requires on older platform
		// versions.
		addHeader();
		adapter = new MyBaseAdapter();
		mlv.setAdapter(adapter);

		HotListAsyn task = new HotListAsyn();
		task.execute();
		// The dialog is hidden again in HotListAsyn.onPostExecute.
		showProgress("", "正在加载");
	}

	private void initevent() {
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Position 0 is the header, so item index is position - 1; tapping position 3
				// opens list.get(2).url.
				if (position != 0) {
					// The flag is cleared before the browser intent starts, so further taps do
					// nothing while it stays false.
					if (allClickable) {
						allClickable = false;
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(list.get(position - 1).url));
						startActivity(intent);
					}
				}
			}
		});

	}

	private void addHeader() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_listitem_hotsale_header, null);
		ImageView header = (ImageView) view.findViewById(R.id.img);
		int width = MyTools.getScreenWidth(context);
		android.widget.LinearLayout.LayoutParams lps = new android.widget.LinearLayout.LayoutParams(
				width, (int) (width * 0.36));
		lps.topMargin = MyTools.dip2px(context, 8);
		header.setLayoutParams(lps);
		mlv.addHeaderView(view);
	}

	private class MyBaseAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0; the click handler works from position instead.
			return 0;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup arg2) {
			ViewHold vh = new ViewHold();
			// A new row caches its child views in the tag, and a recycled row reuses them without
			// searching again.
			if (rowView == null) {
				rowView = LinearLayout.inflate(context,
						R.layout.view_listitem_hotsale, null);
				vh.img = (ImageView) rowView.findViewById(R.id.img);
				vh.rank = (ImageView) rowView.findViewById(R.id.rank);
				vh.name = (TextView) rowView.findViewById(R.id.name);
				vh.summary = (TextView) rowView.findViewById(R.id.summary);
				vh.sales = (TextView) rowView.findViewById(R.id.sales);
				rowView.setTag(vh);
			} else {
				vh = (ViewHold) rowView.getTag();
			}
			HotSale hot = list.get(position);
			imageLoader.displayImage(hot.image, vh.img, options);
			vh.name.setText(hot.name);
			vh.summary.setText(hot.summary);
			vh.sales.setText("周销" + hot.sales + "笔");
			// The badge follows adapter position, which excludes the header: positions 0–9 get
			// rank1–rank10, and from position 10 on the badge is cleared.
			switch (position) {
			case 0:
				vh.rank.setImageResource(R.drawable.rank1);
				break;
			case 1:
				vh.rank.setImageResource(R.drawable.rank2);
				break;
			case 2:
				vh.rank.setImageResource(R.drawable.rank3);
				break;
			case 3:
				vh.rank.setImageResource(R.drawable.rank4);
				break;
			case 4:
				vh.rank.setImageResource(R.drawable.rank5);
				break;
			case 5:
				vh.rank.setImageResource(R.drawable.rank6);
				break;
			case 6:
				vh.rank.setImageResource(R.drawable.rank7);
				break;
			case 7:
				vh.rank.setImageResource(R.drawable.rank8);
				break;
			case 8:
				vh.rank.setImageResource(R.drawable.rank9);
				break;
			case 9:
				vh.rank.setImageResource(R.drawable.rank10);
				break;
			default:
				// A reused row may still carry an earlier row's rank.
				vh.rank.setImageDrawable(null);
				break;
			}
			return rowView;
		}
	}

	private class ViewHold {
		ImageView img;
		ImageView rank;
		TextView name;
		TextView summary;
		TextView sales;
	}

	private class HotListAsyn extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread and returns the raw response string for onPostExecute to
			// parse.
			return httpApi.getHotList();
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("热卖", result);
			hideProgress();
			// The list is cleared before parsing, so an empty or unparsable response leaves an
			// empty list on screen.
			list.clear();
			if (result != null && !result.equals("")) {
				try {
					JSONObject obj = new JSONObject(result);
					// Only status 1 is read. If any item lacks a field, JSONException stops the
					// loop: earlier items stay in the list, unsorted, because the sort is skipped.
					if (obj.getInt("status") == 1) {
						JSONArray data = obj.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							JSONObject o = data.getJSONObject(i);
							HotSale hot = new HotSale();
							hot.name = o.getString("name");
							hot.summary = o.getString("summary");
							hot.sales = o.getInt("sales");
							hot.image = o.getString("image");
							hot.url = o.getString("url");
							list.add(hot);
						}
						// arg1 is compared to arg0, so items with the larger getOrder come first.
						Collections.sort(list, new Comparator<HotSale>() {

							@Override
							public int compare(HotSale arg0, HotSale arg1) {
								return arg1.getOrder().compareTo(arg0.getOrder());
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs after every outcome, including a parse failure, so the list always redraws.
			adapter.notifyDataSetChanged();
		}
	}

}
