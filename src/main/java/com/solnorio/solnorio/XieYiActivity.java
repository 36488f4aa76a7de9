/*
 * Shows a fixed layout whose back icon closes the screen.
 */
package com.solnorio.solnorio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class XieYiActivity extends Activity{
	private ImageView miv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xie_yi);
		
		miv = (ImageView) findViewById(R.id.back);
		miv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
}
