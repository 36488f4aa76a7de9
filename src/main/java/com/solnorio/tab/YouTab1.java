/*
 * Shows another user's plants: a header with their name and a plant count, and a grid of plant
 * cards that each open a detail screen. onCreateView reads name and otherid from the arguments,
 * finds the views, then initdata builds the image options, sets the title and starts
 * OtherPlantAsyntask. Its onPostExecute parses the reply into list and only then gives the grid an
 * adapter, and the click handler set up by initevent reads the same list.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnorio.solnorio.BaseFragment;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.YouPlantInfoActivity;
import com.solnorio.entity.MyBody;
import com.solnorio.entity.MyPlants;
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

public class YouTab1 extends BaseFragment {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private Context context;
	private String otherid;
	private String name;
	private GridView mlv;
	/**
	 * An opaque black ARGB value, used for the empty-state message.
	 */
	public static final int textcolor = 0xFF000000;
	private MyPlants myplant1;
	/**
	 * Null until the request finishes, then replaced by a new list on each reply; the adapter and
	 * the click handler both read it.
	 */
	private List<MyPlants> list;
	private TextView mtv1;
	private TextView mtv2;
	private TextView mtv3;
	private TextView mtv4;
	private MyBody body;
	/**
	 * name and otherid are given only through this constructor, and kept in the arguments too.
	 * name fills the title, and otherid selects whose plants are requested.
	 */
	public YouTab1(String name, String otherid) {
		this.name = name;
		this.otherid = otherid;
		Bundle args = new Bundle();
		args.putString("name", name);
		args.putString("otherid", otherid);
		setArguments(args);
	}

	/** The framework makes the fragment anew with this after a recreation, with the arguments kept. */
	public YouTab1() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		// Read from the arguments instead of the fields, so a fragment made with the no-argument
		// constructor gets the same values.
		name = getArguments().getString("name");
		otherid = getArguments().getString("otherid");
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_youinfo_tab1, null);
		initfind(view);
		initdata();
		initevent();
		return view;
	}

	@Override
	protected int getPageId() {
		page_id = 40;
		return page_id;
	}

	/**
	 * Must run before initdata, which writes mtv1 and starts the task whose result writes the
	 * other views.
	 */
	private void initfind(View view) {
		mtv1 = (TextView) view.findViewById(R.id.youinfoname);
		mtv2 = (TextView) view.findViewById(R.id.youinfosum);
		mtv3 = (TextView) view.findViewById(R.id.textView1);
		mtv4 = (TextView) view.findViewById(R.id.textView3);
		mlv = (GridView) view.findViewById(R.id.youinfotab1list);
	}

	private void initdata() {
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
		mtv1.setText(name);
		OtherPlantAsyntask mtask = new OtherPlantAsyntask();
		mtask.execute();
	}

	class MyBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHold hold = new ViewHold();
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.view_gridlist_item, null);
				hold.img = (ImageView) convertView.findViewById(R.id.zhongimg);
				hold.text0 = (TextView) convertView
						.findViewById(R.id.zhongname);
				hold.text1 = (TextView) convertView.findViewById(R.id.zhongsum);
				convertView.setTag(hold);
			} else {
				hold = (ViewHold) convertView.getTag();
			}
			MyPlants myplant = list.get(position);
			imageLoader.displayImage(myplant.img, hold.img, options);
			hold.text0.setText(myplant.name);
			// started holds a formatted date string, and the cell shows the result of
			// MyTools.calculationDays for it.
			hold.text1.setText(MyTools.calculationDays(myplant.started)+"");
			return convertView;
		}

	}

	private class ViewHold {
		ImageView img;
		TextView text0;
		TextView text1;
	}

	private class OtherPlantAsyntask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// Runs on a background thread; the returned text goes to onPostExecute on the main
			// thread.
			return httpApi.getUserGoods(otherid);

		}

		@Override
		protected void onPostExecute(String result) {
			// A new empty list is made first, so a reply that does not parse still leaves a list
			// for the count check and the adapter.
			list = new ArrayList<MyPlants>();
			// A failed request ("") leaves the grid without an adapter and the header texts
			// unchanged.
			if (result != null && !result.equals("")) {
				try {
					JSONObject jo = new JSONObject(result);
					if (jo.getInt("status") == 1) {
						// The data field is fetched as a string and then parsed again as an array.
						JSONArray data = new JSONArray(jo.getString("data"));
						for (int i = 0; i < data.length(); i++) {
							JSONObject o = data.getJSONObject(i);
							MyPlants plant = new MyPlants();
							plant.user_goods_id = o
									.getString("user_goods_id");
							plant.goods_id = o.getString("goods_id");
							plant.name = o.getString("name");
							plant.summary = o.getString("summary");
							plant.img = o.getString("img");
							plant.alias = o.getString("alias");
							plant.started = MyTools.getDateToString(o
									.getLong("started") * 1000);// 秒级时间戳转毫秒
							list.add(plant);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// With 3 plants the count label shows "3"; an empty list hides two labels and
				// shows the empty-state message.
				if (list.size()>0) {
					mtv2.setText(list.size() + "");
				}else{
					mtv3.setVisibility(View.GONE);
					mtv4.setVisibility(View.GONE);
					mtv2.setTextColor(textcolor);
					mtv2.setText("很懒，还没有种植植物");
				}
				MyBaseAdapter adapter = new MyBaseAdapter();
				mlv.setAdapter(adapter);
			}
		}
	}

	private void initevent() {
		mlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(context, YouPlantInfoActivity.class);
				// The grid has no header, so position indexes list directly. Clicks come only
				// after the adapter is set, and by then list is filled.
				MyPlants plant = list.get(position);
				intent.putExtra("userGoods", plant);
				startActivity(intent);
			}
		});
	}
}
