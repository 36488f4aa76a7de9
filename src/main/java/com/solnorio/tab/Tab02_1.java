/*
 * Shows a pull-to-refresh, auto-paging feed of plant records, each with avatar, text, photo grid,
 * praise and comment counts and a nested comment list. GuanAsynTask loads one page from the server
 * at the offset cursor, then appends it to the shared recoders list, or replaces the list on a
 * refresh. It then starts a worker that fetches comments for every loaded record. Worker threads
 * never touch the views: each sends the handler a Pair of the record and the raw comments JSON,
 * and the handler fills that record and redraws the list. Praise and comment actions take the same
 * route: a worker posts the change, refetches that record's comments and hands them to the
 * handler.
 */
package com.solnorio.tab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorio.solnorio.BaseFragment;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.UserInfoActivity;
import com.solnorio.entity.CommentRecoders;
import com.solnorio.entity.PlantRecoders;
import com.solnorio.photoview.ImagePagerActivity;
import com.solnorio.tools.MyTools;
import com.solnorio.utils.AllGridView;
import com.solnorio.utils.AllListView;
import com.solnorio.utils.AutoListView;
import com.solnorio.utils.CollapsibleTextView;
import com.solnorio.utils.RefreshableView;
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

public class Tab02_1 extends BaseFragment {
	private Context context;
	private RefreshableView refresh;
	private AutoListView mlv;
	private MyListBaseAdapter adapter;
	
	/**
	 * One loader is used for avatars and grid photos; every display call passes the options built
	 * in initdata.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	
	/**
	 * Backs the outer adapter and is only changed in onPostExecute, on the main thread. Worker
	 * threads get a copy or a single record instead of reading it.
	 */
	private List<PlantRecoders> recoders = new ArrayList<PlantRecoders>();
	
	
	/**
	 * Paging cursor holding the id of the last record loaded. An empty string means the next load
	 * is a fresh first page that replaces the list.
	 */
	private String offset;
	/**
	 * Taken from each successful page and handed, with offset, to AutoListView.setResultSize.
	 */
	private String last_id;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The steps run in this order: initfind creates the list and adapter, initdata builds the
		// image options, and initevent wires the refresh. Record rows, which need options, can
		// only appear after an asynchronous load returns, which is after this method has finished.
		context = this.getActivity();
		View v = LayoutInflater.from(context).inflate(R.layout.view_tab02_1,
				null);
		
		initfind(v);
		initdata();
		initevent();
		
