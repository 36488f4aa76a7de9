package com.solnorio.tab;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnorio.solnorio.BaseFragment;
import com.solnorio.solnorio.LoginActivity;
import com.solnorio.solnorio.MyApplication;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.YouMessageActivity;

/**
 * 园友：广场、关注、收获、帮帮四个子标签，和Tab01一样在自己的界面里显示/隐藏Tab02_0..Tab02_3，
 * 右上角是园友消息和未读数。
 */
public class Tab02 extends BaseFragment
{
	private Context		context;

	// Fragment处理
	private FragmentManager			fm;
	private FragmentTransaction		ft;
	private Tab02_0					fragment0;
	private Tab02_1					fragment1;
	private Tab02_2					fragment2;
	private Tab02_3					fragment3;

	// 控件
	private TextView	guangchang, guanzhu, shouhuo, banghui;
	private ImageView	youmesg;
	private TextView	mesgsum;

	// 变量
	private int			type;

	// 推送的未读消息数（DelWithPushMsg type 5 写入 "msg"）
	private SharedPreferences	pushMsg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		context = getActivity();

		View view = LayoutInflater.from(context).inflate(R.layout.view_tab02, null);
		initfind(view);
		initevent();

		return view;
	}

	private void initfind(View view)
	{
		fm = getFragmentManager();
		type = 0;
		guangchang = (TextView) view.findViewById(R.id.guangchang);
		guanzhu = (TextView) view.findViewById(R.id.guanzhu);
		shouhuo = (TextView) view.findViewById(R.id.shouhuo);
		banghui = (TextView) view.findViewById(R.id.banghui);
		youmesg = (ImageView) view.findViewById(R.id.youmesg);
		mesgsum = (TextView) view.findViewById(R.id.mesgsum);

		choseFragment();
	}

	private void initevent()
	{
		guangchang.setOnClickListener(click);
		guanzhu.setOnClickListener(click);
		shouhuo.setOnClickListener(click);
		banghui.setOnClickListener(click);

		youmesg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (!allClickable)
				{
					return;
				}
				allClickable = false;
				if (MyApplication.isLogin)
				{
					Intent intent = new Intent(context, YouMessageActivity.class);
					startActivity(intent);
				}
				else
				{
					// 从Activity启动，登录结果交给首页处理
					Intent intent = new Intent(context, LoginActivity.class);
					getActivity().startActivityForResult(intent, 4);
				}
			}
		});
	}

	private View.OnClickListener	click	= new View.OnClickListener() {

										@Override
										public void onClick(View v)
										{
											int newType = type;
											switch (v.getId())
											{
												case R.id.guangchang:
													newType = 0;
													break;
												case R.id.guanzhu:
													newType = 1;
													break;
												case R.id.shouhuo:
													newType = 2;
													break;
												case R.id.banghui:
													newType = 3;
													break;
											}
											// 再点当前的子标签，列表回到顶部
											if (newType == type)
											{
												scrollTop();
												return;
											}
											type = newType;
											choseFragment();
										}
									};

	// 转换fragment
	private void choseFragment()
	{
		hideAll();
		ft = fm.beginTransaction();
		switch (type)
		{
			case 0:
				select(guangchang);
				if (fragment0 != null && fragment0.isAdded())
				{
					ft.show(fragment0);
				}
				else
				{
					fragment0 = new Tab02_0();
					fragment0.setTab2ChangeListener(getChangeListener());
					ft.add(R.id.center, fragment0);
				}
				break;
			case 1:
				select(guanzhu);
				if (fragment1 != null && fragment1.isAdded())
				{
					ft.show(fragment1);
				}
				else
				{
					fragment1 = new Tab02_1();
					ft.add(R.id.center, fragment1);
				}
				break;
			case 2:
				select(shouhuo);
				if (fragment2 != null && fragment2.isAdded())
				{
					ft.show(fragment2);
				}
				else
				{
					fragment2 = new Tab02_2();
					fragment2.setTab2ChangeListener(getChangeListener());
					ft.add(R.id.center, fragment2);
				}
				break;
			case 3:
				select(banghui);
				if (fragment3 != null && fragment3.isAdded())
				{
					ft.show(fragment3);
				}
				else
				{
					fragment3 = new Tab02_3();
					fragment3.setTab2ChangeListener(getChangeListener());
					ft.add(R.id.center, fragment3);
				}
				break;
		}
		ft.commit();
	}

	private void hideAll()
	{
		ft = fm.beginTransaction();
		Fragment[] fragments = { fragment0, fragment1, fragment2, fragment3 };
		for (Fragment f : fragments)
		{
			if (f != null && f.isAdded())
			{
				ft.hide(f);
			}
		}
		ft.commit();

		TextView[] tabs = { guangchang, guanzhu, shouhuo, banghui };
		for (TextView tab : tabs)
		{
			tab.setBackgroundColor(Color.rgb(0x59, 0x6b, 0x53));
			tab.setTextColor(Color.WHITE);
		}
	}

	private void select(TextView tab)
	{
		tab.setBackgroundColor(Color.WHITE);
		tab.setTextColor(Color.rgb(0x59, 0x6b, 0x53));
	}

	/**
	 * 点了自己的头像时由首页处理；首页没有实现时为null，子页面就什么也不做。
	 */
	private Tab2ChangeListener getChangeListener()
	{
		Activity activity = getActivity();
		if (activity instanceof Tab2ChangeListener)
		{
			return (Tab2ChangeListener) activity;
		}
		return null;
	}

	/**
	 * 当前子页面的列表回到顶部（子页面的界面已经建好时）
	 */
	private void scrollTop()
	{
		switch (type)
		{
			case 0:
				if (fragment0 != null && fragment0.getView() != null)
					fragment0.scrollTop();
				break;
			case 1:
				if (fragment1 != null && fragment1.getView() != null)
					fragment1.scrollTop();
				break;
			case 2:
				if (fragment2 != null && fragment2.getView() != null)
					fragment2.scrollTop();
				break;
			case 3:
				if (fragment3 != null && fragment3.getView() != null)
					fragment3.scrollTop();
				break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// 用户可能换了，每次都按当前用户重新取文件
		if (pushMsg != null)
		{
			pushMsg.unregisterOnSharedPreferenceChangeListener(onShared);
		}
		pushMsg = context.getSharedPreferences("pushMsg" + MyApplication.UserID, Context.MODE_PRIVATE);
		pushMsg.registerOnSharedPreferenceChangeListener(onShared);
		showMesgSum();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (pushMsg != null)
		{
			pushMsg.unregisterOnSharedPreferenceChangeListener(onShared);
		}
	}

	private SharedPreferences.OnSharedPreferenceChangeListener	onShared	= new SharedPreferences.OnSharedPreferenceChangeListener() {

																		@Override
																		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
																		{
																			if ("msg".equals(key))
																			{
																				showMesgSum();
																			}
																		}
																	};

	/** 未读数为0时隐藏 **/
	private void showMesgSum()
	{
		int cnt = MyApplication.isLogin ? pushMsg.getInt("msg", 0) : 0;
		if (cnt > 0)
		{
			mesgsum.setText(cnt + "");
			mesgsum.setVisibility(View.VISIBLE);
		}
		else
		{
			mesgsum.setVisibility(View.GONE);
		}
	}

	// 回调接口：在子页面里点了自己的头像
	public interface Tab2ChangeListener
	{
		public void myChange2();
	}
}
