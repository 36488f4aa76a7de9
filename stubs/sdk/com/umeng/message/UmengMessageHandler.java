// Stand-in for the Umeng push SDK's UmengMessageHandler: the default handling of a notification
// message shows and posts nothing; the app's subclass does its own work after calling super.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

	public void dealWithNotificationMessage(Context context, UMessage msg) {
	}
}
