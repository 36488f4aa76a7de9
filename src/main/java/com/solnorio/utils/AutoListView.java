/*
 * ListView that asks its listener for the next page when the footer scrolls into view. Callers
 * pass each page's size through setResultSize, which sets isLastPage and swaps the footer between
 * the loading and loaded views, and they call onLoadComplete once the page arrives. isLoading
 * allows at most one onLoad until then.
 */
package com.solnorio.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.solnorio.solnorio.R;

/**
 * 滑到底部自动加载下一页的ListView。只有一个不可点的底部"加载中/没有更多了"，
 * 没有头部，所以点击的位置就是数据的下标。
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

	private View footer;
	private View loading;
	private View loaded;
	private OnLoadListener onLoadListener;
	/** 正在加载 */
	private boolean isLoading;
	/** 已到最后一页 */
	private boolean isLastPage = true;

	public AutoListView(Context context) {
		this(context, null);
	}

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footer = LayoutInflater.from(context).inflate(R.layout.footer, null);
		loading = footer.findViewById(R.id.loading);
		loaded = footer.findViewById(R.id.loaded);
		// Adding the footer as not selectable keeps it from taking clicks.
		addFooterView(footer, null, false);
		updateFooter();
		setOnScrollListener(this);
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/**
	 * 两个值相等表示已经是最后一页，不同表示还有下一页
	 */
	public void setResultSize(int resultSize, int pageSize) {
		// Equal values set the last-page state, which shows the loaded view and stops further
		// onLoad calls.
		setLastPage(resultSize == pageSize);
	}

	public void setResultSize(String offset, String lastId) {
		// Two null strings also count as equal.
		setLastPage(offset == null ? lastId == null : offset.equals(lastId));
	}

	public void setResultSize(long offset, long lastId) {
		setLastPage(offset == lastId);
	}

	/**
	 * 一页加载完成
	 */
	public void onLoadComplete() {
		// Only clears the in-flight flag; the next scroll event may then start another load.
		isLoading = false;
	}

	private void setLastPage(boolean last) {
		isLastPage = last;
		updateFooter();
	}

	private void updateFooter() {
		loading.setVisibility(isLastPage ? View.GONE : View.VISIBLE);
		loaded.setVisibility(isLastPage ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 底部已露出，且还有下一页时加载
		if (!isLoading && !isLastPage && onLoadListener != null
				&& visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			isLoading = true;
			onLoadListener.onLoad();
		}
	}

	public interface OnLoadListener {
		public void onLoad();
	}
}
