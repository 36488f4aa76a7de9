/*
 * Builds the user's profile tab. It inflates the layout, loads the profile from the server in a
 * background task, shows message and discount badges from a per-user preferences file, and sends
 * taps to other screens or dialogs. The share dialog sends one web page link through WeChat
 * (timeline or chat), QQ zone or Weibo. After a send, a background task reports the chosen channel
 * number to the server; the target field passes that number from the dialog to the task, so it
 * must be set before the task is created. Badge flags live in the pushMsg preferences, and a
 * listener keeps the icons in step when those flags change.
 */
package com.solnorio.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorio.solnorio.BaseFragment;
import com.solnorio.solnorio.ModifyInfoActivity;
import com.solnorio.solnorio.MyApplication;
import com.solnorio.solnorio.MyFavouriteActivity;
import com.solnorio.solnorio.MyMessageActivity;
import com.solnorio.solnorio.MyMoreActivity;
import com.solnorio.solnorio.MyYouHuiActivity;
import com.solnorio.solnorio.MyYuanYouActivity;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.TuijianmaActivity;
import com.solnorio.entity.MyBody;
import com.solnorio.entity.MyMesg;
import com.solnorio.entity.UserInfo;
import com.solnorio.tools.DeleteFileUtil;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.common.Constants;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Weibo response callback so that onResponse receives share results passed through
 * handleWeiboResponse, both in onCreateView and in onNewIntent.
 */
public class Tab04 extends BaseFragment implements IWeiboHandler.Response {

	Gson gson = new Gson();
	private MyBody body;

	private Context context;
	private ImageView miv1;// 消息

	private TextView mtv4;// 我的园友
	private RelativeLayout discountLayout;// 优惠
	private LinearLayout layout1;
	private LinearLayout layout2, layout3, layout4, layout5;
	private UserInfo userinfo;
	private TextView username;
	private TextView userpoints;

	private IWXAPI api;

	private ImageView miv = null;

	private List<MyMesg> list;

	private ImageView miv2;
	private MyMesg msg;

	/**
	 * Per-user preferences holding the me_msg and discount badge flags; opened in initdata, so it
	 * is null until then.
	 */
	private SharedPreferences pushMsg;
	private ImageView dotRed;

	private AlertDialog alertDialog = null;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	private String WXAPI_ID = "YOUR_WECHAT_APP_ID";

	/**
	 * Static, so the single QQ instance made by the first initdata call is reused by every later
	 * instance of this fragment.
	 */
	private static Tencent mTencent;
	/**
	 * Used as the title for WeChat and QQ zone shares, and joined with the link as the Weibo text.
	 */
	private String title = "我在使用【哇菜】app，有机蔬菜种植神器，快来加入我们吧，寸土寸金的城市里，种出你的一亩三分地。";
	/**
	 * The link shared on every channel and placed on the clipboard by the copy button.
	 */
	private String sharecontent = "http://www.share-app.example/";
	private String QQ_ID = "YOUR_QQ_APP_ID";

	// 新浪微博
	private IWeiboShareAPI mWeiboShareAPI = null;
	private String APP_KEY = "YOUR_WEIBO_APP_KEY";
	
	private String REDIRECT_URL = "http://sns.whalecloud.com/sina2/callback";
	
	/**
	 * The last share channel tapped: 1 timeline, 2 WeChat chat, 3 QQ zone, 4 Weibo. It stays -1
	 * until a channel is chosen. SetShareAsyn takes it when the task is made.
	 */
	private int target = -1;

	/**
	 * The Weibo API is created and registered before handleWeiboResponse can use it. The
	 * activity's intent is read for a Weibo answer only when state is being restored. initfind
	 * must run before initdata and initevent, because both use the views it looks up.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.context = this.getActivity();
		final View view = LayoutInflater.from(context).inflate(
				R.layout.view_tab04, null);

		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this.getActivity(),
				APP_KEY);

		mWeiboShareAPI.registerApp();

		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(this.getActivity().getIntent(),
					this);
		}

		initfind(view);
		initdata();
		initevent();

		return view;
	}

	@Override
	protected int getPageId() {
		page_id = 32;
		return page_id;
	}

	/**
	 * Looks up every view that the other methods touch; each of these fields stays null until this
	 * runs.
	 */
	private void initfind(View view) {

		this.mtv4 = (TextView) view.findViewById(R.id.yuanyou);
		this.layout1 = (LinearLayout) view.findViewById(R.id.tuijianma);
		this.layout2 = (LinearLayout) view.findViewById(R.id.tuisong);
		this.layout3 = (LinearLayout) view.findViewById(R.id.tuijian);
		this.layout4 = (LinearLayout) view.findViewById(R.id.huancun);
		this.layout5 = (LinearLayout) view.findViewById(R.id.more);

		this.miv1 = (ImageView) view.findViewById(R.id.xiaoxi);
		this.miv2 = (ImageView) view.findViewById(R.id.xihuan);

		this.discountLayout = (RelativeLayout) view.findViewById(R.id.youhui);

		this.miv = (ImageView) view.findViewById(R.id.usericon);

		this.username = (TextView) view.findViewById(R.id.username);

		this.userpoints = (TextView) view.findViewById(R.id.dousum);

		this.dotRed = (ImageView) view.findViewById(R.id.dot_red);

	}

