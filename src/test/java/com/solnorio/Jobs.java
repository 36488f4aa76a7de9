package com.solnorio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnorio.solnorio.FirstActivity;
import com.solnorio.solnorio.ShouYeActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import solnorio.server.StandInServer;

/** What the job tests share: the stand-in server, waiting for the app's threads, and walking from screen to screen. */
public final class Jobs {
	private static StandInServer server;

	private Jobs() {
	}

	/** The stand-in server of this test run, started once; the app is pointed at it by the solnorio.api setting. */
	public static synchronized StandInServer server() throws Exception {
		if (server == null) {
			server = new StandInServer(0);
		}
		System.setProperty("solnorio.api", server.url());
		return server;
	}

	/** Points the app at a port where nothing listens: each call fails as it does with no network. server() points it back. */
	public static void offline() {
		System.setProperty("solnorio.api", "http://127.0.0.1:1/");
	}

	/** What each test does first: the server, and a main looper free of what an earlier test's threads left. */
	public static StandInServer begin() throws Exception {
		settle();
		return server();
	}

	/**
	 * Lets the app's threads that an earlier test left talking to the server finish, then drops what they posted to
	 * the main looper: a late reply would otherwise reach that test's screens (e.g. dismiss their dialog) in this one.
	 */
	private static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getState() == Thread.State.RUNNABLE
						&& (t.getName().matches("Thread-\\d+") || t.getName().startsWith("AsyncTask #")))) {
			Thread.sleep(20);
		}
		((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
	}

	/** Runs the main looper until the condition holds, while the app's own threads answer. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * Holds the server's answer to the next call of the path (as a slow network would) until the latch is counted
	 * down; the route is then as it was. The latch stands at 1 while the call waits. Count it down in a finally, or
	 * later calls wait for ever.
	 */
	public static CountDownLatch hold(String path) throws Exception {
		StandInServer s = server();
		StandInServer.Handler h = s.route(path);
		CountDownLatch gate = new CountDownLatch(2);
		s.on(path, r -> {
			s.on(path, h);
			gate.countDown();
			gate.await();
			return h.handle(r);
		});
		return gate;
	}

	/** Lets delayed posts (such as the splash screen's one second) run. */
	public static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** Waits until the activity starts another one and builds that one with the intent it was given. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		return nextController(from, type).get();
	}

	/** As next, answering the new screen's controller, to pause and resume it later. */
	public static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
		waitFor(type.getSimpleName() + " to start", () -> {
			Intent peek = shadowOf(from).peekNextStartedActivity();
			return peek != null && peek.getComponent().getClassName().equals(type.getName());
		});
		return Robolectric.buildActivity(type, parcelled(shadowOf(from).getNextStartedActivity())).setup();
	}

	/** A copy of the intent as the framework carries it between screens: its extras are copies too. */
	public static Intent parcelled(Intent intent) {
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	/** A push as the push service delivers it to the app's handler: key, value, key, value... */
	public static void push(String... kv) {
		UMessage msg = new UMessage();
		for (int i = 0; i < kv.length; i += 2) {
			msg.extra.put(kv[i], kv[i + 1]);
		}
		Context app = RuntimeEnvironment.getApplication();
		PushAgent.getInstance(app).getMessageHandler().dealWithNotificationMessage(app, msg);
	}

	/** The "saveInfo" preferences that the app keeps its account in. */
	public static SharedPreferences saveInfo() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("saveInfo", Context.MODE_PRIVATE);
	}

	/** Stores an account as the app does after a login, so that the next launch logs in with it. */
	public static void storeAccount(String userId, String mobile, String password, String nickname) {
		saveInfo().edit().putBoolean("isFirst", false).putString("userID", userId).putString("mobile", mobile)
				.putString("password", password).putString("nickname", nickname).commit();
	}

	/**
	 * Adds a new gardener to the server's store (password 12345678, no plants, no follows) and stores the account as a
	 * login would, so that the next launch logs in as them. Answers the user id.
	 */
	public static String newGardener(String nickname) throws Exception {
		StandInServer s = server();
		Map<String, Object> u;
		synchronized (s.store) {
			u = s.store.insert("users", "user_id", "nickname", nickname, "password", "25d55ad283aa400af464c76d713c07ad",
					"face", "", "sex", 1L, "birthday", 0L, "area_id", "3", "lnt", "", "lat", "", "points", 0L, "created",
					System.currentTimeMillis() / 1000);
			u.put("mobile", String.format("139%08d", Integer.parseInt((String) u.get("user_id"))));
		}
		storeAccount((String) u.get("user_id"), (String) u.get("mobile"), "12345678", nickname);
		return (String) u.get("user_id");
	}

	/** Launches the app as the launcher does and answers the home screen it reaches. */
	public static ShouYeActivity launch() {
		return launchController().get();
	}

	/** As launch, answering the home screen's controller, once its first tab has loaded (so no late reply reaches a later test). */
	public static ActivityController<ShouYeActivity> launchController() {
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		waitFor("the splash to move on", () -> {
			later(1000);
			return shadowOf(first).peekNextStartedActivity() != null;
		});
		ActivityController<ShouYeActivity> home = nextController(first, ShouYeActivity.class);
		waitFor("the home tab to load", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				|| !ShadowDialog.getLatestDialog().isShowing());
		return home;
	}

	/** The view of the home screen's tab of that type, once it is made. */
	public static View tab(ShouYeActivity home, Class<? extends Fragment> type) {
		for (Fragment f : home.getFragmentManager().getFragments()) {
			if (type.isInstance(f) && f.getView() != null) {
				return f.getView();
			}
		}
		return null;
	}

	/** The texts of the shown TextViews (buttons included) under the view, one per line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
