/*
 * Shows the activity_add_plant layout; its initView step sets up no views or listeners.
 */
package com.solnorio.solnorio;

import android.os.Bundle;

public class PlantBaikeActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_plant);
		initView();
	}
	private void initView(){
		
	}
}
