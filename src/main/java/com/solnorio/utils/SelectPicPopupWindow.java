/*
 * Shows a full-screen popup over a translucent dark background. The take-photo and pick-photo
 * buttons both use the caller's listener, while the cancel button and a tap above the pop_layout
 * panel close the popup.
 */
package com.solnorio.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.solnorio.solnorio.R;

/**
 * 底部弹出的选择头像窗口：拍照、从相册选择、取消
 */
public class SelectPicPopupWindow extends PopupWindow {

	private View mMenuView;

	public SelectPicPopupWindow(Context context, View.OnClickListener itemsOnClick) {
		super(context);
		mMenuView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_pic, null);
		mMenuView.findViewById(R.id.takePhotoBtn).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.pickPhotoBtn).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(mMenuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// Focusable, so the popup receives key events such as back while it is shown.
		setFocusable(true);
		// 半透明背景，遮住整个屏幕
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
		// 点击弹出框以外的地方关闭窗口
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Event y is measured in the content view's coordinates, so if the panel's top is
				// 800, a release at y 300 closes the popup.
				int top = mMenuView.findViewById(R.id.pop_layout).getTop();
				if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < top) {
					dismiss();
				}
				// Consumes ACTION_DOWN as well, because otherwise the later ACTION_UP would never
				// reach this listener.
				return true;
			}
		});
	}
}
