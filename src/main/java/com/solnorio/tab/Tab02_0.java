/*
 * Shows a paged feed of plant records with pull-to-refresh and load-more, then fills in each row's
 * praise count, comment count and comment list. GuanAsynTask fetches a page after the cursor in
 * offset and appends the parsed PlantRecoders to recoders. It then starts
 * GetGoodsRecordsCommentsThread, which requests each record's comments off the main thread and
 * posts every reply to handler. handler parses each reply into the record carried with it and
 * calls notifyDataSetChanged, so recoders and its records are only written on the main thread.
 * Praise and comment taps go through CommentPraiseClick, which starts a network thread whose
 * refreshed comment data also ends at handler.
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
import android.text.TextPaint;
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
import com.solnorio.solnorio.LoginActivity;
import com.solnorio.solnorio.MyApplication;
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

/**
 * httpApi, share and page_id are not declared here, so they are inherited from BaseFragment or its
 * ancestors.
 */
public class Tab02_0 extends BaseFragment{
	
	private AutoListView mlv;
	private RefreshableView refresh;
	
	private MyListBaseAdapter adapter;
	private Context context;

    /**
     * Paging cursor: the user_goods_records_id of the last record appended, sent as the start of
     * the next page; pull-to-refresh sets it to empty to ask for the first page.
     */
    private String offset;
	/**
	 * The server's last_id from the latest page, handed with offset to mlv.setResultSize after
	 * each page.
	 */
	private String last_id;
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Rows of the feed and the backing data of MyListBaseAdapter; written only on the main thread,
	 * while GetGoodsRecordsCommentsThread works from its own copy.
	 */
	private List<PlantRecoders> recoders = new ArrayList<PlantRecoders>();
	
	/**
	 * Stays null until setTab2ChangeListener is called; while null, tapping one's own avatar does
	 * nothing.
	 */
	private Tab02.Tab2ChangeListener changeListener = null;
	
	/**
	 * context must be set before initfind and initdata, because the adapters inflate their rows
	 * with it. No request is made here: pages arrive only when the list's load callback or a
	 * pull-to-refresh starts a GuanAsynTask.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		context = getActivity();
		View view = LayoutInflater.from(context).inflate(R.layout.view_tab02_0, null);
		initfind(view);
		initdata();
		initevent();
		return view;
	}
	
	/**
	 * Besides returning the id, this stores 20 in the inherited page_id field.
	 */
	@Override
	protected int getPageId() {
		page_id = 20;
		return page_id;
	}
	
	private void initfind(View view){
		refresh = (RefreshableView) view.findViewById(R.id.refreshlayout0);
		mlv = (AutoListView) view.findViewById(R.id.guanglist);
	}
	
	private void initdata(){
		// resetViewBeforeLoading keeps a recycled row from showing its previous image while the
		// new one loads; RGB_565 uses two bytes per pixel instead of four for ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new SimpleBitmapDisplayer())
		.build();
		
		// Each load request builds a new task, which captures offset at the moment it is created.
		mlv.setOnLoadListener(new AutoListView.OnLoadListener() {
			@Override
			public void onLoad() {
				GuanAsynTask guanTask = new GuanAsynTask();
				guanTask.execute();
			}
		});
		// Values used before any page arrives; after each page GuanAsynTask passes offset and
		// last_id instead.
		mlv.setResultSize(1, 1);
		adapter = new MyListBaseAdapter();
		mlv.setAdapter(adapter);
	}
	
