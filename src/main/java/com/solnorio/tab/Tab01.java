/*
 * Hosts two child pages, Tab01_0 and Tab01_1, in R.id.my_content and switches between them with
 * two touch-driven labels. type holds the selected page, and every switch goes through
 * choseFragment. It hides whichever pages are added, restyles both labels, then shows the chosen
 * page or adds it under its tag the first time. Tab01_0 is given mListener, which moves to the
 * second page and opens MyGainActivity. refresh() moves back to the first page and reloads it.
 */
package com.solnorio.tab;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnorio.solnorio.BaseFragment;
import com.solnorio.solnorio.MyGainActivity;
import com.solnorio.solnorio.R;

public class Tab01 extends BaseFragment
{
	private Context		context;

	// Fragment处理
	private FragmentManager			fm;
	/**
	 * Reused by hideAll and choseFragment, each of which begins and commits its own transaction.
	 */
	private FragmentTransaction		ft;
	private Tab01_0					fragment0;
	private Tab01_1					fragment1;

	// 控件
	private TextView	tab0, tab1;

	// 变量
	private int			type;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		context = getActivity();

		View view = LayoutInflater.from(context).inflate(R.layout.view_tab01, null);
		initfind(view);
		initdata();
		initevent();

		return view;
	}

	private void initfind(View view)
	{
		fm = getFragmentManager();
		// After a recreation the fragment manager has restored both tabs already: they are taken
		// back by their tags, so none is added anew over them, and the first gets its listener again.
		fragment0 = (Tab01_0) fm.findFragmentByTag("tab01_0");
		fragment1 = (Tab01_1) fm.findFragmentByTag("tab01_1");
		if (fragment0 != null)
		{
			fragment0.setMyListener(mListener);
		}
		// The first page is chosen on every view creation, whatever was selected before.
		type = 0;
		tab0 = (TextView) view.findViewById(R.id.tab0);
		tab0.setOnTouchListener(touch);

		tab1 = (TextView) view.findViewById(R.id.tab1);
		tab1.setOnTouchListener(touch);

		choseFragment();
	}

	private void initdata()
	{}

	private void initevent()
	{}

	private View.OnTouchListener	touch	= new View.OnTouchListener() {

										@Override
										public boolean onTouch(View v, MotionEvent event)
										{
											// Only ACTION_UP switches pages; returning true for
											// every event keeps the whole gesture on this label.
											if (event.getAction() == MotionEvent.ACTION_UP)
											{
												switch (v.getId())
												{
													case R.id.tab0:
														type = 0;
														break;
													case R.id.tab1:
														type = 1;
														break;
												}
												// Runs on each ACTION_UP, even when the tapped label
												// is already selected, which just hides and shows
												// the same page again.
												choseFragment();
											}
											return true;
										}
									};

	// 转换fragment
	private void choseFragment()
	{
		// hideAll commits its own transaction first, so a page switch takes two commits.
		hideAll();
		switch (type)
		{
			case 0:
				tab0.setBackgroundColor(Color.WHITE);
				// The selected label swaps colors: a white background, with text in the color
				// hideAll gives both backgrounds.
				tab0.setTextColor(Color.rgb(0x59, 0x6b, 0x53));
				ft = fm.beginTransaction();
				if (fragment0 != null && fragment0.isAdded())
				{
					ft.show(fragment0);
				}
				else
				{
					fragment0 = new Tab01_0();
					// A newly made first page gets mListener before it is added.
					fragment0.setMyListener(mListener);
					ft.add(R.id.my_content, fragment0, "tab01_0");
				}
				ft.commit();
				break;
			case 1:
				tab1.setBackgroundColor(Color.WHITE);
				tab1.setTextColor(Color.rgb(0x59, 0x6b, 0x53));
				ft = fm.beginTransaction();
				if (fragment1 != null && fragment1.isAdded())
				{
					ft.show(fragment1);
				}
				else
				{
					fragment1 = new Tab01_1();
					// The second page gets no listener.
					ft.add(R.id.my_content, fragment1, "tab01_1");
				}
				ft.commit();
				break;
		}
	}

	private void hideAll()
	{
		ft = fm.beginTransaction();
		if (fragment0 != null && fragment0.isAdded())
		{
			ft.hide(fragment0);
		}
		if (fragment1 != null && fragment1.isAdded())
		{
			ft.hide(fragment1);
		}
		ft.commit();

		tab0.setBackgroundColor(Color.rgb(0x59, 0x6b, 0x53));
		tab0.setTextColor(Color.WHITE);
		tab1.setBackgroundColor(Color.rgb(0x59, 0x6b, 0x53));
		tab1.setTextColor(Color.WHITE);
	}

	// 回调接口及函数
	public interface MyListener
	{
		/**
		 * Implemented by mListener below and handed to Tab01_0 through setMyListener.
		 */
		public void myListener();
	}

	private MyListener	mListener	= new MyListener() {

										@Override
										public void myListener()
										{
											// Switches to the second page before starting
											// MyGainActivity, so that page is the one showing on
											// return.
											type = 1;
											choseFragment();
											Intent intent = new Intent(getActivity(), MyGainActivity.class);
											startActivity(intent);
										}
									};

	public void refresh()
	{
		// choseFragment creates fragment0 when it was missing, so the refresh call below always
		// has an object to reach.
		type = 0;
		choseFragment();
		fragment0.refresh();
	}
}
