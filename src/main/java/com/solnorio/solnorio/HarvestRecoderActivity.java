/*
 * Shows the dated records for one harvested plant, picked from a list passed in the launching
 * intent, and lets the user switch plants, praise a record, comment or reply, share the harvest or
 * delete all its records. Background threads call httpApi and post the raw JSON reply to the
 * handler, which parses it on the main thread into recoder.recordList and refreshes the list. A
 * plant load posts code 20 to show progress and then the records as code 0, which starts a thread
 * posting one code 1 per record with its counts and comments, then code 21 to hide progress.
 * Praise and comment threads reuse code 1 to refresh a single record.
 */
package com.solnorio.solnorio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.solnorio.entity.CommentRecoders;
import com.solnorio.entity.GoodsHarvest;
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

public class HarvestRecoderActivity extends BaseActivity {
	private LinearLayout title;
	private TextView titleText;
	private TextView finish;

	private ListView lv;

	/**
	 * Records of the plant now shown; the adapter reads it on every call. A plant switch puts in a
	 * new object rather than clearing this one, because a running comments thread still iterates
	 * the old list.
	 */
	private PlantRecoder recoder;
	private PlantRecoderAdapter adapter;
	/**
	 * Harvests from the launching intent; nowHarvest is always harvestList.get(nowPosition), and
	 * both are updated together when the user picks another plant.
	 */
	private List<GoodsHarvest> harvestList;
	private GoodsHarvest nowHarvest;
	private int nowPosition;
	// Counts the plant switches. Each request's reply carries the count it was sent under in
	// arg2, so a reply for a plant switched away from is dropped.
	private int load;

