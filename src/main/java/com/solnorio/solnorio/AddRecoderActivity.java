/*
 * Lets the user write a note and attach up to nine pictures from the camera or the gallery, then
 * uploads them as a record for the goods id passed in the intent. The grid adapter draws straight
 * from imgList: each picture path gets a cell with a delete icon, and while there are fewer than
 * nine pictures a last cell opens the camera-or-gallery chooser. onActivityResult appends the
 * chosen path and refreshes the grid. Uploading runs on SetGoodsRecordsThread in two steps: create
 * the text record, then send every picture under the returned record id. Success returns result
 * code 200 and closes the page; any failure goes through uploadFailed.
 */
package com.solnorio.solnorio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorio.tools.MyTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class AddRecoderActivity extends BaseActivity{
	private GridView gv;
	private TextView finish;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private MyGridAdapter adapter;
	private EditText edit; 
	/**
	 * Picture paths in the order they were added. It is the adapter's data, and the whole list is
	 * sent by upGoodsRecordsImg.
	 */
	private ArrayList<String> imgList = new ArrayList<String>();
	private String user_goods_id;
	/**
	 * Set once the text record is created and kept after a failed picture upload, so
	 * SetGoodsRecordsThread can tell a retry apart.
	 */
	private String user_goods_records_id;
	/**
	 * Target path of the pending camera shot, set before the camera is started and read back in
	 * onActivityResult.
	 */
	private String filepath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_recoder);

		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)						
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new SimpleBitmapDisplayer())
		.build();
				
		user_goods_id = getIntent().getStringExtra("user_goods_id"); 
		
		initView();
	}
	private void initView() {
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no text and no pictures there is nothing to lose, so the page closes
				// without asking; otherwise the user must confirm leaving.
				if(edit.getText().toString().equals("") && imgList.size()==0){
					finish();
				}else{
					new AlertDialog.Builder(AddRecoderActivity.this).setTitle("提示")//设置对话框标题
			
				     .setMessage("确认退出添加记录？")//设置显示的内容
			
				     .setPositiveButton("确定",new DialogInterface.OnClickListener() {//添加确定按钮
			
				         @Override
			
				         public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
				        	 finish();
			
				         }
			
				     }).setNegativeButton("取消",null).show();//添加返回按钮
				}
			}
		});
		
		edit = (EditText) findViewById(R.id.edit);
		finish = (TextView) findViewById(R.id.finish);
		finish.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty note with no pictures is ignored, so no empty record is ever sent.
				if(edit.getText().toString().equals("") && imgList.size()==0){
					
				}else{
					// The network calls run off the main thread. The progress shown here is hidden
					// by upGoodsRecordsImg or uploadFailed.
					new SetGoodsRecordsThread().start();
					showProgress("", "正在上传");
				}
			}
		});
		gv = (GridView) findViewById(R.id.grid);
		int width = MyTools.getScreenWidth(this);
		// The grid is 50dp narrower than the screen. Its cells, sized in getView, are a third of
		// the screen minus 100dp.
		width = width-MyTools.dip2px(this, 50);		
		gv.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		adapter = new MyGridAdapter();
		gv.setAdapter(adapter);
	}
	@Override
	protected int getPageId() {
		// Stores the id in page_id from BaseActivity as well as returning it.
		page_id = 11;
		return page_id;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera result carries no path when EXTRA_OUTPUT is set, so the path saved in filepath
		// before launch is used instead.
		if(requestCode==0 && resultCode==RESULT_OK){
			imgList.add(filepath);
			adapter.notifyDataSetChanged();
		}else if(requestCode==1 && resultCode==RESULT_OK && data!=null){
	        Uri selectedImage = data.getData();  
	        // Reads the file-system path of the picked image from the media store's DATA column,
	        // so both sources leave a plain path in imgList.
	        String[] filePathColumn = { MediaStore.Images.Media.DATA };  
	        Cursor cursor = getContentResolver().query(selectedImage,  
	                filePathColumn, null, null, null);  
	        cursor.moveToFirst();  
	        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);  
	        String picturePath = cursor.getString(columnIndex);  
	        cursor.close();
	        imgList.add(picturePath);
	        adapter.notifyDataSetChanged();
		}
	}
	private class MyGridAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			int count = 0;
			if(imgList.size()!=9){
				count = imgList.size()+1;
			}else{
				count = 9;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return imgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHold holder = new ViewHold();
			if(convertView==null){
				convertView = LayoutInflater.from(AddRecoderActivity.this).inflate(R.layout.view_griditem_addrecoder, null);
				holder.pic = (ImageView) convertView.findViewById(R.id.img);
				holder.delete = (ImageView) convertView.findViewById(R.id.delete);
				holder.re = (RelativeLayout) convertView.findViewById(R.id.re);
				convertView.setTag(holder);
			}else{
				holder = (ViewHold) convertView.getTag();
			}
			// Cell side is 0.33 of the screen width minus 100dp. If the screen is 1080 and 100dp
			// comes to 300, the side is (int)(780*0.33) = 257, and the picture is 257 minus 10dp.
			int width = MyTools.getScreenWidth(AddRecoderActivity.this);
			width = width - MyTools.dip2px(AddRecoderActivity.this, 100);			
			holder.re.setLayoutParams(new RelativeLayout.LayoutParams((int)(width*0.33), (int)(width*0.33)));
			
			// The picture is 10dp smaller than its cell and anchored bottom-left. This leaves the
			// top-right corner free for the delete icon.
			int wpic = (int)(width*0.33) - MyTools.dip2px(AddRecoderActivity.this, 10);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(wpic, wpic);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			holder.pic.setLayoutParams(rlp);
			
			int wdel = MyTools.dip2px(AddRecoderActivity.this, 20);
			RelativeLayout.LayoutParams rlpdel = new RelativeLayout.LayoutParams(wdel, wdel);
			rlpdel.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rlpdel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.delete.setLayoutParams(rlpdel);
			
			// The cell just past the last picture is the add button. It only exists while fewer
			// than nine pictures are held.
			if(position==imgList.size()){
				holder.delete.setVisibility(View.GONE);
				imageLoader.displayImage("drawable://2130837506", holder.pic, options);
				
				holder.pic.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(AddRecoderActivity.this)
						.setTitle("选择")
						.setItems(new String[] { "照相", "相册" }, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which==0){
									// The name carries the time to the second, so shots taken in
									// different seconds get distinct files in DCIM/Camera.
									filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath()+"/Camera/wacai_"+(new SimpleDateFormat("yyyyMMddHHmmss") ).format(new Date())+".jpg";
									File file = getFile(filepath);
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(file));
									
									startActivityForResult(intent, 0);
								}else if(which==1){
									Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);						
									startActivityForResult(intent, 1);
								}
								
							}
						}
						).setNegativeButton("取消", null)
						.show();
							
					}
				});
			}else{
				holder.delete.setVisibility(View.VISIBLE);
				// The index is stored on the view and read back on click, because recycled cells
				// are rebound to other positions.
				holder.delete.setTag(position);
				holder.delete.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Unboxing to int makes the next call remove(int index) rather than
						// remove(Object).
						int position = (Integer) v.getTag();
						imgList.remove(position);
						adapter.notifyDataSetChanged();
					}
				});
				imageLoader.displayImage("file://"+imgList.get(position), holder.pic, options);
				
				// Clears the chooser listener a recycled add-button cell may still carry, so
				// tapping a picture does nothing.
				holder.pic.setOnClickListener(null);
			}
			
			
			return convertView;
		}

	}
	private class ViewHold{
		ImageView pic;
		ImageView delete;
		RelativeLayout re;
		
	}
	private class SetGoodsRecordsThread extends Thread{
		
		@Override
		public void run() {
			// Step one creates the text record. Its returned id is required before any picture can
			// be attached in upGoodsRecordsImg. A record created by an earlier try, whose pictures
			// failed, is not created again: the retry only uploads the pictures.
			if(user_goods_records_id!=null){
				upGoodsRecordsImg();
				return;
			}
			// Creates the text record first. Its response must have status 1 and a
			// userGoodsRecordsID before pictures can be sent.
			String result = httpApi.setGoodsRecords(user_goods_id, edit.getText().toString());
			Log.v("SetGoodsRecords", result);
			try {
				JSONObject root = new JSONObject(result);
				// Only status 1 continues to the picture upload; any other status is shown and
				// ends the upload.
				if(root.getInt("status")==1){
					JSONObject data = root.getJSONObject("data");
					// Kept in the field so a later retry skips creating the record again.
					user_goods_records_id = data.getString("userGoodsRecordsID");
					upGoodsRecordsImg();
				}else{
					Log.v("AddRecoderActivity", root.getString("msg"));
					uploadFailed(root.getString("msg"));
				}
			
			} catch (Exception e) {
				e.printStackTrace();
				uploadFailed("上传失败，请重试");
			}
		}

	}
	/**
	 * Runs on the upload thread after the record id is known.
	 */
	private void upGoodsRecordsImg(){
		// Without pictures the text record alone completes the upload.
		if(imgList.size()==0){
			hideProgress();
			setResult(200);
			finish();
			return;
		}
		// Sends every path in imgList in one call under the record id.
		String result = httpApi.upGoodsRecordsImg(user_goods_records_id, imgList, this);
		Log.v("upGoodsRecordsImg", result);
		hideProgress();
		try {
			JSONObject root = new JSONObject(result);
			if(root.getInt("status")==1){				
				// Result code 200 tells the calling page that a record was added.
				setResult(200);
				finish();					
			}else{
				Log.v("AddRecoderActivity", root.getString("msg"));
				uploadFailed(root.getString("msg"));
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			uploadFailed("上传失败，请重试");
		}
	}
	/**
	 * Ends a failed upload from its thread: hides the progress and tells the user, who can try
	 * again from the same page.
	 */
	private void uploadFailed(final String msg){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				hideProgress();
				Toast.makeText(AddRecoderActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