	/**
	 * Registers the WeChat API under its app id and creates the QQ instance only once. It builds
	 * the image options that GetMyinfoAsyn uses for the avatar, then starts that task.
	 */
	private void initdata() {

		this.api = WXAPIFactory.createWXAPI(context, WXAPI_ID);
		api.registerApp(WXAPI_ID);

		if (mTencent == null) {
			mTencent = Tencent.createInstance(QQ_ID, context);
		}

		this.options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.textpic)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();

		new GetMyinfoAsyn().execute();

		// The file name ends with the current UserID, so each user keeps separate badge flags, and
		// the listener registered below tracks only this user's file.
		pushMsg = context.getSharedPreferences("pushMsg" + MyApplication.UserID, Context.MODE_PRIVATE);

		// Sets both badges from the stored flags once; later changes arrive through onShared.
		if (pushMsg.getBoolean("me_msg", false))
			miv1.setImageResource(R.drawable.havemsg);
		else {
			miv1.setImageResource(R.drawable.nomsg);
		}

		if (pushMsg.getBoolean("discount", false)) {
			dotRed.setVisibility(View.VISIBLE);
		} else {
			dotRed.setVisibility(View.GONE);
		}
		// From here on, any change to me_msg or discount, including the clears made by the click
		// handler, updates the icons through onShared.
		pushMsg.registerOnSharedPreferenceChangeListener(onShared);

	}

	private void initevent() {

		// One listener serves all ten clickable views and chooses its action by view id.
		View.OnClickListener lis = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {

				case R.id.usericon:
					Intent modifyInfoIntent = new Intent(context,
							ModifyInfoActivity.class);
					// Request code 5 is matched in onActivityResult, which reloads the profile
					// when the result code is 198.
					startActivityForResult(modifyInfoIntent, 5);
					break;
				case R.id.xiaoxi:
					Intent messageIntent = new Intent(context,
							MyMessageActivity.class);
					startActivity(messageIntent);

					// Clearing me_msg triggers onShared, which switches the icon to nomsg while
					// the message screen opens.
					SharedPreferences.Editor editor1 = pushMsg.edit();
					editor1.putBoolean("me_msg", false);
					editor1.commit();
					break;
				case R.id.xihuan:

					Intent favouriteIntent = new Intent(context,
							MyFavouriteActivity.class);
					startActivity(favouriteIntent);

					break;
				case R.id.youhui:

					Intent discountIntent = new Intent(context,
							MyYouHuiActivity.class);
					startActivity(discountIntent);

					// Clearing discount triggers onShared, which hides the red dot.
					SharedPreferences.Editor editor2 = pushMsg.edit();
					editor2.putBoolean("discount", false);
					editor2.commit();
					break;
				case R.id.yuanyou:
					Intent gardenersIntent = new Intent(context,
							MyYuanYouActivity.class);
					startActivity(gardenersIntent);
					break;
				case R.id.tuijian:

					showShareDialog();

					break;
				case R.id.tuisong:

					showPushDialog();
					break;

				case R.id.tuijianma:

					Intent referralCodeIntent = new Intent(context,
							TuijianmaActivity.class);
					startActivity(referralCodeIntent);
					break;

				case R.id.huancun:
					// The view is made unclickable during the clear. The imageVersion key is
					// removed from the inherited share preferences, then the solnorio cache
					// directory that StorageUtils resolves is deleted.
					layout4.setClickable(false);
					SharedPreferences.Editor editor = share.edit();
					editor.remove("imageVersion");
					editor.commit();

					File file = StorageUtils.getOwnCacheDirectory(context
							.getApplicationContext(), "solnorio");
					// 删除文件
					DeleteFileUtil.delete(file.getAbsolutePath());
					Toast.makeText(context, "删除完成", Toast.LENGTH_SHORT).show();
					layout4.setClickable(true);
					break;

				case R.id.more:
					Intent moreIntent = new Intent(context, MyMoreActivity.class);
					((Activity) context).startActivityForResult(moreIntent, 5);
					break;

				default:
					break;
				}

			}
		};

		this.mtv4.setOnClickListener(lis);
		this.layout1.setOnClickListener(lis);
		this.layout2.setOnClickListener(lis);
		this.layout3.setOnClickListener(lis);
		this.layout4.setOnClickListener(lis);
		this.layout5.setOnClickListener(lis);
		miv1.setOnClickListener(lis);
		miv2.setOnClickListener(lis);
		this.discountLayout.setOnClickListener(lis);
		miv.setOnClickListener(lis);

	}

	/**
	 * Prefixes the type to the current time in milliseconds, giving for example "solnorio"
	 * followed by the millis. A null type yields only the millis.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Fetches messages and switches the icon to havemsg when status is 1 and the data array has at
	 * least one entry. No path here sets the icon back to nomsg.
	 */
	private class GetMyMesgAsyn extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			return httpApi.getMessages();
		}

		@Override
		protected void onPostExecute(String result) {

			list = new ArrayList<MyMesg>();
			if (TextUtils.isEmpty(result)) {
				return;
			} else {

				// data holds a JSON array string; only its length decides the icon.
				body = gson.fromJson(result, MyBody.class);
				if (body.status == 1) {

					JSONArray arr = new JSONArray(body.data);
					Log.d("size", arr.length() + "");
					if (arr.length() > 0) {

						
						miv1.setImageResource(R.drawable.havemsg);
					}
				} else {
					Log.d("textsize", body.msg);
				}
			}

		}
	}

	/**
	 * Loads the profile and fills in the avatar, nickname and points. A null result is ignored. A
	 * missing field or bad JSON throws JSONException, which is caught and printed, and the views
	 * keep what they showed before.
	 */
	private class GetMyinfoAsyn extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {

			return httpApi.getUserData("");
		}

		@Override
		protected void onPostExecute(String result) {

			if (result != null) {
				JSONObject jo;
				try {
					jo = new JSONObject(result);
					if (jo.getInt("status") == 1) {
						// data is itself a JSON string, so it is parsed a second time.
						JSONObject info = new JSONObject(jo.getString("data"));
						Log.d("data", jo.getString("data"));

						userinfo = new UserInfo();
						userinfo.nickname = info.getString("nickname");
						userinfo.face = info.getString("face");
						userinfo.sex = info.getInt("sex");
						userinfo.birthday = info.getLong("birthday");
						userinfo.points = info.getString("points");

						imageLoader.displayImage(userinfo.face, miv, options);
						username.setText(userinfo.nickname);
						// Appends the unit suffix to the raw points string; for example, points
						// "120" shows as "120粒".
						userpoints.setText(userinfo.points + "粒");
					} else {
						Log.d("tag", jo.getString("msg"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds a new dialog on every call. The content view is set on the window after show(), and
	 * the buttons are looked up from the window rather than from the layout passed to setView.
	 */
	protected void showShareDialog() {
		View layout = getActivity().getLayoutInflater().inflate(
				R.layout.layout_dialog_share, null);
		alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setView(layout);
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();

		Window window = alertDialog.getWindow();

		window.setContentView(R.layout.layout_dialog_share);

		final ImageView friends = (ImageView) window.findViewById(R.id.friends);
		final ImageView qqzone = (ImageView) window.findViewById(R.id.qqzone);
		final ImageView sina = (ImageView) window.findViewById(R.id.sina);
		final ImageView wei_chat = (ImageView) window
				.findViewById(R.id.wei_chat);
		Button copyUrl = (Button) window.findViewById(R.id.copyurl);
		ImageView close = (ImageView) window.findViewById(R.id.closeimg);

		View.OnClickListener lis = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The WeChat request is built on every tap, including close and copy, but only the
				// two WeChat cases send it.
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = sharecontent;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = title;

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("solnorio");
				req.message = msg;

				switch (v.getId()) {
				case R.id.friends:
					target = 1;
					// Each channel can be used once per dialog. Every call to showShareDialog builds a
					// new dialog with all the buttons enabled again.
					friends.setEnabled(false);
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					// A false return from sendReq is taken to mean WeChat is absent. The button
					// stays disabled either way, and the server is told of the share only when
					// sendReq returned true.
					if (!api.sendReq(req)) {
						Toast.makeText(context, "您未安装微信", 2000).show();
					} else {
						new SetShareAsyn().execute();
					}
					break;
				case R.id.qqzone:
					target = 3;
					// QQisinstall comes from the base class. When it is false the button stays
					// enabled and nothing is reported.
					if (QQisinstall) {
						
						qqzone.setEnabled(false);
						shareToQQzone();
						new SetShareAsyn().execute();
					} else {
						Toast.makeText(getActivity(), "您未安装QQ，请先下载安装！",
								1000).show();
					}
					break;
				case R.id.sina:
					target = 4;
					// Weibo is reported to the server right after the request is handed over,
					// before any answer reaches onResponse.
					sina.setEnabled(false);
					sendMultiMessage();
					new SetShareAsyn().execute();
					break;
				case R.id.wei_chat:
					target = 2;
					wei_chat.setEnabled(false);
					req.scene = SendMessageToWX.Req.WXSceneSession;
					if (!api.sendReq(req)) {
						Toast.makeText(context, "您未安装微信", 2000).show();
					} else {

						new SetShareAsyn().execute();
					}
					break;
				case R.id.closeimg:
					alertDialog.dismiss();
					break;
				case R.id.copyurl:

					ClipboardManager clipboard = (ClipboardManager) context
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(sharecontent);
					Toast.makeText(context, "已复制", 1000).show();
					break;

				default:
					break;
				}
			}
		};

		friends.setOnClickListener(lis);
		qqzone.setOnClickListener(lis);
		sina.setOnClickListener(lis);
		wei_chat.setOnClickListener(lis);
		close.setOnClickListener(lis);
		copyUrl.setOnClickListener(lis);
	}

	/**
	 * Packs the title, the link and a single image URL into the bundle that doShareToQzone passes
	 * to the QQ SDK.
	 */
	private void shareToQQzone() {
		final Bundle params = new Bundle();

		params.putInt("req_type", 1);
		params.putString("title", title);
		params.putString("targetUrl", sharecontent);
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls
				.add("http://images.share-app.example/share_icon.png");
		params.putStringArrayList("imageUrl", imageUrls);

		doShareToQzone(params);
	}

	/**
	 * Only logs. The outcome of a QQ zone share shows nothing to the user and does not change the
	 * server report, which has already started.
	 */
	IUiListener qZoneShareListener = new IUiListener() {
		@Override
		public void onCancel() {
			Log.d("lis", "onCancel");
		}

		@Override
		public void onError(UiError e) {
			Log.d("lis", "onError");
		}

		@Override
		public void onComplete(Object response) {
			Log.d("lis", "onComplete");
		}
	};

	/**
	 * The SDK call runs on a new thread, and getActivity() is read on that thread.
	 */
	private void doShareToQzone(final Bundle params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mTencent.shareToQzone(getActivity(), params, qZoneShareListener);
			}
		}).start();
	}

	public void onNewIntent(Intent intent) {
		// The Weibo app's answer comes to the host activity, which passes it on here.
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}

	Constants mConstants;

	/**
	 * Posts the title plus link as text, with the app icon as the image. The stored token is
	 * passed along; for a non-null activity readAccessToken always returns an object, so the null
	 * check only matters when getActivity() is null.
	 */
	private void sendMultiMessage() {

		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

		TextObject textObject = new TextObject();
		textObject.text = title + sharecontent;
		weiboMessage.textObject = textObject;

		ImageObject imageObject = new ImageObject();
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_icon);
		imageObject.setImageObject(bitmap);
		weiboMessage.mediaObject = imageObject;

		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// The transaction is the millis alone, with no type prefix as buildTransaction would add.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		AuthInfo authInfo = new AuthInfo(this.getActivity(), APP_KEY,
				REDIRECT_URL, null);
		Oauth2AccessToken accessToken = readAccessToken(getActivity());
		String token = "";
		if (accessToken != null) {
			token = accessToken.getToken();
		}
		mWeiboShareAPI.sendRequest(this.getActivity(), request, authInfo,
				token, new WeiboAuthListener() {

					@Override
					public void onWeiboException(WeiboException exception) {
					}

					@Override
					public void onComplete(Bundle bundle) {
						// On authorization the SDK's bundle is parsed and stored, so the next
						// share can pass that token.
						Oauth2AccessToken newToken = Oauth2AccessToken
								.parseAccessToken(bundle);
						writeAccessToken(getActivity(), newToken);
					}

					@Override
					public void onCancel() {
						Toast.makeText(getActivity(), "已取消", Toast.LENGTH_SHORT).show();
					}
				});

	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Error codes other than ERR_OK, ERR_CANCEL and ERR_FAIL show no message.
		switch (baseResp.errCode) {
		case WBConstants.ErrorCode.ERR_OK:
			Toast.makeText(getActivity(), "分享成功", Toast.LENGTH_LONG).show();
			break;
		case WBConstants.ErrorCode.ERR_CANCEL:
			Toast.makeText(getActivity(), "取消分享", Toast.LENGTH_LONG).show();
			break;
		case WBConstants.ErrorCode.ERR_FAIL:
			Toast.makeText(getActivity(),
					"分享失败" + "Error Message: " + baseResp.errMsg,
					Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * readAccessToken and writeAccessToken must use the same key names; expires_in holds the
	 * getExpiresTime value and is read back into setExpiresTime.
	 */
	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_IN = "expires_in";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";

	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

	/**
	 * Returns null only for a null context. Otherwise, keys that are missing fall back to the
	 * defaults given below, so a token object is always returned.
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		if (null == context) {
			return null;
		}

		Oauth2AccessToken token = new Oauth2AccessToken();
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_APPEND);
		token.setUid(pref.getString(KEY_UID, ""));
		token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
		token.setRefreshToken(pref.getString(KEY_REFRESH_TOKEN, ""));
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
		return token;
	}

	/**
	 * Does nothing for a null context or token. Otherwise it overwrites all four keys and commits
	 * synchronously.
	 */
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		if (null == context || null == token) {
			return;
		}

		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_UID, token.getUid());
		editor.putString(KEY_ACCESS_TOKEN, token.getToken());
		editor.putString(KEY_REFRESH_TOKEN, token.getRefreshToken());
		editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
		editor.commit();
	}

	/**
	 * Shadows the outer target. Each task sends the channel of its own tap; for example, tapping
	 * QQ zone (3) and then Weibo (4) quickly still reports 3, then 4.
	 */
	public class SetShareAsyn extends AsyncTask<String, String, String> {
		private int target = Tab04.this.target;

		@Override
		protected String doInBackground(String... params) {

			return httpApi.setUserShared(target);
		}

		@Override
		protected void onPostExecute(String result) {

			// A null or empty result is dropped. Both status outcomes only write a log line, so
			// the user sees no result.
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject jo = new JSONObject(result);
					
					if (jo.getInt("status") == 1) {
						Log.d("shareresult", "shareOk" + target);
					} else {
						Log.d("shareresult", "shareError");
					}

				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shows a message with an OK button that has no action; no push setting is changed here.
	 */
	protected void showPushDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage("请到手机-设置-壹柏亩 去更改");
		dialog.setPositiveButton("确认", null);
		dialog.show();
	}

	/**
	 * Kept in a field because SharedPreferences holds its listeners only weakly. Keys other than
	 * me_msg and discount are ignored.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener onShared = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {

			if (key.equals("me_msg")) {

				if (sharedPreferences.getBoolean("me_msg", false)) {
					miv1.setImageResource(R.drawable.havemsg);
				} else {
					miv1.setImageResource(R.drawable.nomsg);
				}
			} else if (key.equals("discount")) {
				if (sharedPreferences.getBoolean("discount", false)) {
					dotRed.setVisibility(View.VISIBLE);
				} else {
					dotRed.setVisibility(View.GONE);
				}
			}

		}
	};

	/**
	 * Request code 5 with result 198 reloads the profile. Every result is also passed to the QQ
	 * SDK so that a share started by shareToQzone can report to qZoneShareListener.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 5:
			if (resultCode == 198) {
				new GetMyinfoAsyn().execute();
			}
			break;
		default:
			break;
		}

		Tencent.onActivityResultData(requestCode, resultCode, data, qZoneShareListener);
		// 10104: QQ空间分享的请求码
		if (requestCode == 10104) {
			if (resultCode == Activity.RESULT_OK) {
				// The QQ SDK's login data handler is given the same share listener, so its outcome
				// is only logged.
				mTencent.handleLoginData(data, qZoneShareListener);
			}
		} else if (resultCode == Activity.RESULT_OK && data != null) {
			Uri uri = data.getData();
			if (uri != null) {
			}
		}
	}

}
