// Stand-in for the QQ open SDK's Tencent entry point: no network and no real sharing. A Qzone
// share reports onComplete to its listener (on the main thread) when the host's PackageManager
// knows QQ (com.tencent.mobileqq), and onError when it does not. It starts no activity, so no
// activity result comes back for it.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Tencent {

	private static final String QQ_PACKAGE = "com.tencent.mobileqq";

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQzone(Activity activity, Bundle params, final IUiListener listener) {
		final boolean installed = isInstalled(activity);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (installed) {
					listener.onComplete(new JSONObject());
				} else {
					listener.onError(new UiError(-1, "QQ is not installed"));
				}
			}
		});
	}

	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}

	public void handleLoginData(Intent data, IUiListener listener) {
	}

	public void releaseResource() {
	}

	private static boolean isInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