	private void initevent(){
		refresh.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			@Override
			public void onRefresh() {
				// An empty cursor makes the task a first-page load; recoders is cleared only when
				// that page's reply succeeds.
				offset = "";
				GuanAsynTask guanTask = new GuanAsynTask();
				guanTask.execute();
			}
		}, 0);
	}
	
	private class GuanAsynTask extends AsyncTask<String, String, String>{
		
		// The cursor this load started with: a pull-to-refresh while it runs resets offset, and
		// must not make this reply a first page.
		private String from = offset;
		
		@Override
		protected String doInBackground(String... params) {
			// The varargs params are not used; the cursor comes from from.
			return httpApi.getAllGoodsRecords("0", from);
		}
		
		@Override
		protected void onPostExecute(String result) {
			refresh.finishRefreshing();
			// A failed or refused page ends the load too, so scrolling down again retries it.
			mlv.onLoadComplete();
			// An empty reply changes nothing, so the rows already shown stay in place.
			if(!(result.equals("")) && result != null){
				try {
					JSONObject jo = new JSONObject(result);
					// Only status 1 is a success; any other status just logs the server's msg, and
					// parse errors are caught and printed.
					if(jo.getInt("status") == 1){
						JSONObject data = jo.getJSONObject("data");
						last_id = data.getString("last_id");
						JSONArray records = data.getJSONArray("records");
						// An empty cursor marks a first-page load, so the old records are dropped
						// only once its page has arrived, and stay shown when it fails.
						if(from.equals("")){
							recoders.clear();
						}
						for(int i=0;i<records.length();i++){
							JSONObject o = records.getJSONObject(i);
							PlantRecoders plant = new PlantRecoders();
							plant.user_goods_records_id = o.getString("user_goods_records_id");
							// Each record moves the cursor forward, so after the loop it holds the
							// last record's id. For example, ids 31, 30, 29 leave offset at "29".
							// An empty records array leaves offset unchanged.
							offset = plant.user_goods_records_id;
							plant.user_id = o.getString("user_id");
							plant.nickname = o.getString("nickname");
							plant.face = o.getString("face");
							plant.content = o.getString("content");
							plant.name = o.getString("name");
							plant.alias = o.getString("alias");
							// The server sends seconds, so both times are scaled to milliseconds,
							// e.g. 1,500,000,000 s becomes 1,500,000,000,000 ms. started is stored
							// as a formatted date string for the day count, while created stays a
							// long for getView's today check.
							plant.started = MyTools.getDateToString(o.getLong("started")*1000);
							plant.created = o.getLong("created")*1000;
							
							JSONArray imgs = o.getJSONArray("imgs");
							plant.imgs = new ArrayList<String>();
							for(int j=0;j<imgs.length();j++){
								JSONObject io = imgs.getJSONObject(j);
								plant.imgs.add(io.getString("img"));
							}
							
							// Counts start at "0" with no comments, so the row shows the plain
							// labels and a hidden comment list until handler fills in that
							// record's reply.
							plant.praiseCnt ="0";
							plant.commentCnt ="0";
							plant.comments = new ArrayList<CommentRecoders>();
					
							recoders.add(plant);
						}
						mlv.setResultSize(offset,last_id);
						adapter.notifyDataSetChanged();
						
						// This starts only after the page is appended, so the thread's copy of
						// recoders holds the new records too.
						new GetGoodsRecordsCommentsThread().start();
						
					}else{
						Log.v("Tab02_1", jo.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
		
	}
	
	/**
	 * Views are recycled, so every getView call rebinds every field and listener of the row.
	 */
	private class MyListBaseAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return recoders.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHold1 hold = new ViewHold1();
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.view_listitem_guangchang, null);
				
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
				
				// The holder is stored as the tag so that recycled rows skip the findViewById
				// lookups.
				convertView.setTag(hold);
			}else{
				hold = (ViewHold1) convertView.getTag();
			}
			
			PlantRecoders plant = recoders.get(position);
			// A record with an empty face URL shows a bundled drawable instead.
			if(!plant.face.equals("")){
				imageLoader.displayImage(plant.face, hold.miv,options);
			}else{
				imageLoader.displayImage("drawable://2130837667", hold.miv,options);
			}
			hold.mtv1.setText(plant.nickname);
			TextPaint tp = hold.mtv1.getPaint();
			tp.setFakeBoldText(true);
			hold.mtv2.setDesc(plant.content, 0xFF545454, TextView.BufferType.NORMAL);
			
			// A count of "0" shows the fixed label and hides the comment list; any other count is
			// shown as text and the list is made visible.
			if(plant.commentCnt.equals("0")){
				hold.mtv3.setText("评论");
				hold.mlv.setVisibility(View.GONE);
			}else{
				hold.mlv.setVisibility(View.VISIBLE);
				hold.mtv3.setText(plant.commentCnt);
			}
			
			if(plant.praiseCnt.equals("0")){
				hold.mtv4.setText("赞");
			}else{
				hold.mtv4.setText(plant.praiseCnt);
			}
			if(plant.is_praise == 1){
				hold.miv1.setImageResource(R.drawable.zanyes);
			}else if(plant.is_praise == 0){
				hold.miv1.setImageResource(R.drawable.zanno);
			}
			
			// The day number is computed by MyTools from the started date string.
			hold.mtv5.setText(plant.name+"(第"+MyTools.calculationDays(plant.started)+"天)");
			// The created time is formatted by MyTools.getDateToString and compared with today
			// formatted as yyyy-MM-dd, so a match depends on that method producing the same
			// pattern. A match shows hours and minutes; any other date shows month and day.
			Date dt = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String today = dateFormat.format(dt);
			if(MyTools.getDateToString(plant.created).equals(today)){
				hold.mtv6.setText(MyTools.getDateToStringhhmm(plant.created));
			}else{
				hold.mtv6.setText(MyTools.getDateToMMDD(plant.created));
			}
			
			hold.mgv.setAdapter(new MyGridBaseAdapter1(plant.imgs));
			// The tag carries this row's image list, so the click listener reads the URLs from
			// parent and opens the pager at the tapped index.
			hold.mgv.setTag(plant.imgs);
			hold.mgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(context,
							ImagePagerActivity.class);
					intent.putExtra("image_urls", (ArrayList<String>)parent.getTag());
					intent.putExtra("image_index", position);
					startActivity(intent);
				}
			});
			// The adapter wraps plant.comments itself, so handler's in-place clear and refill
			// appears once notifyDataSetChanged rebinds the row.
			hold.mlv.setAdapter(new MyListBaseAdapter1(plant.comments));
			
			// One listener per bind serves the avatar, comment, praise and comment-item taps of
			// this row, carrying the record and its position.
			CommentPraiseClick click = new CommentPraiseClick(plant,position,hold.miv1); 
			hold.miv.setOnClickListener(click);
			hold.lay1.setOnClickListener(click);
			hold.lay2.setOnClickListener(click);
			hold.mlv.setOnItemClickListener(click);
			
			return convertView;
		}
		
		
	}
	
	class ViewHold1{
		ImageView miv;
		ImageView miv1;
		TextView mtv1;
		CollapsibleTextView mtv2;
		TextView mtv3;
		TextView mtv4;
		TextView mtv5;
		TextView mtv6;
		AllGridView mgv;
		AllListView mlv;
		LinearLayout lay1;
		LinearLayout lay2;
	}
	
	/**
	 * Renders one record's comments. A comment whose to_user is non-empty and differs from
	 * from_user is shown as a reply. For example, from "a" to "b" shows both names in bold, while
	 * from "a" to "a" or to "" shows only "a".
	 */
	private class MyListBaseAdapter1 extends BaseAdapter{
		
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
			ViewHold3 hold3 = new ViewHold3();
			
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.view_listitem_pinglun, null);
				
				hold3.mtv2 = (TextView) convertView.findViewById(R.id.pingcontent);
				convertView.setTag(hold3);
			}else{
				hold3 = (ViewHold3) convertView.getTag();
			}
			CommentRecoders cr = commentlist.get(position);
			if(!(cr.to_user.equals("")) && !(cr.to_user.equals(cr.from_user))){
				// Names are wrapped in bold black font tags and turned into styled text by
				// Html.fromHtml.
				Spanned text = Html.fromHtml("<font color=#000000><b>"+cr.from_user+"</b></font>"+
						"回复"+"<font color=#000000><b>"+cr.to_user+"："+"</b></font>"+cr.comments);
				hold3.mtv2.setText(text);
			}else{
				Spanned text = Html.fromHtml("<font color=#000000><b>"+cr.from_user+"："+"</b></font>"+cr.comments);
				hold3.mtv2.setText(text);
			}
			
			return convertView;
		}
		
	}
	
	class ViewHold3{
		TextView mtv2;
	}
	
	/**
	 * Grid of one record's image URLs. getItem returns null, so clicks take the list from the
	 * grid's tag instead.
	 */
	class MyGridBaseAdapter1 extends BaseAdapter{
		
		private List<String> imglist;
		
		MyGridBaseAdapter1(List<String> list){
			imglist = list;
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
			ViewHold2 hold = new ViewHold2();
			if(convertView == null){
				convertView = LayoutInflater.from(context)
						.inflate(
								R.layout.view_griditem_guangchang,
								null);

				hold.iv = (ImageView) convertView
						.findViewById(R.id.griditem);
				convertView.setTag(hold);
			}else{
				hold = (ViewHold2) convertView.getTag();
			}
			
			int width = MyTools.getScreenWidth(context);
			
			// Every cell is a square a quarter of the screen wide; on a 1080 px screen that is 270
			// by 270.
			hold.iv.setLayoutParams(new LinearLayout.LayoutParams((int)(width*0.25),(int)(width*0.25)));
			imageLoader.displayImage(imglist.get(position), hold.iv,options);
			
			return convertView;
		}

	}
	
	class ViewHold2{
		ImageView iv;
	}
	
	//添加评论按钮
	private class MyDialogClick implements DialogInterface.OnClickListener{
		
		private PlantRecoders plant;
		private CommentRecoders comment;
		private int position;
		private View view;
		
		 /**
		  * view is the dialog's inflated layout, kept so that the text field can be read when
		  * confirm is pressed.
		  */
		 MyDialogClick(PlantRecoders p,View v,CommentRecoders c,int i){
			plant = p;
			view = v;
			comment = c;
			position = i;
		}
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			//获取对话框中的评论框控件
			
			EditText ed = (EditText) view.findViewById(R.id.pingneirong);
			// The text is read at confirm time and sent as it is, including when empty.
			String pingContent = ed.getText().toString();
			
			// The request runs on a new thread because network calls are not allowed on the main
			// thread.
			new SetGoodsRecordsCommentThread(plant,comment,pingContent,position).start();
		}
		
	}
	
	/**
	 * Posts a comment, then refetches the record's comments and sends them as message 1, so
	 * handler updates the row the same way the initial load does. On a refused status only the
	 * server's msg is logged.
	 */
	private class SetGoodsRecordsCommentThread extends Thread{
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
		
		@Override
		public void run(){
			String ss;
			if(comment != null){
				// A non-null comment makes this a reply carrying that comment's id; otherwise an
				// empty id makes a top-level comment.
				ss = httpApi.setGoodsRecordsComment(plant.user_goods_records_id,pingContent,comment.comment_id);
			}else{
				ss = httpApi.setGoodsRecordsComment(plant.user_goods_records_id,pingContent,"");
			}
			
			try {
				JSONObject jo = new JSONObject(ss);
				
				if(jo.getInt("status") == 1){
					ss = httpApi.getGoodsRecordsComments(plant.user_goods_records_id);
					Log.v("GetGoodsRecordsComments", ss);
					
					Message msg = handler.obtainMessage(1);
					msg.arg1 = position;
					msg.obj = Pair.create(plant, ss);
					handler.sendMessage(msg);
					
				}else{
					Log.v("PlantRecoderActivity", jo.getString("msg"));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends a praise, then refetches the record's comment data so that handler stores the server's
	 * praiseCnt and is_praise.
	 */
	private class SetGoodsRecordsPraiseThread extends Thread{
		
		private PlantRecoders plant;
		private int position;
		
		SetGoodsRecordsPraiseThread(PlantRecoders p, int i){
			plant = p;
			position = i;
		}
		
		@Override
		public void run(){
			String ss = httpApi.setGoodsRecordsPraise(plant.user_goods_records_id);
			Log.v("SetGoodsRecordsPraiseThread", ss);
			
			try {
				JSONObject jo = new JSONObject(ss);
				if(jo.getInt("status") == 1){
					ss = httpApi.getGoodsRecordsComments(plant.user_goods_records_id);
					Log.v("GetGoodsRecordsComments", ss);
					Message msg = handler.obtainMessage(1);
					msg.arg1 = position;
					msg.obj = Pair.create(plant, ss);
					handler.sendMessage(msg);
				}else{
					Log.v("PlantRecoderActivity", jo.getString("msg"));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	/**
	 * Created with the fragment, so it runs on the Looper of the thread that constructs it. Worker
	 * threads hand their replies here because only this thread may touch recoders and the views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				// obj pairs the record with its reply, so a refresh or a next page that changed
				// recoders meanwhile cannot send the reply to another row.
				@SuppressWarnings("unchecked")
				Pair<PlantRecoders, String> reply = (Pair<PlantRecoders, String>) msg.obj;
				PlantRecoders plant = reply.first;
				
				try {
					JSONObject jo = new JSONObject(reply.second);
					
					if(jo.getInt("status") == 1){
						JSONObject data = jo.getJSONObject("data");
						// Counts are kept as strings because getView compares them with "0".
						plant.praiseCnt = data.getString("praiseCnt");
						plant.commentCnt = data.getString("commentCnt");
						plant.is_praise = data.getInt("is_praise");
						
						// The comment list is cleared and refilled in place rather than replaced,
						// since the row's MyListBaseAdapter1 holds this same list.
						plant.comments.clear();
						JSONArray comments = data.getJSONArray("comments");
						for(int i=0;i<comments.length();i++){
							JSONObject o = comments.getJSONObject(i);
							CommentRecoders comment = new CommentRecoders();
							comment.comment_id = o.getString("comment_id");
							comment.from_user = o.getString("from_user");
							comment.to_user = o.getString("to_user");
							comment.comments = o.getString("comments");
							// Unlike plant.created, a comment's created time is kept in the
							// server's units without scaling.
							comment.created = o.getLong("created");
							plant.comments.add(comment);
						}
						adapter.notifyDataSetChanged();
					}else{
						Log.v("Tab02_1", jo.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * One request is made per record, in list order, and each reply is posted with its record.
	 */
	private class GetGoodsRecordsCommentsThread extends Thread{
		
		// A copy made on the main thread, which goes on changing recoders while this runs.
		private List<PlantRecoders> list = new ArrayList<PlantRecoders>(recoders);
		
		/**
		 * Requests run one after another, and each reply is sent as soon as it arrives, so rows
		 * fill in one at a time. Threads started by different pages can run at the same time.
		 */
		@Override
		public void run(){
			for(int i = 0;i<list.size();i++){
				String ss = httpApi.getGoodsRecordsComments(list.get(i).user_goods_records_id);
				Log.v("GetGoodsRecordsComments", ss);
				
				Message msg = handler.obtainMessage(1);
				msg.arg1 = i;
				msg.obj = Pair.create(list.get(i), ss);
				handler.sendMessage(msg);
			}
		}
	}
	
	//评论或回复
	protected void doDiaLog(PlantRecoders plant,CommentRecoders comment,int position){
		//自定义dialog的布局
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_dialog, null);
		// A null comment gives a top-level comment dialog; otherwise the title names the user
		// being replied to. The null negative listener just dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if(comment == null){
			builder.setTitle("输入你要评论的内容");
		}else{
			builder.setTitle("回复：" + comment.from_user);
		}
		builder.setView(view);
		builder.setPositiveButton("确认", new MyDialogClick(plant,view,comment,position));
		builder.setNegativeButton("取消", null);
		
		builder.show();
	}
	
	/**
	 * When no user is logged in, every tap opens LoginActivity instead.
	 */
	private class CommentPraiseClick implements View.OnClickListener, AdapterView.OnItemClickListener{
		
		private PlantRecoders plant;
		private int position;
		ImageView ivx;
		
		CommentPraiseClick(PlantRecoders p,int i, ImageView iv){
			plant = p;
			position = i;
			ivx = iv;
		}
		
		@Override
		public void onClick(View v) {
			if(MyApplication.isLogin){
				if(v.getId() == R.id.viewzanlay){
					new SetGoodsRecordsPraiseThread(plant,position).start();
					// The icon is switched on at once, before the server answers; the next bind
					// after handler's update shows the server's is_praise.
					ivx.setImageResource(R.drawable.zanyes);
				}else if(v.getId() == R.id.viewpinglay){
					doDiaLog(plant,null,position);
				}else if(v.getId() == R.id.youicon1){
					// Tapping one's own avatar goes to the changeListener callback when one is set, and any
					// other avatar opens that user's info screen.
					if(plant.user_id.equals(share.getString("userID", "0"))){
						if(changeListener != null){
							changeListener.myChange2();
						}
					}else{
						Intent intent = new Intent(context, UserInfoActivity.class);
		      			intent.putExtra("otherid", plant.user_id);
		      			intent.putExtra("nickname", plant.nickname);
		      			startActivity(intent);
					}
				}
			}else{
				Intent intent = new Intent(context,LoginActivity.class);
				Tab02_0.this.startActivity(intent);
			}
			
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int p,
				long id) {
			if(MyApplication.isLogin){
				// Tapping one's own comment, matched by the stored nickname, does nothing. With no
				// nickname stored the lookup returns null, the check is never equal, and the reply
				// dialog always opens.
				if(!plant.comments.get(p).from_user.equals(share.getString("nickname", null))){
					doDiaLog(plant,plant.comments.get(p),position);
				}
			}else{
				Intent intent = new Intent(context,LoginActivity.class);
				Tab02_0.this.startActivity(intent);
			}
					
		}
		
	}
	
	public void setTab2ChangeListener(Tab02.Tab2ChangeListener l) {
		this.changeListener = l;
	}
	
	public void scrollTop(){
		// Scrolls smoothly back to the first row.
		mlv.smoothScrollToPosition(0);
	}
	
}
