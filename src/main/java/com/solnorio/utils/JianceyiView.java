package com.solnorio.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.solnorio.solnorio.R;

/**
 * 首页的下拉容器，里面放一个列表。列表在顶部时下拉露出检测仪图片，拉过图片高度后松手回调onRefresh（打开检测仪）。
 */
public class JianceyiView extends LinearLayout implements View.OnTouchListener {

	private static final int STATUS_PULL = 0;
	private static final int STATUS_RELEASE = 1;
	private static final int STATUS_REFRESHING = 2;
	private static final int STATUS_FINISHED = 3;

	private PullToRefreshListener mListener;
	private View header;
	private AbsListView listView;
	private LinearLayout.LayoutParams headerLayoutParams;
	/** 头部隐藏时的上边距，即负的头部高度 */
	private int hideHeaderHeight;
	private int currentStatus = STATUS_FINISHED;
	private float yDown;
	private int touchSlop;
	private boolean loadOnce;
	/** 正在下拉 */
	private boolean pulling;

	public JianceyiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_jianceyi, null);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(header, 0, headerLayoutParams);
	}

	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
	}

	/**
	 * 收起头部；onRefresh在主线程回调，可以在其中直接调用
	 */
	public void finishRefreshing() {
		currentStatus = STATUS_FINISHED;
		setHeaderTopMargin(hideHeaderHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed && !loadOnce) {
			loadOnce = true;
			hideHeaderHeight = -header.getHeight();
			setHeaderTopMargin(hideHeaderHeight);
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i) instanceof AbsListView) {
					listView = (AbsListView) getChildAt(i);
					listView.setOnTouchListener(this);
					break;
				}
			}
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
			int margin = Math.max((int) (event.getRawY() - yDown) / 2 + hideHeaderHeight, hideHeaderHeight);
			currentStatus = margin > 0 ? STATUS_RELEASE : STATUS_PULL;
			setHeaderTopMargin(margin);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!pulling) {
				return false;
			}
			pulling = false;
			if (currentStatus == STATUS_RELEASE) {
				currentStatus = STATUS_REFRESHING;
				setHeaderTopMargin(0);
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else {
				currentStatus = STATUS_FINISHED;
				setHeaderTopMargin(hideHeaderHeight);
			}
			return true;
		}
		return pulling;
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

	public interface PullToRefreshListener {
		public void onRefresh();
	}
}
