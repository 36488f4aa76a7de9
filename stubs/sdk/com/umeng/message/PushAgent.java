// Stand-in for the Umeng push SDK's PushAgent: keeps the message handler and the settings the app
// makes; no push service is contacted. A push is delivered by calling the kept handler.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

	private static PushAgent instance;

	private UmengMessageHandler messageHandler;
	private boolean enabled;
	private boolean appStarted;
	private int noDisturbStartHour;
	private int noDisturbStartMinute;
	private int noDisturbEndHour;
	private int noDisturbEndMinute;
	private int muteDurationSeconds;
	private boolean notificationOnForeground = true;

	private PushAgent() {
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	public void setMessageHandler(UmengMessageHandler handler) {
		messageHandler = handler;
	}

	public UmengMessageHandler getMessageHandler() {
		return messageHandler;
	}

	public void enable() {
		enabled = true;
	}

	public void disable() {
		enabled = false;
	}

	public void onAppStart() {
		appStarted = true;
	}

	public void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
		noDisturbStartHour = startHour;
		noDisturbStartMinute = startMinute;
		noDisturbEndHour = endHour;
		noDisturbEndMinute = endMinute;
	}

	public void setMuteDurationSeconds(int seconds) {
		muteDurationSeconds = seconds;
	}

	// The spelling is the one the app calls.
	public void setNotificaitonOnForeground(boolean show) {
		notificationOnForeground = show;
	}
}
