/*
 * initView reads a Serializable Baike from the "baike" extra and copies its name, image, title and
 * description into the layout, loading the image through the shared image loader; the back arrow
 * only finishes the activity. The display options must be built before initView, since that is
 * where they are used.
 */
package com.solnorio.solnorio;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnorio.entity.Baike;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

/**
 * 植物百科详情：标题栏是植物名，下面是图片、标题和介绍
 */
public class BaikeDetailActivity extends BaseActivity {

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baike_detail);
		// Built before initView runs, because initView passes these options to displayImage.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer())
				.build();
		initView();
	}

	private void initView() {
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BaikeDetailActivity.this.finish();
			}
		});

		// Precondition: the starting Intent must carry a Baike under "baike"; the field reads
		// below use it directly.
		Baike baike = (Baike) getIntent().getSerializableExtra("baike");
		TextView title = (TextView) findViewById(R.id.title);
		ImageView img = (ImageView) findViewById(R.id.img);
		TextView text = (TextView) findViewById(R.id.textView1);
		TextView description = (TextView) findViewById(R.id.description);

		title.setText(baike.name);
		imageLoader.displayImage(baike.img, img, options);
		text.getPaint().setFakeBoldText(true); // 文字加粗
		text.setText(baike.title);
		description.setText(baike.description);
	}
}
