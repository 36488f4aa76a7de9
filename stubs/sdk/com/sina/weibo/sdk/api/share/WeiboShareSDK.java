// Stand-in for the Weibo SDK's WeiboShareSDK: the IWeiboShareAPI it makes does no network and no
// real sharing. Weibo counts as installed when the host's PackageManager knows com.sina.weibo.
// When it is, a share answers the way the Weibo app would: an intent back to the sending activity
// (single top, so it arrives in onNewIntent) carrying errCode ERR_OK, which handleWeiboResponse
// turns into a BaseResponse for the handler. When it is not, sendRequest answers false (and the
// authorising variant reports a WeiboException to its listener).
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboShareSDK {

	private static final String WEIBO_PACKAGE = "com.sina.weibo";
	private static final String EXTRA_ERRCODE = "weibo_standin_errcode";
	private static final String EXTRA_ERRMSG = "weibo_standin_errmsg";

	public static IWeiboShareAPI createWeiboAPI(final Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean registerApp() {
				return isWeiboAppInstalled();
			}

			@Override
			public boolean isWeiboAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
					return false;
				}
				BaseResponse response = new BaseResponse();
				response.errCode = intent.getIntExtra(EXTRA_ERRCODE, WBConstants.ErrorCode.ERR_FAIL);
				response.errMsg = intent.getStringExtra(EXTRA_ERRMSG);
				handler.onResponse(response);
				return true;
			}

			@Override
			public boolean sendRequest(Activity activity, SendMessageToWeiboRequest request) {
				return share(activity);
			}

			@Override
			public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request,
					AuthInfo authInfo, String token, WeiboAuthListener listener) {
				if (share(activity)) {
					return true;
				}
				listener.onWeiboException(new WeiboException("微博客户端未安装"));
				return false;
			}

			private boolean share(Activity activity) {
				if (!isWeiboAppInstalled()) {
					return false;
				}
				Intent answer = new Intent(activity, activity.getClass());
				answer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				answer.putExtra(EXTRA_ERRCODE, WBConstants.ErrorCode.ERR_OK);
				answer.putExtra(EXTRA_ERRMSG, "");
				activity.startActivity(answer);
				return true;
			}
		};
	}
}
