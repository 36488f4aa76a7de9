/*
 * Shows one plant from the user's plant list: a header with a reminder banner, a baike entry and
 * an add button, then its records with images, praise counts and comments, and a footer to delete
 * them all. Worker threads call httpApi and pass the raw JSON strings to the handler, which parses
 * them on the UI thread and fills recoder.recordList, the list that PlantRecoderAdapter reads.
 * nowPosition and nowPlant choose the plant. Switching plants or adding a record goes through
 * changeView, which swaps in an empty recoder and loads again. Leaving returns the possibly
 * changed userGoodsList to the caller with result 201, 202 or 203.
 */
package com.solnorio.solnorio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorio.entity.Baike;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlantRecoderActivity extends BaseActivity{
	
	private ImageView tishi;
	private TextView titleText;
	private TextView finish;
	private TextView midtime;
	private RelativeLayout baike;
	private ListView lv;
	
	private TextView baikeText;
	private DisplayImageOptions options;
	/**
	 * One shared loader for every image cell, always used with the options built in onCreate.
	 */
	private ImageLoader imageLoader=ImageLoader.getInstance();
	
	private PlantRecoderAdapter adapter;
	
	/**
	 * Records of the plant now shown; message 0 fills recordList, the adapter reads it, and
	 * changeView replaces the whole object.
	 */
	private PlantRecoder recoder;
	private MyPlants nowPlant;
	private Baike nowBaike;
	
	/**
	 * Index of the shown plant in userGoodsList. It is matched against arg1 of message 0 to drop
	 * stale loads, and it is the index removed after a delete-all or a harvest.
	 */
	private int nowPosition;
	
	private List<MyPlants> userGoodsList;
	
	/**
	 * Text sent with the harvest request; the negative button in the second harvest dialog leaves
	 * it as it was, which is "" until the first button sets it.
	 */
	private String xinde="";
	
	private LinearLayout title;
	private ImageView shouhuo;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plant_recoder);
		// 使用DisplayImageOption.Builder()创建DisplayImageOptions   
		options = new DisplayImageOptions.Builder()   
        		.resetViewBeforeLoading(true)
        		.cacheInMemory(true)
        		.cacheOnDisc(true)
        		.considerExifParams(true)
        		.imageScaleType(ImageScaleType.EXACTLY)
        		.bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .build();
		
		Intent intent=getIntent();
		// position defaults to 0; the caller must pass a non-null list holding that index, or get
		// throws here.
		nowPosition=intent.getIntExtra("position", 0);
		userGoodsList=(List<MyPlants>)intent.getSerializableExtra("userGoodsList");
		nowPlant=userGoodsList.get(nowPosition);
		nowBaike=new Baike();
		// initView must run first: it creates the header views that changeView and the handler use
		// later.
		initView();
		startJiaocheng(2);
	}

	/**
	 * Opens the JiaoChengActivity page for a step at most once per flag. Step 2 runs from onCreate
	 * and step 9 after a record is added. Each flag defaults to true and is written false right
	 * after, so a second call does nothing. Any other step is ignored.
	 */
	private void startJiaocheng(int step)
	{
		if(step==2&&share.getBoolean("zhiwu_baike", true))
		{
			Intent intent=new Intent(this,JiaoChengActivity.class);
			intent.putExtra("jiaocheng", step);
			startActivity(intent);
			SharedPreferences.Editor editor=share.edit();
			editor.putBoolean("zhiwu_baike", false);
			editor.commit();
		}else if(step==9&&share.getBoolean("jilu_first", true))
		{
			Intent intent=new Intent(this,JiaoChengActivity.class);
			intent.putExtra("jiaocheng", step);
			startActivity(intent);
			SharedPreferences.Editor editor=share.edit();
			editor.putBoolean("jilu_first", false);
			editor.commit();
		}
	}
	private void initView()
	{
		ImageView back=(ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
	        		Intent intent=new Intent();
           			// Returns the list with code 203 so the caller sees changes made here, such as
           			// a cleared isWater or an updated records count.
           			intent.putExtra("userGoodsList",(Serializable) userGoodsList);
           			setResult(203, intent);
	        		finish();
	        	}
		});
		finish=(TextView)findViewById(R.id.finish);
		finish.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
	        		// Harvest needs at least one loaded record. Confirming opens a second dialog,
	        		// and both of its buttons start SetGoodsHarvestThread; only the positive one
	        		// stores the typed text first.
	        		if(recoder.recordList.size()>0)
	        		new AlertDialog.Builder(PlantRecoderActivity.this)
	        		  .setTitle("收获提示")
	        		  .setMessage("是否确认该种植物已收获？\n收货后种植记录将转移到\n种植记-植物园-我的收获中！")
	        		  .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	        		      public void onClick(DialogInterface dialog, int whichButton) {
	        		          View view=LayoutInflater.from(PlantRecoderActivity.this).inflate(R.layout.view_dialog, null);
	        		          final EditText edit=(EditText)view.findViewById(R.id.pingneirong);
	        		    	  new AlertDialog.Builder(PlantRecoderActivity.this)
	        		    	  .setTitle("谈一谈您的收获心得吧~")
	        		    	  .setView(view)
	        		    	  .setPositiveButton("完成", new DialogInterface.OnClickListener() {
	        		    		  	@Override
	        		    		  	public void onClick(DialogInterface dialog, int which) {
	        		    		  		xinde=edit.getText().toString();
	        		    		  		new SetGoodsHarvestThread().start();
	        		    		  	}
	        		    	  	  })
	        		    	  .setNegativeButton("写不出来~", new DialogInterface.OnClickListener() {
        		    		  	@Override
        		    		  	public void onClick(DialogInterface dialog, int which) {
        		    		  		new SetGoodsHarvestThread().start();
        		    		  	}
        		    	  	  })
	        		    	  .show();
	        		          // Closes the confirm dialog; the comment dialog shown just above
	        		          // stays open.
	        		          dialog.dismiss();
	        		      }
	        		  })
	        		  .setNegativeButton("取消", null)
	        		  .show();
	        		else
	        			Toast.makeText(PlantRecoderActivity.this, "请先添加记录", Toast.LENGTH_SHORT).show();
	        	}
		});
		
		titleText=(TextView)findViewById(R.id.title_text);
		// The title shows the plant name with the day count since its started time.
		titleText.setText(nowPlant.name+"(第"+MyTools.calculationDays(nowPlant.started)+"天)");
		// The plant picker is offered only when there is more than one plant; otherwise the arrow
		// is hidden and the title has no click handler.
		if(userGoodsList.size()>1)
		{
			title=(LinearLayout)findViewById(R.id.title);
			title.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showSpinner();
				}
			});
		}else
			((ImageView)findViewById(R.id.pull_title)).setVisibility(View.GONE);
		
		lv=(ListView)findViewById(R.id.list);
		recoder=new PlantRecoder();
		// Start with an empty list so the adapter shows zero rows until the first load comes back.
		recoder.recordList=new ArrayList<PlantRecoders>();
		// Header and footer are added before setAdapter, the order ListView requires on older
		// platform versions.
		addHeader();
		addFooter();
		adapter=new PlantRecoderAdapter();
		lv.setAdapter(adapter);
		
		new GetGoodsRecordsThread().start();
	}
	/**
	 * Refreshes the screen for nowPlant: title, reminder banner and baike. The baike stays not
	 * clickable until message 2 fills it. An empty recoder makes the old rows vanish before the
	 * reload. It is called after a plant switch and after a record is added.
	 */
	private void changeView()
	{
		titleText.setText(nowPlant.name+"(第"+MyTools.calculationDays(nowPlant.started)+"天)");
        
        if(nowPlant.isWater!=0)
        {
        	tishi.setImageResource(R.drawable.recoder_tishi);
        	midtime.setText(MyTools.getDateToMMDD(nowPlant.isWater));
        	midtime.setVisibility(View.VISIBLE);
        }
        else
        {
        	tishi.setImageResource(R.drawable.recoder_no);
        	midtime.setVisibility(View.GONE);
        }
        
        baike.setClickable(false);
        baikeText.setText("植物百科");
		new GetBaikeThread().start();
        
        // A new object, rather than a clear, leaves the old PlantRecoders out of the list, so late
        // message 1 replies only touch objects no longer shown.
        recoder=new PlantRecoder();
		recoder.recordList=new ArrayList<PlantRecoders>();
		adapter.notifyDataSetChanged();
		
		new GetGoodsRecordsThread().start();
	}
	private void addHeader()
	{
		View view=LayoutInflater.from(this).inflate(R.layout.view_plant_recoder_header, null);
		tishi=(ImageView)view.findViewById(R.id.midimg);
		midtime=(TextView)view.findViewById(R.id.midtime);
		RelativeLayout tishiR=(RelativeLayout)view.findViewById(R.id.midrelative);
		tishiR.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
	        		// isWater holds the reminder time, and 0 means none; a tap clears the reminder
	        		// only when one is set.
	        		if(nowPlant.isWater!=0)
	        		{
	        			tishi.setImageResource(R.drawable.recoder_no);
	        			midtime.setVisibility(View.GONE);
	        			nowPlant.isWater=0;
	        			// Clear the stored watering reminder and decrease the pending count
	        			SharedPreferences waterPrefs=getSharedPreferences("waters"+MyApplication.UserID,MODE_PRIVATE);
	        			SharedPreferences.Editor editor=waterPrefs.edit();
	        			editor.remove(nowPlant.user_goods_id);
	        			editor.commit();
	        			SharedPreferences pushPrefs=getSharedPreferences("pushMsg"+MyApplication.UserID,MODE_PRIVATE);
	        			int waterCnt=pushPrefs.getInt("waters", 0);
	        			editor=pushPrefs.edit();
	        			// The count is never taken below zero: a stored 0 stays 0, and 3 becomes
	        			// 2.
	        			if(waterCnt>0)
	        				editor.putInt("waters", waterCnt-1);
	        			editor.commit();
	        		}
	        	}
		});
		int screenWidth=MyTools.getScreenWidth(this);
		// The banner height is 34 percent of the screen width, so a width of 1080 gives (int)367.2
		// = 367.
		tishiR.setLayoutParams(new android.widget.LinearLayout.LayoutParams(screenWidth, (int)(screenWidth*0.34)));
		if(nowPlant.isWater!=0)
        {
        	tishi.setImageResource(R.drawable.recoder_tishi);
        	midtime.setText(MyTools.getDateToMMDD(nowPlant.isWater));
        	midtime.setVisibility(View.VISIBLE);
        }
        else
        {
        	tishi.setImageResource(R.drawable.recoder_no);
        	midtime.setVisibility(View.GONE);
        }
        
		baike=(RelativeLayout)view.findViewById(R.id.baike);
		baike.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
	        		Intent intent=new Intent(PlantRecoderActivity.this, BaikeDetailActivity.class);
	        		intent.putExtra("baike", nowBaike);
	        		startActivity(intent);
	        	}
		});
        // Kept not clickable until message 2 has filled nowBaike, so the detail screen is not
        // opened with an empty Baike.
        baike.setClickable(false);
        baikeText = (TextView) view.findViewById(R.id.baike_text);
		new GetBaikeThread().start();
		
		ImageView addRecoder=(ImageView)view.findViewById(R.id.add_recoder);
		// The add button is 24 percent of the width, so 1080 gives 259, with a 10 dp bottom margin
		// converted to pixels.
		LinearLayout.LayoutParams al=new LinearLayout.LayoutParams(screenWidth, (int)(screenWidth*0.24));
    	al.bottomMargin =MyTools.dip2px(this, 10);
		addRecoder.setLayoutParams(al);
		addRecoder.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
	        		Intent intent=new Intent(PlantRecoderActivity.this, AddRecoderActivity.class);
	        		intent.putExtra("user_goods_id", nowPlant.user_goods_id);
	        		// Request code 0; onActivityResult acts only on this code with result 200.
	        		startActivityForResult(intent,0);
	        	}
		});
		
		lv.addHeaderView(view);
	}
	private void addFooter()
	{
		View view=LayoutInflater.from(this).inflate(R.layout.view_plant_recoder_footer, null);
		ImageView deleteAll=(ImageView)view.findViewById(R.id.delete_all);
		deleteAll.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
	        	    new AlertDialog.Builder(PlantRecoderActivity.this)
	        		  .setTitle("提示")
	        		  .setMessage("确认删除整条种植记录？")
	        		  .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	        		      public void onClick(DialogInterface dialog, int whichButton) {
	        		    		  // Only the positive button starts the request; cancel does
	        		    		  // nothing.
	        		    		  new DelGoodsRecordsAllThread().start();
	        		      }
	        		  })
	        		  .setNegativeButton("取消", null)
	        		  .show();
	        	}
		});
		lv.addFooterView(view);	
	}
	
	/**
	 * With a null comment the dialog posts a new comment on the record; otherwise it posts a reply
	 * to that comment. position reaches the worker thread and goes out only as msg.arg1.
	 */
	protected void doDiaLog(final PlantRecoders plant,final CommentRecoders comment,final int position) {
		View view=LayoutInflater.from(this).inflate(R.layout.view_dialog, null);
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		if(comment==null)
			builder.setTitle("输入你要评论的内容");
		else
			builder.setTitle("回复："+comment.from_user);
		builder.setView(view);
		builder.setPositiveButton("确认", new MyDialogClick(plant,view,comment,position));
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	/**
	 * Holds the dialog's view so the text is read when the button is pressed, not when the dialog
	 * is built; empty text is still sent.
	 */
	private class MyDialogClick implements DialogInterface.OnClickListener
	{
		private PlantRecoders plant;
		private View view;
		private CommentRecoders comment;
		private int position;
		MyDialogClick(final PlantRecoders plant,View view,final CommentRecoders comment,int position)
		{
			this.plant=plant;
			this.view=view;
			this.comment=comment;
			this.position=position;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
	    	EditText ed=(EditText)view.findViewById(R.id.pingneirong);
			String pingContent=ed.getText().toString();
	    	new SetGoodsRecordsCommentThread(plant,comment,pingContent,position).start();
		}
		
	}
	/**
	 * Drops a popup list of plant names under the title bar. A background drawable is set together
	 * with outside-touchable and focusable, so a touch outside the popup or the back key closes
	 * it.
	 */
	private void showSpinner() {  
		View v = LayoutInflater.from(this).inflate(R.layout.menu_plant,null); 
		final PopupWindow pw=new PopupWindow(v,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		pw.setContentView(v);
		pw.setOutsideTouchable(true);
		pw.setFocusable(true);
		pw.setBackgroundDrawable(new BitmapDrawable()); 
		pw.showAsDropDown(findViewById(R.id.title));
		ListView plantList=(ListView)v.findViewById(R.id.plant_list);
		List<String> plantNames=new ArrayList<String>();
		for(int i=0;i<userGoodsList.size();i++)
		{
			plantNames.add(userGoodsList.get(i).name);
		}
		plantList.setAdapter(new ArrayAdapter(PlantRecoderActivity.this,R.layout.simple_expandable_list_1,plantNames));			 
		plantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking the plant already shown just closes the popup without reloading. Popup
				// positions match userGoodsList indexes, because plantNames is built in the same
				// order.
				if(nowPosition!=position)
				{
					nowPosition=position;
					nowPlant=userGoodsList.get(nowPosition);
					changeView();
				}
				pw.dismiss();
			}
		});
		ImageView pushClose=(ImageView)v.findViewById(R.id.push_close);
		pushClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pw.dismiss();
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a 200 result from the add screen triggers a full reload and then tutorial step 9;
		// every other result is ignored.
		if(requestCode==0&&resultCode==200)
		{
			changeView();
			startJiaocheng(9);
		}
	}
	
	@Override
	protected int getPageId() {
		// Page id 9 is stored in the inherited page_id and returned.
		page_id=9;
		return page_id;
	}
	
	/**
	 * Behaves like the back arrow: it returns the current list with code 203.
	 */
	public void onBackPressed() {
		Intent intent=new Intent();
		intent.putExtra("userGoodsList",(Serializable) userGoodsList);
		setResult(203, intent);
		finish();
	}
	
	/**
	 * Deletes all records of nowPlant on the server. On status 1 it removes the plant from the
	 * list and returns result 201 with its old index under "delete". Any other status is logged,
	 * and parse errors are only printed.
	 */
	private class DelGoodsRecordsAllThread extends Thread
	{
		@Override
		public void run()	
		{
			String ss=httpApi.delGoodsRecordsAll(nowPlant.user_goods_id);
			Log.v("DelGoodsRecordsAll", ss);
			try{
		    	JSONObject jo=new JSONObject(ss);
		    	if(jo.getInt("status")==1)
		    	{
		    		Intent intent=new Intent();
		    		// The index is stored before the removal, so the caller gets the removed slot:
		    		// nowPosition 2 in a list of 4 sends 2 and a list of 3.
		    		intent.putExtra("delete", nowPosition);
		    		userGoodsList.remove(nowPosition);
        			intent.putExtra("userGoodsList",(Serializable) userGoodsList);
            		setResult(201, intent);
		    		finish();
		    	}else{
		    		Log.v("PlantRecoderActivity",jo.getString("msg"));
		    	}
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		}
	}
	
	/**
	 * Deletes one record by its id; on status 1 the whole list is loaded again instead of removing
	 * the row locally.
	 */
	private class DelGoodsRecordsThread extends Thread
	{
		private String recoder_id;
		DelGoodsRecordsThread(String recoder_id)
		{
			this.recoder_id=recoder_id;
		}
		@Override
		public void run()
		{
			String ss=httpApi.delGoodsRecords(recoder_id);
			Log.v("DelGoodsRecordsThread", ss);
			try{
		    	JSONObject jo=new JSONObject(ss);
		    	if(jo.getInt("status")==1)
		    	{
		    		new GetGoodsRecordsThread().start();
		    	}else{
		    		Log.v("PlantRecoderActivity",jo.getString("msg"));
		    	}
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		}
	}
	
	/**
	 * Marks nowPlant harvested with xinde as its text. On status 1 it removes the plant and
	 * returns result 202 with its old index; any other status is only logged.
	 */
	private class SetGoodsHarvestThread extends Thread
	{
		@Override
		public void run()
		{
			String ss=httpApi.setGoodsHarvest(nowPlant.user_goods_id, xinde);
			Log.v("SetGoodsHarvestThread", ss);
			finish.setClickable(true);
			try{
		    	JSONObject jo=new JSONObject(ss);
		    	if(jo.getInt("status")==1)
		    	{
		    		Intent intent=new Intent();
	        		intent.putExtra("delete", nowPosition);
	        		userGoodsList.remove(nowPosition);
	        		intent.putExtra("userGoodsList",(Serializable) userGoodsList);
	        		setResult(202, intent);
	        		finish();
		    	}else{
		    		Log.v("PlantRecoderActivity",jo.getString("msg"));
		    	}
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		}
	}
	/**
	 * Posts a comment on a record. comment_id "" marks a top-level comment and a real id marks a
	 * reply; on success the record's comments are fetched again.
	 */
	private class SetGoodsRecordsCommentThread extends Thread
	{
		private PlantRecoders plant;
		private String pingContent;
		private CommentRecoders comment;
		private int position;
		SetGoodsRecordsCommentThread(final PlantRecoders plant,final CommentRecoders comment,String pingContent,int position)
		{
			this.plant=plant;
			this.pingContent=pingContent;
			this.comment=comment;
			this.position=position;
		}
		@Override
		public void run()
		{
			String ss;
			if(comment!=null)
				ss=httpApi.setGoodsRecordsComment(plant.user_goods_records_id, pingContent,comment.comment_id);
			else
				ss=httpApi.setGoodsRecordsComment(plant.user_goods_records_id, pingContent,"");
			Log.v("SetGoodsRecordsCommentThread", ss);
			try{
		    	JSONObject jo=new JSONObject(ss);
		    	if(jo.getInt("status")==1)
		    	{
		    		// After a successful post, only this record's comments are fetched again. They
		    		// are delivered as message 1 with the record itself, so other rows are not
		    		// reloaded.
		    		ss=httpApi.getGoodsRecordsComments(plant.user_goods_records_id);
					Log.v("GetGoodsRecordsComments", ss);
					Message msg=handler.obtainMessage(1);
					msg.arg1=position;
					msg.obj=Pair.create(plant,ss);
					handler.sendMessage(msg);
		    	}else{
		    		Log.v("PlantRecoderActivity",jo.getString("msg"));
		    	}
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		}
	}
	/**
	 * Sends a praise for one record; on status 1 it reloads that record's counts and comments
	 * through message 1, as a comment does.
	 */
	private class SetGoodsRecordsPraiseThread extends Thread
	{
		private PlantRecoders plant;
		private int position;
		SetGoodsRecordsPraiseThread(final PlantRecoders plant,int position)
		{
			this.plant=plant;
			this.position=position;
		}
		@Override
		public void run()
		{
			String ss=httpApi.setGoodsRecordsPraise(plant.user_goods_records_id);
			Log.v("SetGoodsRecordsPraiseThread", ss);
			try{
		    	JSONObject jo=new JSONObject(ss);
		    	if(jo.getInt("status")==1)
		    	{
		    		ss=httpApi.getGoodsRecordsComments(plant.user_goods_records_id);
					Log.v("GetGoodsRecordsComments", ss);
					Message msg=handler.obtainMessage(1);
					msg.arg1=position;
					msg.obj=Pair.create(plant,ss);
					handler.sendMessage(msg);
		    	}else{
		    		Log.v("PlantRecoderActivity",jo.getString("msg"));
		    	}
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		}
	}
    /**
     * Loads the record list. It posts message 20 to show progress before the network call, then
     * message 0 with the JSON.
     */
    private class GetGoodsRecordsThread extends Thread
    {
    	// The plant this load is for, taken when it starts: message 0 carries it as arg1, and a
    	// reply for a plant the user has since switched away from is dropped.
    	private int position=nowPosition;
		@Override
		public void run()
		{
			Message msg=handler.obtainMessage(20);
			handler.sendMessage(msg);
			// Uses the index taken at construction, not nowPlant, so the request and the arg1 tag
			// match even after a plant switch.
			String ss=httpApi.getGoodsRecords(userGoodsList.get(position).user_goods_id);
			Log.v("GetGoodsRecordsThead", ss);
			msg=handler.obtainMessage(0);
			msg.arg1=position;
			msg.obj=ss;
			handler.sendMessage(msg);
		}
	}
    /**
     * Fetches comments one record at a time, in list order, tagging each reply with its record so
     * the handler updates only that row. It walks a copy of the list taken when it is made, on the
     * UI thread, which a reload may clear and refill meanwhile. Message 21, which hides the progress
     * shown by message 20, is posted only after the last record.
     */
    private class GetGoodsRecordsCommentsThread extends Thread
    {
    	private List<PlantRecoders> list=new ArrayList<PlantRecoders>(recoder.recordList);
		@Override
		public void run()
		{
			for(int i=0;i<list.size();i++)
			{
				String ss=httpApi.getGoodsRecordsComments(list.get(i).user_goods_records_id);
				Log.v("GetGoodsRecordsComments", ss);
				Message msg=handler.obtainMessage(1);
				// arg1 is the index in the copy; handler message 1 works from the record in the
				// Pair instead.
				msg.arg1=i;
				msg.obj=Pair.create(list.get(i),ss);
				handler.sendMessage(msg);
			}
			Message msg=handler.obtainMessage(21);
			handler.sendMessage(msg);
		}
	}
    /**
     * Fetches the baike entry for nowPlant.goods_id; the plant is read when the thread runs, and
     * message 2 carries no plant tag.
     */
    private class GetBaikeThread extends Thread
    {
		@Override
		public void run()
		{
			String ss=httpApi.getBaike(nowPlant.goods_id);
			Log.v("GetBaike", ss);
			Message msg=handler.obtainMessage(2);
			msg.obj=ss;
			handler.sendMessage(msg);
		}
	}
    /**
     * Messages from the worker threads: 0 carries the record list of the plant at index arg1, 1
     * carries a record and its comments and praise, 2 carries the encyclopedia entry, and 20 and
     * 21 show and hide the loading progress.
     */
    private Handler handler=new Handler()
    {	
		@Override
		public void handleMessage(Message msg) {
			// Replies whose arg1 differs from nowPosition belong to a plant no longer shown and
			// are dropped.
			if(msg.what==0&&msg.arg1==nowPosition)
			{
				try{
					JSONObject jo=new JSONObject((String)msg.obj);
				    if(jo.getInt("status")==1)
				    {
				    	// Clear before the refill, so a reload after a delete does not add rows
				    	// twice.
				    	recoder.recordList.clear();
				    	JSONObject data=jo.getJSONObject("data");
				    	recoder.status=data.getString("status");
				    	recoder.experience=data.getString("experience");
				    	JSONArray jr=data.getJSONArray("records");
				    	
				    	for(int i=0;i<jr.length();i++)
				    	{
				    		JSONObject o=jr.getJSONObject(i);
				    		PlantRecoders plant=new PlantRecoders();
				    		plant.user_goods_records_id=o.getString("user_goods_records_id");
				    		plant.user_id=o.getString("user_id");
				    		plant.nickname=o.getString("nickname");
				    		plant.face=o.getString("face");
				    		plant.content=o.getString("content");
				    		plant.name=o.getString("name");
				    		plant.alias=o.getString("alias");
				    		// The server sends seconds; times 1000 gives milliseconds, so
				    		// 1500000000 becomes 1500000000000.
				    		plant.created=o.getLong("created")*1000;
				    		
				    		JSONArray ia=o.getJSONArray("imgs");
				    		plant.imgs=new ArrayList<String>();
				    		for(int j=0;j<ia.length();j++)
				    		{
				    			JSONObject io=ia.getJSONObject(j);
				    			plant.imgs.add(io.getString("img"));
				    		}
				    		// Counts start at zero and comments empty until message 1 fills them
				    		// for this record.
				    		plant.praiseCnt="0";
				    		plant.commentCnt="0";
				    		plant.is_praise=0;
				    		plant.comments=new ArrayList<CommentRecoders>();
				    		
				    		recoder.recordList.add(plant);
				    	}
				    	adapter.notifyDataSetChanged();
				    	// Stores the record count in the plant object, which goes back to the
				    	// caller with userGoodsList.
				    	nowPlant.records=recoder.recordList.size();
				    	// Started only after the list is filled, because the comments thread
				    	// copies recordList when it is built.
				    	new GetGoodsRecordsCommentsThread().start();
				    }else{
				    	// Progress is hidden here because message 21 comes only from the comments
				    	// thread, which never starts on a failed load.
				    	hideProgress();
				    	Log.v("PlantRecoderActivity",jo.getString("msg"));
				    }
				}catch(Exception e){
				    hideProgress();
				    e.printStackTrace();
				}
			}
			else if(msg.what==1)
			{
				// The record itself travels with the reply: the list may have been replaced or
				// reloaded since it was sent.
				@SuppressWarnings("unchecked")
				Pair<PlantRecoders,String> reply=(Pair<PlantRecoders,String>)msg.obj;
				PlantRecoders plant=reply.first;
				try{
					JSONObject jo=new JSONObject(reply.second);
				    if(jo.getInt("status")==1)
				    {
				    	JSONObject data=jo.getJSONObject("data");
			    		plant.praiseCnt=data.getString("praiseCnt");
			    		plant.commentCnt=data.getString("commentCnt");
			    		plant.is_praise=data.getInt("is_praise");
			    		
			    		// Cleared before the refill, so a second refresh after a praise or comment
			    		// does not repeat entries.
			    		plant.comments.clear();
			    		JSONArray jc=data.getJSONArray("comments");
			    		for(int i=0;i<jc.length();i++)
			    		{
			    			JSONObject o=jc.getJSONObject(i);
			    			CommentRecoders comment=new CommentRecoders();
			    			comment.comment_id=o.getString("comment_id");
			    			comment.from_user=o.getString("from_user");
			    			comment.to_user=o.getString("to_user");
			    			comment.comments=o.getString("comments");
			    			comment.created=o.getLong("created");
			    			plant.comments.add(comment);
			    		}
			    		adapter.notifyDataSetChanged();
				    }else{
				    	Log.v("PlantRecoderActivity",jo.getString("msg"));
				    }
				}catch(Exception e){
				    e.printStackTrace();
				}
			}
			else if(msg.what==2)
			{
				try{
					JSONObject jo=new JSONObject((String)msg.obj);
				    if(jo.getInt("status")==1)
				    {
				    	JSONObject data=jo.getJSONObject("data");
				    	nowBaike.name=data.getString("name");
				    	nowBaike.img=data.getString("img");
				    	nowBaike.title=data.getString("title");
				    	nowBaike.description=data.getString("description");
				    	// The entry opens only after a successful load; on failure it stays not
				    	// clickable with the default text.
				    	baike.setClickable(true);
				    	baikeText.setText(nowBaike.description);
				    }else{
				    	Log.v("PlantRecoderActivity",jo.getString("msg"));
				    }
				}catch(Exception e){
				    e.printStackTrace();
				}
			}
			else if(msg.what==20)
			{
        		showProgress("", "正在加载");
            }
            else if(msg.what==21)
            {
            	hideProgress();
            }	
		}
    };

    /**
     * Reads recoder.recordList on every call, so replacing recoder and calling
     * notifyDataSetChanged switches rows to the new list.
     */
    private class PlantRecoderAdapter extends BaseAdapter
    {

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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is made each time; it is replaced by the stored one when the row view
			// is reused.
			ViewHold1 hold=new ViewHold1();
			if(convertView==null)
			{
				convertView=LayoutInflater.from(PlantRecoderActivity.this).inflate(R.layout.view_listitem_plantrecoder, null);
				hold.date=(TextView)convertView.findViewById(R.id.date);
				hold.days=(TextView)convertView.findViewById(R.id.days);
				hold.deleThis=(TextView)convertView.findViewById(R.id.delete_this);
				hold.content=(CollapsibleTextView)convertView.findViewById(R.id.content);
				hold.gridImgs=(AllGridView)convertView.findViewById(R.id.grid_imgs);
				hold.comment=(LinearLayout)convertView.findViewById(R.id.comment);
				hold.praise=(LinearLayout)convertView.findViewById(R.id.praise);
				hold.praiseImg=(ImageView)convertView.findViewById(R.id.praiseImg);
				hold.commentCnt=(TextView)convertView.findViewById(R.id.commentCnt);
				hold.praiseCnt=(TextView)convertView.findViewById(R.id.praiseCnt);
				hold.listComment=(AllListView)convertView.findViewById(R.id.list_comment);
				hold.shuxian=convertView.findViewById(R.id.shuxian);
				convertView.setTag(hold);
			}
			else
			{
				hold=(ViewHold1)convertView.getTag();
			}
			// The divider line is hidden on the last row only: with 3 records that is position 2.
			if(position==recoder.recordList.size()-1)
				hold.shuxian.setVisibility(View.GONE);
			else 
				hold.shuxian.setVisibility(View.VISIBLE);
			PlantRecoders plant=recoder.recordList.get(position);
			hold.date.setText(MyTools.getDateToMMdd(plant.created));
			TextPaint tp =hold.days.getPaint();
			tp.setFakeBoldText(true);
			// The day number counts from the plant's started time to the record's created time.
			hold.days.setText("第"+MyTools.calculationDays(plant.created,nowPlant.started)+"天");
			hold.content.setDesc(plant.content, 0xff545454, TextView.BufferType.NORMAL);
			hold.praiseCnt.setText(plant.praiseCnt);
			hold.commentCnt.setText(plant.commentCnt);
			// One listener per bind ties the praise, comment, delete and comment-item clicks to
			// this row's record and position.
			CommentPraiseClick click=new CommentPraiseClick(plant,position);
			hold.praise.setOnClickListener(click);
			hold.comment.setOnClickListener(click);
			hold.deleThis.setOnClickListener(click);
			// A record already praised by the user shows the pressed icon and takes no further
			// praise clicks.
			if(plant.is_praise==1)
			{
				hold.praise.setClickable(false);
				hold.praiseImg.setImageResource(R.drawable.praise_icon_press);
			}
			else
			{
				hold.praise.setClickable(true);
				hold.praiseImg.setImageResource(R.drawable.praise_icon);
			}
			hold.gridImgs.setAdapter(new ImgRecoderAdapter(plant.imgs));
			// The grid keeps its image list as a tag, so the item click below reads the urls of
			// the row it belongs to.
			hold.gridImgs.setTag(plant.imgs);
			hold.gridImgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(PlantRecoderActivity.this, ImagePagerActivity.class);  
					intent.putExtra("image_urls", (ArrayList<String>)parent.getTag());  
					intent.putExtra("image_index", position);  
					startActivity(intent);  
				}
			});
			hold.listComment.setAdapter(new CommentRecoderAdapter(plant.comments));
			hold.listComment.setOnItemClickListener(click);
			return convertView;
		}
    	
    }
    /**
     * Dispatches the row clicks by view id: praise sends a request at once, comment opens the
     * input dialog, and delete asks first.
     */
    private class CommentPraiseClick implements View.OnClickListener,AdapterView.OnItemClickListener
    {
    	private PlantRecoders plant;
    	private int position;
    	CommentPraiseClick(PlantRecoders plant,int position)
    	{
    		this.plant=plant;
    		this.position=position;
    	}
    	@Override
    	public void onClick(View v) {
    		if(v.getId()==R.id.praise){
    			new SetGoodsRecordsPraiseThread(plant,position).start();   			
    		}else if(v.getId()==R.id.comment){
    			doDiaLog(plant,null,position);
    		}else if(v.getId()==R.id.delete_this){
    			new AlertDialog.Builder(PlantRecoderActivity.this)
        		  .setTitle("提示")
        		  .setMessage("确认删除该条记录？")
        		  .setPositiveButton("确定", new DialogInterface.OnClickListener() {
        		      public void onClick(DialogInterface dialog, int whichButton) {
        		    		  new DelGoodsRecordsThread(plant.user_goods_records_id).start();
        		      }
        		  })
        		  .setNegativeButton("取消", null)
        		  .show();
    		}
    	}
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int p, long id) {
    		// Users cannot reply to their own comments
    		if(!plant.comments.get(p).from_user.equals(share.getString("nickname", "")))
				doDiaLog(plant,plant.comments.get(p),position);
    	}
    }
    /**
     * Caches a row's child views in its tag, so a reused row skips the findViewById lookups.
     */
    private class ViewHold1
    {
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
    
    /**
     * Grid cells for a record's images. Each call inflates a new view, square at 20 percent of the
     * screen width, so 1080 gives 216 pixels.
     */
    private class ImgRecoderAdapter extends BaseAdapter
    {
    	private List<String> imglist;
    	ImgRecoderAdapter(List<String> imglist)
    	{
    		this.imglist=imglist;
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
			View view=LayoutInflater.from(PlantRecoderActivity.this).inflate(R.layout.view_griditem_recoder_imgs, null);
			ImageView iv=(ImageView)view.findViewById(R.id.img);
    		int width=MyTools.getScreenWidth(PlantRecoderActivity.this);
    		iv.setLayoutParams(new LinearLayout.LayoutParams((int)(width*0.2), (int)(width*0.2)));
			imageLoader.displayImage(imglist.get(position),iv,options);
			return view;
		}
    	
    }
    
    /**
     * Rows for a record's comments, built as HTML text; each call inflates a new view.
     */
    private class CommentRecoderAdapter extends BaseAdapter
    {
    	private List<CommentRecoders> commentlist;
    	CommentRecoderAdapter(List<CommentRecoders> commentlist)
    	{
    		this.commentlist=commentlist;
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
    		View view=LayoutInflater.from(PlantRecoderActivity.this).inflate(R.layout.view_listitem_plantrecoder_comment, null);
    		TextView fromuser=(TextView)view.findViewById(R.id.fromuser);
    		CommentRecoders cr=commentlist.get(position);
			// A comment with no to_user, or one addressed to its own author, shows as "from_user:
			// text"; otherwise the row shows both names joined by the reply word.
			if(cr.to_user.equals("")||cr.to_user.equals(cr.from_user))
    		{
    			Spanned text=Html.fromHtml("<font color=#000000><b>"+cr.from_user+"：</b></font>"+cr.comments);
				fromuser.setText(text);
    		}else{
    			Spanned text=Html.fromHtml("<font color=#000000><b>"+cr.from_user+"</b></font>回复<font color=#000000><b>"+cr.to_user+"：</b></font>"+cr.comments);
				fromuser.setText(text);
    		}
    		return view;
    	}
        	
    }
}
