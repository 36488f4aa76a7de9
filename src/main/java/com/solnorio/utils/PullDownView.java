/*
 * Base for a container holding a header view on top and a list below. At first layout it records
 * the header height, finds the first AbsListView child and listens to its touches. The subclass
 * then decides via onFirstLayout whether to hide the header. onTouch moves the header by changing
 * its top margin and steps currentStatus from pull to release, then on release either starts
 * refreshing or hides the header again. Subclasses only redraw the header for each status in
 * updateHeaderView.
 */
package com.solnorio.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;

/**
 * 下拉容器，里面放一个列表，顶上是藏起来的头部。列表在顶部时下拉露出头部，拉过头部高度后松手回调onRefresh
 * （在主线程）。RefreshableView和JianceyiView在此之上只换头部和它的显示。
 */
public abstract class PullDownView extends LinearLayout implements View.OnTouchListener {

	protected static final int STATUS_PULL_TO_REFRESH = 0;
	protected static final int STATUS_RELEASE_TO_REFRESH = 1;
	protected static final int STATUS_REFRESHING = 2;
	protected static final int STATUS_REFRESH_FINISHED = 3;

	protected PullToRefreshListener mListener;
	protected final View header;
	private AbsListView listView;
	private LinearLayout.LayoutParams headerLayoutParams;
	/** 头部隐藏时的上边距，即负的头部高度 */
	private int hideHeaderHeight;
	protected int currentStatus = STATUS_REFRESH_FINISHED;
	private float yDown;
	private int touchSlop;
	private boolean loadOnce;
	/** 正在下拉 */
	private boolean pulling;

	protected PullDownView(Context context, AttributeSet attrs, int headerLayout) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = LayoutInflater.from(context).inflate(headerLayout, null);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(header, 0, headerLayoutParams);
	}

	/**
	 * id is not used here; RefreshableView uses it to keep a separate last-update time per list.
	 */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
	}

	/**
	 * 收起头部。没有在刷新时调用也没有影响；onRefresh在主线程回调，可以在其中直接调用。
	 */
	public void finishRefreshing() {
		currentStatus = STATUS_REFRESH_FINISHED;
		setHeaderTopMargin(hideHeaderHeight);
		updateHeaderView();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The header height is only known after the first layout, so this runs once, on the first
		// pass that reports a change.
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
			onFirstLayout(hideHeaderHeight);
		}
	}

	/** 第一次布局之后，头部的高度已知时 */
	protected abstract void onFirstLayout(int hideHeaderHeight);

	/** 按currentStatus更新头部的显示 */
	protected abstract void updateHeaderView();

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			yDown = event.getRawY();
			// Returning false lets the list handle the press as usual.
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!pulling) {
				int distance = (int) (event.getRawY() - yDown);
				// 列表在顶部、向下拉过一定距离、不在刷新中时才开始下拉
				if (distance < touchSlop || currentStatus == STATUS_REFRESHING || !isListAtTop()) {
					return false;
				}
				pulling = true;
				// Moving the start point by touchSlop makes the header begin to show from where
				// the drag was recognized instead of jumping by the slop.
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
			// Consuming the move keeps the list from scrolling while the header is pulled.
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
		// Other actions are consumed only while a pull is in progress.
		return pulling;
	}

	protected void startRefreshing() {
		currentStatus = STATUS_REFRESHING;
		// A top margin of 0 keeps the whole header in view during the refresh.
		setHeaderTopMargin(0);
		updateHeaderView();
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private boolean isListAtTop() {
		View firstChild = listView.getChildAt(0);
		// An empty list counts as at the top; otherwise the first item must be shown and not
		// scrolled under the top padding.
		return firstChild == null
				|| (listView.getFirstVisiblePosition() == 0 && firstChild.getTop() >= listView.getPaddingTop());
	}

	protected void setHeaderTopMargin(int margin) {
		headerLayoutParams.topMargin = margin;
		// Setting the params again triggers a new layout with the changed margin.
		header.setLayoutParams(headerLayoutParams);
	}

	public interface PullToRefreshListener {
		public void onRefresh();
	}
}
