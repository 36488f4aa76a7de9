/*
 * Lets the user publish a note about one harvested goods item and share a link to it on WeChat
 * timeline, WeChat friend chat, Qzone or Weibo. onCreate reads the item and its list position from
 * the launching intent, registers each sharing SDK, and then wires the publish button and the four
 * platform icons. Each platform click sends the share through its SDK and starts a SetShareAsyn
 * task that reports a platform code to the server through httpApi; the code passes through the
 * target field, which each task copies when it is made. Publishing runs on a plain thread. When
 * the server answers with status 1, it returns the position to the caller and closes the screen.
 */
package com.solnorio.solnorio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solnorio.entity.GoodsHarvest;
import com.solnorio.tools.MyTools;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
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

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWeiboHandler.Response so that handleWeiboResponse, called from onCreate and
 * onNewIntent, can deliver Weibo share results to onResponse.
 */
public class ShareHarvestActivity extends BaseActivity implements
		IWeiboHandler.Response {
	/**
	 * Set to this in onCreate, and used for toasts and for creating the WeChat API.
	 */
	Context context;
	/** 微信分享 **/
	private IWXAPI api;
	private String WXAPI_ID = "YOUR_WECHAT_APP_ID";// 微信APPID
	/**
	 * Base of every shared link; goodid is appended directly, so an item ID of 42 gives the base
	 * followed by "42".
	 */
	private String sharecontent = "http://www.harvest-share.example/page/grows/id/";// 分享地址
	private String title = "【哇菜】最近我收获了一群萌萌哒小鲜菜，快来帮我点击浇点水吧！戳啊戳啊~么么哒~~~~";
	/** QQ分享 **/
	Constants mConstants;
	private String QQ_ID = "YOUR_QQ_APP_ID";// QQAPPID
	/**
	 * Static, so one instance is shared across instances of this screen and is created only when
	 * it is still null.
	 */
	private static Tencent mTencent;

	/** 微博分享 **/
	private IWeiboShareAPI mWeiboShareAPI = null;
	private String APP_KEY = "YOUR_WEIBO_APP_KEY";// 微博APPKEY
	/**
	 * Set once in onCreate from the SDK's install check, and read only by sendMessage.
	 */
	private boolean isInstalledWeibo = false;
	private String REDIRECT_URL = "http://sns.whalecloud.com/sina2/callback";

	private ImageView friends, qqzone, sina, wei_chat;
	
	private EditText edit;
	private ImageView publish;
	private LinearLayout platform;
	
	private GoodsHarvest harvest;
	private String goodid;
	private int position;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_harvest);
		context = this;
		
		// Defaults to 0 when the caller passed no position; it is sent back unchanged as the
		// "publish" extra.
		position = getIntent().getIntExtra("position", 0);
		harvest = (GoodsHarvest) getIntent().getSerializableExtra("harvest");
		// finish() only schedules closing, so the rest of onCreate still runs and goodid stays
		// null.
		if (harvest == null) {
			finish();
		} else {
			goodid = harvest.user_goods_id;
		}
		/** 微信注册 **/
		api = WXAPIFactory.createWXAPI(context, WXAPI_ID);
		// Registration must happen before any sendReq call on this API.
		api.registerApp(WXAPI_ID);
		/** QQ分享注册 **/
		if (mTencent == null) {
			mTencent = Tencent.createInstance(QQ_ID, this);
		}
		/** 微博分享注册 **/
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, APP_KEY);
		mWeiboShareAPI.registerApp(); // 将应用注册到微博客户端
		isInstalledWeibo = mWeiboShareAPI.isWeiboAppInstalled();// 判断微博客户端是否安装
		// When the activity is recreated from saved state, a Weibo response carried in the current
		// intent is handled here, because onNewIntent is not called for it.
		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
		}

		initView();
		initEvent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			// Any exception from parsing the Weibo response is caught and shown as a retry toast
			// rather than crashing the screen.
			mWeiboShareAPI.handleWeiboResponse(intent, this);
		} catch (Exception e) {
			Toast.makeText(context, "分享失败，请重试！", 1000).show();
		}
	}

	private void initView() {
		LinearLayout cancel = (LinearLayout) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		edit = (EditText) findViewById(R.id.edit);
		publish = (ImageView) findViewById(R.id.publish);
		platform = (LinearLayout) findViewById(R.id.share_platform);
		
		// Sizes are fractions of the screen. For example, on 1080x1920 the edit box is 950x364
		// with margins of 134 and 38, the publish button is 950x134, and the platform row gets a
		// top margin of 384.
		int width = MyTools.getScreenWidth(this);
		int height = MyTools.getScreenHeight(this);
		LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams((int)(width * 0.88), (int)(height * .19));
		editParams.topMargin = (int) (height * 0.07);
		editParams.bottomMargin = (int) (height * 0.02);
		edit.setLayoutParams(editParams);
		
		LinearLayout.LayoutParams publishParams = new LinearLayout.LayoutParams((int)(width * .88), (int) (height * .07));
		publish.setLayoutParams(publishParams);
		
		LinearLayout.LayoutParams platformParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		platformParams.topMargin = (int) (height * .20);
		platform.setLayoutParams(platformParams);
		
		
		publish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Made unclickable until SetGoodsShareThread restores it on the UI thread, so
				// repeated taps cannot start several uploads at once.
				publish.setClickable(false);
				new SetGoodsShareThread().start();
			}
		});
	}

	private void initEvent() {
		friends = (ImageView) findViewById(R.id.friends);
		qqzone = (ImageView) findViewById(R.id.qqzone);
		sina = (ImageView) findViewById(R.id.sina);
		wei_chat = (ImageView) findViewById(R.id.wei_chat);
		// One listener serves all four icons. It first builds a WeChat webpage request for
		// sharecontent + goodid with the shared title, then switches on the clicked view's ID.
		View.OnClickListener lis = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = sharecontent + goodid;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = title;
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The transaction becomes "solnorio" followed by the current time in milliseconds,
				// giving each request a distinct tag.
				req.transaction = buildTransaction("solnorio");
				req.message = msg;
				switch (v.getId()) {
				case R.id.friends:// 分享到微信朋友圈
					// target must be assigned before the SetShareAsyn below is constructed,
					// because the task copies the value in its field initializer.
					target = 1;
					// The icon is disabled so that a second tap cannot send a second share from
					// it.
					friends.setEnabled(false);
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					// sendReq returning false is treated as WeChat missing. The server report task
					// runs only when the request was handed off.
					if (!api.sendReq(req)) {
						Toast.makeText(context, "您未安装微信", 2000).show();
					} else {
						SetShareAsyn task = new SetShareAsyn();
						task.execute();
					}
					break;
				case R.id.wei_chat:// 分享给微信好友
					target = 2;
					wei_chat.setEnabled(false);
					req.scene = SendMessageToWX.Req.WXSceneSession;
					if (!api.sendReq(req)) {
						Toast.makeText(context, "您未安装微信", 2000).show();
					} else {
						SetShareAsyn task = new SetShareAsyn();
						task.execute();
					}
					break;
				case R.id.qqzone:
					target = 3;
					// Only when QQisinstall is true does this branch disable the icon, start the
					// Qzone share and report it; otherwise it only shows a toast.
					if (QQisinstall) {// QQ是否安装
						qqzone.setEnabled(false);
						shareToQQzone();
						SetShareAsyn task = new SetShareAsyn();
						task.execute();
					} else {
						Toast.makeText(getApplicationContext(), "您未安装QQ，请先下载安装！",
								1000).show();
					}
					break;
				case R.id.sina:
					target = 4;
					// Weibo has no install check here, and the report task starts right after the
					// request is sent, whatever the result of the share.
					sina.setEnabled(false);
					sendMultiMessage();
					SetShareAsyn task = new SetShareAsyn();
					task.execute();
					break;
				}
			}
		};
		friends.setOnClickListener(lis);
		qqzone.setOnClickListener(lis);
		sina.setOnClickListener(lis);
		wei_chat.setOnClickListener(lis);
	}

	/**
	 * Picks the single-message path when the Weibo client was detected in onCreate, and the
	 * multi-message path otherwise.
	 */
	private void sendMessage() {
		if (isInstalledWeibo) {
			sendSingleMessage();
		} else if (!isInstalledWeibo) {
			sendMultiMessage();
		} else {
			Toast.makeText(
					this,
					"微博客户端不支持 SDK 分享或微博客户端未安装或微博客户端是非官方版本。",
					Toast.LENGTH_SHORT).show();
		}
	}

	// 分享文本和图片数据
	private void sendMultiMessage() {
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		TextObject textObject = new TextObject();
		// The post text is the title with the item link appended directly, followed by the app
		// icon as the image.
		textObject.text = title + sharecontent + goodid;
		weiboMessage.textObject = textObject;
		ImageObject imageObject = new ImageObject();
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_icon);
		imageObject.setImageObject(bmp);
		weiboMessage.mediaObject = imageObject;
		// 发送给微博对象
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		AuthInfo authInfo = new AuthInfo(this, APP_KEY, REDIRECT_URL, null);
		// readAccessToken returns a token object for any non-null context, so token holds the
		// stored value, or the default for a missing key.
		Oauth2AccessToken accessToken = readAccessToken(getApplicationContext());
		String token = "";
		if (accessToken != null) {
			token = accessToken.getToken();
		}
		// When authorization completes, the new token is parsed from the bundle and saved, so the
		// next share can read it back. Errors are ignored, and a cancel shows a toast.
		mWeiboShareAPI.sendRequest(this, request, authInfo, token,
				new WeiboAuthListener() {

					@Override
					public void onWeiboException(WeiboException arg0) {
					}

					@Override
					public void onComplete(Bundle bundle) {
						Oauth2AccessToken newToken = Oauth2AccessToken
								.parseAccessToken(bundle);
						writeAccessToken(getApplicationContext(), newToken);
					}

					@Override
					public void onCancel() {
						Toast.makeText(getApplicationContext(), "已取消", Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	// 分享图片数据
	private void sendSingleMessage() {
		WeiboMessage weiboMessage = new WeiboMessage();
		TextObject textObject = new TextObject();
		textObject.text = "dfa";
		weiboMessage.mediaObject = textObject;
		ImageObject imageObject = new ImageObject();
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_icon);
		imageObject.setImageObject(bmp);
		weiboMessage.mediaObject = imageObject;
		// 初始化从第三方到微博的消息请求
		SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
		// Current milliseconds serve as the request's transaction tag.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.message = weiboMessage;
		mWeiboShareAPI.sendRequest(this, request);
	}

	/**
	 * Returns the type followed by the current milliseconds, or the milliseconds alone when type
	 * is null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * QQ分享部分
	 */
	// 分享回调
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

	private void shareToQQzone() {
		final Bundle params = new Bundle();
		// The bundle carries request type 1, the shared title, the item link as target URL, and a
		// one-element image URL list.
		params.putInt("req_type", 1);
		params.putString("title", title);
		params.putString("targetUrl", sharecontent
				+ goodid);
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls
				.add("http://images.harvest-share.example/share_icon.png");
		params.putStringArrayList("imageUrl", imageUrls);
		doShareToQzone(params);
	}

	private void doShareToQzone(final Bundle params) {
		// The SDK call runs on a new background thread with this activity as its host, so the
		// click handler returns at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mTencent
						.shareToQzone(ShareHarvestActivity.this, params,
								qZoneShareListener);
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTencent != null) {
			// Releases the SDK's resources, but mTencent is kept, so a later onCreate finds it
			// non-null and does not create it again.
			mTencent.releaseResource();
		}
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Only OK, cancel and fail codes produce a toast; any other code is silently ignored.
		switch (baseResp.errCode) {
		case WBConstants.ErrorCode.ERR_OK:
			Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
			break;
		case WBConstants.ErrorCode.ERR_CANCEL:
			Toast.makeText(this, "取消分享", Toast.LENGTH_LONG).show();
			break;
		case WBConstants.ErrorCode.ERR_FAIL:
			Toast.makeText(this,
					"分享失败" + "Error Message: " + baseResp.errMsg,
					Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * The file name and keys are shared by readAccessToken and writeAccessToken, so both must keep
	 * the same values.
	 */
	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_IN = "expires_in";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";

	/**
	 * 从 SharedPreferences 中读取 Token 信息。
	 * 
	 * @param context
	 *            应用程序上下文环境
	 * 
	 * @return 返回 Token 对象
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		if (null == context) {
			return null;
		}

		// Missing keys fall back to empty strings and to 0 for the expiry time.
		Oauth2AccessToken token = new Oauth2AccessToken();
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_APPEND);
		token.setUid(pref.getString(KEY_UID, ""));
		token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
		token.setRefreshToken(pref.getString(KEY_REFRESH_TOKEN, ""));
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));

		return token;
	}

	/**
	 * 保存 Token 对象到 SharedPreferences。
	 * 
	 * @param context
	 *            应用程序上下文环境
	 * @param token
	 *            Token 对象
	 */
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		// A null context or token makes the write a no-op, so nothing stored is overwritten.
		if (null == context || null == token) {
			return;
		}

		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_UID, token.getUid());
		editor.putString(KEY_ACCESS_TOKEN, token.getToken());
		editor.putString(KEY_REFRESH_TOKEN, token.getRefreshToken());
		editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
		// commit writes synchronously before returning.
		editor.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is first forwarded to the QQ SDK so it can dispatch to qZoneShareListener.
		Tencent.onActivityResultData(requestCode, resultCode, data,
				qZoneShareListener);
		// For request code 10104 with RESULT_OK, the returned data is also handed to
		// handleLoginData with the same listener.
		if (requestCode == 10104) {
			if (resultCode == RESULT_OK) {
				mTencent.handleLoginData(data, qZoneShareListener);
			}
		} else {
			if (resultCode == RESULT_OK && null != data && data.getData() != null) {
				data.getData();
			}
		}
	}
	
	private class SetGoodsShareThread extends Thread {

		@Override
		public void run() {
			// Runs off the main thread. The server call gets the item's ID and the text typed into
			// the edit box.
			String ss = httpApi.setGoodsShare(harvest.user_goods_id, edit.getText().toString());
			Log.v("SetGoodsShareThread", ss);
			// Views belong to the main thread: re-enabling publish from this thread throws.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					publish.setClickable(true);
				}
			});

			// Status 1 sets result code 202 with the position under "publish" and closes the
			// screen. Any other status logs the server's msg, and any exception, including
			// unparsable JSON, is only printed.
			try {
				JSONObject jo = new JSONObject(ss);
				if (jo.getInt("status") == 1) {
					Intent intent = new Intent();
					intent.putExtra("publish", position);
					setResult(202, intent);
					finish();
				} else {
					Log.v("ShareHarvestActivity", jo.getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Platform code reported by SetShareAsyn: 1 WeChat timeline, 2 WeChat friend, 3 Qzone, 4
	 * Weibo. It must be set before each task is made: the task keeps its own copy, so a second
	 * tap meanwhile does not change what the first one reports.
	 */
	private int target = -1;
	public class SetShareAsyn extends AsyncTask<String, String, String> {
		/**
		 * Snapshot of the outer target taken when the task is constructed.
		 */
		private int target = ShareHarvestActivity.this.target;
		@Override
		protected String doInBackground(String... arg0) {
			// The platform code is reported from the background thread, and the raw response goes
			// to onPostExecute.
			return httpApi.setUserShared(target);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty or null response is ignored. Status 1 logs "shareOk" with the code
			// appended, for example "shareOk3" for Qzone.
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					if (jsonObject.getInt("status") == 1) {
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
}
