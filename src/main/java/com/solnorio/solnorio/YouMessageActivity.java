package com.solnorio.solnorio;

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
import android.widget.ListView;
import android.widget.TextView;

import com.solnorio.tools.MyTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 园友消息：别人对我的成长记录的评论、对我的提问的回复（未读的）。点一条标为已读并打开详情，
 * 详情返回100时重新加载。
 */
public class YouMessageActivity extends BaseActivity {

	Context context;

	private ImageView miv;
	private ListView mlv;
	private MyBaseAdapter adp;

	private List<UnreadMesg> list = new ArrayList<UnreadMesg>();

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_you_message);
		context = this;
		initfind();
		initData();
		initEvent();
	}

	private void initfind() {
		miv = (ImageView) findViewById(R.id.youmesgback);
		mlv = (ListView) findViewById(R.id.youmesglistView);
	}

	private void initData() {
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.textpic)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer())
				.build();

		adp = new MyBaseAdapter();
		mlv.setAdapter(adp);

		new GetUnreadThread().start();
		showProgress("", "正在加载");
	}

	private void initEvent() {
		miv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 空列表时只有一行占位
				if (list.size() == 0) {
					return;
				}
				if (!allClickable) {
					return;
				}
				allClickable = false;
				UnreadMesg mesg = list.get(position);
				new SetReadThread(mesg).start();
				Intent intent = new Intent(context, MessageInfoActivity.class);
				if (mesg.type == 1) {
					intent.putExtra("goodid", mesg.id);// 成长记录
				} else {
					intent.putExtra("quesid", mesg.id);// 帮帮提问
				}
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 详情页两个出口都返回100
		if (resultCode == 100) {
			new GetUnreadThread().start();
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// what 0 是未读列表，what 1 是标为已读的结果
			if (msg.what == 0) {
				hideProgress();
				String result = (String) msg.obj;
				list.clear();
				if (result == null || result.equals("")) {
					neterror = 1;
				} else {
					neterror = 0;
					try {
						JSONObject jo = new JSONObject(result);
						if (jo.getInt("status") == 1) {
							JSONArray arr = jo.getJSONArray("data");
							for (int i = 0; i < arr.length(); i++) {
								JSONObject o = arr.getJSONObject(i);
								UnreadMesg mesg = new UnreadMesg();
								mesg.type = o.getInt("type");
								// 打开详情和标为已读都用所在的记录或提问的id
								if (mesg.type == 1) {
									mesg.id = o.getString("user_goods_records_id");
								} else {
									mesg.id = o.getString("question_id");
								}
								mesg.nickname = o.getString("nickname");
								mesg.face = o.getString("face");
								mesg.content = o.getString("content");
								mesg.img = o.getString("img");
								mesg.created = o.getLong("created") * 1000;
								list.add(mesg);
							}
							// 园友消息的未读数，园友页的角标跟着变
							SharedPreferences pushMsg = getSharedPreferences("pushMsg" + MyApplication.UserID, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = pushMsg.edit();
							editor.putInt("msg", list.size());
							editor.commit();
						} else {
							Log.v("YouMessageActivity", jo.getString("msg"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				adp.notifyDataSetChanged();
			} else if (msg.what == 1) {
				try {
					JSONObject jo = new JSONObject((String) msg.obj);
					if (jo.getInt("status") == 1) {
						new GetUnreadThread().start();
					} else {
						Log.v("YouMessageActivity", jo.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	private class MyBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size() == 0 ? 1 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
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
			return list.size() == 0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == 0) {
				convertView = LayoutInflater.from(context).inflate(R.layout.view_listitem_null, null);
				ImageView no = (ImageView) convertView.findViewById(R.id.img_no);
				int width = MyTools.getScreenWidth(context);
				LinearLayout.LayoutParams ln = new LinearLayout.LayoutParams((int) (width * 0.6),
						LinearLayout.LayoutParams.WRAP_CONTENT);
				ln.topMargin = MyTools.dip2px(context, 50);
				no.setLayoutParams(ln);
				// 网络出错时点图重新加载
				if (neterror == 1) {
					no.setImageResource(R.drawable.neterror);
					no.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							new GetUnreadThread().start();
							showProgress("", "正在加载");
						}
					});
				} else {
					no.setImageResource(R.drawable.list_null_1);
				}
			} else {
				ViewHold hold;
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.view_listitem_yuanmseg, null);
					hold = new ViewHold();
					hold.icon = (ImageView) convertView.findViewById(R.id.mesgusericon);
					hold.name = (TextView) convertView.findViewById(R.id.mesgusername);
					hold.content = (TextView) convertView.findViewById(R.id.mesgusercontent);
					hold.image = (ImageView) convertView.findViewById(R.id.demoimage);
					hold.time = (TextView) convertView.findViewById(R.id.mesgusertime);
					convertView.setTag(hold);
				} else {
					hold = (ViewHold) convertView.getTag();
				}
				UnreadMesg mesg = list.get(position);
				imageLoader.displayImage(mesg.face, hold.icon, options);
				hold.name.getPaint().setFakeBoldText(true); // 文字加粗
				hold.name.setText(mesg.nickname);
				hold.content.setText(mesg.content);
				imageLoader.displayImage(mesg.img, hold.image, options);
				// 今天的显示时分，否则显示月日
				String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				if (MyTools.getDateToString(mesg.created).equals(today)) {
					hold.time.setText(MyTools.getDateToStringhhmm(mesg.created));
				} else {
					hold.time.setText(MyTools.getDateToMMDD(mesg.created));
				}
			}
			return convertView;
		}
	}

	private class ViewHold {
		ImageView icon;
		TextView name;
		TextView content;
		ImageView image;
		TextView time;
	}

	/**
	 * 一条未读：type 1 是成长记录的评论（id 为 user_goods_records_id），
	 * type 2 是提问的回复（id 为 question_id）
	 */
	private class UnreadMesg {
		int type;
		String id;
		String nickname;
		String face;
		String content;
		String img;
		long created;
	}

	private class GetUnreadThread extends Thread {
		@Override
		public void run() {
			String ss = httpApi.getUnread();
			Log.v("getUnread()", ss);
			Message msg = handler.obtainMessage(0);
			msg.obj = ss;
			handler.sendMessage(msg);
		}
	}

	private class SetReadThread extends Thread {
		private UnreadMesg mesg;

		SetReadThread(UnreadMesg mesg) {
			this.mesg = mesg;
		}

		@Override
		public void run() {
			String ss;
			if (mesg.type == 1) {
				ss = httpApi.setCommentsRead(mesg.id);
			} else {
				ss = httpApi.setReplyRead(mesg.id);
			}
			Log.v("SetReadThread", ss);
			Message msg = handler.obtainMessage(1);
			msg.obj = ss;
			handler.sendMessage(msg);
		}
	}
}
