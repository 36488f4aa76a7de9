/*
 * Loads the Intent's "URL" extra in a JavaScript-enabled WebView whose plain WebViewClient keeps
 * navigation inside it; the back arrow finishes the activity. Unlike BannerActivity, it has no
 * title or progress bar.
 */
package com.solnorio.solnorio;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

/**
 * 收获详情网页："URL"在本页的WebView里打开
 */
public class MyWebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_web_view);
		initView();
	}

	private void initView() {
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyWebViewActivity.this.finish();
			}
		});
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// 页面里的链接也在本页打开
		webview.setWebViewClient(new WebViewClient());
		// The key is the upper-case "URL", not the "url" key that BannerActivity reads.
		webview.loadUrl(getIntent().getStringExtra("URL"));
	}
}
