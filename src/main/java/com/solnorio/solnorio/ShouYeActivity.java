/*
 * Hosts four tab fragments in R.id.content, creating each one the first time its tab is chosen and
 * afterwards only hiding and showing it, so each keeps its state. Tab clicks, the start-up call
 * and myChange2 all go through choseTab, and current records the shown tab. After request 4 or 5
 * returns 200, onActivityResult goes back to the first tab, refreshes it and discards the third
 * and fourth fragments. Other results and new intents are forwarded to the fourth tab if it
 * exists.
 */
package com.solnorio.solnorio;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.solnorio.tab.Tab01;
import com.solnorio.tab.Tab02;
import com.solnorio.tab.Tab03;
import com.solnorio.tab.Tab04;

/**
 * 首页：底部四个标签，各标签页只创建一次，切换时显示或隐藏
 */
public class ShouYeActivity extends BaseActivity implements Tab02.Tab2ChangeListener {
	private Tab01 tab01;
	private Tab02 tab02;
	private Tab03 tab03;
	private Tab04 tab04;
	private ImageView[] tabImgs;
	private final int[] normal = { R.drawable.tab1, R.drawable.tab2, R.drawable.tab3, R.drawable.tab4 };
	private final int[] selected = { R.drawable.tab11, R.drawable.tab21, R.drawable.tab31, R.drawable.tab41 };
	/**
	 * Starts at -1, so the first choseTab(0) is not skipped as a repeat.
	 */
	private int current = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shou_ye);
		tabImgs = new ImageView[] { (ImageView) findViewById(R.id.tab1img), (ImageView) findViewById(R.id.tab2img),
				(ImageView) findViewById(R.id.tab3img), (ImageView) findViewById(R.id.tab4img) };
		int[] tabs = { R.id.tab01, R.id.tab02, R.id.tab03, R.id.tab04 };
		for (int i = 0; i < tabs.length; i++) {
			final int index = i;
			findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					choseTab(index);
				}
			});
		}
		choseTab(0);
	}

	/**
	 * A click on the tab already shown does nothing. Example: going from tab 0 to tab 2 hides
	 * tab01, updates all four icons, then shows tab03 or adds a new Tab03 if none exists yet.
	 */
	private void choseTab(int index) {
		if (index == current) {
			return;
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// A snapshot of the fields; a newly created fragment is written back to its field in the
		// switch.
		Fragment[] fragments = { tab01, tab02, tab03, tab04 };
		for (int i = 0; i < fragments.length; i++) {
			if (fragments[i] != null) {
				ft.hide(fragments[i]);
			}
			tabImgs[i].setImageResource(i == index ? selected[i] : normal[i]);
		}
		if (fragments[index] != null) {
			ft.show(fragments[index]);
		} else {
			Fragment f;
			switch (index) {
			case 0:
				f = tab01 = new Tab01();
				break;
			case 1:
				f = tab02 = new Tab02();
				break;
			case 2:
				f = tab03 = new Tab03();
				break;
			default:
				f = tab04 = new Tab04();
				break;
			}
			ft.add(R.id.content, f);
		}
		ft.commit();
		// Recorded as soon as the transaction is committed; it only serves to skip repeat calls.
		current = index;
	}

	/** 在社区里点了自己的头像：转到"我的" */
	@Override
	public void myChange2() {
		choseTab(3);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 4 || requestCode == 5) && resultCode == 200) {
			// 登录、注册或退出登录之后
			choseTab(0);
			// tab01 is not null here, because the choseTab(0) in onCreate created it.
			tab01.refresh();
			// 发现和我的页重新创建，换成新用户的内容
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			for (Fragment f : new Fragment[] { tab03, tab04 }) {
				if (f != null) {
					ft.remove(f);
				}
			}
			ft.commit();
			// Setting these fields to null is what makes choseTab take the add branch the next
			// time.
			tab03 = null;
			tab04 = null;
		} else if (requestCode == 4 && resultCode == 100) {
			// Result 100 on request 4 closes the home screen with result 11, the same code the
			// back button sends.
			setResult(11);
			finish();
		} else if (tab04 != null) {
			// QQ空间分享的结果
			tab04.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes later getIntent() calls return this newest intent.
		setIntent(intent);
		if (tab04 != null) {
			// 微博分享的结果
			tab04.onNewIntent(intent);
		}
	}

	@Override
	public void onBackPressed() {
		setResult(11);
		finish();
	}
}
