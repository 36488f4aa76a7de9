/*
 * List adapter for addresses sorted by charter. Each row shows the name, and the first row of each
 * letter also shows the letter as a heading.
 */
package com.solnorio.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnorio.entity.MyAddress;
import com.solnorio.solnorio.R;

import java.util.List;

/**
 * 按字母排好序的地区列表，每个字母的第一行显示该字母
 */
public class MyUserInfoAdapter extends BaseAdapter {

	private Context context;
	private List<MyAddress> list;

	public MyUserInfoAdapter(Context context, List<MyAddress> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder hold;
		// Rows are inflated once and the two TextViews are cached in the tag, so recycled rows
		// skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.view_listitem_address, null);
			hold = new ViewHolder();
			hold.tvCatalog = (TextView) convertView.findViewById(R.id.tv_catalog);
			hold.tvNick = (TextView) convertView.findViewById(R.id.tv_nick);
			convertView.setTag(hold);
		} else {
			hold = (ViewHolder) convertView.getTag();
		}
		MyAddress address = list.get(position);
		// 与上一行字母不同时显示字母标题
		if (position == 0 || !address.charter.equals(list.get(position - 1).charter)) {
			hold.tvCatalog.setVisibility(View.VISIBLE);
			hold.tvCatalog.setText(address.charter);
		} else {
			hold.tvCatalog.setVisibility(View.GONE);
		}
		hold.tvNick.setText(address.name);
		return convertView;
	}

	private class ViewHolder {
		TextView tvCatalog;
		TextView tvNick;
	}
}
