/*
 * Pull-down container whose header is a picture that stays hidden until the list at the top is
 * dragged down. Dragging past the header and releasing calls onRefresh through PullDownView.
 */
package com.solnorio.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.solnorio.solnorio.R;

/**
 * 首页的下拉容器，里面放一个列表。列表在顶部时下拉露出检测仪图片，拉过图片高度后松手回调onRefresh（打开检测仪）。
 */
public class JianceyiView extends PullDownView {

	public JianceyiView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.pull_to_jianceyi);
	}

	@Override
	protected void onFirstLayout(int hideHeaderHeight) {
		// The header is hidden at once and never refreshes automatically on first layout.
		setHeaderTopMargin(hideHeaderHeight);
	}

	@Override
	protected void updateHeaderView() {
		// 检测仪图片不随下拉变化
	}
}
