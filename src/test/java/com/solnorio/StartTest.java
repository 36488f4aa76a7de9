/*
 * Robolectric tests of the launch path: a first run through the guide, logging in with a stored
 * account and with a wrong password, and saving the landing image. The @Before method calls
 * begin() ahead of each test.
 */
package com.solnorio;

import static com.solnorio.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.solnorio.solnorio.FirstActivity;
import com.solnorio.solnorio.MyApplication;
import com.solnorio.solnorio.PortraitActivity;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.ShouYeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		begin();
	}

	@Test
	public void firstLaunchShowsTheGuideThenTheHomeScreen() {
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		PortraitActivity guide = next(first, PortraitActivity.class);
		for (int i = 0; i < 5; i++) {
			guide.findViewById(R.id.portrait_img).performClick();
		}
		guide.findViewById(R.id.portrait_start).performClick();
		assertTrue(guide.isFinishing());
		// The first activity only goes on to the home screen once it has received the guide's
		// result.
		shadowOf(first).receiveResult(new Intent(first, PortraitActivity.class), 0, null);
		next(first, ShouYeActivity.class);
		// The default true makes the assertion fail when the key was never written, so the launch
		// must store false.
		assertFalse(saveInfo().getBoolean("isFirst", true));
	}

	@Test
	public void storedAccountLogsInAndAWrongPasswordLandsAsGuest() {
		storeAccount("1", "13800000001", "123456", "小绿");
		ShouYeActivity home = launch();
		assertTrue(MyApplication.isLogin);
		assertNotNull(home.findViewById(R.id.content));

		// Same number with a wrong password: the second launch must end logged out with UserID "0"
		// and the failure toast.
		storeAccount("1", "13800000001", "wrong", "小绿");
		launch();
		assertFalse(MyApplication.isLogin);
		assertEquals("0", MyApplication.UserID);
		assertEquals("登录失败", lastToast());
	}

	@Test
	public void aNewLandingVersionIsSavedAsTheSplashImage() {
		File splash = new File(StorageUtils.getOwnCacheDirectory(RuntimeEnvironment.getApplication(), "solnorio"), "portrait.jpg");
		// Deleting the file first makes the later length check prove this launch wrote it; the
		// delete's result is ignored, so a missing file is fine.
		splash.delete();
		storeAccount("0", "", "", "");
		Robolectric.buildActivity(FirstActivity.class).setup();
		// Waits for both a non-empty saved imageVersion and a non-empty file.
		waitFor("the landing image", () -> !saveInfo().getString("imageVersion", "").isEmpty() && splash.length() > 0);
	}
}
