/*
 * Shows a pageable list of users' questions, each with an optional image and nested replies, and
 * lets a logged-in user post a question, comment or reply. Pages come from httpApi.getQuestions
 * through GetQuestionAsyn, keyed by the shared offset cursor. An empty cursor loads the first page
 * and replaces questionList; any other cursor appends, and each parse moves offset to the last
 * question_id read. Pull-to-refresh, a 200 result from the editor and a successful reply all reset
 * offset and reload, while the list's load callback fetches the next page. MyBaseAdapter renders
 * questionList and gives each row a MyItemListBaseAdapter for its replies and a CommentPraiseClick
 * for its taps, which open the reply dialog, a profile or the login screen.
 */
package com.solnorio.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorio.solnorio.BangBianJiActivity;
import com.solnorio.solnorio.BaseFragment;
import com.solnorio.solnorio.JiaoChengActivity;
import com.solnorio.solnorio.LoginActivity;
import com.solnorio.solnorio.MyApplication;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.UserInfoActivity;
import com.solnorio.entity.QuestionReply;
import com.solnorio.entity.UserQuestion;
import com.solnorio.photoview.ImagePagerActivity;
import com.solnorio.utils.AllListView;
import com.solnorio.utils.AutoListView;
import com.solnorio.utils.CollapsibleTextView;
import com.solnorio.utils.RefreshableView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tab02_3 extends BaseFragment {
	private Context context;
	private ImageView miv1;
	/**
	 * Rows shown by MyBaseAdapter; GetQuestionAsyn is the only code that fills or clears it.
	 */
	private List<UserQuestion> questionList = new ArrayList<UserQuestion>();
	/**
	 * Scratch holder reused by the parse loop for the question being read.
	 */
	private UserQuestion ques;
	private AutoListView mlv;
	private MyBaseAdapter adapter;
	/**
	 * Paging cursor: the question_id of the last question parsed, or "" to ask for the first page.
	 */
	private String offset;
	/**
	 * The server's last_id from the newest successful page, passed to the list along with offset.
	 */
	private String last_id;
	/**
	 * Always sent empty here, so every request is unfiltered.
	 */
	private String keywords = "";
	private RefreshableView refresh;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * Set from outside through setTab2ChangeListener; stays null if nobody sets it, and the avatar
	 * click checks for that.
	 */
	private Tab02.Tab2ChangeListener changeListener = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View view = LayoutInflater.from(context).inflate(R.layout.view_tab02_3,
				null);
		// Views must be found first, because initdata and initevent attach listeners and the
		// adapter to them.
		initfind(view);
		initdata();
		initevent();
		startJiaocheng();
		return view;
	}
	
	@Override
	protected int getPageId() {
		// Stores 23 in the inherited page_id field as well as returning it.
		page_id = 23;
		return page_id;
	}

	/**
	 * Shows tutorial 7 only while the "bangbang_tiwen" flag is unset or true, then stores false so
	 * later opens skip it.
	 */
	private void startJiaocheng() {
		if (share.getBoolean("bangbang_tiwen", true)) {
			Intent intent = new Intent(context, JiaoChengActivity.class);
			intent.putExtra("jiaocheng", 7);
			startActivity(intent);
			SharedPreferences.Editor editor = share.edit();
			editor.putBoolean("bangbang_tiwen", false);
			// commit writes synchronously, so the flag is saved before this method returns.
			editor.commit();
		}
	}

	private void initfind(View view) {
		refresh = (RefreshableView) view.findViewById(R.id.bangrefreshlayout23);
		miv1 = (ImageView) view.findViewById(R.id.bianji);
		mlv = (AutoListView) view.findViewById(R.id.banglistView);
	}

	private void initdata() {
		// Rows with an empty face or image URI show R.drawable.textpic; RGB_565 and EXACTLY
		// scaling keep each decoded bitmap smaller.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.textpic).resetViewBeforeLoading(true)  
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
		mlv.setOnLoadListener(new AutoListView.OnLoadListener() {
			@Override
			public void onLoad() {
				// No reset of offset here, so this task continues from the last question_id
				// parsed.
				GetQuestionAsyn task = new GetQuestionAsyn();
				task.execute();
			}
		});
		mlv.setResultSize(1, 1);
		adapter = new MyBaseAdapter();
		mlv.setAdapter(adapter);
	}

	private void initevent() {
		refresh.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			@Override
			public void onRefresh() {
				// Clearing the cursor makes the new task a first-page load, which finishes the
				// refresh header and replaces the rows.
				offset = "";
				GetQuestionAsyn task = new GetQuestionAsyn();
				task.execute();
			}
		}, 0);
		View.OnClickListener lis = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.bianji) {
					if (MyApplication.isLogin) {
						Intent intent = new Intent(context,
								BangBianJiActivity.class);
						// Started for a result so that onActivityResult can reload the list when
						// the editor answers with 200.
						Tab02_3.this.startActivityForResult(intent, 0);
					} else {
						Intent intent = new Intent(context, LoginActivity.class);
						startActivity(intent);
					}
				}
			}
		};
		miv1.setOnClickListener(lis);
	}

	/**
	 * With reply null the dialog comments on the question itself; otherwise its title names the
	 * reply's author and the new text answers that reply.
	 */
	protected void doDiaLog(UserQuestion qu, QuestionReply reply, int position) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.view_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (reply == null) {
			builder.setTitle("输入你要评论的内容");
		} else {
			builder.setTitle("回复：" + reply.from_user);
		}
		builder.setView(view);
		builder.setPositiveButton("确认", new MyDialogClick(qu, view, reply,
				position));
		builder.setNegativeButton("取消", null);

		builder.show();
	}

	/**
	 * Holds the dialog's inflated view so the confirm button can read the text typed into it.
	 */
	private class MyDialogClick implements DialogInterface.OnClickListener {
		private UserQuestion qu;
		private View view;
		private QuestionReply reply;
		private int position;

		MyDialogClick(UserQuestion q, View v, QuestionReply r, int i) {
			qu = q;
			view = v;
			reply = r;
			position = i;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			EditText ed = (EditText) view.findViewById(R.id.pingneirong);
			// Read only on confirm; an empty string is still sent as the reply text.
			String pingContent = ed.getText().toString();
			new SetReplyThread(qu, reply, pingContent, position).start();
		}
	}

	/**
	 * One instance per row, bound to that row's question; it handles the avatar, the comment area
	 * and taps on the nested reply list.
	 */
	private class CommentPraiseClick implements View.OnClickListener,
			AdapterView.OnItemClickListener {
		private UserQuestion qu;
		private int position;

		CommentPraiseClick(UserQuestion p, int i) {
			qu = p;
			position = i;
		}

		@Override
		public void onClick(View v) {
			if (MyApplication.isLogin) {
				if (v.getId() == R.id.viewpinglay) {
					doDiaLog(qu, null, position);
				} else if (v.getId() == R.id.bangicon) {
					// Tapping your own avatar goes through changeListener, if one is set, instead of opening
					// a profile. "0" is the fallback when no userID is stored.
					if(qu.user_id.equals(share.getString("userID", "0"))){
						if(changeListener != null){
							changeListener.myChange2();
						}
					}else{
						Intent intent = new Intent(context,
								UserInfoActivity.class);
						intent.putExtra("otherid", qu.user_id);
						intent.putExtra("nickname", qu.nickname);
						startActivity(intent);
					}
				}
			} else {
				Intent intent = new Intent(context, LoginActivity.class);
				startActivity(intent);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int p, long id) {
			if (MyApplication.isLogin) {
				// p indexes the question's reply list, not the outer row. A reply whose from_user
				// matches the stored nickname opens no dialog; if no nickname is stored, the
				// comparison with null is false and the dialog opens.
				if(!qu.reply.get(p).from_user.equals(share.getString("nickname", null))){
					doDiaLog(qu, qu.reply.get(p), position);
				}
			}else{
				Intent intent = new Intent(context, LoginActivity.class);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 200 from the editor triggers a reload from the first page. The cursor is
		// reset before the task is made, because the task takes it then.
		if (resultCode == 200) {
			offset = "";
			GetQuestionAsyn task = new GetQuestionAsyn();
			task.execute();
			// Called after the task is started, so the list gets this value back before the new
			// page is parsed.
			mlv.setResultSize(1, 1);
		}
	}

	private class MyBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return questionList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// This fresh holder is discarded when convertView is recycled; the one stored in the
			// view's tag is used instead.
			ViewHold1 hold = new ViewHold1();
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.view_listitem_banghui, null);
				hold.miv1 = (ImageView) convertView
						.findViewById(R.id.bangicon);
				hold.miv2 = (ImageView) convertView
						.findViewById(R.id.bangimage);
				hold.mtv1 = (TextView) convertView.findViewById(R.id.bangname);
				hold.mtv2 = (CollapsibleTextView) convertView
						.findViewById(R.id.bangcontent);
				hold.mtv3 = (TextView) convertView
						.findViewById(R.id.bangpingsum);
				hold.mlvx = (AllListView) convertView
						.findViewById(R.id.banghuiitemlist);
				hold.lay = (LinearLayout) convertView
						.findViewById(R.id.viewpinglay);
				convertView.setTag(hold);
			} else {
				hold = (ViewHold1) convertView.getTag();
			}
			UserQuestion qu = questionList.get(position);
			
			imageLoader.displayImage(qu.face, hold.miv1, options);


			// The position is read back from the tag at click time, so a recycled row opens the
			// image of the question it currently shows.
			hold.miv2.setTag(position);
			hold.miv2.setOnClickListener( new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					int position = (Integer)v.getTag();
					UserQuestion qu = questionList.get(position);
					ArrayList<String>urls = new ArrayList<String>();
					urls.add(qu.image);
					((Activity)context).overridePendingTransition(0, 0);
					
					Intent intent = new Intent(context, ImagePagerActivity.class);
					
					intent.putExtra("image_urls", urls);
					intent.putExtra("image_index", 0);
				
					startActivity(intent);
				
				}
				
			});
			// A zero-byte image string (the empty string) hides the image view; any other value
			// loads it.
			if (qu.image.getBytes().length < 1) {
				hold.miv2.setVisibility(View.GONE);
			} else {
				hold.miv2.setVisibility(View.VISIBLE);
				imageLoader.displayImage(qu.image, hold.miv2, options);
			}
			hold.mtv1.setText(qu.nickname);
			hold.mtv2.setDesc(qu.question, 0xff545454, TextView.BufferType.NORMAL);
			// With no replies the count view shows the fixed label and the nested list is hidden;
			// with 3 replies it shows "3".
			if (qu.reply.size() == 0) {
				hold.mtv3.setText("评论");
				hold.mlvx.setVisibility(View.GONE);
			} else {
				hold.mtv3.setText(qu.reply.size() + "");
				hold.mlvx.setVisibility(View.VISIBLE);
			}
			// A new adapter is made on each bind because the row may now show a different
			// question's replies.
			hold.mlvx.setAdapter(new MyItemListBaseAdapter(qu.reply));
			CommentPraiseClick click = new CommentPraiseClick(qu, position);
			hold.miv1.setOnClickListener(click);
			hold.lay.setOnClickListener(click);
			hold.mlvx.setOnItemClickListener(click);
			return convertView;
		}

	}

	class ViewHold1 {
		ImageView miv1;
		ImageView miv2;
		TextView mtv1;
		CollapsibleTextView mtv2;
		TextView mtv3;
		LinearLayout lay;
		AllListView mlvx;
	}

	/**
	 * Renders one question's replies inside its row; it keeps the list it is given rather than a
	 * copy.
	 */
	private class MyItemListBaseAdapter extends BaseAdapter {

		private List<QuestionReply> replies;

		public MyItemListBaseAdapter(List<QuestionReply> r) {

			replies = r;
		}

		@Override
		public int getCount() {
			return replies.size();
		}

		@Override
		public Object getItem(int position) {
			return replies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHold2 hold2 = new ViewHold2();
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.view_listitem_pinglun, null);
				hold2.mtv2 = (TextView) convertView
						.findViewById(R.id.pingcontent);
				convertView.setTag(hold2);
			} else {
				hold2 = (ViewHold2) convertView.getTag();
			}

			QuestionReply reply = replies.get(position);
			// An empty to_user, or one equal to from_user, is shown as "from：text"; otherwise as
			// "from 回复 to：text", with both names in bold black.
			if (reply.to_user.equals("") || reply.to_user.equals(reply.from_user)) {
				Spanned text = Html.fromHtml("<font color=#000000><b>" + reply.from_user
						+ "：</b></font>" + reply.reply);
				hold2.mtv2.setText(text);
			} else {
				Spanned text = Html.fromHtml("<font color=#000000><b>" + reply.from_user
						+ "</b></font>回复<font color=#000000><b>" + reply.to_user
						+ "：</b></font>" + reply.reply);
				hold2.mtv2.setText(text);
			}

			return convertView;
		}

	}

	class ViewHold2 {
		TextView mtv2;
	}

	private class GetQuestionAsyn extends AsyncTask<String, String, String> {

		// The cursor this load started with: a pull-to-refresh while it runs resets offset, and
		// must not make this reply a first page.
		private String from = offset;

		protected String doInBackground(String... params) {
			return httpApi.getQuestions(keywords, from);
		}

		protected void onPostExecute(String result) {
			// Logs the raw response before any check of it.
			Log.d("getQuestions", result);
			// An empty cursor marks a first-page load. Only then are the old rows dropped (once
			// its page has arrived) and the pull-to-refresh header closed.
			if (from.equals("")) {
				refresh.finishRefreshing();
			}
			// A failed or refused page ends the load too, so scrolling down again retries it.
			mlv.onLoadComplete();
			if (result.equals("") || result == null) {
				return;
			}
			try {
				JSONObject jo = new JSONObject(result);

				// Only status 1 changes the list. Any other status, or a JSONException, leaves the
				// list as it was.
				if (jo.getInt("status") == 1) {
					JSONObject data = jo.getJSONObject("data");

					// Read before the array, so a page missing "last_id" throws JSONException and
					// leaves the list unchanged.
					last_id = data.getString("last_id");
					JSONArray arr = data.getJSONArray("questions");
					// Clearing only after a status-1 page has parsed this far keeps the old rows
					// if the first-page request fails.
					if (from.equals("")) {
						questionList.clear();
					}
					for (int i = 0; i < arr.length(); i++) {
						ques = new UserQuestion();
						JSONObject o = arr.getJSONObject(i);
						ques.question_id = o.getString("question_id");
						// Overwritten on each item, so it ends as the last one: for question_id
						// values 105, 104 and 103, the next load sends "103". An empty array
						// leaves offset as it was.
						offset = ques.question_id;
						ques.user_id = o.getString("user_id");
						ques.nickname = o.getString("nickname");
						ques.face = o.getString("face");
						ques.image = o.getString("image");
						ques.question = o.getString("question");
						ques.created = o.getLong("created");
						// Each question gets its own reply list, filled in server order.
						ques.reply = new ArrayList<QuestionReply>();
						JSONArray replies = o.getJSONArray("reply");
						for (int j = 0; j < replies.length(); j++) {
							QuestionReply reply = new QuestionReply();
							JSONObject r = replies.getJSONObject(j);
							reply.id = r.getString("id");
							reply.from_user = r.getString("from_user");
							reply.to_user = r.getString("to_user");
							reply.reply = r.getString("reply");
							reply.created = r.getLong("created");
							ques.reply.add(reply);
						}
						questionList.add(ques);
					}
					// Passes the new cursor and the server's last_id to the list before the rows
					// are redrawn.
					mlv.setResultSize(offset, last_id);
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private class SetReplyThread extends Thread {
		private UserQuestion qu;
		private QuestionReply reply;
		private String pingContent;
		private int position;

		SetReplyThread(UserQuestion p, QuestionReply r, String text, int i) {
			qu = p;
			pingContent = text;
			reply = r;
			position = i;
		}

		/**
		 * Runs off the UI thread because the network call blocks.
		 */
		public void run() {
			String ss;
			// A reply to a reply sends that reply's id as the parent; a comment on the question
			// sends "" instead.
			if (reply != null) {
				ss = httpApi.setQuestionReply(qu.question_id, reply.id,
						pingContent);
			} else {
				ss = httpApi.setQuestionReply(qu.question_id, "", pingContent);
			}

			try {
				JSONObject jo = new JSONObject(ss);
				if (jo.getInt("status") == 1) {
					// A saved reply resets the cursor and reloads from the first page, so the new
					// reply appears in its row.
					offset = "";
					GetQuestionAsyn task = new GetQuestionAsyn();
					task.execute();
				} else {
					// Any other status only logs the server's "msg"; the dialog is already closed
					// and nothing is shown to the user.
					Log.v("PlantRecoderActivity", jo.getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Only the avatar click on the user's own question uses this listener.
	 */
	public void setTab2ChangeListener(Tab02.Tab2ChangeListener l) {
		changeListener = l;
	}
	
	public void scrollTop(){
		// Scrolls to the first row without reloading anything.
		mlv.smoothScrollToPosition(0);
	}
}