	private View headView;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Code 20 is let through whatever its arg2 holds; only the codes whose data belongs to
			// one plant load are checked. For example, a reply sent while load was 0 that arrives
			// after one switch has made load 1 is dropped.
			if ((msg.what == 0 || msg.what == 1 || msg.what == 21) && msg.arg2 != load) {
				return;
			}
			if (msg.what == 0) {
				try {
					JSONObject jo = new JSONObject((String) msg.obj);
					if (jo.getInt("status") == 1) {
						// Cleared before refilling so that records are not listed twice.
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
							// The server sends seconds; for example 86400 becomes 86400000
							// milliseconds.
							plant.created = o.getLong("created") * 1000;
							JSONArray ia = o.getJSONArray("imgs");
							plant.imgs = new ArrayList<String>();
							for (int j = 0; j < ia.length(); j++) {
								JSONObject io = ia.getJSONObject(j);
								plant.imgs.add(io.getString("img"));
							}
							// Placeholders until this record's code 1 reply arrives; comments must
							// not be null because CommentRecoderAdapter reads its size.
							plant.praiseCnt = "0";
							plant.commentCnt = "0";
							plant.is_praise = 0;
							plant.comments = new ArrayList<CommentRecoders>();
							recoder.recordList.add(plant);
						}
						adapter.notifyDataSetChanged();
						// Started only after the list is filled, since the thread captures
						// recoder.recordList when it is built and walks it by index.
						new GetGoodsRecordsCommentsThread().start();
					} else {
						Log.v("HarvestRecoderActivity", jo.getString("msg"));
						// No comments thread starts, so no code 21 will hide the progress.
						hideProgress();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A bad reply starts no comments thread either, so progress is hidden here.
					hideProgress();
				}
			} else if (msg.what == 1) {
				// arg1 is the record's index in recordList; the load check above ensures it refers
				// to the list it was taken from.
				PlantRecoders plant = recoder.recordList.get(msg.arg1);
				try {
					JSONObject jo = new JSONObject((String) msg.obj);
					if (jo.getInt("status") == 1) {
						JSONObject data = jo.getJSONObject("data");
						plant.praiseCnt = data.getString("praiseCnt");
						plant.commentCnt = data.getString("commentCnt");
						plant.is_praise = data.getInt("is_praise");
						// The reply carries the full comment list, so the old one is replaced, not
						// appended to.
						plant.comments.clear();
						JSONArray jc = data.getJSONArray("comments");
						for (int i = 0; i < jc.length(); i++) {
							JSONObject o = jc.getJSONObject(i);
							CommentRecoders comment = new CommentRecoders();
							comment.comment_id = o.getString("comment_id");
							comment.from_user = o.getString("from_user");
							comment.to_user = o.getString("to_user");
							comment.comments = o.getString("comments");
							// Unlike record times, comment times are stored as received, without
							// scaling to milliseconds.
							comment.created = o.getLong("created");
							plant.comments.add(comment);
						}
						adapter.notifyDataSetChanged();
					} else {
						Log.v("HarvestRecoderActivity", jo.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == 20) {
				showProgress("", "正在加载");
			} else if (msg.what == 21) {
				hideProgress();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_harvest_recoder);
		// One options object shared by every record image: cached in memory and on disk, scaled to
		// the view, and decoded as RGB_565, which uses two bytes per pixel.
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();

		// Defaults to index 0; the extra list must be present and hold that index, or the get
		// below throws.
		nowPosition = getIntent().getIntExtra("position", 0);
		harvestList = (List<GoodsHarvest>) getIntent().getSerializableExtra(
				"harvestList");
		nowHarvest = harvestList.get(nowPosition);
		initView();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The right-hand title button is used as the share button, hidden while the harvest is
		// already shared; INVISIBLE keeps its space in the title bar.
		finish = (TextView) findViewById(R.id.finish);
		finish.setText("分享");
		finish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HarvestRecoderActivity.this,
						ShareHarvestActivity.class);
				intent.putExtra("harvest", nowHarvest);
				intent.putExtra("position", nowPosition);
				// Request code 2 is the one onActivityResult checks.
				startActivityForResult(intent, 2);
			}
		});
		if (nowHarvest.is_share.equals("1")) {
			finish.setVisibility(View.INVISIBLE);
		} else {
			finish.setVisibility(View.VISIBLE);
		}

		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(nowHarvest.name);

		// The plant picker is wired only when there is something to switch to; otherwise its
		// drop-down arrow is removed.
		if (harvestList.size() > 1) {
			title = (LinearLayout) findViewById(R.id.title);
			title.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showSpinner();
				}
			});
		} else {
			ImageView pull_title = (ImageView) findViewById(R.id.pull_title);
			pull_title.setVisibility(View.GONE);
		}

		lv = (ListView) findViewById(R.id.list);
		// recoder must exist before the adapter is attached, since getCount reads
		// recoder.recordList at once.
		recoder = new PlantRecoder();
		recoder.recordList = new ArrayList<PlantRecoders>();
		// Header and footer are added before setAdapter, which older Android versions require.
		addHeader();
		addFooter();
		adapter = new PlantRecoderAdapter();
		lv.setAdapter(adapter);

		new GetGoodsRecordsThread().start();
	}

	/**
	 * 当切换植物时刷新视图
	 */
	private void changeView() {
		titleText.setText(nowHarvest.name);
		if (nowHarvest.is_share.equals("1")) {
			finish.setVisibility(View.INVISIBLE);
		} else {
			finish.setVisibility(View.VISIBLE);
		}
		// A fresh list empties the screen at once, while a comments thread of the previous plant
		// keeps its own list.
		recoder = new PlantRecoder();
		recoder.recordList = new ArrayList<PlantRecoders>();
		// Raised before the new thread is built, because each thread copies load when constructed;
		// replies from threads built earlier now fail the handler's check.
		load++;
		adapter.notifyDataSetChanged();
		changeHeader();

		new GetGoodsRecordsThread().start();
	}

	/**
	 * 添加头部
	 */
	private void addHeader() {
		headView = LayoutInflater.from(this).inflate(
				R.layout.view_harvest_recoder_header, null);
		lv.addHeaderView(headView);
		changeHeader();
	}

	/**
	 * 当切换植物时刷新头部
	 */
	private void changeHeader() {
		LinearLayout ll = (LinearLayout) headView.findViewById(R.id.havexinde);
		// An empty experience hides the whole header section; the value must not be null.
		if (nowHarvest.experience.equals("")) {
			ll.setVisibility(View.GONE);
		} else {
			ll.setVisibility(View.VISIBLE);
			TextView tx = (TextView) headView.findViewById(R.id.xinde_text);
			tx.setText(nowHarvest.experience);
		}
	}

	/**
	 * 添加底部
	 */
	private void addFooter() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.view_plant_recoder_footer, null);
		ImageView delAll = (ImageView) view.findViewById(R.id.delete_all);
		delAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(HarvestRecoderActivity.this)
						.setTitle("提示").setMessage("确认删除整条种植记录？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Deletion runs off the main thread; on success the screen closes
								// with result 201.
								new DelGoodsRecordsAllThread().start();
							}
						}).setNegativeButton("取消", null).show();
			}
		});
		lv.addFooterView(view);
	}

	/**
	 * 评论对话框
	 */
	protected void doDiaLog(PlantRecoders plant, CommentRecoders comment,
			int position) {
		View view = LayoutInflater.from(this).inflate(R.layout.view_dialog,
				null);
		Builder builder = new AlertDialog.Builder(this);
		// A null comment means a new comment on the record; otherwise the dialog is a reply titled
		// with that comment's author.
		if (comment == null) {
			builder.setTitle("输入你要评论的内容");
		} else {
			builder.setTitle("回复：" + comment.from_user);
		}
		builder.setView(view);
		builder.setPositiveButton("确认", new MyDialogClick(plant, view, comment,
				position));
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Keeps the record, dialog view, replied-to comment and row position until the user confirms,
	 * then reads the typed text and sends it.
	 */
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
			// The text is sent as typed, even when empty.
			String pingContent = ed.getText().toString();
			new SetGoodsRecordsCommentThread(plant, comment, pingContent,
					position).start();
		}
	};

	/**
	 * 显示下拉框
	 */
	private void showSpinner() {
		View v = LayoutInflater.from(this).inflate(R.layout.menu_plant, null);

		final PopupWindow pw = new PopupWindow(v, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		pw.setContentView(v);
		pw.setOutsideTouchable(true);
		pw.setFocusable(true);
		// A background drawable is set so that outside touches and the back key dismiss the popup
		// on older Android versions.
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.showAsDropDown(findViewById(R.id.title));

		ListView pushLv = (ListView) v.findViewById(R.id.plant_list);
		List<String> gl = new ArrayList<String>();
		for (int i = 0; i < harvestList.size(); i++) {
			gl.add(harvestList.get(i).name);
		}
		pushLv.setAdapter(new ArrayAdapter<String>(this,
				R.layout.simple_expandable_list_1, gl));
		pushLv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking the plant already shown only closes the popup, with no reload.
				if (nowPosition != position) {
					nowPosition = position;
					nowHarvest = harvestList.get(nowPosition);
					changeView();
				}
				pw.dismiss();
			}
		});

		ImageView pushClose = (ImageView) v.findViewById(R.id.push_close);
		pushClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pw.dismiss();
			}
		});
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		// Result 202 from the share screen is passed up with the same data, and this screen closes
		// too; other results are ignored.
		if (arg0 == 2 && arg1 == 202) {
			setResult(202, arg2);
			finish();
		}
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
			// A holder is built on every call but only filled for new views; recycled views bring
			// their own holder from the tag.
			ViewHold1 hold = new ViewHold1();
			if (convertView == null) {
				convertView = LayoutInflater.from(HarvestRecoderActivity.this)
						.inflate(R.layout.view_listitem_plantrecoder, null);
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
			// This screen never offers deleting a single record.
			hold.deleThis.setVisibility(View.GONE);
			//最后一项无竖线
			if(position == recoder.recordList.size() - 1){
				hold.shuxian.setVisibility(View.GONE);
			} else {
				hold.shuxian.setVisibility(View.VISIBLE);
			}

			PlantRecoders plant = recoder.recordList.get(position);
			hold.date.setText(MyTools.getDateToMMdd(plant.created));
			hold.days.getPaint().setFakeBoldText(true);
			// The day number counts from the harvest's start time to the record's time.
			hold.days.setText("第"
					+ MyTools.calculationDays(plant.created,
							nowHarvest.started) + "天");
			// Text colour 0xff545454 is an opaque dark grey in ARGB.
			hold.content.setDesc(plant.content, 0xff545454,
					BufferType.NORMAL);
			hold.praiseCnt.setText(plant.praiseCnt);
			hold.commentCnt.setText(plant.commentCnt);

			// Views are recycled, so each call binds fresh listeners to this row's record and
			// position.
			CommentPraiseClick click = new CommentPraiseClick(plant, position);
			hold.praise.setOnClickListener(click);
			hold.comment.setOnClickListener(click);

			// setOnClickListener makes a view clickable, so setClickable(false) has to come after
			// it; an already praised record cannot be praised again.
			if (plant.is_praise == 1) {
				hold.praise.setClickable(false);
				hold.praiseImg.setImageResource(R.drawable.praise_icon_press);
			} else {
				hold.praise.setClickable(true);
				hold.praiseImg.setImageResource(R.drawable.praise_icon);
			}

			hold.gridImgs.setAdapter(new ImgRecoderAdapter(plant.imgs));
			// The URL list is kept on the grid as a tag; the click handler reads it from there and
			// opens the pager at the tapped image.
			hold.gridImgs.setTag(plant.imgs);
			hold.gridImgs.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							Intent intent = new Intent(
									HarvestRecoderActivity.this,
									ImagePagerActivity.class);
							intent.putExtra("image_urls",
									(ArrayList<String>) parent.getTag());
							intent.putExtra("image_index",
									position);
							startActivity(intent);
						}
					});
			hold.listComment.setAdapter(new CommentRecoderAdapter(
					plant.comments));
			// Tapping a comment line opens a reply to that comment.
			hold.listComment.setOnItemClickListener(click);

			return convertView;
		}

	}

	private class ViewHold1 {
		TextView date;
		TextView days;
		TextView commentCnt;
		TextView praiseCnt;
		TextView deleThis;
		CollapsibleTextView content;
		LinearLayout praise;
		LinearLayout comment;
		ImageView praiseImg;
		AllGridView gridImgs;
		AllListView listComment;
		View shuxian;
	}

	/**
	 * Serves the praise and comment buttons, told apart by view id, and the taps on comment lines
	 * of one record.
	 */
	private class CommentPraiseClick implements OnClickListener,
			OnItemClickListener {
		private PlantRecoders plant;
		private int position;

		CommentPraiseClick(PlantRecoders p, int i) {
			plant = p;
			position = i;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.praise) {
				new SetGoodsRecordsPraiseThread(plant, position).start();
			} else if (v.getId() == R.id.comment) {
				doDiaLog(plant, null, position);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int p,
				long id) {
			// Comments whose author equals the nickname stored in share cannot be replied to; a
			// missing nickname reads as "".
			if (!plant.comments.get(p).from_user.equals(share.getString(
					"nickname", ""))) {
				doDiaLog(plant, plant.comments.get(p), position);
			}
		}

	}

	/**
	 * Inflates a new row on every call and keeps no recycled views.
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
			View view = LayoutInflater.from(HarvestRecoderActivity.this)
					.inflate(R.layout.view_listitem_plantrecoder_comment, null);
			TextView fromuser = (TextView) view.findViewById(R.id.fromuser);
			CommentRecoders cr = commentlist.get(position);
			// Both users are shown in the reply form only when to_user is set and differs from
			// from_user; for example A replying to B shows A, the reply word, B, then the text,
			// while A replying to A shows only A and the text.
			if (!cr.to_user.equals("") && !cr.to_user.equals(cr.from_user)) {
				Spanned text = Html.fromHtml("<font color=#000000><b>"
						+ cr.from_user + "</b></font>回复<font color=#000000><b>"
						+ cr.to_user + "：</b></font>" + cr.comments);
				fromuser.setText(text);
			} else {
				Spanned text = Html.fromHtml("<font color=#000000><b>"
						+ cr.from_user + "：</b></font>" + cr.comments);
				fromuser.setText(text);
			}
			return view;
		}

	}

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
			View view = LayoutInflater.from(HarvestRecoderActivity.this)
					.inflate(R.layout.view_griditem_recoder_imgs, null);
			ImageView iv = (ImageView) view.findViewById(R.id.img);
			// Each thumbnail is a square a fifth of the screen width, for example 216 px on a 1080
			// px screen.
			int width = MyTools.getScreenWidth(HarvestRecoderActivity.this);
			iv.setLayoutParams(new LinearLayout.LayoutParams((int) (width * 0.2),
					(int) (width * 0.2)));
			imageLoader.displayImage(imglist.get(position), iv, options);
			return view;
		}

	}

	private class GetGoodsRecordsThread extends Thread {
		/**
		 * Field initialisers run in the constructor on the calling thread, so this is the count at
		 * the moment the thread was built.
		 */
		private int load = HarvestRecoderActivity.this.load;

		@Override
		public void run() {
			Message msg = handler.obtainMessage(20);
			handler.sendMessage(msg);
			// Blocking network call, which is why this runs on its own thread.
			String ss = httpApi.getGoodsRecords(nowHarvest.user_goods_id);
			Log.v("GetGoodsRecordsThead", ss);
			msg = handler.obtainMessage(0);
			msg.obj = ss;
			msg.arg2 = load;
			handler.sendMessage(msg);
		}
	}

	private class GetGoodsRecordsCommentsThread extends Thread {
		// The list it was started for: a switch of plant puts another list in recoder meanwhile.
		private List<PlantRecoders> list = recoder.recordList;
		private int load = HarvestRecoderActivity.this.load;

		@Override
		public void run() {
			// Records are fetched one after another; arg1 carries the index i so the handler
			// updates the matching record.
			for (int i = 0; i < list.size(); i++) {
				String ss = httpApi.getGoodsRecordsComments(list
						.get(i).user_goods_records_id);
				Log.v("GetGoodsRecordsComments", ss);
				Message msg = handler.obtainMessage(1);
				msg.arg1 = i;
				msg.arg2 = load;
				msg.obj = ss;
				handler.sendMessage(msg);
			}
			// Sent after the last request, even when there were no records, so the progress opened
			// by code 20 is always closed.
			Message msg = handler.obtainMessage(21);
			msg.arg2 = load;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Praises one record, then fetches that record again so that its counts and praised flag come
	 * back through code 1.
	 */
	private class SetGoodsRecordsPraiseThread extends Thread {
		private PlantRecoders plant;
		private int position;
		private int load = HarvestRecoderActivity.this.load;

		SetGoodsRecordsPraiseThread(PlantRecoders p, int i) {
			plant = p;
			position = i;
		}

		@Override
		public void run() {
			String ss = httpApi.setGoodsRecordsPraise(plant.user_goods_records_id);
			Log.v("SetGoodsRecordsPraiseThread", ss);
			try {
				JSONObject jo = new JSONObject(ss);
				if (jo.getInt("status") == 1) {
					// The praise reply is checked only for its status; the data shown comes from
					// this second call.
					ss = httpApi.getGoodsRecordsComments(plant.user_goods_records_id);
					Log.v("GetGoodsRecordsComments", ss);
					Message msg = handler.obtainMessage(1);
					msg.arg1 = position;
					msg.arg2 = load;
					msg.obj = ss;
					handler.sendMessage(msg);
				} else {
					Log.v("HarvestRecoderActivity", jo.getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts a comment or, when comment is set, a reply carrying that comment's id, then fetches
	 * the record again and posts it as code 1.
	 */
	private class SetGoodsRecordsCommentThread extends Thread {
		private PlantRecoders plant;
		private CommentRecoders comment;
		private String pingContent;
		private int position;
		private int load = HarvestRecoderActivity.this.load;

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
			if (comment != null) {
				ss = httpApi.setGoodsRecordsComment(plant.user_goods_records_id,
						pingContent, comment.comment_id);
			} else {
				// An empty id marks a comment on the record itself rather than a reply.
				ss = httpApi.setGoodsRecordsComment(plant.user_goods_records_id,
						pingContent, "");
			}
			Log.v("SetGoodsRecordsCommentThread", ss);
			try {
				JSONObject jo = new JSONObject(ss);
				if (jo.getInt("status") == 1) {
					ss = httpApi.getGoodsRecordsComments(plant.user_goods_records_id);
					Log.v("GetGoodsRecordsComments", ss);
					Message msg = handler.obtainMessage(1);
					msg.arg1 = position;
					msg.arg2 = load;
					msg.obj = ss;
					handler.sendMessage(msg);
				} else {
					Log.v("HarvestRecoderActivity", jo.getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Deletes every record of the current harvest; no load is captured, so it acts on whichever
	 * plant is current when run() reads nowHarvest.
	 */
	private class DelGoodsRecordsAllThread extends Thread {
		@Override
		public void run() {
			String ss = httpApi.delGoodsRecordsAll(nowHarvest.user_goods_id);
			Log.v("DelGoodsRecordsAll", ss);
			try {
				JSONObject jo = new JSONObject(ss);
				if (jo.getInt("status") == 1) {
					Intent intent = new Intent();
					intent.putExtra("delete", nowPosition);
					// Result 201 carries the index of the harvest removed so that the caller can
					// drop it from its list.
					setResult(201, intent);
					finish();
				} else {
					Log.v("HarvestRecoderActivity", jo.getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
