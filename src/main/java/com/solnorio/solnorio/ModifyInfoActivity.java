/*
 * Shows and edits the signed-in user's profile: avatar, nickname, sex, birthday and area. Each row
 * opens a picker, a dialog or a child screen. On start it fetches the area list and then the
 * profile, and GetInfoAsynTask uses that list to turn the profile's area_id into a name. Sex and
 * avatar changes are sent from here by background tasks, while nickname and area are changed in
 * child screens whose result code 200 triggers a profile reload. Any successful change sets
 * isChange, and leaving then returns result code 198 to the caller.
 */
package com.solnorio.solnorio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorio.entity.MyAddress;
import com.solnorio.entity.MyBody;
import com.solnorio.entity.UserInfo;
import com.solnorio.tools.MyTools;
import com.solnorio.utils.MyDataDialog;
import com.solnorio.utils.SelectPicPopupWindow;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名称：ModifyInfoActivity 类描述：修改个人资料页
 */
public class ModifyInfoActivity extends BaseActivity {
	/**
	 * Last profile parsed by GetInfoAsynTask; it is replaced on every reload.
	 */
	private UserInfo user;
	String addid;
	int years;
	int monthOfYears;
	int dayOfMonths;
	Calendar mCalendar;
	private LinearLayout mlay1;
	private LinearLayout mlay2;
	private LinearLayout mlay3;
	private LinearLayout mlay5;
	private LinearLayout mlay6;
	private LinearLayout mlay4;
	private ImageView miv1;
	private ImageView miv2;
	private TextView mtv1;
	private TextView mtv2;
	private TextView mtv4;
	private TextView mtv5;
	private DisplayImageOptions options;
	// 性别选择对话框
	private AlertDialog alertDialog = null;
	Context context;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	SelectPicPopupWindow menuWindow;
	/**
	 * PHOTOHRAPH, PHOTOZOOM and PHOTORESOULT are the request codes of the avatar chain: camera or
	 * gallery, then crop, then the crop result.
	 */
	public static final int NONE = 0;
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2; // 缩放
	public static final int PHOTORESOULT = 3;// 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Cache directory holding myicon.jpg, the one file shared by the camera output, the saved crop
	 * and the upload.
	 */
	private String urlPath;
	String address;
	String sex;
	String time;
	private MyAddress add;
	/**
	 * Areas filled by ChangeAddressAsyn and read by GetInfoAsynTask to name the user's area.
	 */
	private List<MyAddress> list;
	MyBody body;
	Gson gson = new Gson();
	int[] arr = { R.id.sexboy, R.id.sexgirl };
	/**
	 * Set by any successful edit here or in a child screen; it decides whether leaving reports
	 * result code 198.
	 */
	private boolean isChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_info);
		context = this;
		initView();
		initdata();
		initEvent();
	}

	@Override
	protected int getPageId() {
		// Sets the inherited page_id field as well as returning it.
		page_id = 33;
		return page_id;
	}

	private void initView() {
		mlay1 = (LinearLayout) findViewById(R.id.seticon);
		mlay2 = (LinearLayout) findViewById(R.id.setnick);
		mlay3 = (LinearLayout) findViewById(R.id.setsex);
		mlay4 = (LinearLayout) findViewById(R.id.setbir);
		mlay5 = (LinearLayout) findViewById(R.id.setlocation);
		mlay6 = (LinearLayout) findViewById(R.id.setpass);
		miv1 = (ImageView) findViewById(R.id.usericons);
		miv2 = (ImageView) findViewById(R.id.back);
		mtv1 = (TextView) findViewById(R.id.usernick);
		mtv2 = (TextView) findViewById(R.id.usersex);
		mtv5 = (TextView) findViewById(R.id.userbir);
		mtv4 = (TextView) findViewById(R.id.userlocation);

	}

	private void initdata() {
		mCalendar = Calendar.getInstance();
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.cacheInMemory(false).cacheOnDisc(false).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
		// Started before the profile task, whose onPostExecute looks up the area name in the list
		// this task fills.
		ChangeAddressAsyn taskx = new ChangeAddressAsyn();
		taskx.execute();
		GetInfoAsynTask task1 = new GetInfoAsynTask();
		task1.execute();
		urlPath = StorageUtils.getOwnCacheDirectory(ModifyInfoActivity.this.getApplicationContext(), "solnorio/compress")
				.getAbsolutePath();
	}

	private void initEvent() {
		View.OnClickListener lis = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.back: {
					// Result code 198 tells the caller the profile changed; without an edit,
					// finish() runs with no result set.
					if (isChange){
						setResult(198);
					}
					finish();
					break;
				}
				case R.id.seticon: {
					changeIcon();
					break;
				}
				case R.id.setnick: {
					Intent i1 = new Intent(context, ChangeNickActivity.class);
					// The shown nickname: the profile may not have loaded yet.
					i1.putExtra("nick", mtv1.getText().toString());
					// Request code 5: a result code of 200 makes onActivityResult reload the
					// profile.
					startActivityForResult(i1, 5);
					break;
				}

				case R.id.setsex: {
					doSexDialog();
					break;
				}
				case R.id.setbir: {
					doDialog(mtv5);
					break;
				}

				case R.id.setlocation: {
					Intent intent = new Intent(context, ChangeAddressActivity.class);
					// Request code 6 is handled like the nickname screen: a result of 200 reloads
					// the profile.
					startActivityForResult(intent, 6);
					break;
				}
				case R.id.setpass: {
					// Started without a request code, so a password change never sets isChange.
					Intent i = new Intent(context, ChangePassWordActivity.class);
					startActivity(i);
					break;
				}

				}
			}
		};
		mlay1.setOnClickListener(lis);
		mlay2.setOnClickListener(lis);
		mlay3.setOnClickListener(lis);
		mlay4.setOnClickListener(lis);
		mlay5.setOnClickListener(lis);
		mlay6.setOnClickListener(lis);
		miv2.setOnClickListener(lis);
	}

	protected void doSexDialog() {
		View layout = ((Activity) context).getLayoutInflater().inflate(
				R.layout.layout_dialog_sex, null);
		alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setView(layout);
		// setCancelable(false) keeps the back key from closing the dialog, so only the three rows
		// below dismiss it.
		alertDialog.setCancelable(false);
		alertDialog.show();

		Window window = alertDialog.getWindow();
		// Replaces the window content with a fresh copy of the same layout after show(). The rows
		// are therefore looked up through the window, so the listeners attach to the views
		// actually on screen.
		window.setContentView(R.layout.layout_dialog_sex);
		LinearLayout lay1 = (LinearLayout) window.findViewById(R.id.sexboy);
		LinearLayout lay2 = (LinearLayout) window.findViewById(R.id.sexgirl);
		LinearLayout lay3 = (LinearLayout) window.findViewById(R.id.sexquxiao);
		View.OnClickListener lis = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.sexboy: {
					// Sex codes sent to the server are 1 for the first row and 2 for the second;
					// GetInfoAsynTask shows 1 as 男 and 2 as 女.
					sex = "1";
					// The task reads the shared sex field in the background, so the field must be
					// assigned before execute().
					SetSexTask task1 = new SetSexTask();
					task1.execute();
					alertDialog.dismiss();
					break;
				}
				case R.id.sexgirl: {
					sex = "2";
					SetSexTask task2 = new SetSexTask();
					task2.execute();
					alertDialog.dismiss();
					break;
				}

				case R.id.sexquxiao: {
					alertDialog.dismiss();
					break;
				}
				}

			}
		};
		lay1.setOnClickListener(lis);
		lay2.setOnClickListener(lis);
		lay3.setOnClickListener(lis);

	}
	
	@Override
	public void onBackPressed() {
		if (isChange){
			setResult(198);
		}
		finish();
	}

	protected void doDialog(final TextView ed) {
		// The picker opens on the date mCalendar held when initdata ran, not on the stored
		// birthday.
		int year = mCalendar.get(Calendar.YEAR);
		int monthOfYear = mCalendar.get(Calendar.MONTH);
		int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
		long time = MyTools.getnowtime();
		MyDataDialog dia = new MyDataDialog(ed);
		dia.init(year, monthOfYear, dayOfMonth, time);
		dia.show();
	}

	// 修改头像
	protected void changeIcon() {
		menuWindow = new SelectPicPopupWindow(context, itemsOnClick);
		menuWindow.showAtLocation(miv1, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	// 为弹出窗口实现监听类
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			// The popup closes before either choice starts its activity.
			menuWindow.dismiss();
			switch (v.getId()) {
			// 拍照
			case R.id.takePhotoBtn:
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the full photo to myicon.jpg, so onActivityResult crops that
				// file instead of reading the result intent.
				intent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(urlPath + "/myicon.jpg")));
				startActivityForResult(intent, PHOTOHRAPH);
				break;
			// 相册选择图片
			case R.id.pickPhotoBtn:
				// A gallery pick returns a content Uri in the result data, and that Uri is passed
				// straight to the crop step.
				Intent intent1 = new Intent(Intent.ACTION_PICK, null);
				intent1.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						IMAGE_UNSPECIFIED);
				startActivityForResult(intent1, PHOTOZOOM);
				break;

			default:
				break;
			}
		}
	};

	public void startPhotoZoom(Uri uri) {
		// Asks the crop screen for a square 1:1 region scaled to 100 by 100 pixels. Because
		// return-data is true, the crop comes back inline as the "data" extra.
		Intent intent1 = new Intent("com.android.camera.action.CROP");
		intent1.setDataAndType(uri, "image/*");

		// 设置裁剪
		intent1.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent1.putExtra("aspectX", 1);
		intent1.putExtra("aspectY", 1);

		// outputX,outputY 是剪切的图片的宽高
		intent1.putExtra("outputX", 100);
		intent1.putExtra("outputY", 100);
		intent1.putExtra("return-data", true);

		startActivityForResult(intent1, PHOTORESOULT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED is 0, so a canceled camera, gallery, crop or child screen stops here.
		if (resultCode == NONE) {
			return;
		}

		// 拍照
		if (requestCode == PHOTOHRAPH) {
			// 拍照结果保存在缓存目录下
			File picture = new File(urlPath + "/myicon.jpg");
			// The camera result carries no image, so the crop source is the file the camera was
			// told to write.
			startPhotoZoom(Uri.fromFile(picture));
		}

		if (requestCode == PHOTOZOOM && data != null) {
			startPhotoZoom(data.getData());
		}

		if (requestCode == PHOTORESOULT && data != null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				Bitmap photo = extras.getParcelable("data");

				FileOutputStream fos;
				try {
					// Overwrites myicon.jpg with the 100 by 100 crop at JPEG quality 100. The
					// upload starts only if the write succeeds, because any exception skips it.
					fos = new FileOutputStream(urlPath + "/myicon.jpg");
					photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
					fos.close();
					SetFaceTask task = new SetFaceTask();
					task.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (photo != null && !photo.isRecycled()) {
				}
			}
		}
		// Request codes 5 and 6 are the nickname and area screens; a result of 200 marks a change
		// and refetches the profile so the texts update.
		if (requestCode == 5 && resultCode == 200) {
			isChange = true;
			GetInfoAsynTask task = new GetInfoAsynTask();
			task.execute();
		}
		if (requestCode == 6 && resultCode == 200) {
			isChange = true;
			GetInfoAsynTask task = new GetInfoAsynTask();
			task.execute();
		}
	}

	private class ChangeAddressAsyn extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// The raw response string is returned here and parsed on the UI thread in
			// onPostExecute.
			return httpApi.getAreas("");
		}

		@Override
		protected void onPostExecute(String result) {
			// Creates a fresh empty list on each run. An empty response or a status other than 1
			// leaves it empty, so no area name is shown.
			list = new ArrayList<MyAddress>();
			if (result != null && !result.equals("")) {

				body = gson.fromJson(result, MyBody.class);
				if (body.status == 1) {

					JSONArray data = new JSONArray(body.data);

					for (int i = 0; i < data.length(); i++) {
						add = new MyAddress();
						JSONObject o;
						// An entry missing id, name or charter throws and is skipped, while the
						// remaining entries are still added.
						try {
							o = data.getJSONObject(i);
							add.id = o.getString("id");
							add.name = o.getString("name");
							add.charter = o.getString("charter");
							list.add(add);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	private class GetInfoAsynTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			return httpApi.getUserData("");

		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null && !result.equals("")) {
				JSONObject ob;
				try {
					ob = new JSONObject(result);
					if (ob.getInt("status") == 1) {
						Gson gson = new Gson();
						user = gson.fromJson(ob.getString("data"), UserInfo.class);
						// An empty face string leaves the current avatar image as it is.
						if (!user.face.equals("")) {
							imageLoader.displayImage(
									user.face, miv1, options);
						}
						mtv1.setText(user.nickname);
						// Sex values other than 1 or 2 leave the sex text unchanged.
						switch (user.sex) {
						case 1:
							mtv2.setText("男");
							break;
						case 2:
							mtv2.setText("女");
							break;
						}
						// birthday is in seconds and the formatter takes milliseconds, so 86400
						// becomes 86400000, one day after the epoch.
						mtv5.setText(MyTools.getDateToString(user.birthday * 1000L));
						// A linear scan of the area list. With no match the location text keeps
						// its old value, and with duplicate ids the last match wins.
						for (int i = 0; i < list.size(); i++) {
							if (user.area_id.equals(list.get(i).id)) {
								mtv4.setText(list.get(i).name);
							}
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class SetSexTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			return httpApi.setUserSex(sex);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null && !result.equals("")) {
				body = gson.fromJson(result, MyBody.class);
				// Status 1 means the server accepted the change, and the label is updated here
				// without refetching the profile.
				if (body.status == 1) {
					isChange = true;
					if (sex == "1") {
						mtv2.setText("男");
					} else if (sex == "2") {
						mtv2.setText("女");
					}
				} else {
					Toast.makeText(context, "设置失败", 1000).show();
				}
			}
		}
	}

	private class SetFaceTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// Uploads the saved crop, passing the activity as the second argument.
			return httpApi.setUserIcon(urlPath + "/myicon.jpg",
					ModifyInfoActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null && !result.equals("")) {
				body = gson.fromJson(result, MyBody.class);
				if (body.status == 1) {
					// A drawable fills the view while the loader reads the new local file.
					miv1.setImageResource(R.drawable.textpic);
					imageLoader.displayImage(
							"file://" + urlPath + "/myicon.jpg", miv1,
							options);
					isChange = true;
				} else {
					Toast.makeText(context, "设置失败", 1000).show();
				}
			}
		}
	}
}
