/*
 * Text block that shows at most MAX_LINES lines and, only when the text is longer, a toggle
 * reading "全文" or "收起". onMeasure decides whether the toggle is needed by measuring the full text
 * once per new text or width, and onClick flips between the collapsed and full line limits.
 */
package com.solnorio.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorio.solnorio.R;

/**
 * 内容较长时折叠显示，点击"全文"展开、"收起"折叠
 */
public class CollapsibleTextView extends LinearLayout implements View.OnClickListener {

	/** 折叠时显示的行数 */
	private static final int MAX_LINES = 5;

	private TextView desc;
	private TextView descOp;
	/** 是否已展开 */
	private boolean expanded;
	/** 新内容是否已判断过行数 */
	private boolean checked;
	/**
	 * Width at the last line count; -1 forces a count on the first measure.
	 */
	private int lastWidth = -1;

	public CollapsibleTextView(Context context) {
		this(context, null);
	}

	public CollapsibleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.collapsible_textview, this);
		desc = (TextView) findViewById(R.id.desc_tv);
		descOp = (TextView) findViewById(R.id.desc_op_tv);
		descOp.setOnClickListener(this);
	}

	/**
	 * 设置内容；列表项会被复用，所以每次都回到未展开状态
	 */
	public void setDesc(CharSequence text, int textColor, TextView.BufferType type) {
		desc.setText(text, type);
		desc.setTextColor(textColor);
		expanded = false;
		checked = false;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (width != lastWidth) {
			lastWidth = width;
			// The line count depends on the width, so a new width needs a new check.
			checked = false;
		}
		if (!checked) {
			checked = true;
			// 先按全部行测量，超过折叠行数时才显示"全文"/"收起"
			desc.setMaxLines(Integer.MAX_VALUE);
			descOp.setVisibility(View.GONE);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// getLineCount is valid only after the unconstrained measure above, which is why the
			// view is measured twice on this path.
			if (desc.getLineCount() > MAX_LINES) {
				descOp.setVisibility(View.VISIBLE);
				desc.setMaxLines(expanded ? Integer.MAX_VALUE : MAX_LINES);
				descOp.setText(expanded ? "收起" : "全文");
			}
		}
		// Measures again so the final size reflects the line limit and toggle visibility chosen
		// above.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onClick(View v) {
		// checked stays true here, so the next onMeasure keeps this state instead of recounting
		// lines.
		expanded = !expanded;
		desc.setMaxLines(expanded ? Integer.MAX_VALUE : MAX_LINES);
		descOp.setText(expanded ? "收起" : "全文");
	}
}
