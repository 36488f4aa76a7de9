/*
 * Pull-to-refresh container that shows an arrow, a progress bar and the time since the last
 * refresh in its header. On first layout it stays in the refreshing state and posts a call to
 * onRefresh. Each finishRefreshing during a refresh stores the current time under a key made from
 * "updated_at" and the list id.
 */
package com.solnorio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnorio.solnorio.R;

/**
 * 下拉刷新的容器，里面放一个列表。列表在顶部时下拉，超过头部高度后松手就刷新。
 * 第一次显示时自动刷新一次，列表的第一页就是这样加载的。
 */
public class RefreshableView extends PullDownView {

	private static final long ONE_MINUTE = 60 * 1000;
	private static final long ONE_HOUR = 60 * ONE_MINUTE;
	private static final long ONE_DAY = 24 * ONE_HOUR;

	/** 上次更新时间在SharedPreferences中的键，后面接id */
	private static final String UPDATED_AT = "updated_at";

	private SharedPreferences preferences;
	private ProgressBar progressBar;
	private ImageView arrow;
	private TextView description;
	private TextView updateAt;
	/**
	 * Part of the preferences key; -1 until setOnRefreshListener supplies an id.
	 */
	private int mId = -1;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.pull_to_refresh);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		progressBar = (ProgressBar) header.findViewById(R.id.progress_bar);
		arrow = (ImageView) header.findViewById(R.id.arrow);
		description = (TextView) header.findViewById(R.id.description);
		updateAt = (TextView) header.findViewById(R.id.updated_at);
	}

	/**
	 * id区分不同的列表，各自记录上次更新时间
	 */
	@Override
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		super.setOnRefreshListener(listener, id);
		mId = id;
	}

	/**
	 * 刷新结束，收起头部。没有在刷新时调用也没有影响。
	 */
	@Override
	public void finishRefreshing() {
		if (currentStatus == STATUS_REFRESHING) {
			// Only a real refresh updates the stored time, so an extra finishRefreshing leaves it
			// unchanged.
			preferences.edit().putLong(UPDATED_AT + mId, System.currentTimeMillis()).commit();
		}
		super.finishRefreshing();
	}

	@Override
	protected void onFirstLayout(int hideHeaderHeight) {
		// 第一次显示时自动刷新一次，头部保持显示
		currentStatus = STATUS_REFRESHING;
		updateHeaderView();
		// Posting runs the callback after the current layout pass; with no listener the header is
		// closed right away so it does not stay in the refreshing state.
		post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onRefresh();
				} else {
					finishRefreshing();
				}
			}
		});
	}

	@Override
	protected void updateHeaderView() {
		if (currentStatus == STATUS_PULL_TO_REFRESH) {
			description.setText(R.string.pull_to_refresh);
			arrow.setVisibility(View.VISIBLE);
			arrow.setRotation(0);
			progressBar.setVisibility(View.GONE);
		} else if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
			description.setText(R.string.release_to_refresh);
			arrow.setVisibility(View.VISIBLE);
			arrow.setRotation(180);
			progressBar.setVisibility(View.GONE);
		} else if (currentStatus == STATUS_REFRESHING) {
			description.setText(R.string.refreshing);
			arrow.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			description.setText(R.string.pull_to_refresh);
			arrow.setVisibility(View.VISIBLE);
			arrow.setRotation(0);
			progressBar.setVisibility(View.GONE);
		}
		// The relative time is recomputed on every status change, so it stays current while the
		// user pulls.
		refreshUpdatedAtValue();
	}

	private void refreshUpdatedAtValue() {
		// -1 marks a list that has never been refreshed.
		long lastUpdateTime = preferences.getLong(UPDATED_AT + mId, -1);
		long timePassed = System.currentTimeMillis() - lastUpdateTime;
		String value;
		if (lastUpdateTime == -1) {
			value = getResources().getString(R.string.not_updated_yet);
		} else if (timePassed < 0) {
			value = getResources().getString(R.string.time_error);
		} else if (timePassed < ONE_MINUTE) {
			value = getResources().getString(R.string.updated_just_now);
		} else if (timePassed < ONE_HOUR) {
			// Whole units are truncated, e.g. 150 s gives 2分钟 and 90 minutes gives 1小时.
			value = getResources().getString(R.string.updated_at, (timePassed / ONE_MINUTE) + "分钟");
		} else if (timePassed < ONE_DAY) {
			value = getResources().getString(R.string.updated_at, (timePassed / ONE_HOUR) + "小时");
		} else {
			value = getResources().getString(R.string.updated_at, (timePassed / ONE_DAY) + "天");
		}
		updateAt.setText(value);
	}
}
