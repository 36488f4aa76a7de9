/*
 * Shows the growth records of one plant received as the "userGoods" intent extra, along with each
 * record's images, praise count and comments. onCreate builds the image options and reads the
 * extra, then initView sets the title, attaches an empty adapter and starts GetGoodsRecordsThread.
 * Its JSON reply reaches the handler as what 0, which fills recordList, refreshes the list and
 * starts GetGoodsRecordsCommentsThread. That thread fetches praise and comment data for each
 * record and posts it as what 1 with the record index in arg1. The praise and comment threads post
 * their change, then re-fetch into the same what 1 path.
 */
package com.solnorio.solnorio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnorio.entity.CommentRecoders;
import com.solnorio.entity.MyPlants;
import com.solnorio.entity.PlantRecoder;
import com.solnorio.entity.PlantRecoders;
import com.solnorio.photoview.ImagePagerActivity;
import com.solnorio.tools.MyTools;
import com.solnorio.utils.AllGridView;
import com.solnorio.utils.AllListView;
import com.solnorio.utils.CollapsibleTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class YouPlantInfoActivity extends BaseActivity {

	private ListView lv;
	/**
	 * One shared loader singleton serves every image grid row.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built once in onCreate and reused by every ImgRecoderAdapter.
	 */
	private DisplayImageOptions options;
	/**
	 * Holds recordList, which both adapters and all background threads read; it is replaced only
	 * in initView and filled only by the handler.
	 */
	private PlantRecoder recoder;
	private PlantRecoderAdapter adapter;
	/**
	 * started anchors every day number, and user_goods_id keys the record fetch.
	 */
	private MyPlants userGoods;
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_you_plant_info);
		// resetViewBeforeLoading keeps a cell from showing an earlier image while a new one loads.
		// RGB_565 uses two bytes per pixel instead of four with ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
		// initView reads fields of this object directly, so the extra must be present.
		userGoods = (MyPlants) getIntent().getSerializableExtra("userGoods");
		initView();
	}

	private void initView() {
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.title_text);
		// The title is the plant name followed by the day count since started, wrapped as "(第N天)".
		titleText.setText(userGoods.name + "(第"
				+ MyTools.calculationDays(userGoods.started) + "天)");
		lv = (ListView) findViewById(R.id.list);
		// The list exists before the adapter is set, so getCount returns 0 until the first reply
		// arrives.
		recoder = new PlantRecoder();
		recoder.recordList = new ArrayList<PlantRecoders>();
		// The header is added before setAdapter, as older Android versions require for
		// addHeaderView.
		addHeader();
		adapter = new PlantRecoderAdapter();
		lv.setAdapter(adapter);
		// The fetch starts last, after the adapter exists, because the handler calls
		// adapter.notifyDataSetChanged.
		new GetGoodsRecordsThread().start();
	}

	private void addHeader() {
		View headView = LayoutInflater.from(this).inflate(
				R.layout.view_harvest_recoder_header, null);
		lv.addHeaderView(headView);
		LinearLayout havexinde = (LinearLayout) headView
				.findViewById(R.id.havexinde);
		// The header section with this id is always hidden on this screen.
		havexinde.setVisibility(View.GONE);
	}

	private class PlantRecoderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return recoder.recordList.size();
		}

		@Override
		public Object getItem(int position) {
			return recoder.recordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHold1 hold;
			// A row is inflated and its holder built only when there is no recycled view;
			// otherwise the views cached in the tag are reused.
			if (convertView == null) {
				convertView = LayoutInflater.from(YouPlantInfoActivity.this)
						.inflate(R.layout.view_listitem_plantrecoder, null);
				hold = new ViewHold1();
				hold.date = (TextView) convertView.findViewById(R.id.date);
				hold.days = (TextView) convertView.findViewById(R.id.days);
				hold.deleThis = (TextView) convertView
						.findViewById(R.id.delete_this);
				hold.content = (CollapsibleTextView) convertView
						.findViewById(R.id.content);
				hold.gridImgs = (AllGridView) convertView
						.findViewById(R.id.grid_imgs);
				hold.comment = (LinearLayout) convertView
						.findViewById(R.id.comment);
				hold.praise = (LinearLayout) convertView
						.findViewById(R.id.praise);
				hold.praiseImg = (ImageView) convertView
						.findViewById(R.id.praiseImg);
				hold.commentCnt = (TextView) convertView
						.findViewById(R.id.commentCnt);
				hold.praiseCnt = (TextView) convertView
						.findViewById(R.id.praiseCnt);
				hold.listComment = (AllListView) convertView
						.findViewById(R.id.list_comment);
				hold.shuxian = convertView.findViewById(R.id.shuxian);
				convertView.setTag(hold);
			} else {
				hold = (ViewHold1) convertView.getTag();
			}
			// Rows here never offer deletion, so the delete view is hidden on every bind.
			hold.deleThis.setVisibility(View.GONE);
			// This view is hidden only on the last row: with 3 records, position 2 hides it and
			// positions 0 and 1 show it.
			if (position == recoder.recordList.size() - 1) {
				hold.shuxian.setVisibility(View.GONE);
			} else {
				hold.shuxian.setVisibility(View.VISIBLE);
			}
			PlantRecoders plant = recoder.recordList.get(position);
			hold.date.setText(MyTools.getDateToMMdd(plant.created));
			TextPaint tp = hold.days.getPaint();
			tp.setFakeBoldText(true);
			// The day label comes from the record's created time relative to the plant's started
			// time, shown as "第N天".
			hold.days.setText("第"
					+ MyTools.calculationDays(plant.created, userGoods.started)
					+ "天");
			hold.content.setDesc(plant.content, 0xff545454,
					TextView.BufferType.NORMAL);
			// praiseCnt and commentCnt are Strings, so setText takes them as text, not as resource
			// ids.
			hold.praiseCnt.setText(plant.praiseCnt);
			hold.commentCnt.setText(plant.commentCnt);
			// One listener per bind carries this record and position, and the praise button, the
			// comment button and the comment list all share it.
			CommentPraiseClick click = new CommentPraiseClick(plant, position);
			hold.praise.setOnClickListener(click);
			hold.comment.setOnClickListener(click);
			// Both branches set clickability and icon because a recycled row may still hold the
			// previous record's state. is_praise 1 blocks a second praise.
			if (plant.is_praise == 1) {
				hold.praise.setClickable(false);
				hold.praiseImg.setImageResource(R.drawable.praise_icon_press);
			} else {
				hold.praise.setClickable(true);
				hold.praiseImg.setImageResource(R.drawable.praise_icon);
			}
			hold.gridImgs.setAdapter(new ImgRecoderAdapter(plant.imgs));
			// The URL list is stored on the grid so the click handler reads it through
			// parent.getTag(). The handler builds it as an ArrayList, which matches the cast
			// below.
			hold.gridImgs.setTag(plant.imgs);
			hold.gridImgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(YouPlantInfoActivity.this,
							ImagePagerActivity.class);
					intent.putExtra("image_urls",
							(ArrayList<String>) parent.getTag());
					// The tapped grid index becomes the starting page in ImagePagerActivity.
					intent.putExtra("image_index", position);
					startActivity(intent);
				}
			});
			hold.listComment.setAdapter(new CommentRecoderAdapter(
					plant.comments));
			hold.listComment.setOnItemClickListener(click);
			return convertView;
		}
	}

	/**
	 * Supplies one square thumbnail per image URL; a new cell is inflated on every call, with no
	 * recycling.
	 */
	private class ImgRecoderAdapter extends BaseAdapter {

		private List<String> imglist;

		ImgRecoderAdapter(List<String> l) {
			imglist = l;
		}

		@Override
		public int getCount() {
			return imglist.size();
		}

		@Override
		public Object getItem(int position) {
			return imglist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(YouPlantInfoActivity.this)
					.inflate(R.layout.view_griditem_recoder_imgs, null);
			ImageView iv = (ImageView) view.findViewById(R.id.img);
			int width = MyTools.getScreenWidth(YouPlantInfoActivity.this);
			// Each side is 20% of the screen width, so a 1080-pixel-wide screen gives 216×216
			// cells.
			iv.setLayoutParams(new LinearLayout.LayoutParams((int) (width * 0.2),
					(int) (width * 0.2)));
			imageLoader.displayImage(imglist.get(position), iv, options);
			return view;
		}

	}

	/**
	 * Renders each comment as a single styled line inside a record row.
	 */
	private class CommentRecoderAdapter extends BaseAdapter {

		private List<CommentRecoders> commentlist;

		CommentRecoderAdapter(List<CommentRecoders> l) {
			commentlist = l;
		}

		@Override
		public int getCount() {
			return commentlist.size();
		}

		@Override
		public Object getItem(int position) {
			return commentlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(YouPlantInfoActivity.this)
					.inflate(R.layout.view_listitem_plantrecoder_comment, null);
			TextView fromuser = (TextView) view.findViewById(R.id.fromuser);
			CommentRecoders cr = commentlist.get(position);
			Spanned text;
			// When to_user is non-empty and differs from from_user, the line reads "A回复B：text";
			// otherwise it reads "A：text". Both names are bold black.
			if (!cr.to_user.equals("") && !cr.to_user.equals(cr.from_user)) {
				text = Html.fromHtml("<font color=#000000><b>" + cr.from_user
						+ "</b></font>回复" + "<font color=#000000><b>"
						+ cr.to_user + "：</b></font>" + cr.comments);
				fromuser.setText(text);
			} else {
				text = Html.fromHtml("<font color=#000000><b>" + cr.from_user
						+ "：</b></font>" + cr.comments);
				fromuser.setText(text);
			}
			return view;
		}
	}

	/**
	 * Created on the main thread with the activity, so list changes and adapter refreshes all run
	 * there. what 0 carries the record list, and what 1 carries one record's comment data, with
	 * its index in arg1.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				try {
					JSONObject jo = new JSONObject((String) msg.obj);
					if (jo.getInt("status") == 1) {
						// Clearing first means a repeated reply replaces the rows instead of
						// appending them again.
						recoder.recordList.clear();
						JSONObject data = jo.getJSONObject("data");
						recoder.status = data.getString("status");
						recoder.experience = data.getString("experience");
						JSONArray jr = data.getJSONArray("records");
						for (int i = 0; i < jr.length(); i++) {
							JSONObject o = jr.getJSONObject(i);
							PlantRecoders plant = new PlantRecoders();
							plant.user_goods_records_id = o
									.getString("user_goods_records_id");
							plant.user_id = o.getString("user_id");
							plant.nickname = o.getString("nickname");
							plant.face = o.getString("face");
							plant.content = o.getString("content");
							plant.name = o.getString("name");
							plant.alias = o.getString("alias");
							// The server time is in seconds and is turned into milliseconds:
							// 1500000000 becomes 1500000000000.
							plant.created = o.getLong("created") * 1000L;
							JSONArray ia = o.getJSONArray("imgs");
							plant.imgs = new ArrayList<String>();
							for (int j = 0; j < ia.length(); j++) {
								JSONObject io = ia.getJSONObject(j);
								plant.imgs.add(io.getString("img"));
							}
							// Placeholder counts and an empty comment list keep rows drawable
							// until the comments thread fills them.
							plant.praiseCnt = "0";
							plant.commentCnt = "0";
							plant.is_praise = 0;
							plant.comments = new ArrayList<CommentRecoders>();
							recoder.recordList.add(plant);
						}
						adapter.notifyDataSetChanged();
						// Started only after recordList is complete, because that thread walks the
						// list by index.
						new GetGoodsRecordsCommentsThread().start();
					} else {
						Log.v("YouPlantInfoActivity", jo.getString("msg"));
					}
				} catch (Exception e) {
					// Records added before a bad one are shown; the list must know it has grown.
					adapter.notifyDataSetChanged();
					e.printStackTrace();
				}
			} else if (msg.what == 1) {
				// arg1 is the index at which the sending thread found this record in recordList.
				PlantRecoders plant = recoder.recordList.get(msg.arg1);
				try {
					JSONObject jo = new JSONObject((String) msg.obj);
					if (jo.getInt("status") == 1) {
						JSONObject data = jo.getJSONObject("data");
						plant.praiseCnt = data.getString("praiseCnt");
						plant.commentCnt = data.getString("commentCnt");
						plant.is_praise = data.getInt("is_praise");
						// Comments are cleared before refilling, so the re-fetch after a praise or
						// comment replaces the list rather than growing it.
						plant.comments.clear();
						JSONArray jc = data.getJSONArray("comments");
						for (int i = 0; i < jc.length(); i++) {
							JSONObject o = jc.getJSONObject(i);
							CommentRecoders comment = new CommentRecoders();
							comment.comment_id = o.getString("comment_id");
							comment.from_user = o.getString("from_user");
							comment.to_user = o.getString("to_user");
							comment.comments = o.getString("comments");
							comment.created = o.getLong("created");
							plant.comments.add(comment);
						}
						adapter.notifyDataSetChanged();
					} else {
						Log.v("YouPlantInfoActivity", jo.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Runs the network call off the main thread and hands the raw reply string to the handler as
	 * what 0.
	 */
	private class GetGoodsRecordsThread extends Thread {

		@Override
		public void run() {
			String ss = httpApi.getGoodsRecords(userGoods.user_goods_id);
			Log.v("GetGoodsRecordsThead", ss);
			Message msg = handler.obtainMessage(0);
			msg.obj = ss;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Requests each record's data one after another in list order, posting each reply separately
	 * with its index. Rows update one at a time as replies arrive.
	 */
	private class GetGoodsRecordsCommentsThread extends Thread {

		@Override
		public void run() {
			for (int i = 0; i < recoder.recordList.size(); i++) {
				String ss = httpApi.getGoodsRecordsComments(recoder.recordList
						.get(i).user_goods_records_id);
				Log.v("GetGoodsRecordsComments", ss);
				Message msg = handler.obtainMessage(1);
				msg.arg1 = i;
				msg.obj = ss;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Sends a praise for one record. Only on status 1 does it re-fetch that record's data, so the
	 * new count and is_praise come from the server through the what 1 path.
	 */
	private class SetGoodsRecordsPraiseThread extends Thread {
		private PlantRecoders plant;
		private int position;

		SetGoodsRecordsPraiseThread(PlantRecoders p, int i) {
			plant = p;
			position = i;
		}

		@Override
		public void run() {
			String ss = httpApi
					.setGoodsRecordsPraise(plant.user_goods_records_id);
			Log.v("SetGoodsRecordsPraiseThread", ss);
			try {
				JSONObject jo = new JSONObject(ss);
				if (jo.getInt("status") == 1) {
					ss = httpApi.getGoodsRecordsComments(plant.user_goods_records_id);
					Log.v("GetGoodsRecordsComments", ss);
					Message msg = handler.obtainMessage(1);
					msg.arg1 = position;
					msg.obj = ss;
					handler.sendMessage(msg);
				} else {
					Log.v("YouPlantInfoActivity", jo.getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts a comment on a record, then re-fetches that record's data through the what 1 path on
	 * success.
	 */
	private class SetGoodsRecordsCommentThread extends Thread {
		private PlantRecoders plant;
		private String pingContent;
		private CommentRecoders comment;
		private int position;

		SetGoodsRecordsCommentThread(PlantRecoders p, CommentRecoders c,
				String text, int i) {
			plant = p;
			pingContent = text;
			comment = c;
			position = i;
		}

		@Override
		public void run() {
			String ss;
			// A reply passes the target comment_id, while a top-level comment passes an empty id.
			if (comment != null) {
				ss = httpApi.setGoodsRecordsComment(plant.user_goods_records_id,
						pingContent, comment.comment_id);
			} else {
				ss = httpApi.setGoodsRecordsComment(plant.user_goods_records_id,
						pingContent, "");
			}
			Log.v("SetGoodsRecordsCommentThread", ss);
			try {
				JSONObject jo = new JSONObject(ss);
				if (jo.getInt("status") == 1) {
					ss = httpApi.getGoodsRecordsComments(
							plant.user_goods_records_id);
					Log.v("GetGoodsRecordsComments", ss);
					Message msg = handler.obtainMessage(1);
					msg.arg1 = position;
					msg.obj = ss;
					handler.sendMessage(msg);
				} else {
					Log.v("YouPlantInfoActivity", jo.getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The title shows whether this is a new comment or a reply to comment.from_user. The dialog
	 * view is inflated on each call and handed to MyDialogClick so the confirm button can read its
	 * text field.
	 */
	protected void doDiaLog(PlantRecoders plant, CommentRecoders comment,
			int position) {
		View view = LayoutInflater.from(this).inflate(R.layout.view_dialog,
				null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (comment == null) {
			builder.setTitle("输入你要评论的内容");
		} else {
			builder.setTitle("回复：" + comment.from_user);
		}
		builder.setView(view);
		builder.setPositiveButton("确认", new MyDialogClick(plant, view, comment,
				position));
		// A null listener makes cancel simply dismiss the dialog without sending anything.
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	private class MyDialogClick implements DialogInterface.OnClickListener {
		private PlantRecoders plant;
		private View view;
		private CommentRecoders comment;
		private int position;

		MyDialogClick(PlantRecoders p, View v, CommentRecoders c, int i) {
			plant = p;
			view = v;
			comment = c;
			position = i;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			EditText ed = (EditText) view.findViewById(R.id.pingneirong);
			// The text is sent as entered, even when it is empty.
			String pingContent = ed.getText().toString();
			new SetGoodsRecordsCommentThread(plant, comment, pingContent,
					position).start();
		}
	}

	/**
	 * Routes praise and comment taps for one row, and taps on that row's comment list, to the
	 * matching thread or dialog.
	 */
	private class CommentPraiseClick implements View.OnClickListener,
			AdapterView.OnItemClickListener {

		private PlantRecoders plant;
		private int position;

		CommentPraiseClick(PlantRecoders p, int i) {
			plant = p;
			position = i;
		}

		@Override
		public void onClick(View v) {
			// The praise and comment buttons share this listener, so the view id tells them apart.
			if (v.getId() == R.id.praise) {
				new SetGoodsRecordsPraiseThread(plant, position).start();
			} else if (v.getId() == R.id.comment) {
				doDiaLog(plant, null, position);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int p,
				long id) {
			// Tapping a comment opens a reply dialog unless its author equals the nickname in
			// share, which defaults to "" when unset. Own comments therefore get no reply dialog.
			if (!plant.comments.get(p).from_user.equals(share.getString(
					"nickname", ""))) {
				doDiaLog(plant, plant.comments.get(p), position);
			}
		}
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHold1 {
		TextView date;
		TextView days;
		TextView deleThis;
		CollapsibleTextView content;
		AllGridView gridImgs;
		LinearLayout comment;
		LinearLayout praise;
		ImageView praiseImg;
		TextView commentCnt;
		TextView praiseCnt;
		AllListView listComment;
		View shuxian;
	}
}
