/*
 * Shows one record from the server in one of two modes, picked by the intent extras: a plant
 * growth record (goodid present) with comments and praise, or a note (goodid absent, loaded by
 * quesid) with replies. The record is fetched off the main thread and its author, text, avatar and
 * images are filled into fixed views. A shared list view is then bound to comments or to replies.
 * In plant mode the record fetch chains into a comment and praise count fetch. Posting a comment,
 * reply or praise sends a request and then reloads the same data. The mode-dependent fields
 * (goodid, replyid, parentid, pingcontent) are written on the main thread before each background
 * send reads them.
 */
package com.solnorio.solnorio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Toast;

import com.solnorio.entity.CommentRecoders;
import com.solnorio.entity.MyBody;
import com.solnorio.entity.PlantRecoders;
import com.solnorio.entity.QuestionReply;
import com.solnorio.entity.UserQuestion;
import com.solnorio.photoview.ImagePagerActivity;
import com.solnorio.utils.AllGridView;
import com.solnorio.utils.AllListView;
import com.solnorio.utils.RoundImageView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageInfoActivity extends BaseActivity{

	Context context;
	
	private ImageView miv1;
	private RoundImageView miv2;
	private TextView mtv1,mtv2,mtv3,mtv4;
	private AllGridView mgv;
	private AllListView mlv;
	private LinearLayout  mping,mzan;
	
	/**
	 * Holds the image URLs for the grid and for the pager screen; each loader empties this list,
	 * then refills it or points the field at a new list.
	 */
	private ArrayList<String> imageUrls=new ArrayList<String>();
	/**
	 * Starts empty so the list adapters report zero rows until the first fetch replaces the list.
	 */
	private List<CommentRecoders> comments=new ArrayList<CommentRecoders>();
	private List<QuestionReply> replies=new ArrayList<QuestionReply>();

	private MyGridViewBaseAdapter imageAdapter;
	private MyListViewBaseAdapter1 commentAdapter;
	private MyListViewBaseAdapter2 replyAdapter;
	
	/**
	 * Only one of these is expected from the intent; a null goodid puts every branch below into
	 * note mode.
	 */
	private String goodid,quesid;
	/**
	 * Filled from the loaded record's author and null until that fetch succeeds.
	 */
	private String otherid,nickname;//评论者ID
	private String replyid="";//当不知道回复谁,用此表示
	
	/**
	 * Dialog text, written on the main thread and read by the background send that follows.
	 */
	private String pingcontent;
	/**
	 * Comment id sent as the parent of a plant-mode comment, or "" for a top-level comment.
	 */
	private String parentid;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;	
	/**
	 * Each fetch replaces this object rather than updating it, so it holds only what the latest
	 * fetch parsed.
	 */
	private PlantRecoders aplant;
	
	Gson gson=new Gson();
	/**
	 * Last parsed response of a praise or comment post.
	 */
	private MyBody body;
	
	private int type=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_info);
		// Stored first because the adapters, listeners and dialogs built below use it.
		context=this;
		// Views must be found before initData and initEvent, which use these fields.
		initfind();
		initData();
		initEvent();
	}

	private void initfind() {
		miv1=(ImageView)findViewById(R.id.mesginfoback);
		miv2=(RoundImageView)findViewById(R.id.mesginfoicon);
		mtv1=(TextView)findViewById(R.id.mesginfoname);
		mtv2=(TextView)findViewById(R.id.mesginfocontent);
		mtv3=(TextView)findViewById(R.id.mesginfopingsum);
		mtv4=(TextView)findViewById(R.id.mesginfozansum);
		mgv=(AllGridView)findViewById(R.id.gridViewmesginfo);
		mlv=(AllListView)findViewById(R.id.mesginfopinglist);
		mping=(LinearLayout)findViewById(R.id.pinglay);
		mzan=(LinearLayout)findViewById(R.id.zanlay);
	}
	/**
	 * Builds the image options shared by the avatar and the grid cells, reads the mode and binds
	 * the adapters.
	 */
	private void initData() {
		// 图片
		options = new DisplayImageOptions.Builder()
				// 设置图片Uri为空时显示的图片
				.showImageForEmptyUri(R.drawable.textpic)
				.resetViewBeforeLoading(true)// 设置图片在下载前是否重置，复位
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型//
				.displayer(new SimpleBitmapDisplayer())// 直接显示图片
				.build();
		
		Intent intent=getIntent();
		goodid=intent.getStringExtra("goodid");
		quesid=intent.getStringExtra("quesid");
		// A null goodid selects note mode, which loads by quesid, hides the praise layout and
		// binds the shared list to replies through replyAdapter; otherwise plant mode binds it to
		// comments through commentAdapter. Every later goodid==null test relies on this split.
		if(goodid==null){	
		//笔记
			mzan.setVisibility(View.GONE);
		// The task starts before the adapters are set. onPostExecute is posted to the main thread,
		// so it cannot run until onCreate has returned and both adapters exist.
		GetQuestionAsyntask taskq=new GetQuestionAsyntask();
		taskq.execute();
		
		imageAdapter=new MyGridViewBaseAdapter();
		mgv.setAdapter(imageAdapter);
		
		mgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The pager gets the whole URL list and the tapped index, so it opens on the
				// tapped image.
				Intent intent=new Intent(context,ImagePagerActivity.class);
				intent.putExtra("image_urls", imageUrls);
				intent.putExtra("image_index",position);
			     startActivity(intent);
			}
			
		});
		
		replyAdapter=new MyListViewBaseAdapter2();
		mlv.setAdapter(replyAdapter);
		}else{
		//植物
		GetGoodAsyntask task1=new GetGoodAsyntask();
		// Same task-before-adapter order as the note branch.
		task1.execute();
		
		imageAdapter=new MyGridViewBaseAdapter();
		mgv.setAdapter(imageAdapter);
		mgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent=new Intent(context,ImagePagerActivity.class);
				intent.putExtra("image_urls", imageUrls);
				intent.putExtra("image_index",position);
			     startActivity(intent);
			}
			
		});
		
		commentAdapter=new MyListViewBaseAdapter1();
		mlv.setAdapter(commentAdapter);
		}
	}
	/**
	 * One listener serves the back button, avatar, comment area and praise area, and dispatches on
	 * the view id.
	 */
	private void initEvent() {
		View.OnClickListener lis=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v.getId()==R.id.mesginfoback){
					// Leaving sets result code 100, the same code onBackPressed sets.
					MessageInfoActivity.this.setResult(100);
					finish();
				}else if(v.getId()==R.id.mesginfoicon){
					
					// Opens the author's profile; before the record loads both extras are null.
					Intent intent=new Intent(context,UserInfoActivity.class);
		    		intent.putExtra("otherid", otherid);
		    		intent.putExtra("nickname", nickname);//用户昵称
		    		startActivity(intent);
				}else if(v.getId()==R.id.pinglay){
					// When the stored user id matches the record's author, no top-level dialog
					// opens, so authors cannot comment on their own record here.
					if(share.getString("userID", null).equals(otherid)){
					}else {
						if(goodid==null){
							// A top-level reply answers no one, whatever reply row was tapped before.
							replyid="";
							doDiaLog(-1);
						}else{
							// In plant mode a top-level comment sends "" as parentid, as the other
							// screens do. A tap on a comment row sends that comment's comment_id
							// instead.
							parentid="";
							doDiaLog(-1);
						}
					}
				}else if(v.getId()==R.id.zanlay){
					// The praise request is sent only when the last comment fetch reported
					// is_praise 0, that is, not praised yet; before the record has loaded
					// there is nothing to praise.
					if(aplant!=null&&aplant.is_praise==0){
						ZanAsynTask taskz=new ZanAsynTask();//赞了之后，在执行评论异步加载,进行刷新
						taskz.execute();
					}
				}
			}
		};
		miv1.setOnClickListener(lis);
		miv2.setOnClickListener(lis);
		mping.setOnClickListener(lis);
		mzan.setOnClickListener(lis);
		
		// A row tap stores the reply or comment target first, then opens a dialog titled with that
		// row's author.
		mlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(goodid==null){
				    // replyid is set before the own-reply check, so it keeps this row's id even
				    // when no dialog opens, until the comment area clears it.
				    replyid=replies.get(position).id;
					// Own rows are found by comparing the stored nickname with the row's
					// from_user; tapping one opens nothing.
					if(share.getString("nickname", null).equals(replies.get(position).from_user)){
					}else{
						doDiaLog(position);
					}
				}else{
					// As with replyid, parentid is set before the own-row check.
					parentid=comments.get(position).comment_id;
					if(share.getString("nickname", null).equals(comments.get(position).from_user)){
					}else{
					    doDiaLog(position);
					}
				}
			}
		});
		
	}
	@Override
	public void onBackPressed() {
		// Sets the same result code as the back button before closing.
		setResult(100);
		finish();
		super.onBackPressed();
	}
	/**
	 * 弹出对话框来进行评论和回复
	 * @param position
	 */
	protected void doDiaLog(final int position) {
		// position -1 means a top-level comment; any other value indexes replies in note mode or
		// comments in plant mode, for the title.
		LayoutInflater inflater = LayoutInflater.from(context);
		final View v=inflater.inflate(R.layout.view_dialog, null);
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		if(goodid==null){
		if(position==-1){
			builder.setTitle("输入你要评论的内容");
		}else{
			builder.setTitle("回复："+replies.get(position).from_user);
		}
		}else{
			if(position==-1){
				builder.setTitle("输入你要评论的内容");
			}else{
				builder.setTitle("回复："+comments.get(position).from_user);
			}
		}
		builder.setView(v);
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The text is read only on confirm and kept in a field for the send.
				EditText ed=(EditText)v.findViewById(R.id.pingneirong);
				pingcontent=ed.getText().toString();
				
				// Note replies go through a plain thread; plant comments go through an AsyncTask.
				if(goodid==null){
					new SetReplyThread().start();
				}else{
					MyPingAsyntask task=new MyPingAsyntask();
					task.execute();
				}
			}
		});	
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	/**
	 * 植物成长获取信息
	 */
	private class GetGoodAsyntask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			// Loads the plant record for goodid off the main thread.
			return httpApi.getGoodsRecord(goodid);
		}
		@Override
		protected void onPostExecute(String result) {
			Log.d("植物成长", String.valueOf(result));
			// Created before the empty check, so after a failed fetch aplant is non-null but holds
			// no parsed values.
			aplant=new PlantRecoders();
			 if(result==null||result.equals("")){
					 return ;
				 }
				try {
					JSONObject ob=new JSONObject(result);
				if(ob.getInt("status")==1){		
				    // getString returns a nested object's JSON text, so reparsing works whether
				    // data is an object or a string holding JSON.
				    JSONObject da=new JSONObject(ob.getString("data"));
					aplant.user_id=da.getString("user_id");
					otherid=aplant.user_id;//评论需要的otherid,回复所需要的
					aplant.nickname=da.getString("nickname");
					nickname=aplant.nickname;
					aplant.face=da.getString("face");
					aplant.content=da.getString("content");
					aplant.name=da.getString("name");//植物名
					aplant.alias=da.getString("alias");//植物别名
					// Scaled by 1000, e.g. 1600000000 becomes 1600000000000; comment and reply
					// times below are stored unscaled.
					aplant.created=da.getLong("created")*1000;
					
					imageUrls.clear();//成长日志照片有好几张
					JSONArray ia=da.getJSONArray("imgs");
					aplant.imgs=new ArrayList<String>();
					// Each entry must be an object with an img key; a JSONException here skips the
					// rest, including the comment fetch.
					for(int j=0;j<ia.length();j++){
						JSONObject io=ia.getJSONObject(j);
						aplant.imgs.add(io.getString("img"));
					}
					// imageUrls now points to a new list. The adapters and click listeners read the
					// field on each call, so they pick up the replacement.
					imageUrls=aplant.imgs;
					imageLoader.displayImage(aplant.face, miv2, options);//头像
					mtv1.setText(aplant.nickname);//用户名
					mtv2.setText(aplant.content);//内容
					
					// The comment and praise fetch is chained here, so it runs only after a record
					// with status 1 has been parsed.
					PingAsynTask task2=new PingAsynTask();
					task2.execute();		
					imageAdapter.notifyDataSetChanged();
	             }	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
		}
	}
	/**
	 * 点赞异步加载
	 */
	private class ZanAsynTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			// Sends the praise request for the current record.
			return httpApi.setGoodsRecordsPraise(goodid);
		}
		@Override
		protected void onPostExecute(String result) {
		 // A failed request answers "", which Gson reads as no body at all.
		 if(result!=null&&!result.equals("")){
			 Gson gson=new Gson();
			 body=gson.fromJson(result, MyBody.class);
			 // On success the counts are reloaded, which also refreshes is_praise, the flag the
			 // praise listener checks.
			 if(body.status==1){
				 PingAsynTask task=new PingAsynTask();
				 task.execute();
			 }
		 }
		}
		
	}
	/**
	 * 评论异步加载
	 */
	private class MyPingAsyntask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
		 // parentid is "" for a top-level comment or the tapped comment's id.
		 return 	httpApi.setGoodsRecordsComment(goodid, pingcontent, parentid);
		}
		@Override
		protected void onPostExecute(String result) {
		 if(result!=null&&!result.equals("")){
			 Gson gson=new Gson();
			 body=gson.fromJson(result, MyBody.class);
			 if(body.status==1){
				 PingAsynTask task=new PingAsynTask();
				 task.execute();
			 }else{
				 // Shows the server's message when the post is refused.
				 Toast.makeText(context, body.msg, 1000).show();
			 }
		 } 
		}
	}
	/**
	 * 获取评论列表和点赞数
	 */
	private class PingAsynTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			// Fetches comments, counts and praise state for goodid.
			return httpApi.getGoodsRecordsComments(goodid);
		}
		@Override
		protected void onPostExecute(String result) {
			Log.d("ping", goodid+"11"+result);
			if(result==null||result.equals("")){
				 return;
			 }
	         try {
				JSONObject obj=new JSONObject(result);
				if(obj.getInt("status")==1){
					JSONObject data=obj.getJSONObject("data");
					// This replaces the record parsed earlier, so its author fields are gone from
					// aplant; otherid and nickname keep them in their own fields.
					aplant=new PlantRecoders();
					
					aplant.is_praise=data.getInt("is_praise");
					aplant.praiseCnt=data.getString("praiseCnt");
					aplant.commentCnt=data.getString("commentCnt");
					aplant.comments=new ArrayList<CommentRecoders>();
					JSONArray jc=data.getJSONArray("comments");
					for (int i = 0; i < jc.length(); i++) {
						JSONObject o=jc.getJSONObject(i);
						CommentRecoders comment=new CommentRecoders();
						comment.comment_id=o.getString("comment_id");
						comment.from_user=o.getString("from_user");
						comment.to_user=o.getString("to_user");
						comment.comments=o.getString("comments");
						comment.created=o.getLong("created");
						aplant.comments.add(comment);
					}
					// comments is replaced rather than filled; commentAdapter reads the field, so notifying
					// it shows the new rows.
					comments=aplant.comments;
					// Counts are shown as the server's strings, not computed from the list size.
					mtv3.setText(aplant.commentCnt);//评论总数
					mtv4.setText(aplant.praiseCnt);//点赞总数
					// commentAdapter exists only in plant mode, and every path that starts this
					// task is a plant-mode path.
					commentAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	 	
		}	  	
	}
	/**
	 * 获取笔记详情
	 */
	private class GetQuestionAsyntask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			// Loads the note for quesid off the main thread.
			return httpApi.getQuestion(quesid);
	        }

		@Override
		protected void onPostExecute(String result) {
	        if(result==null||result.equals("")){
	        	return;
	        }
	      
	        try {
	        	JSONObject obj=new JSONObject(result);
	        	if(obj.getInt("status")==1){
		         JSONObject o=obj.getJSONObject("data");
		         UserQuestion ques=new UserQuestion();
			             ques.user_id=o.getString("user_id");
			             // Kept so the profile button and the own-record check can use them.
			             otherid=ques.user_id;
			             ques.nickname=o.getString("nickname");
			             nickname=ques.nickname;
			             ques.face=o.getString("face");
			             ques.image=o.getString("image");
			             ques.question=o.getString("question");
			             ques.created=o.getLong("created");
			             ques.reply=new ArrayList<QuestionReply>();
			             
			             JSONArray arr1=o.getJSONArray("reply");
			             	 for(int j=0;j<arr1.length();j++){
			             		QuestionReply reply=new QuestionReply();
			             		JSONObject r=arr1.getJSONObject(j);
			             		reply.id=r.getString("id");
			             		reply.from_user=r.getString("from_user");
			             		reply.to_user=r.getString("to_user");
			             		reply.reply=r.getString("reply");
			             		reply.created=r.getLong("created");
			             		ques.reply.add(reply);
			             	}
			             	
			                imageLoader.displayImage(ques.face, miv2, options);//头像
						    mtv1.setText(ques.nickname);//用户名
						    mtv2.setText(ques.question);//内容
						    
						    // A note has one image field, so the grid always gets exactly one URL;
						    // an empty value shows the placeholder set by showImageForEmptyUri.
						    imageUrls.clear();
						    imageUrls.add(ques.image);
						    
						    imageAdapter.notifyDataSetChanged();//图片刷新
						    // The old list is emptied before the field points at the parsed list
						    // that replyAdapter will read.
						    replies.clear();
						    replies=ques.reply;//回复
						    // The count is the number of parsed replies, e.g. three replies show
						    // "3", not a server total.
						    mtv3.setText(replies.size()+"");//回复总数
						    replyAdapter.notifyDataSetChanged();//回复的刷新
			             	
	                }
	         } catch (JSONException e1) {
	            e1.printStackTrace();
	            }
	     }
    }
	/**
	 * 图片网格的适配器
	 *
	 */
	private class MyGridViewBaseAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Reads the field on each call, so replacing imageUrls is picked up after
			// notifyDataSetChanged.
			return imageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return imageUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; the click listeners use position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell brings its holder in its tag, so the new holder is used only for a
			// freshly inflated cell.
			ViewHold1 hold1=new ViewHold1();
			if(convertView==null){
				LayoutInflater lif=LayoutInflater.from(context);
				convertView=lif.inflate(R.layout.view_griditem_guangchang, null);
				hold1.miv=(ImageView)convertView.findViewById(R.id.griditem);
				convertView.setTag(hold1);
			}else{
				hold1=(ViewHold1) convertView.getTag();
			}
			imageLoader.displayImage(imageUrls.get(position), hold1.miv, options);
			return convertView;
		}	
	}
	
	/**
	 * Caches the grid cell's image view in the cell's tag.
	 */
	class ViewHold1{
		ImageView miv;
	}
	
	/**
	 * Shared by both list adapters because they inflate the same row layout.
	 */
	class ViewHold2{
		TextView mtv2;
	}
	private class MyListViewBaseAdapter1 extends BaseAdapter{

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHold2 hold2=new ViewHold2();
			if(convertView==null){
				LayoutInflater lif=LayoutInflater.from(context);
				convertView=lif.inflate(R.layout.view_listitem_pinglun, null);
				hold2.mtv2=(TextView)convertView.findViewById(R.id.pingcontent);
				convertView.setTag(hold2);
			}else{
				hold2=(ViewHold2) convertView.getTag();
			}
			
			CommentRecoders pinglun=new CommentRecoders();
			pinglun=comments.get(position);
			// A comment to no one or to its own author shows "from：text"; otherwise, e.g. from A
			// to B saying hi, the row shows bold A, 回复, bold B：, then hi.
			if(pinglun.to_user.equals(pinglun.from_user)||pinglun.to_user.equals("")){
		        Spanned text = Html.fromHtml("<font color=#000000><b>"+pinglun.from_user+"："+"</b></font>" + pinglun.comments);
		        hold2.mtv2.setText(text);
			}else{
		        Spanned text = Html.fromHtml("<font color=#000000><b>"+ pinglun.from_user + "</b></font>回复<font color=#000000><b>"+ pinglun.to_user+"："+"</b></font>" + pinglun.comments);
		        hold2.mtv2.setText(text);
			}
			return convertView;
		}
	}
	private class MyListViewBaseAdapter2 extends BaseAdapter{

		@Override
		public int getCount() {
			// Bound only in note mode; reads the field on each call.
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
			ViewHold2 hold2=new ViewHold2();
			if(convertView==null){
				LayoutInflater lif=LayoutInflater.from(context);
				convertView=lif.inflate(R.layout.view_listitem_pinglun, null);
				hold2.mtv2=(TextView)convertView.findViewById(R.id.pingcontent);//回复
				convertView.setTag(hold2);
			}else{
				hold2=(ViewHold2) convertView.getTag();
			}
			QuestionReply pinglun=new QuestionReply();
			pinglun=replies.get(position);
			// Same two formats as the comment rows, using the reply text.
			if(pinglun.to_user.equals(pinglun.from_user)||pinglun.to_user.equals("")){
		        Spanned text = Html.fromHtml("<font color=#000000><b>"+pinglun.from_user+"："+"</b></font>" + pinglun.reply);
		        hold2.mtv2.setText(text);
			}else{
		        Spanned text = Html.fromHtml("<font color=#000000><b>"+ pinglun.from_user + "</b></font>回复<font color=#000000><b>"+ pinglun.to_user+"："+"</b></font>" + pinglun.reply);
		        hold2.mtv2.setText(text);
			}
			return convertView;
		}	
	}
	/**
	 * Sends a note reply on a plain worker thread, since the network call cannot run on the main
	 * thread.
	 */
	private class SetReplyThread extends Thread{
		@Override
		public void run(){
			// replyid is "" for a top-level reply or the id of the tapped reply.
			String ss=httpApi.setQuestionReply(quesid, replyid, pingcontent);
	         JSONObject jo;
			try {
				jo = new JSONObject(ss);
				// On success the note is fetched again so the new reply and count appear.
				if(jo.getInt("status")==1){
			    	 GetQuestionAsyntask task=new GetQuestionAsyntask();
						task.execute();
			     }else{
					// Failed replies are only logged with the server message; no toast is shown.
					Log.v("PlantRecoderActivity", jo.getString("msg"));
		  		}				
			 } catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
}