		return v;
	}
	
	@Override
	protected int getPageId() {
		// Stores the id in the inherited page_id field as well as returning it.
		page_id=21;
		return page_id;
	}
	
	/**
	 * Posts a praise for one record off the main thread. On success it reloads that record's
	 * comments, because the reply carries the fresh praiseCnt and is_praise, and passes them to
	 * the handler.
	 */
	private class SetGoodsRecordsPraiseThread extends Thread {
		private PlantRecoders plant;
		private int position;
		
		SetGoodsRecordsPraiseThread(PlantRecoders p, int i){ 
			plant = p; position= i;
			}
		
		public void run() {
			String ss = httpApi.setGoodsRecordsPraise(plant.user_goods_records_id);
			Log.v("SetGoodsRecordsPraiseThread",ss);
			
			
			try {
				JSONObject jo = new JSONObject(ss);
				// Any status other than 1 only logs msg, so the row keeps its old counts.
				if (jo.getInt("status") == 1) {
					ss = httpApi.getGoodsRecordsComments(plant.user_goods_records_id);
					Log.v("GetGoodsRecordsComments",ss);
					
					// The handler finds the record through obj, so this update lands on the right
					// record even if the list has been reloaded since.
					Message mg= handler.obtainMessage(1);	
					mg.arg1 = position;					
					mg.obj = Pair.create(plant, ss);
					
					handler.sendMessage(mg);
					
				} else {
					Log.v("PlantRecoderActivity",jo.getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on the looper of the thread that built the fragment. That is where
	 * adapter.notifyDataSetChanged is called and the shared records are updated, never on the
	 * worker threads.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
								
				// obj pairs the record with the raw JSON string from getGoodsRecordsComments, so a
				// refresh or a next page that changed recoders meanwhile cannot send it to another row.
				@SuppressWarnings("unchecked")
				Pair<PlantRecoders, String> reply = (Pair<PlantRecoders, String>) msg.obj;
				PlantRecoders plant = reply.first;
				JSONObject jo;
				try {
					jo = new JSONObject(reply.second);
					if(jo.getInt("status")==1){
						JSONObject data = jo.getJSONObject("data");
						plant.praiseCnt = data.getString("praiseCnt");
						plant.commentCnt = data.getString("commentCnt");
						plant.is_praise = data.getInt("is_praise");
						
						// Cleared before refilling, so reloading the same record's comments, after
						// a praise, a comment or a new page, does not duplicate them.
						plant.comments.clear();

						JSONArray comments = data.getJSONArray("comments");
						for(int i=0; i<comments.length(); i++){
							JSONObject o =  comments.getJSONObject(i);
							CommentRecoders comment = new CommentRecoders();
							comment.comment_id = o.getString("comment_id");
							comment.from_user = o.getString("from_user");
							comment.to_user = o.getString("to_user");
							comment.comments = o.getString("comments");
							comment.created = o.getLong("created");
							plant.comments.add(comment);
						}
						

						// This rebinds every row, and each row then gets a new comment adapter
						// over the refilled list.
						adapter.notifyDataSetChanged();
					}else{
						Log.v("Tab02_1",jo.getString("msg"));
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
	};

	/**
	 * Requests run one after another, in list order, with one handler message per record. It is
	 * started after each page and copies the whole list, so after two pages of 10 it makes 20
	 * requests.
	 */
	private class GetGoodsRecordsCommentsThread extends Thread {
		// A copy made on the main thread, which goes on changing recoders while this runs.
		private List<PlantRecoders> list = new ArrayList<PlantRecoders>(recoders);
		
		public void run() {
				String ss;
				for(int i=0; i<list.size(); i++){					
					ss = httpApi.getGoodsRecordsComments(list.get(i).user_goods_records_id);
					Log.v("GetGoodsRecordsComments",ss);
					
					Message mg= handler.obtainMessage(1);	
					mg.arg1 = i;					
					mg.obj = Pair.create(list.get(i), ss);
					
					handler.sendMessage(mg);
				}
		}
	}
	
	/**
	 * Loads one page of records. The request runs in the background, and the parsing and list
	 * changes run in onPostExecute on the main thread.
	 */
	private class GuanAsynTask extends AsyncTask<String, String, String> {	
		// The cursor this load started with: a pull-to-refresh while it runs resets offset, and
		// must not make this reply a first page.
		private String from = offset;
		
		protected String doInBackground(String... params) {
			// The first argument is a fixed "1"; from is the cursor captured when the task was
			// built.
			return httpApi.getAllGoodsRecords("1",from);
		}

		protected void onPostExecute(String result) {
			Log.v("getAllGoodsRecords()",result);
			// These are called before parsing, so the refresh indicator stops and the list can load
			// again even when the status is not 1 or the JSON fails to parse.
			refresh.finishRefreshing();
			mlv.onLoadComplete();
			try {
				JSONObject jo = new JSONObject(result);
				if (jo.getInt("status") == 1) {
					
					JSONObject data = jo.getJSONObject("data");
					// Read before the records are parsed, so it is set even when the records array
					// is empty.
					last_id = data.getString("last_id");
					
					JSONArray records = data.getJSONArray("records");
					// An empty cursor marks a pull-to-refresh reload, so the old rows are dropped
					// only once the new page has arrived. They stay visible while the request runs
					// and when it fails.
					if(from.equals(""))
						recoders.clear();
					for(int i=0; i<records.length(); i++){
						JSONObject o = records.getJSONObject(i);
						
						PlantRecoders plant = new PlantRecoders();
						plant.user_goods_records_id = o.getString("user_goods_records_id");
						// Overwritten for each record, so after the loop offset holds the last
						// record's id, which becomes the cursor for the next page. If there are no
						// records, offset stays as it was.
						offset = plant.user_goods_records_id;
						plant.user_id = o.getString("user_id");
						plant.nickname = o.getString("nickname");
						plant.face = o.getString("face");
						plant.content = o.getString("content");
						plant.name = o.getString("name");
						plant.alias = o.getString("alias");
						// The server sends seconds and the code uses milliseconds, for example
						// 1700 becomes 1,700,000. started is kept as a formatted string for
						// MyTools.calculationDays, while created stays numeric.
						plant.started = MyTools.getDateToString(o.getLong("started")*1000);
						plant.created = o.getLong("created")*1000;
						
						JSONArray imgs = o.getJSONArray("imgs");
						plant.imgs = new ArrayList<String>();
						for(int j=0; j<imgs.length(); j++){
							JSONObject io = imgs.getJSONObject(j);
							plant.imgs.add(io.getString("img"));
						}		
						// Comment data arrives later from a separate request. Setting "0" first
						// lets getView's Integer.parseInt and its "0" check work before that
						// request returns.
						plant.praiseCnt = "0";
						plant.commentCnt = "0";
						plant.comments = new ArrayList<CommentRecoders>();
						recoders.add(plant);
					}
					// setResultSize gets the new cursor and last_id after every successful page.
					mlv.setResultSize(offset, last_id);
					adapter.notifyDataSetChanged();
					
					// Started only after notifyDataSetChanged, so rows show with zero counts first
					// and fill in as each comment reply arrives.
					new GetGoodsRecordsCommentsThread().start();
				} else {
					Log.v("Tab02_1",jo.getString("msg"));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}		
		}
	}

	/**
	 * One instance is made for each bind. It holds the row's current record, so a recycled row's
	 * avatar, praise, comment and comment-list clicks act on the record now shown.
	 */
	private class CommentPraiseClick implements View.OnClickListener,AdapterView.OnItemClickListener{
		private PlantRecoders plant;
		private int position;
		
		CommentPraiseClick(PlantRecoders p, int i){
			plant = p;
			position = i;
		}
		
		public void onClick(View v) {
			// Praise goes straight to a worker thread. Commenting first opens the dialog, and the
			// avatar opens that user's profile.
			if(v.getId()==R.id.viewzanlay){
				new SetGoodsRecordsPraiseThread(plant, position).start();
			}
			else if(v.getId()==R.id.viewpinglay){
				doDiaLog(plant,null, position);
			}else if(v.getId()==R.id.youicon1){
				Intent intent = new Intent(context,UserInfoActivity.class);
				intent.putExtra("otherid", plant.user_id);
				intent.putExtra("nickname", plant.nickname);
				startActivity(intent);
			}		
		}

		/**
		 * Tapping someone else's comment opens a reply to it. The nickname comes from share; when
		 * none is stored, equals(null) is false, so every comment can be replied to.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int p,
				long id) {
			// no reply to one's own comment
			if(plant.comments.get(p).from_user.equals(share.getString("nickname", null))){

			}else{
				doDiaLog(plant, plant.comments.get(p), position);
			}
			
		}
		
	}
	
	private class MyListBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			
			// An empty list still reports one row, so the placeholder view can be shown.
			return recoders.size()==0 ? 1 : recoders.size();

		}

		@Override
		public Object getItem(int position) {
			return recoders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			// Two types keep the placeholder and record rows from being recycled into each other.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// The type depends only on whether the list is empty. Every row is a record row once
			// any record is loaded.
			return recoders.size()==0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(getItemViewType(position)==0){
				// The placeholder is inflated afresh each time and never reuses convertView.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_listitem_null,null);
				ImageView no=(ImageView) convertView.findViewById(R.id.img_no);
				int width = MyTools.getScreenWidth(context);
				// The image is 60% of the screen width, for example 648 px on a 1080 px screen,
				// with wrap-content height.
				LinearLayout.LayoutParams ln = new LinearLayout.LayoutParams((int)(width*0.6), LinearLayout.LayoutParams.WRAP_CONTENT);
				no.setLayoutParams(ln);
				no.setImageResource(R.drawable.list_null_4);
			}
			else{
				ViewHold1 hold;
				if (convertView == null) {
					convertView = LayoutInflater.from(context)
							.inflate(R.layout.view_listitem_guangchang,
									null);
					hold = new ViewHold1();
					hold.miv = (ImageView) convertView.findViewById(R.id.youicon1);
					hold.miv1 = (ImageView) convertView.findViewById(R.id.zanimg);
					hold.mtv1 = (TextView) convertView.findViewById(R.id.youname1);
					hold.mtv2 = (CollapsibleTextView) convertView.findViewById(R.id.youcontent1);
					hold.mtv3 = (TextView) convertView.findViewById(R.id.pingsum1);
					hold.mtv4 = (TextView) convertView.findViewById(R.id.zansum1);
					hold.mtv5 = (TextView) convertView.findViewById(R.id.name);
					hold.mtv6 = (TextView) convertView.findViewById(R.id.fabutime);
					hold.lay1 = (LinearLayout) convertView.findViewById(R.id.viewpinglay);
					hold.lay2 = (LinearLayout) convertView.findViewById(R.id.viewzanlay);
					
					hold.mgv = (AllGridView) convertView.findViewById(R.id.gridViewyou);
					hold.mlv = (AllListView) convertView.findViewById(R.id.youpinglist);
					convertView.setTag(hold);
				} else {
					hold = (ViewHold1) convertView.getTag();
				}
				
				PlantRecoders plant = recoders.get(position);
				
				// An empty face URL falls back to a drawable URI, so the recycled ImageView never
				// keeps the previous row's avatar.
				if(!plant.face.equals(""))
					imageLoader.displayImage(plant.face, hold.miv, options);
				else
					imageLoader.displayImage("drawable://2130837667", hold.miv, options);
				hold.mtv1.setText(plant.nickname);
				hold.mtv2.setDesc(plant.content,0xFF545454,TextView.BufferType.NORMAL);
				// The nested comment list is shown only when commentCnt is above zero. Otherwise
				// the label reads 评论 instead of a count.
				if(Integer.parseInt(plant.commentCnt)>0){
					hold.mlv.setVisibility(View.VISIBLE);				
					hold.mtv3.setText(plant.commentCnt);
				}else{
					hold.mlv.setVisibility(View.GONE);	
					hold.mtv3.setText("评论");
				}
			
				if(plant.praiseCnt.equals("0"))
					hold.mtv4.setText("赞");
				else
					hold.mtv4.setText(plant.praiseCnt);
				

				// Only 1 and 0 set an icon. Any other value leaves whatever icon the recycled view
				// last showed.
				if(plant.is_praise==1){
					hold.miv1.setImageResource(R.drawable.zanyes);
				}else if(plant.is_praise==0){
					hold.miv1.setImageResource(R.drawable.zanno);
				}
				

				// Shows the name with the day count from MyTools.calculationDays(plant.started),
				// for example name(第12天).
				hold.mtv5.setText(plant.name+"(第"+MyTools.calculationDays(plant.started)+"天)");
				
				Date dt=new Date();//如果不需要格式,可直接用dt,dt就是当前系统时间
				SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");//设置显示格式
				String today=dateFormat.format(dt);
				// Today is detected by comparing getDateToString(created) with the current date in
				// yyyy-MM-dd. A match shows the getDateToStringhhmm form, and anything else shows
				// getDateToMMDD.
				if(MyTools.getDateToString(plant.created).equals(today))
					hold.mtv6.setText(MyTools.getDateToStringhhmm(plant.created));//时间戳转化成时间
				else
					hold.mtv6.setText(MyTools.getDateToMMDD(plant.created));//时间戳转化成时间
				
				// A new grid adapter is made on every bind, because recycled rows must show this
				// record's photos.
				hold.mgv.setAdapter(new MyGridBaseAdapter1(plant.imgs));
								
				// The URL list is stored on the grid, and the one click listener reads it back
				// from parent. The cast below holds because GuanAsynTask builds imgs as an
				// ArrayList.
				hold.mgv.setTag(plant.imgs);
				hold.mgv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(context,ImagePagerActivity.class);
						@SuppressWarnings("unchecked")
						ArrayList<String> urls =  (ArrayList<String>) parent.getTag();
						
						intent.putExtra("image_urls", urls);
						intent.putExtra("image_index", position);
						startActivity(intent);
					}
					
				});
				
				
				// The inner adapter shares plant.comments itself, the same list the handler clears
				// and refills.
				hold.mlv.setAdapter(new MyListBaseAdapter1(plant.comments));
				CommentPraiseClick click = new CommentPraiseClick(plant, position);
				hold.miv.setOnClickListener(click);
				hold.lay1.setOnClickListener(click);
				hold.lay2.setOnClickListener(click);
				hold.mlv.setOnItemClickListener(click);
				
				
				

			}
			return convertView;
		}

	}
	/**
	 * Holds one record row's views, looked up once when the row is inflated and reused through the
	 * view tag.
	 */
	class ViewHold1 {
		ImageView miv;
		ImageView miv1;
		TextView mtv1;
		CollapsibleTextView mtv2;
		TextView mtv3;
		TextView mtv4;
		TextView mtv5;
		TextView mtv6;
		LinearLayout lay1;
		LinearLayout lay2;
		
		AllListView mlv;
		AllGridView mgv;
	}
	
	/**
	 * Reads the dialog's text field when confirm is pressed and posts it. An empty field is still
	 * sent as it is.
	 */
	private class MyDialogClick implements DialogInterface.OnClickListener{
		private View view;
		private	PlantRecoders plant;
		private	CommentRecoders comment;
		private	int position;
		
		MyDialogClick(PlantRecoders p, View v, CommentRecoders c , int i){
			plant = p;
			view = v;
			comment = c;
			position = i;
		}
		public void onClick(DialogInterface dialog, int which) {
			
			EditText ed = (EditText)(view.findViewById(R.id.pingneirong));
			String pingContent = ed.getText().toString();
			new SetGoodsRecordsCommentThread(plant, comment, pingContent, position).start();
		}
	}
	
	/**
	 * Posts a top-level comment or a reply. On success it reloads the record's comments so counts
	 * and the list come from the server instead of being changed locally.
	 */
	private class SetGoodsRecordsCommentThread extends Thread {
		private PlantRecoders plant;
		private CommentRecoders comment;
		private String pingContent;
		private int position;
		
		SetGoodsRecordsCommentThread(PlantRecoders p, CommentRecoders c, String text, int i){
			plant = p;
			pingContent = text;
			comment = c;
			position = i;
		}
		public void run() {
			String ss;
			// A reply passes the replied-to comment_id; a top-level comment passes an empty id.
			if(comment!=null){
				ss = httpApi.setGoodsRecordsComment(plant.user_goods_records_id, pingContent,comment.comment_id);
			}else{
				ss = httpApi.setGoodsRecordsComment(plant.user_goods_records_id, pingContent,"");
			}
			Log.v("SetGoodsRecordsCommentThread",ss);
			
			try {
				JSONObject jo = new JSONObject(ss);
				if (jo.getInt("status") == 1) {
					ss = httpApi.getGoodsRecordsComments(plant.user_goods_records_id);
					Log.v("GetGoodsRecordsComments",ss);
					
					Message mg= handler.obtainMessage(1);	
					mg.arg1 = position;					
					mg.obj = Pair.create(plant, ss);
					
					handler.sendMessage(mg);
					
				} else {
					Log.v("PlantRecoderActivity",jo.getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	} 
	
	/**
	 * Renders one record's comments. commentlist is the record's own list, so changes made by the
	 * handler show once getView runs again.
	 */
	private class MyListBaseAdapter1 extends BaseAdapter {
		private List<CommentRecoders> commentlist;
		
		MyListBaseAdapter1(List<CommentRecoders> l){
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
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHold3 hold3;
			if(convertView==null){
				convertView = LayoutInflater.from(context).inflate(R.layout.view_listitem_pinglun,null);
				hold3 = new ViewHold3();
				hold3.mtv2 = (TextView) convertView.findViewById(R.id.pingcontent);

				convertView.setTag(hold3);
				
			}else{
				hold3 = (ViewHold3) convertView.getTag();
			}
					
			CommentRecoders cr = commentlist.get(position);
			Spanned text;
			// A reply to someone other than the author shows "from 回复 to：text". A comment with no
			// target, or addressed to its own author, shows "from：text".
			if(!cr.to_user.equals("") && !cr.to_user.equals(cr.from_user))
			{
				
				// htmlEncode escapes the names and text before Html.fromHtml, so a comment such as
				// <b>hi</b> shows literally instead of being formatted.
				text = Html.fromHtml("<font color=#000000><b>"+TextUtils.htmlEncode(cr.from_user)+"</b></font>回复<font color=#000000><b>"+TextUtils.htmlEncode(cr.to_user)+"：</b></font>"+TextUtils.htmlEncode(cr.comments));

			
				hold3.mtv2.setText(text);
			}else{
				
				text = Html.fromHtml("<font color=#000000><b>"+TextUtils.htmlEncode(cr.from_user)+"：</b></font>"+TextUtils.htmlEncode(cr.comments));

				hold3.mtv2.setText(text);
			}
			
			return convertView;
		}

	}
	class ViewHold3 {
		TextView mtv2;		
	}
	
	/**
	 * Lays out a record's photos as square cells.
	 */
	class MyGridBaseAdapter1 extends BaseAdapter{
		private List<String> imglist;
		
		MyGridBaseAdapter1(List<String> l){
			imglist = l;
		}
		@Override
		public int getCount() {
			return imglist.size();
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
			ViewHold2 hold= new ViewHold2();
			if(convertView==null){
				convertView = LayoutInflater.from(context).inflate(R.layout.view_griditem_guangchang, null);	
				hold.iv = (ImageView) convertView.findViewById(R.id.griditem);
				convertView.setTag(hold);
			}
			else{
				hold = (ViewHold2)convertView.getTag();
			}
			
			int width = MyTools.getScreenWidth(context);
			
			// Each cell is a quarter of the screen width on both sides, for example 270 by 270 px
			// on a 1080 px screen.
			LinearLayout.LayoutParams ln = new LinearLayout.LayoutParams((int)(width*0.25),(int)(width*0.25));
			hold.iv.setLayoutParams(ln);
			imageLoader.displayImage(imglist.get(position), hold.iv,options);
			return convertView;
		}

	}
	
	class ViewHold2 {
		ImageView iv;
	}
	
	
	
	/**
	 * Both later page loads and pull-to-refresh run GuanAsynTask. Only the refresh path resets
	 * offset first.
	 */
	private void initfind(View v) {
		refresh = (RefreshableView) v.findViewById(R.id.refreshlayout1);
		mlv = (AutoListView) v.findViewById(R.id.zhulist);
		mlv.setOnLoadListener(new AutoListView.OnLoadListener() {
			public void onLoad() {
				GuanAsynTask task =	new GuanAsynTask();
				task.execute();		
			}
		});
		// Seeds AutoListView with integer values before any page has loaded.
		mlv.setResultSize(1,1);
		adapter = new MyListBaseAdapter();
		mlv.setAdapter(adapter);

	}
	
	private void initdata(){
		// Images are cached in memory and on disc, scaled exactly to the view, decoded as RGB_565,
		// and the view is cleared before each load.
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true).cacheOnDisc(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new SimpleBitmapDisplayer())
		.build();
	}

	private void initevent() {

		refresh.setOnRefreshListener(
				new RefreshableView.PullToRefreshListener() {
					public void onRefresh() {
						// Must come before the task is built, because GuanAsynTask copies offset
						// into from when it is constructed.
						offset="";
						GuanAsynTask task =	new GuanAsynTask();
						task.execute();		
					}
				}, 0);

	}
	
	/**
	 * The same inflated view goes to the dialog and to MyDialogClick, so confirm reads the field
	 * the user typed in. The title depends on whether this is a new comment or a reply.
	 */
	protected void doDiaLog(PlantRecoders plant, CommentRecoders comment, int position) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
		if(comment == null)
			builder.setTitle("输入你要评论的内容");
		else
			builder.setTitle("回复："+comment.from_user);
	    // 把自定义的layout设置进dialog  
	    builder.setView(view);  
	    builder.setPositiveButton("确认",new MyDialogClick(plant, view, comment, position));  
	    // Cancel has no listener and only closes the dialog.
	    builder.setNegativeButton("取消", null);  
	  
	    builder.show();
		
	}
	
	/**
	 * Scrolls the feed back to its first row with an animation instead of jumping.
	 */
	public void scrollTop(){
		mlv.smoothScrollToPosition(0);
	}
}
