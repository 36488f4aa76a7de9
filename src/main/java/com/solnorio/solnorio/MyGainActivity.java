/*
 * Hosts two fragments, MyGain_0 and MyGain_1, in R.id.content and switches between them by tab.
 * Tab clicks and the MyGainListener callback both set type and call choseFragment. choseFragment
 * first hides both fragments and resets both tab colours, then shows the selected fragment or adds
 * it. Fragments are stored under the tags "0" and "1" so they can be found again after the
 * activity is recreated. The callback also refreshes a fragment that already existed. initView
 * must run after setContentView, since choseFragment restyles tab0 and tab1.
 */
package com.solnorio.solnorio;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnorio.tab.MyGain_0;
import com.solnorio.tab.MyGain_1;

/**
 * 我的收获
 *
 */
public class MyGainActivity extends BaseActivity {

	private FragmentManager fm;
	private MyGain_0 fragment0;
	private MyGain_1 fragment1;
	private FragmentTransaction ft;
	/**
	 * 0 or 1 selects a tab; any other value leaves both fragments hidden and both tabs in their
	 * unselected colours.
	 */
	private int type;
	private TextView tab0, tab1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_gain);
		initView();
	}

	private void initView() {
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyGainActivity.this.finish();
			}
		});
		fm = getFragmentManager();
		// After a recreation the manager has restored the fragments: they are taken up again, so
		// choseFragment shows them instead of adding new ones over them.
		fragment0 = (MyGain_0) fm.findFragmentByTag("0");
		fragment1 = (MyGain_1) fm.findFragmentByTag("1");
		if (fragment0 != null)
			fragment0.setMyGainListener(mListener);
		if (fragment1 != null)
			fragment1.setMyGainListener(mListener);
		type = 0;
		tab0 = (TextView) findViewById(R.id.tab0);
		tab0.setOnClickListener(click);
		tab1 = (TextView) findViewById(R.id.tab1);
		tab1.setOnClickListener(click);

		choseFragment();
	}

	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab0:
				type = 0;
				break;
			case R.id.tab1:
				type = 1;
				break;
			default:
				break;
			}
			choseFragment();
		}
	};
	
	private MyGainListener mListener = new MyGainListener() {
		
		@Override
		public void myChange(int index) {
			// Recorded before choseFragment, which creates the fragment when it is null, so
			// refresh is only called on a fragment that existed before this call.
			boolean existed = false;
			if(index == 0){
				type = 0;
				if(fragment0 != null)
					existed = true;
				choseFragment();
				if(existed)
					fragment0.refresh();
			}else if (index == 1){
				type = 1;
				if(fragment1 != null)
					existed = true;
				choseFragment();
				if(existed)
					fragment1.refresh();
			}
		}
	};

	private void choseFragment() {
		// hideAll commits its own transaction and resets both tabs to unselected colours; each
		// case then restyles only the chosen tab.
		hideAll();
		switch (type) {
		case 0:
			tab0.setBackgroundColor(Color.WHITE);
			tab0.setTextColor(0xFF596B53);
			ft = fm.beginTransaction();
			// A fragment that is non-null but not added is replaced by a new instance rather than
			// shown.
			if (fragment0 != null && fragment0.isAdded()) {
				ft.show(fragment0);
			} else {
				fragment0 = new MyGain_0();
				fragment0.setMyGainListener(mListener);
				// The tag matches the findFragmentByTag lookup in initView.
				ft.add(R.id.content, fragment0, "0");
			}
			ft.commit();
			break;
		case 1:
			tab1.setBackgroundColor(Color.WHITE);
			tab1.setTextColor(0xFF596B53);
			ft = fm.beginTransaction();
			if (fragment1 != null && fragment1.isAdded()) {
				ft.show(fragment1);
			} else {
				fragment1 = new MyGain_1();
				fragment1.setMyGainListener(mListener);
				ft.add(R.id.content, fragment1, "1");
			}
			ft.commit();
			break;

		default:
			break;
		}
	}
	
	private void hideAll(){
		ft = fm.beginTransaction();
		if(fragment0 != null && fragment0.isAdded())
			ft.hide(fragment0);
		if(fragment1 != null && fragment1.isAdded())
			ft.hide(fragment1);
		ft.commit();
		tab0.setBackgroundColor(0xFF596B53);
		tab0.setTextColor(Color.WHITE);
		tab1.setBackgroundColor(0xFF596B53);
		tab1.setTextColor(Color.WHITE);
	}
	
	/**
	 * Each fragment receives mListener; index 0 or 1 switches to that tab and refreshes it if it
	 * already existed, and other values are ignored.
	 */
	public interface MyGainListener {
		void myChange(int index);
	}

}
