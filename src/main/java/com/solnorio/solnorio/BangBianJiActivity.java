/*
 * Question composer: the text comes from an EditText, and at most one image path is kept in
 * imgPath, chosen from the camera or the gallery through startActivityForResult and previewed in a
 * one-cell grid. Sending disables the button, shows a progress dialog and starts
 * SetQuestionThread. That thread calls one of two HttpApi.setQuestion overloads, depending on
 * whether imgPath is set, and posts the raw response string to handler. On the main thread,
 * handler hides the dialog and parses the JSON, then either finishes on status 1 or shows the
 * server message and enables the button again.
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
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorio.tools.MyTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 帮帮提问：写问题，可以配一张图片，发布成功返回200
 */
public class BangBianJiActivity extends BaseActivity {

	private EditText edit;
	private GridView grid;
	private TextView ok;
	private PicAdapter adapter;

	/** 选中的图片路径，没有图片时为null **/
	private String imgPath;
	/** 拍照时图片的保存路径 **/
	private String filepath;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bang_bian_ji);
		// These are the same caching and decoding settings as the image pager; PicAdapter uses
		// them for the local preview.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer())
				.build();
		initView();
	}

	private void initView() {
		ImageView back = (ImageView) findViewById(R.id.bianjiback);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BangBianJiActivity.this.finish();
			}
		});
		edit = (EditText) findViewById(R.id.editbianji);
		ok = (TextView) findViewById(R.id.bianjiok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whitespace-only input counts as empty, but the untrimmed text is what gets sent.
				if (edit.getText().toString().trim().equals("")) {
					Toast.makeText(BangBianJiActivity.this, "请输入您的问题", Toast.LENGTH_SHORT).show();
				} else {
					// 发布中不能再点
					ok.setClickable(false);
					// The thread is started before the dialog is shown; its response reaches
					// handler, which hides the dialog.
					new SetQuestionThread(edit.getText().toString()).start();
					showProgress("", "正在上传");
				}
			}
		});
		grid = (GridView) findViewById(R.id.gridbianji);
		adapter = new PicAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 只有一格：没有图时添加，有图时重新选择
				new AlertDialog.Builder(BangBianJiActivity.this)
						.setTitle("选择")
						.setItems(new String[] { "照相", "相册" }, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Item 0 is the camera: a file named by the current time under the
								// public DCIM/Camera folder is created first and passed as
								// EXTRA_OUTPUT, so the camera writes there, and its path stays in
								// filepath for onActivityResult.
								if (which == 0) {
									filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath()
											+ "/Camera/wacai_" + (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date()) + ".jpg";
									// getFile creates any missing parent folders and an empty file
									// before the camera is launched.
									File file = getFile(filepath);
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
									// Request code 0 marks the camera and 1 the gallery;
									// onActivityResult branches on these codes.
									startActivityForResult(intent, 0);
								} else if (which == 1) {
									// Item 1 picks from the media store's external images.
									Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									startActivityForResult(intent, 1);
								}
							}
						}).setNegativeButton("取消", null).show();
			}
		});
	}

	/**
	 * Each successful branch replaces imgPath, so a new choice overrides the previous image;
	 * cancelled results leave it unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 拍照的结果里没有路径，用拍照前记下的路径
		if (requestCode == 0 && resultCode == RESULT_OK) {
			imgPath = filepath;
			adapter.notifyDataSetChanged();
		} else if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			// Resolves the content URI to a file path through the DATA column; if the query gives
			// no cursor or no row, imgPath keeps its old value.
			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					imgPath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
				}
				// Closed whether or not a row was found.
				cursor.close();
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch views; msg.obj is the raw response string from SetQuestionThread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			hideProgress();
			try {
				// Any parse failure or missing key falls into the catch and shows the generic
				// failure message.
				JSONObject jo = new JSONObject((String) msg.obj);
				if (jo.getInt("status") == 1) {
					// 帮帮列表收到200后从第一页重新加载
					setResult(200);
					// Returns before the button is enabled again, because the activity is closing.
					finish();
					return;
				} else {
					Toast.makeText(BangBianJiActivity.this, jo.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(BangBianJiActivity.this, "发布失败，请重试", Toast.LENGTH_SHORT).show();
			}
			// Reached after a server error message or an exception, so the user can try again.
			ok.setClickable(true);
		}
	};

	/**
	 * 一格图片：没有图时显示添加图片
	 */
	private class PicAdapter extends BaseAdapter {

		/**
		 * Always a single cell, so what the grid shows depends only on imgPath.
		 */
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return imgPath;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView pic;
			if (convertView == null) {
				pic = new ImageView(BangBianJiActivity.this);
				// An 80dp square, converted to pixels for the current screen density.
				int w = MyTools.dip2px(BangBianJiActivity.this, 80);
				pic.setLayoutParams(new AbsListView.LayoutParams(w, w));
				pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
				convertView = pic;
			} else {
				pic = (ImageView) convertView;
			}
			if (imgPath == null) {
				pic.setImageResource(R.drawable.add_tupian);
			} else {
				imageLoader.displayImage("file://" + imgPath, pic, options);
			}
			return convertView;
		}
	}

	/**
	 * 有图时用带图片的接口上传
	 */
	private class SetQuestionThread extends Thread {
		private String question;

		SetQuestionThread(String question) {
			this.question = question;
		}

		@Override
		public void run() {
			// The network call runs on this worker thread; only handler touches views. imgPath is
			// read here, when the thread runs.
			String ss;
			if (imgPath == null) {
				ss = httpApi.setQuestion(question);
			} else {
				ss = httpApi.setQuestion(question, imgPath, BangBianJiActivity.this);
			}
			Log.v("setQuestion()", ss);
			// what is 0, and the handler does not read it; only obj is used.
			Message msg = handler.obtainMessage(0);
			msg.obj = ss;
			handler.sendMessage(msg);
		}
	}
}
