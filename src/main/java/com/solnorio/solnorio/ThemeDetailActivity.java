/*
 * Shows one article as a list: a header with its title, summary and cover image, then one row per
 * entry of its image list, plus a like button and a share dialog. A like tap runs
 * SetUserContentThread, which posts the server reply to handler on the UI thread, and handler
 * updates the count and icon. A share tap opens a dialog that sends the article link to WeChat
 * (timeline or chat), QZone or Weibo, and then starts SetShareAsyn to record the channel held in
 * target. Weibo results come back through onNewIntent to onResponse, and QQ results through
 * onActivityResult. The Weibo token is kept in SharedPreferences by readAccessToken and
 * writeAccessToken.
 */
package com.solnorio.solnorio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorio.entity.MyArticle;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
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

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeDetailActivity extends BaseActivity implements IWeiboHandler.Response{

	/**
	 * Read from the "article" intent extra in onCreate and dereferenced right away, so the
	 * launching intent must carry it; the header, adapter, like handler and share links all read
	 * this one object.
	 */
	private MyArticle article;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built once in onCreate and shared by the header image and every list row.
	 */
	private DisplayImageOptions options;
	private ListView lv;
	private ThemeDetailAdapter adapter;
	private TextView num;
	private ImageView like;
	private LinearLayout like_linear;
	
	private LinearLayout share_linear;
	/**
	 * Kept so a share tap opens a new dialog only when none exists or the last one is no longer
	 * showing.
	 */
	private AlertDialog alertDialog = null;
	
	Constants mConstants;
	
	private IWXAPI api;
	private String WXAPI_ID="YOUR_WECHAT_APP_ID";
	/**
	 * onCreate appends the article title, and the result is the share title for WeChat and QZone
	 * and the start of the Weibo text.
	 */
	private String title = "【哇菜】";
	/**
	 * Base link; each share appends article.content_id to form the target URL.
	 */
	private String sharecontent = "http://www.share-site.example/page/health/aid/";
	
	/**
	 * Static, so it is shared by all instances of this activity and created only while it is still
	 * null.
	 */
	private static Tencent mTencent;
	private String QQ_ID = "YOUR_QQ_APP_ID";
	
	private IWeiboShareAPI mWeiboShareAPI = null;
	private String APP_KEY = "YOUR_WEIBO_APP_KEY";
	private String REDIRECT_URL = "http://sns.whalecloud.com/sina2/callback";
	
	/**
	 * Preference file and keys under which the Weibo token is stored by writeAccessToken and read
	 * back by readAccessToken.
	 */
	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
	private static final String KEY_UID           = "uid";
	private static final String KEY_ACCESS_TOKEN  = "access_token";
	private static final String KEY_EXPIRES_IN    = "expires_in";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";
	
	/**
	 * 1为微信朋友圈 2为微信好友 3为QQ空间 4为新浪微博
	 */
	private int target=-1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_detail);
		
		article = (MyArticle) getIntent().getSerializableExtra("article");
		title+=article.title;
		
		// Images are cached in memory and on disk, decoded at the exact view size and stored as
		// RGB_565, which uses 2 bytes per pixel instead of 4 for ARGB_8888.
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).displayer(new SimpleBitmapDisplayer()).build();
		//微信初始化
		api = WXAPIFactory.createWXAPI(this, WXAPI_ID);
        api.registerApp(WXAPI_ID);
        //QQ初始化
        if(mTencent==null){
           mTencent = Tencent.createInstance(QQ_ID, this);
        }
        //微博初始化
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, APP_KEY);
        mWeiboShareAPI.registerApp();  // 将应用注册到微博客户端
        if (savedInstanceState != null) {
            mWeiboShareAPI.handleWeiboResponse(getIntent(), this); // 当 Activity 被重新初始化时（该 Activity 处于后台时，可能会由于内存不足被杀掉了），
        }
        
		// initView needs article and options, so it runs after both are set.
		initView();
		startJiaocheng();
	}
	
	/**
	 * Stores 31 in the inherited page_id field and returns it.
	 */
	protected int getPageId() {
		page_id=31;
		return page_id;
	}
	
	/**
	 * Runs only on the first visit: "jiankang_like" defaults to true, so the tutorial with extra
	 * jiaocheng=5 opens once, and then the flag is written false with commit, which writes
	 * synchronously.
	 */
	private void startJiaocheng() {
		if(share.getBoolean("jiankang_like", true)){
			Intent intent = new Intent(ThemeDetailActivity.this, JiaoChengActivity.class);
			intent.putExtra("jiaocheng", 5);
			startActivity(intent);
			SharedPreferences.Editor editor = share.edit();
			editor.putBoolean("jiankang_like", false);
			editor.commit();
		}
	}

	private void initView() {
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		num = (TextView) findViewById(R.id.num);
		// The empty-string prefix makes this a text value; setText with a bare int would be read
		// as a string resource id.
		num.setText(""+article.likeCnt);
		like = (ImageView) findViewById(R.id.like);
		// Only is_like==1 switches to the filled icon; any other value keeps the layout's default
		// image.
		if(article.is_like==1){
			like.setImageResource(R.drawable.like_yes);
		}
		like_linear = (LinearLayout) findViewById(R.id.like_linear);
		like_linear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(MyApplication.isLogin){
					// Stays disabled until the handler receives the reply, so taps cannot start
					// overlapping requests. An article already liked sends no request (there is no
					// unlike call), so its button stays usable.
					like_linear.setClickable(article.is_like!=0);
					new SetUserContentThread().start();
				}
				else
					Toast.makeText(ThemeDetailActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
			}
		});
		
		share_linear = (LinearLayout) findViewById(R.id.share_linear);
		share_linear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(MyApplication.isLogin){
					if(alertDialog==null || alertDialog.isShowing()!= true){
						createDialog();
					}
				}
				else
					Toast.makeText(ThemeDetailActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
			}
		});
		
		lv = (ListView) findViewById(R.id.list);
		// The header is added before setAdapter, as older platform versions required; adapter
		// positions exclude it, so position 0 is the first image row.
		addHeader();
		adapter = new ThemeDetailAdapter();
		lv.setAdapter(adapter);
	}

	private void addHeader() {
		View view = LayoutInflater.from(this).inflate(R.layout.view_theme_detail_header, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.img);
		TextView textView = (TextView) view.findViewById(R.id.description);
		TextView imgText = (TextView) view.findViewById(R.id.img_text);
		imgText.setText(article.title);
		textView.setText(article.summary);
		imageLoader.displayImage(article.img, imageView, options);
		lv.addHeaderView(view);
	}
	
	/**
	 * The layout is set on the window after show(), and the four icons are looked up from that
	 * window, so the listeners go on the views actually displayed. Each tap disables its icon, so
	 * one dialog sends each channel at most once; opening the dialog again builds fresh icons.
	 */
	private void createDialog(){
		View view = getLayoutInflater().inflate(R.layout.dialog_share, null);
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setView(view);
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.dialog_share);
        ImageView friends = (ImageView) window.findViewById(R.id.friends);
        ImageView qqzone = (ImageView) window.findViewById(R.id.qqzone);
        ImageView sina = (ImageView) window.findViewById(R.id.sina);
        ImageView wei_chat = (ImageView) window.findViewById(R.id.wei_chat);
        
        // The WeChat request is built on every tap but used only by the two WeChat cases. WeChat
        // shares are recorded only when sendReq returns true, QZone only when QQisinstall is set,
        // and Weibo always after the request is sent.
        View.OnClickListener lis = new View.OnClickListener() {
			public void onClick(View v) {
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = sharecontent+article.content_id;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = title;
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("solnorio");
				req.message = msg;
				switch (v.getId()) {
				case R.id.sina:
					// Must be set before the task is made, because SetShareAsyn copies this field
					// to report which channel was used.
					target=4;
					sina.setEnabled(false);
					sendMultiMessage();
					SetShareAsyn task = new SetShareAsyn();
					task.execute();
					break;
				case R.id.friends:
					target=1;
					friends.setEnabled(false);
					//朋友圈
					req.scene = SendMessageToWX.Req.WXSceneTimeline; 
					if (!api.sendReq(req)) {
					   Toast.makeText(ThemeDetailActivity.this, "您未安装微信", 2000).show();
					}else{
						SetShareAsyn task1 = new SetShareAsyn();
						task1.execute();
					}
					break;
				case R.id.wei_chat:
					target=2;
					wei_chat.setEnabled(false);
					//微信好友
					req.scene = SendMessageToWX.Req.WXSceneSession; 
					if (!api.sendReq(req)) {
						Toast.makeText(ThemeDetailActivity.this, "您未安装微信", 2000).show();
					}else{
						SetShareAsyn task2 = new SetShareAsyn();
						task2.execute();
					}
					break;
				case R.id.qqzone:
					target=3;
					if(QQisinstall){
						qqzone.setEnabled(false);
						shareToQQzone();
						SetShareAsyn task3 = new SetShareAsyn();
						task3.execute();
					}
					else{
						Toast.makeText(getApplicationContext(), "您未安装QQ，请先下载安装！", 1000).show();
					}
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
	 * Appending the current time in milliseconds makes each transaction id unique. For example,
	 * "solnorio" at 1500000000000 ms gives "solnorio1500000000000", and a null type yields just
	 * the digits.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
		
	/**
	 * The share uses req_type 1 with the title, the article link and one fixed image URL, and is
	 * then passed to doShareToQzone.
	 */
	private void shareToQQzone() {
		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", title);// 标题
		params.putString("targetUrl",sharecontent+article.content_id);
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add("http://a2.qpic.cn/psb?/275b5ac9-f65f-4f18-84d2-a08d3e1def2a/WhAqCkiV7.TTKi5vD7tLcKHgBayXfMcAyw5LD9pszpw!/c/dHUBAAAAAAAA&ek=1&kp=1&pt=0&bo=gAKAAgAAAAADByI!&sce=0-12-12&rf=0-18");
		params.putStringArrayList("imageUrl",imageUrls);
		
		doShareToQzone(params);
	}
	
	/**
	 * The SDK call runs on a new thread, and its callbacks go to qZoneShareListener.
	 */
	private void doShareToQzone(final Bundle params) {
		new Thread(new Runnable() {
		@Override
			public void run() {
				mTencent.shareToQzone(ThemeDetailActivity.this,params, qZoneShareListener);
			}
		}).start();
	}
		
	/**
	 * Only logs each outcome under tag "lis"; it also receives the results forwarded in
	 * onActivityResult.
	 */
	IUiListener qZoneShareListener = new IUiListener(){
		@Override
        public void onCancel() {
            Log.d("lis","onCancel");
        }
		@Override
        public void onError(UiError e) {
            Log.d("lis","onError");
        }
		@Override
        public void onComplete(Object response) {
            Log.d("lis","onComplete");
        }
    };
  
        
	protected void onDestroy() {
		super.onDestroy();
		if(mTencent != null){
			mTencent.releaseResource();
        }
	}
	
	 /**
     * @see {@link android.app.Activity#onNewIntent}
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
        // 来接收微博客户端返回的数据；执行成功，返回 true，并调用
        // {@link IWeiboHandler.Response#onResponse}；失败返回 false，不调用上述回调
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }
	
	/**
	 * The Weibo text is title plus link, and the image is the app icon decoded from resources. The
	 * stored token, or an empty string, is passed with the request, and a token returned by
	 * authorization replaces the stored one.
	 */
	private void sendMultiMessage() {
		// 1. 初始化微博的分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
    	textObject.text = title+sharecontent+article.content_id;
        weiboMessage.textObject = textObject;
        
        ImageObject imageObject = new ImageObject();
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_icon);
        imageObject.setImageObject(bitmap);
        weiboMessage.mediaObject = imageObject;
        
        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request =new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        
        // 3. 发送请求消息到微博，唤起微博分享界面
        AuthInfo authInfo = new AuthInfo(this, APP_KEY, REDIRECT_URL, null);
        Oauth2AccessToken accessToken = readAccessToken(getApplicationContext());
        // readAccessToken returns null only for a null context; otherwise it returns a token built
        // from stored values, which are empty strings when nothing was saved.
        String token = "";
        if (accessToken != null) {
            token = accessToken.getToken();
        }
        mWeiboShareAPI.sendRequest(this, request, authInfo, token, 
        		new WeiboAuthListener() {
			public void onWeiboException(WeiboException arg0) {
			}
			public void onComplete(Bundle bundle) {
                Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                writeAccessToken(getApplicationContext(), newToken);
            }
	
			public void onCancel() {
				Toast.makeText(getApplicationContext(),"已取消", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Codes other than ERR_OK, ERR_CANCEL and ERR_FAIL are ignored without a message.
		switch (baseResp.errCode) {
        case WBConstants.ErrorCode.ERR_OK: // 成功
            Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
            break;
        case WBConstants.ErrorCode.ERR_CANCEL: // 取消
            Toast.makeText(this, "取消分享", Toast.LENGTH_LONG).show();
            break;
        case WBConstants.ErrorCode.ERR_FAIL: // 失败
            Toast.makeText(this, 
                    "分享失败" + "Error Message: " + baseResp.errMsg, 
                    Toast.LENGTH_LONG).show();
            break;
        }
	}
	
	/**
	 * Missing keys become empty strings and an expiry of 0, so a token is still returned when
	 * nothing has been stored.
	 */
	public static Oauth2AccessToken readAccessToken(Context context){
        if (null == context) {
            return null;
        }
        
        Oauth2AccessToken token = new Oauth2AccessToken();
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        token.setUid(pref.getString(KEY_UID, ""));
        token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
        token.setRefreshToken(pref.getString(KEY_REFRESH_TOKEN, ""));
        token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
        return token;
		
    }
	
	/**
	 * Does nothing if either argument is null; commit writes the four values synchronously.
	 */
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (null == context || null == token) {
            return;
        }
        
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_UID, token.getUid());
        editor.putString(KEY_ACCESS_TOKEN, token.getToken());
        editor.putString(KEY_REFRESH_TOKEN, token.getRefreshToken());
        editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
        editor.commit();
    }
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is first handed to the QQ SDK with qZoneShareListener so that share
        // callbacks are delivered.
        Tencent.onActivityResultData(requestCode, resultCode, data, qZoneShareListener);
        
        // For request code 10104 with RESULT_OK, the returned data is passed to handleLoginData.
        if (requestCode == 10104) {
            if(resultCode == RESULT_OK){
                mTencent.handleLoginData(data, qZoneShareListener);
            }
        } else if (resultCode == RESULT_OK) {
            Uri uri = null;
            if (data != null) {
                uri = data.getData();
            }
        }
   }
	
	
	/**
	 * Records a started share on the server for the channel target held when the task was made.
	 * Empty replies are ignored, and any result is only logged; status 1 counts as success.
	 */
	public class SetShareAsyn extends AsyncTask<String, String, String> {
		/**
		 * This shadows the outer field, so the channel is fixed when the task is created, and
		 * later taps that change target do not affect a task already made.
		 */
		private int target=ThemeDetailActivity.this.target;
		@Override
		protected String doInBackground(String... arg0) {
			// httpApi comes from BaseActivity; this call runs on the background thread, and the
			// reply goes to onPostExecute on the UI thread.
			return httpApi.setUserShared(target);
		}
		protected void onPostExecute(String result) {
			JSONObject jsonobj;
			try {
				if (!TextUtils.isEmpty(result)) {
					jsonobj = new JSONObject(result);
					if (jsonobj.getInt("status") != 1) { // 失败
						Log.d("shareresult","shareError");
					} else {
						Log.d("shareresult","shareOk"+target);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	
	/**
	 * Sends a request only while article.is_like is 0, logs the raw reply and posts it to handler
	 * as message 0; otherwise nothing is posted.
	 */
	private class SetUserContentThread extends Thread{
		public void run() {
			if(article.is_like==0){
				String ss = httpApi.setUserContent(article.content_id);
				Log.v("setUserContent()", ss);
				Message msg = handler.obtainMessage(0);
				msg.obj = ss;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Created while the activity is constructed, so messages are handled on the UI thread that may
	 * touch views. The button is re-enabled before parsing, so a reply that is not JSON still
	 * unlocks it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if(msg.what==0){
				like_linear.setClickable(true);
				JSONObject jo;
				try {
					jo = new JSONObject((String)msg.obj);
					// Status 1 flips the like state; for example, is_like 0 with likeCnt 7 becomes
					// is_like 1 with count 8 and the filled icon. Any other status logs the
					// server's "msg".
					if(jo.getInt("status")==1){
						if(article.is_like==1){
							article.is_like = 0;
							article.likeCnt--;
							like.setImageResource(R.drawable.like_no);
							num.setText(""+article.likeCnt);
						}
						else{
							article.is_like = 1;
							article.likeCnt++;
							like.setImageResource(R.drawable.like_yes);
							num.setText(""+article.likeCnt);
						}
					}
					else{
						Log.v("ThemeDetailActivity", jo.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	};

	/**
	 * One row per map in article.imgs, showing its "description" text and loading its "img" URL
	 * with the shared options; item ids are the positions.
	 */
	private class ThemeDetailAdapter extends BaseAdapter{

		public int getCount() {
			return article.imgs.size();
		}

		public Object getItem(int position) {
			return article.imgs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated for every call, and convertView is not used.
			View view = LayoutInflater.from(ThemeDetailActivity.this).inflate(R.layout.view_listitem_theme_detail, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.img);
			TextView textView = (TextView) view.findViewById(R.id.description);
			Map<String, String> map = article.imgs.get(position);
			
			textView.setText(map.get("description"));
			imageLoader.displayImage(map.get("img"), imageView, options);
			return view;
		}
		
	}
}
