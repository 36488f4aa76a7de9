/*
 * Steps through five fixed drawables in one ImageView, and showPage shows the start button only on
 * the last page. It extends Activity directly, so it skips BaseActivity's setup and page logging.
 */
package com.solnorio.solnorio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * 第一次打开时的引导页：点图片翻页，最后一页点"开始使用"回到启动页
 */
public class PortraitActivity extends Activity {
	private final int[] pages = { R.drawable.portrait1, R.drawable.portrait2, R.drawable.portrait3,
			R.drawable.portrait4, R.drawable.portrait5 };
	private int page = 0;
	private ImageView image;
	private View start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_portrait);
		image = (ImageView) findViewById(R.id.portrait_img);
		start = findViewById(R.id.portrait_start);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: with five pages, taps move page from 0 up to 4, and further taps are
				// ignored.
				if (page < pages.length - 1) {
					page++;
					showPage();
				}
			}
		});
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		showPage();
	}

	private void showPage() {
		image.setImageResource(pages[page]);
		start.setVisibility(page == pages.length - 1 ? View.VISIBLE : View.GONE);
	}
}
