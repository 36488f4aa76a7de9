/*
 * Shared setup for activities: onCreate opens two private preference files, creates an HttpApi,
 * checks whether one fixed package is installed, and logs getPageId() on a background thread.
 * getPageId is called inside super.onCreate, so a page_id assigned later in a subclass's onCreate
 * is not reported. showProgress and hideProgress manage one lazily created, non-cancelable
 * ProgressDialog.
 */
package com.solnorio.solnorio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.solnorio.tools.HttpApi;

import java.io.File;
import java.io.IOException;

/**
 * 所有页面的基类：保存的用户信息、接口、进度框，并在打开时上报页面编号
 */
public class BaseActivity extends Activity {
	protected SharedPreferences share;
	protected SharedPreferences plantCode;
	protected HttpApi httpApi;
	protected int page_id;
	protected boolean allClickable = true;
	protected int neterror = 0;
	protected boolean QQisinstall;
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		share = getSharedPreferences("saveInfo", Context.MODE_PRIVATE);
		plantCode = getSharedPreferences("plantCode", Context.MODE_PRIVATE);
		httpApi = new HttpApi();
		QQisinstall = isInstalled(this, "com.tencent.mobileqq");
		final int page = getPageId();
		new Thread() {
			@Override
			public void run() {
				httpApi.logAccess(page, BaseActivity.this);
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		allClickable = true;
	}

	protected int getPageId() {
		return page_id;
	}

	/**
	 * Returns false only when the package manager reports the name as unknown.
	 */
	static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void showProgress(String title, String message) {
		if (progress == null) {
			progress = new ProgressDialog(this);
			progress.setCancelable(false);
		}
		progress.setTitle(title);
		progress.setMessage(message);
		// show() is skipped while finishing, since showing a dialog for a closing activity can
		// fail.
		if (!progress.isShowing() && !isFinishing()) {
			progress.show();
		}
	}

	public void hideProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	protected File getFile(String path) {
		File f = new File(path);
		// getParentFile is null for a bare file name, so the path must include a folder.
		f.getParentFile().mkdirs();
		try {
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return f;
	}
}
