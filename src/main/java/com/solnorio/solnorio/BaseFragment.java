/*
 * Fragment counterpart of BaseActivity: onAttach loads the "saveInfo" preferences, checks the same
 * fixed package and logs getPageId() on a background thread with the application context. The page
 * id is read in onAttach, so it must be set before the fragment is attached; onResume sets
 * allClickable back to true.
 */
package com.solnorio.solnorio;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;

import com.solnorio.tools.HttpApi;

/**
 * 所有标签页的基类：保存的用户信息和接口，并在打开时上报页面编号
 */
public class BaseFragment extends Fragment {
	protected SharedPreferences share;
	protected HttpApi httpApi = new HttpApi();
	protected int page_id;
	protected boolean allClickable = true;
	protected boolean QQisinstall;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		share = activity.getSharedPreferences("saveInfo", Context.MODE_PRIVATE);
		QQisinstall = BaseActivity.isInstalled(activity, "com.tencent.mobileqq");
		final int page = getPageId();
		final Context context = activity.getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				httpApi.logAccess(page, context);
			}
		}.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		allClickable = true;
	}

	protected int getPageId() {
		return page_id;
	}
}
