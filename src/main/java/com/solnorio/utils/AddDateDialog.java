/*
 * Date-picker dialog that allows only the last 89 days up to now. The constructor inflates the
 * layout first, because the data step needs the picker and title it finds. On confirm it formats
 * the picked day as yyyy-MM-dd, replaces a future result with the current time formatted by
 * MyTools, and passes the string to the MyTimeButton callback.
 */
package com.solnorio.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.solnorio.solnorio.R;
import com.solnorio.tools.MyTools;

/**
 * 照片升级弹框中的时间按钮的弹窗
 */
public class AddDateDialog extends AlertDialog{

	private View mContentView;
	private Context context;
	private DatePicker mDatePicker;
	private MyTimeButton callback;
	private String time;
	private TextView title;

	public AddDateDialog(Context context, MyTimeButton callback, int year,
			int monthOfYear, int dayOfMonth, String str) {
		super(context);
		this.context=context;
		this.callback=callback;
		initRootViewFind();
		initRootViewData(year, monthOfYear, dayOfMonth, str);
	}

	private void initRootViewFind() {
		mContentView = LayoutInflater.from(context).inflate(
                R.layout.view_datepicker_dialog_add, null);
        setView(mContentView);
        mDatePicker = (DatePicker) mContentView.findViewById(R.id.datePickerdd1);
        title = (TextView) mContentView.findViewById(R.id.title);
	}

	private void initRootViewData(int year,int monthOfYear,int dayOfMonth,String str) {
		this.title.setText(str);
		// The month is zero-based, as DatePicker expects, and no change listener is set.
		mDatePicker.init(year, monthOfYear, dayOfMonth, null);
		//设置最大日期为现在
		mDatePicker.setMaxDate(System.currentTimeMillis());
		//设置最小日期为离现在89天前
		//1000 * 60 * 60 * 24 * 89 = 89天
		
		long td = 89L * 1000 * 60 * 60 * 24;
		
		// 89 days is 7,689,600,000 ms, so the earliest selectable moment is now minus that amount.
		long minDate = System.currentTimeMillis() - td;
		mDatePicker.setMinDate(minDate);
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
        // Both buttons share the listener, but only the positive button calls doOk; cancel just
        // closes the dialog.
        setButton(BUTTON_NEGATIVE, "取消", listener);
	}
	
	/**
	 * Moves the selection only; the bounds set in the constructor still apply.
	 */
	public void init(int year,int monthOfYear,int dayOfMonth){
		mDatePicker.updateDate(year, monthOfYear, dayOfMonth);
	}

	protected void doOk() {
		int year = mDatePicker.getYear();
		int month = mDatePicker.getMonth();
		int day = mDatePicker.getDayOfMonth();
		// The month is shifted back to 1-based, so picker month 2 and day 7 give "-03-07".
		time = String.format("%04d-%02d-%02d", year, month + 1, day);
		long theTime = MyTools.getStringToDate(time);
		if (theTime>System.currentTimeMillis()) {
			time=MyTools.getDateToString(System.currentTimeMillis());
		}
		callback.myButton(time);
	}
	
	public interface MyTimeButton{
		public void myButton(String str);
	}
}
