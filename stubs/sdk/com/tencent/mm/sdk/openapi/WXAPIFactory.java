// Stand-in for the WeChat SDK's WXAPIFactory: the IWXAPI it makes does no network and no real
// sharing; it answers true when the host's PackageManager knows WeChat (com.tencent.mm) and false
// when it does not.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

	private static final String WECHAT_PACKAGE = "com.tencent.mm";

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return isInstalled(context);
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				return isInstalled(context);
			}
		};
	}

	private static boolean isInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
