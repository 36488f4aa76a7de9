/*
 * Drives the app from its entry activity, through the guide screen when the entry activity starts
 * it, to the home screen, and prints the text of each screen. When the "mobile" system property is
 * set, an account is stored before the first activity is built, with "password" defaulting to
 * empty.
 */
package com.solnorio;

import static com.solnorio.Jobs.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solnorio.solnorio.FirstActivity;
import com.solnorio.solnorio.PortraitActivity;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.ShouYeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: launches the app as the launcher would, against the stand-in server, and prints each screen. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	@Test
	public void start() throws Exception {
		server();
		String mobile = System.getProperty("mobile");
		if (mobile != null) {
			// The mobile number is passed both as the login number and as the name.
			storeAccount("1", mobile, System.getProperty("password", ""), mobile);
		}
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		show(first);
		waitFor("the next screen", () -> {
			later(1000);
			return shadowOf(first).peekNextStartedActivity() != null;
		});
		// Peeking leaves the started intent in place, so the same one is checked here and taken
		// again by next().
		if (shadowOf(first).peekNextStartedActivity().getComponent().getClassName().equals(PortraitActivity.class.getName())) {
			PortraitActivity guide = next(first, PortraitActivity.class);
			show(guide);
			for (int i = 0; i < 5; i++) {
				guide.findViewById(R.id.portrait_img).performClick();
			}
			guide.findViewById(R.id.portrait_start).performClick();
			// Sends the guide's result (code 0, no data) back to the first activity, as StartTest
			// does, before the home screen is expected.
			shadowOf(first).receiveResult(new Intent(first, PortraitActivity.class), 0, null);
		}
		ShouYeActivity home = next(first, ShouYeActivity.class);
		later(3000);
		waitFor("the home screen's data", () -> true);
		show(home);
	}

	/**
	 * Prints the simple class name, then the texts gathered from the whole window view tree.
	 */
	private static void show(Activity a) {
		System.out.println("=== " + a.getClass().getSimpleName());
		System.out.println(texts(a.getWindow().getDecorView()));
	}
}
