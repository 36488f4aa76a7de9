/*
 * Shows one full-screen tutorial image chosen by the "jiaocheng" intent extra, and closes on tap.
 * After each image appears, taps are ignored for one second: a Handler posts the shared runnable,
 * which makes the image clickable again. Type 9 has two steps. The first tap shows the second
 * image and sets type to 0, so the next tap finishes.
 */
package com.solnorio.solnorio;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

public class JiaoChengActivity extends Activity {

	private ImageView imgJiaocheng;

	// 教程类型，对应 intent 中的 jiaocheng 参数

	private int WoDeZhongZhi = 1;
	private int zhiwu_baike = 2;
	private int tianjia_sao = 3;
	private int wode_changan = 4;
	private int jiankang_like = 5;
	private int yuanyou_cuitu = 6;
	private int bangbang_tiwen = 7;
	private int shouhuo_fabu = 8;
	private int jilu_first = 9;
	private int capture_guang = 10;

	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jiaocheng);
		// The default 0 matches no constant, so the layout's own image stays and the first tap
		// after one second finishes the activity.
		type = getIntent().getIntExtra("jiaocheng", 0);
		initView();
	}

	private void initView() {
		imgJiaocheng = (ImageView) findViewById(R.id.img_jiaocheng);
		imgJiaocheng.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With type 9, the first tap shows jilu_second, sets type to 0 and blocks taps for
				// 1 s; the next tap takes the else branch and finishes.
				if (type == jilu_first) {
					imgJiaocheng.setClickable(false);
					imgJiaocheng.setImageResource(R.drawable.jilu_second);
					type = 0;
					new Handler().postDelayed(runnable, 1000);
				} else {
					finish();
				}
			}
		});
		// Taps are blocked before any can land; the runnable re-enables them after 1000 ms.
		imgJiaocheng.setClickable(false);
		new Handler().postDelayed(runnable, 1000);
		if (type == WoDeZhongZhi) {
			imgJiaocheng.setImageResource(R.drawable.wodezhongzhi);
		} else if (type == zhiwu_baike) {
			imgJiaocheng.setImageResource(R.drawable.zhiwu_baike);
		} else if (type == tianjia_sao) {
			imgJiaocheng.setImageResource(R.drawable.tianjia_sao);
		} else if (type == wode_changan) {
			imgJiaocheng.setImageResource(R.drawable.wode_changan);
		} else if (type == jiankang_like) {
			imgJiaocheng.setImageResource(R.drawable.jiankang_like);
		} else if (type == yuanyou_cuitu) {
			imgJiaocheng.setImageResource(R.drawable.yuanyou_cuitu);
		} else if (type == bangbang_tiwen) {
			imgJiaocheng.setImageResource(R.drawable.bangbang_tiwen);
		} else if (type == shouhuo_fabu) {
			imgJiaocheng.setImageResource(R.drawable.shouhuo_fabu);
		} else if (type == jilu_first) {
			imgJiaocheng.setImageResource(R.drawable.jilu_first);
		} else if (type == capture_guang) {
			imgJiaocheng.setImageResource(R.drawable.capture_guang);
		}
	}

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			imgJiaocheng.setClickable(true);
		}
	};
}
