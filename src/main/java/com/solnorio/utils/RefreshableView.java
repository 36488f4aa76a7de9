package com.solnorio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnorio.solnorio.R;

/**
 * 下拉刷新的容器，里面放一个列表。列表在顶部时下拉，超过头部高度后松手就刷新。
 * 第一次显示时自动刷新一次，列表的第一页就是这样加载的。
 */
public class RefreshableView extends LinearLayout implements View.OnTouchListener {

	private static final int STATUS_PULL_TO_REFRESH = 0;
	private static final int STATUS_RELEASE_TO_REFRESH = 1;
	private static final int STATUS_REFRESHING = 2;
	private static final int STATUS_REFRESH_FINISHED = 3;

	private static final long ONE_MINUTE = 60 * 1000;
	private static final long ONE_HOUR = 60 * ONE_MINUTE;
	private static final long ONE_DAY = 24 * ONE_HOUR;

	/** 上次更新时间在SharedPreferences中的键，后面接id */
	private static final String UPDATED_AT = "updated_at";

	private PullToRefreshListener mListener;
	private SharedPreferences preferences;
	private View header;
	private AbsListView listView;
	private ProgressBar progressBar;
	private ImageView arrow;
	private TextView description;
	private TextView updateAt;
	private LinearLayout.LayoutParams headerLayoutParams;
	private int mId = -1;
	/** 头部隐藏时的上边距，即负的头部高度 */
	private int hideHeaderHeight;
	private int currentStatus = STATUS_REFRESH_FINISHED;
	private float yDown;
	private int touchSlop;
	private boolean loadOnce;
	/** 正在下拉 */
	private boolean pulling;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, null);
		progressBar = (ProgressBar) header.findViewById(R.id.progress_bar);
		arrow = (ImageView) header.findViewById(R.id.arrow);
		description = (TextView) header.findViewById(R.id.description);
		updateAt = (TextView) header.findViewById(R.id.updated_at);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(header, 0, headerLayoutParams);
	}

	/**
	 * id区分不同的列表，各自记录上次更新时间
	 */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
		mId = id;
	}

	/**
	 * 刷新结束，收起头部。没有在刷新时调用也没有影响。
	 */
	public void finishRefreshing() {
		if (currentStatus == STATUS_REFRESHING) {
			preferences.edit().putLong(UPDATED_AT + mId, System.currentTimeMillis()).commit();
		}
		currentStatus = STATUS_REFRESH_FINISHED;
		setHeaderTopMargin(hideHeaderHeight);
		updateHeaderView();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed && !loadOnce) {
			loadOnce = true;
			hideHeaderHeight = -header.getHeight();
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i) instanceof AbsListView) {
					listView = (AbsListView) getChildAt(i);
					listView.setOnTouchListener(this);
					break;
				}
			}
			// 第一次显示时自动刷新一次，头部保持显示
			currentStatus = STATUS_REFRESHING;
			updateHeaderView();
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
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			yDown = event.getRawY();
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!pulling) {
				int distance = (int) (event.getRawY() - yDown);
				// 列表在顶部、向下拉过一定距离、不在刷新中时才开始下拉
				if (distance < touchSlop || currentStatus == STATUS_REFRESHING || !isListAtTop()) {
					return false;
				}
				pulling = true;
				yDown += touchSlop;
				// 列表取消这次按下，松手时不会当作点击
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			// 拉动距离的一半作为头部露出的高度
			int margin = Math.max((int) (event.getRawY() - yDown) / 2 + hideHeaderHeight, hideHeaderHeight);
			currentStatus = margin > 0 ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
			setHeaderTopMargin(margin);
			updateHeaderView();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!pulling) {
				return false;
			}
			pulling = false;
			if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
				startRefreshing();
			} else {
				currentStatus = STATUS_REFRESH_FINISHED;
				setHeaderTopMargin(hideHeaderHeight);
				updateHeaderView();
			}
			return true;
		}
		return pulling;
	}

	private void startRefreshing() {
		currentStatus = STATUS_REFRESHING;
		setHeaderTopMargin(0);
		updateHeaderView();
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private boolean isListAtTop() {
		View firstChild = listView.getChildAt(0);
		return firstChild == null
				|| (listView.getFirstVisiblePosition() == 0 && firstChild.getTop() >= listView.getPaddingTop());
	}

	private void setHeaderTopMargin(int margin) {
		headerLayoutParams.topMargin = margin;
		header.setLayoutParams(headerLayoutParams);
	}

	private void updateHeaderView() {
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
		refreshUpdatedAtValue();
	}

	private void refreshUpdatedAtValue() {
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
			value = getResources().getString(R.string.updated_at, (timePassed / ONE_MINUTE) + "分钟");
		} else if (timePassed < ONE_DAY) {
			value = getResources().getString(R.string.updated_at, (timePassed / ONE_HOUR) + "小时");
		} else {
			value = getResources().getString(R.string.updated_at, (timePassed / ONE_DAY) + "天");
		}
		updateAt.setText(value);
	}

	public interface PullToRefreshListener {
		public void onRefresh();
	}
}
