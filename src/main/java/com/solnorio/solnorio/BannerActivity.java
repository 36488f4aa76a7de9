/*
 * Takes "title" and "url" from the Intent, shows the title, and loads the URL in a
 * JavaScript-enabled WebView that keeps navigation inside itself. A WebChromeClient drives the
 * progress bar.
 */
package com.solnorio.solnorio;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 广告页：标题栏显示广告标题，网页在本页的WebView里打开
 */
public class BannerActivity extends BaseActivity {

	private WebView webView;
	private ProgressBar bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_banner);
		initView();
	}

	private void initView() {
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BannerActivity.this.finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getIntent().getStringExtra("title"));

		bar = (ProgressBar) findViewById(R.id.bar);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// 页面里的链接也在本页打开
		webView.setWebViewClient(new WebViewClient());
		// Progress arrives as 0 to 100; for example, 40 shows the bar at 40 and 100 hides it.
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// 加载完成后隐藏进度条
				if (newProgress == 100) {
					bar.setVisibility(View.GONE);
				} else {
					bar.setVisibility(View.VISIBLE);
					bar.setProgress(newProgress);
				}
			}
		});
		// Loaded last, after both clients are set, so the first page load already reports
		// progress.
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
