/*
 * Birthday dialog bound to a TextView. On confirm, doOk formats the picked day as yyyy-MM-dd into
 * the shared time field, then starts SetBirTask. That task sends time through HttpApi.setUserBir
 * off the UI thread. On the UI thread it parses the reply with Gson and writes time into the
 * TextView only when status is 1.
 */
package com.solnorio.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorio.solnorio.R;
import com.solnorio.entity.MyBody;
import com.solnorio.tools.HttpApi;
import com.google.gson.Gson;

public class MyDataDialog extends AlertDialog{
	TextView mTextView;
	View mContentView;
	DatePicker mDatePicker;
	Context context;
	String time;
	MyBody body;
	Gson gson=new Gson();
	TextView tv;

	public MyDataDialog(TextView textView) {
		super(textView.getContext());
		this.context=textView.getContext();
		this.mTextView=textView;
		initRootViewFind();
		initRootViewData();
	}

	private void initRootViewFind() {
		mContentView = LayoutInflater.from(context).inflate(
                R.layout.view_datepicker_dialog, null);
        setView(mContentView);
        mDatePicker = (DatePicker) mContentView.findViewById(R.id.datePickerdd1);
	}

	private void initRootViewData() { 
		// Logs the picker's current maximum date before any bounds are set.
		Log.d("时间",mDatePicker.getMaxDate()+"");
		// Months are zero-based, so the initial selection is 1 February 1990.
		mDatePicker.init(1990, 1, 1, null);
		// 确定按钮响应
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                	doOk();
				}
            }
        };
        setButton(BUTTON_POSITIVE, "确认", listener);
        setButton(BUTTON_NEGATIVE, "取消", listener);
	}
	
	public void init(int year,int monthOfYear,int dayOfMonth,long maxDate){
		// The maximum is set before the date, so a requested date past maxDate is held to the new
		// maximum.
		mDatePicker.setMaxDate(maxDate);
		mDatePicker.updateDate(year, monthOfYear, dayOfMonth);
	}

	protected void doOk() {
		// This only warns; the date is still formatted and the request still starts.
		if (mTextView == null) {
			Toast.makeText(context, "EditText空了", 1000).show();
		}
		int year = mDatePicker.getYear();
		int month = mDatePicker.getMonth();
		int day = mDatePicker.getDayOfMonth();
		time = String.format("%04d-%02d-%02d", year, month + 1, day);
		SetBirTask task=new SetBirTask();
		// An AsyncTask instance runs once, so each confirm creates a new one.
		task.execute();
	}
	
	/**
	 * 修改用户生日
	 */
	private class SetBirTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			HttpApi httpApi = new HttpApi();
			// Reads the time field written by doOk just before the task started.
			return httpApi.setUserBir(time);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty result (the network failed) leaves the text unchanged. Only status 1 counts
			// as success.
			if (!TextUtils.isEmpty(result)) {
				// MyBody supplies the status field tested next.
				body=gson.fromJson(result, MyBody.class);
				if(body.status==1){
					mTextView.setText(time);
				}else {
					Toast.makeText(context, "设置失败", 1000).show();
				}
			}
		}
		
	}
	
	
}
