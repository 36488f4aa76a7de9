/*
 * GridView that shows full-width header and footer rows around an adapter's items.
 * HeaderFooterAdapter pads each header and footer to one whole row: the first cell holds a
 * FullRowLayout stretched to the grid's width and the other cells are PlaceholderViews. The last
 * data row is filled out the same way. onMeasure resets the padding when the column count changes,
 * and the click wrapper maps grid positions back to data indices.
 */
package com.solnorio.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 可以加头部和底部的GridView，头部和底部各占整行。
 * 头部、底部要在setAdapter之前加；点击回调的position是数据的下标，点头部、底部不回调。
 */
public class GridViewWithHeaderAndFooter extends GridView {

	private List<FullRowLayout> headers = new ArrayList<FullRowLayout>();
	private List<FullRowLayout> footers = new ArrayList<FullRowLayout>();
	private HeaderFooterAdapter wrapper;
	private OnItemClickListener itemClickListener;

	public GridViewWithHeaderAndFooter(Context context) {
		super(context);
	}

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Headers are read by position in the wrapper, so they must be added before setAdapter.
	 */
	public void addHeaderView(View v) {
		headers.add(new FullRowLayout(getContext(), v));
	}

	public void addFooterView(View v) {
		footers.add(new FullRowLayout(getContext(), v));
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		wrapper = new HeaderFooterAdapter(adapter);
		super.setAdapter(wrapper);
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
		super.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 换算成数据的下标
				int p = position - wrapper.headerCells();
				// Placeholder, header and footer cells fall outside 0..count-1 and are dropped
				// here.
				if (p >= 0 && p < wrapper.adapter.getCount()) {
					itemClickListener.onItemClick(parent, view, p, id);
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 列数在测量后才确定，列数变了要重新排列头部、底部所占的格子
		if (wrapper != null && getNumColumns() > 0 && getNumColumns() != wrapper.numColumns) {
			wrapper.numColumns = getNumColumns();
			wrapper.notifyDataSetChanged();
		}
	}

	/**
	 * 头部、底部的容器，放在一行的第一格，宽度取整个GridView的宽度
	 */
	private class FullRowLayout extends FrameLayout {

		public FullRowLayout(Context context, View v) {
			super(context);
			addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The container sits in one cell, so it takes the grid's inner width instead of the
			// column width and spans the whole row.
			int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
					- GridViewWithHeaderAndFooter.this.getPaddingLeft()
					- GridViewWithHeaderAndFooter.this.getPaddingRight();
			if (width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * 占位的空格子，高度与左边的格子相同，这样整行的高度不变
	 */
	private class PlaceholderView extends View {

		public PlaceholderView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int height = 0;
			if (getParent() instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) getParent();
				int index = parent.indexOfChild(this);
				if (index > 0) {
					// Copies the measured height of the cell to its left, so a row of one header
					// plus placeholders is as tall as the header.
					height = parent.getChildAt(index - 1).getMeasuredHeight();
				}
			}
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}
	}

	/**
	 * 每个头部、底部占一整行：第一格是头部，其余是占位格；最后一行数据不满时用占位格补齐
	 */
	private class HeaderFooterAdapter extends BaseAdapter {

		private ListAdapter adapter;
		/**
		 * Starts at 1 so the cell arithmetic never divides by zero before the column count is
		 * known.
		 */
		private int numColumns = 1;

		public HeaderFooterAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			if (getNumColumns() > 0) {
				numColumns = getNumColumns();
			}
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		private int headerCells() {
			return headers.size() * numColumns;
		}

		/** 数据所占的格子数，包括补齐的占位格 */
		private int dataCells() {
			// Rounds the item count up to a whole row, e.g. 7 items in 3 columns give (7 + 2) / 3
			// * 3 = 9 cells.
			return (adapter.getCount() + numColumns - 1) / numColumns * numColumns;
		}

		@Override
		public int getCount() {
			// E.g. 1 header, 7 items, 1 footer, 3 columns: 3 + 9 + 3 = 15 cells; positions 0-2 are
			// the header row, 3-9 the items, 10-11 padding, 12-14 the footer row.
			return headerCells() + dataCells() + footers.size() * numColumns;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			int p = position - headerCells();
			return p >= 0 && p < adapter.getCount() && adapter.isEnabled(p);
		}

		@Override
		public Object getItem(int position) {
			int p = position - headerCells();
			if (p >= 0 && p < adapter.getCount()) {
				return adapter.getItem(p);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			int p = position - headerCells();
			if (p >= 0 && p < adapter.getCount()) {
				return adapter.getItemId(p);
			}
			return -1;
		}

		@Override
		public int getViewTypeCount() {
			// The extra type, numbered right after the wrapped adapter's types, is the
			// placeholder.
			return adapter.getViewTypeCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			int placeholderType = adapter.getViewTypeCount();
			if (position < headerCells()) {
				// Header and footer cells use ITEM_VIEW_TYPE_IGNORE so the grid never recycles the
				// single FullRowLayout for another position.
				return position % numColumns == 0 ? ITEM_VIEW_TYPE_IGNORE : placeholderType;
			}
			int p = position - headerCells();
			if (p < adapter.getCount()) {
				return adapter.getItemViewType(p);
			}
			if (p < dataCells()) {
				return placeholderType;
			}
			return (p - dataCells()) % numColumns == 0 ? ITEM_VIEW_TYPE_IGNORE : placeholderType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FullRowLayout row = null;
			int p = position - headerCells();
			if (p < 0) {
				if (position % numColumns == 0) {
					// Header row index = position / columns, e.g. position 3 in 3 columns is the
					// second header.
					row = headers.get(position / numColumns);
				}
			} else if (p < adapter.getCount()) {
				return adapter.getView(p, convertView, parent);
			} else if (p >= dataCells()) {
				int f = p - dataCells();
				if (f % numColumns == 0) {
					// In the example above, position 12 gives p = 9 and f = 0, the first footer.
					row = footers.get(f / numColumns);
				}
			}
			if (row != null) {
				return row;
			}
			if (convertView == null) {
				// All other cells, including padding after the last item, are placeholders.
				convertView = new PlaceholderView(getContext());
			}
			// 复用时也要重新测量，取左边格子的高度
			convertView.forceLayout();
			return convertView;
		}
	}
}
