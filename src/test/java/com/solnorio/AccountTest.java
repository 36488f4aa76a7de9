/*
 * These Robolectric tests drive the account screens through their widgets against the test server
 * reached through the Jobs helpers. Each test seeds users straight into the server's store. It
 * then types and taps in activities and checks toasts, activity results, the saveInfo preferences
 * and the server's rows. Screens opened for a result are chained by hand: next yields the activity
 * a screen started, and receiveResult hands a result back to the opener. The geocoder shadow makes
 * every location fix resolve to the same city, so tests that set a fix can assert the shown area.
 */
package com.solnorio;

import static com.solnorio.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.solnorio.solnorio.ChangeAddressActivity;
import com.solnorio.solnorio.ChangeNickActivity;
import com.solnorio.solnorio.ChangePassWordActivity;
import com.solnorio.solnorio.FindPassWordActivity;
import com.solnorio.solnorio.FirstActivity;
import com.solnorio.solnorio.LoginActivity;
import com.solnorio.solnorio.ModifyInfoActivity;
import com.solnorio.solnorio.MyApplication;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.RegistActivity;
import com.solnorio.solnorio.RegistActivity1;
import com.solnorio.solnorio.ShouYeActivity;
import com.solnorio.solnorio.XieYiActivity;
import com.solnorio.tools.MyTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import solnorio.server.StandInServer;

/** The account jobs: register, complete the profile, log in, reset and change the password, nickname and area. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountTest.CityGeocoder.class)
public class AccountTest {
	/** The host's geocoder names the city of any fix. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address a = new Address(Locale.CHINA);
			a.setLocality("杭州市");
			return Collections.singletonList(a);
		}
	}

	@Before
	public void setUp() throws Exception {
		begin();
	}

	// ---- the jobs ----

	@Test
	public void logInFromTheHomeTabAndAWrongPasswordShowsTheServersMsg() throws Exception {
		Map<String, Object> u = user("13930000001", "abcd1234", "登录园丁");
		ShouYeActivity home = guest();
		LoginActivity login = loginFrom(home);
		type(login, R.id.userphone, "13930000001");
		// Only the last four characters differ from the seeded password, so the account exists and
		// the failure comes from the password check.
		type(login, R.id.userpassword, "abcd9999");
		click(login, R.id.loginbutton);
		// Polled rather than asserted at once, because the login answers after the click returns.
		// The toast carries the server's message text.
		waitFor("the server's msg", () -> "密码错误".equals(lastToast()));
		assertFalse(login.isFinishing());

		type(login, R.id.userpassword, "abcd1234");
		click(login, R.id.loginbutton);
		waitFor("the login", login::isFinishing);
		// 200 is the result code the home screen is given at the end of this test.
		assertEquals(200, shadowOf(login).getResultCode());
		assertTrue(MyApplication.isLogin);
		assertEquals(u.get("user_id"), MyApplication.UserID);
		// The account is kept in the saveInfo preferences: the user id, the nickname, and the
		// password as typed rather than hashed.
		assertEquals(u.get("user_id"), saveInfo().getString("userID", ""));
		assertEquals("登录园丁", saveInfo().getString("nickname", ""));
		assertEquals("abcd1234", saveInfo().getString("password", ""));
		// Delivers the login's result to the home screen so its result handling runs as well;
		// nothing is asserted about it.
		shadowOf(home).receiveResult(login.getIntent(), 200, null);
	}

	@Test
	public void registerWithTheTextedCodeThenCompleteTheProfile() throws Exception {
		// Grants location and sets a GPS fix before the profile screen opens. CityGeocoder turns
		// the fix into 杭州市, while the longitude is stored as lnt, 120.15.
		locatedAt(30.27, 120.15);
		ShouYeActivity home = guest();
		LoginActivity login = loginFrom(home);
		click(login, R.id.regist);
		RegistActivity reg = next(login, RegistActivity.class);
		click(reg, R.id.xieyi);
		XieYiActivity xieyi = next(reg, XieYiActivity.class);
		// Robolectric keeps reg usable after the agreement screen starts, so the test goes on
		// typing into it.
		assertTrue(texts(xieyi.getWindow().getDecorView()).contains("用户协议"));

		type(reg, R.id.registnum, "13930000002");
		click(reg, R.id.yanzhengbutton);
		// Waits for the code the server logged for this number after the button tap.
		String code = smsCode("13930000002");
		type(reg, R.id.yanzhengma, code);
		type(reg, R.id.password, "abcd1234");
		click(reg, R.id.registerbutton);
		RegistActivity1 profile = next(reg, RegistActivity1.class);
		// The area comes from the fix's geocoded locality, not from any area list.
		waitFor("the area from the location fix", () -> "杭州市".equals(text(profile, R.id.address)));

		type(profile, R.id.nickname, "新园丁");
		click(profile, R.id.birlay);
		// The birthday dialog is the latest one shown. DatePicker months are zero-based, so
		// updateDate(1990, 4, 20) in the next step shows as 1990-05-20.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.datePickerdd1)).updateDate(1990, 4, 20);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the birthday", () -> "1990-05-20".equals(text(profile, R.id.birthday)));
		// Choosing girl is expected to store sex 2, while seeded users start with 1.
		profile.findViewById(R.id.girl).performClick();
		click(profile, R.id.wancheng);
		waitFor("the profile to be saved", profile::isFinishing);
		assertEquals(200, shadowOf(profile).getResultCode());
		assertEquals("新园丁", saveInfo().getString("nickname", ""));

		// Results go back up by hand, from profile to registration to login, and each screen is
		// expected to pass the 200 on to its own opener.
		shadowOf(reg).receiveResult(profile.getIntent(), 200, null);
		assertEquals(200, shadowOf(reg).getResultCode());
		shadowOf(login).receiveResult(reg.getIntent(), 200, null);
		assertEquals(200, shadowOf(login).getResultCode());

		Map<String, Object> u = server().store.find("users", "mobile", "13930000002");
		assertEquals(u.get("user_id"), MyApplication.UserID);
		// The server keeps the MD5 of the password, computed here with the app's own
		// MyTools.getMD5String.
		assertEquals(MyTools.getMD5String("abcd1234"), u.get("password"));
		assertEquals("新园丁", u.get("nickname"));
		assertEquals(2L, u.get("sex"));
		// The birthday is stored in seconds, so the parsed date in milliseconds is divided by
		// 1000.
		assertEquals(MyTools.getStringToDate("1990-05-20") / 1000, u.get("birthday"));
		assertEquals("3", u.get("area_id"));
		assertEquals("120.15", u.get("lnt"));
	}


	@Test
	public void resetAForgottenPasswordWithTheTextedCodeThenLogInWithIt() throws Exception {
		user("13930000003", "oldpass12", "忘事园丁");
		LoginActivity login = loginFrom(guest());
		click(login, R.id.forget);
		FindPassWordActivity find = next(login, FindPassWordActivity.class);
		type(find, R.id.phonenum, "13930000003");
		click(find, R.id.getyanzheng);
		// The code typed is the one the server logged for this number.
		type(find, R.id.yanzheng, smsCode("13930000003"));
		type(find, R.id.password, "newpass12");
		click(find, R.id.tijiao);
		// A successful reset finishes only the reset screen, which leaves the login screen
		// underneath for the login that follows.
		waitFor("the reset", find::isFinishing);
		assertEquals("设置成功", lastToast());

		type(login, R.id.userphone, "13930000003");
		type(login, R.id.userpassword, "newpass12");
		click(login, R.id.loginbutton);
		waitFor("the login", login::isFinishing);
		assertEquals(200, shadowOf(login).getResultCode());
	}

	@Test
	public void changeThePasswordAndTheNextLaunchLogsInWithIt() throws Exception {
		// The assertion after the change reads u, which means this map must be the store's own row
		// and not a copy.
		Map<String, Object> u = loggedIn("13930000004", "abcd1234", "改密园丁");
		ModifyInfoActivity info = Robolectric.buildActivity(ModifyInfoActivity.class).setup().get();
		click(info, R.id.setpass);
		ChangePassWordActivity change = next(info, ChangePassWordActivity.class);
		type(change, R.id.password1, "efgh5678");
		type(change, R.id.password2, "efgh5678");
		click(change, R.id.gaimibut);
		waitFor("the change", change::isFinishing);
		assertEquals("修改成功", lastToast());
		assertEquals(MyTools.getMD5String("efgh5678"), u.get("password"));

		// The new launch logs in with the stored account, so its success shows that the stored
		// password was replaced as well.
		launch();
		assertTrue(MyApplication.isLogin);
	}

	@Test
	public void changeTheNicknameButNotToATakenOne() throws Exception {
		// This other user already holds the nickname that the change below must refuse.
		user("13930000005", "abcd1234", "已有园丁");
		loggedIn("13930000006", "abcd1234", "旧名园丁");
		ModifyInfoActivity info = Robolectric.buildActivity(ModifyInfoActivity.class).setup().get();
		waitFor("the profile", () -> "旧名园丁".equals(text(info, R.id.usernick)));
		click(info, R.id.setnick);
		ChangeNickActivity nick = next(info, ChangeNickActivity.class);
		assertEquals("旧名园丁", text(nick, R.id.nickeditx));
		click(nick, R.id.del);
		type(nick, R.id.nickeditx, "已有园丁");
		click(nick, R.id.nickcun);
		// A taken nickname leaves the screen open with the server's 该昵称已存在 toast.
		waitFor("the taken name", () -> "该昵称已存在".equals(lastToast()));
		assertFalse(nick.isFinishing());

		type(nick, R.id.nickeditx, "新名园丁");
		click(nick, R.id.nickcun);
		waitFor("the save", nick::isFinishing);
		assertEquals(200, shadowOf(nick).getResultCode());
		assertEquals("新名园丁", saveInfo().getString("nickname", ""));
		// Once the result is handed back, the profile screen is expected to reload and show the
		// new nickname.
		shadowOf(info).receiveResult(nick.getIntent(), 200, null);
		waitFor("the reloaded profile", () -> "新名园丁".equals(text(info, R.id.usernick)));
	}

	@Test
	public void pickAnAreaWithTheSideBarLettersTheFirstGroupIncluded() throws Exception {
		// The fix only gives the screen a location to read; the test asserts nothing about the
		// city.
		locatedAt(31.23, 121.47);
		Map<String, Object> u = loggedIn("13930000007", "abcd1234", "选地园丁");
		ModifyInfoActivity info = Robolectric.buildActivity(ModifyInfoActivity.class).setup().get();
		click(info, R.id.setlocation);
		ChangeAddressActivity pick = next(info, ChangeAddressActivity.class);
		ListView list = (ListView) pick.findViewById(R.id.lvShow);
		waitFor("the areas", () -> list.getAdapter() != null && list.getChildCount() > 0);
		// Letter headers sit between the city rows, so the list opens with B, 北京, C, 成都.
		assertEquals("B\n北京\nC\n成都\n", texts(list).substring(0, 10));
		// Touching S must scroll away from the top, and touching B must scroll back to position 0,
		// so the first group is also reachable from the bar.
		touch(pick, "S");
		assertEquals("S", text(pick, R.id.tvLetter));
		assertTrue(list.getFirstVisiblePosition() > 0);
		touch(pick, "B");
		assertEquals(0, list.getFirstVisiblePosition());

		// getChildAt takes an index among the shown rows, so the first visible position is
		// subtracted. With position 0 at the top, child 5 is tapped. That entry is expected to be
		// 上海 with area_id 2.
		list.performItemClick(list.getChildAt(5 - list.getFirstVisiblePosition()), 5, 5);
		waitFor("the choice to be saved", pick::isFinishing);
		assertEquals(200, shadowOf(pick).getResultCode());
		// The chosen name goes back to the caller in the add extra.
		assertEquals("上海", shadowOf(pick).getResultIntent().getStringExtra("add"));
		assertEquals("2", u.get("area_id"));
		shadowOf(info).receiveResult(pick.getIntent(), 200, null);
		waitFor("the reloaded profile", () -> "上海".equals(text(info, R.id.userlocation)));
	}

	// ---- the rules these jobs rest on ----

	@Test
	public void registrationChecksThePhoneThePasswordAndTheCodeAndCountsDown() throws Exception {
		user("13930000011", "abcd1234", "先来园丁");
		RegistActivity reg = Robolectric.buildActivity(RegistActivity.class).setup().get();
		// This number fails the local format check, so the toast is asserted at once without
		// waiting for a reply.
		type(reg, R.id.registnum, "12345678901");
		click(reg, R.id.yanzhengbutton);
		assertEquals("手机号码格式不正确", lastToast());
		type(reg, R.id.registnum, "13930000011");
		click(reg, R.id.yanzhengbutton);
		// A number already registered is refused by the server, so this toast is waited for.
		waitFor("the taken phone", () -> "该账号已被注册".equals(lastToast()));

		type(reg, R.id.registnum, "13930000012");
		click(reg, R.id.yanzhengbutton);
		String code = smsCode("13930000012");
		TextView get = (TextView) reg.findViewById(R.id.yanzhengbutton);
		// The button counts down from 60 while it is disabled. After later(59000) it reads 1秒, and
		// after a further later(1000) it reads 重新发送 and is enabled again.
		assertEquals("60秒后重新发送", get.getText().toString());
		assertFalse(get.isEnabled());
		later(59000);
		assertEquals("1秒后重新发送", get.getText().toString());
		later(1000);
		assertEquals("重新发送", get.getText().toString());
		assertTrue(get.isEnabled());

		// abc123 is refused by the password format check before any registration, as the toast is
		// asserted at once.
		type(reg, R.id.password, "abc123");
		click(reg, R.id.registerbutton);
		assertEquals("密码格式不正确", lastToast());
		type(reg, R.id.password, "abcd1234");
		// Appending 9 makes the code wrong; the server must then report 验证码错误 and create no user
		// row.
		type(reg, R.id.yanzhengma, code + "9");
		click(reg, R.id.registerbutton);
		waitFor("the wrong code", () -> "验证码错误".equals(lastToast()));
		assertNull(server().store.find("users", "mobile", "13930000012"));
		type(reg, R.id.yanzhengma, code);
		click(reg, R.id.registerbutton);
		// Only the correct code moves on to the profile screen.
		next(reg, RegistActivity1.class);
	}

	@Test
	public void theProfileNeedsAFreeNicknameAndABirthdayAndTwoBacksQuit() throws Exception {
		// One user already holds the nickname, and the second has an empty nickname and is stored
		// as the app's account. With that account, the splash opens the profile screen instead of
		// the home screen.
		user("13930000013", "abcd1234", "重名园丁");
		Map<String, Object> u = user("13930000014", "abcd1234", "");
		storeAccount((String) u.get("user_id"), "13930000014", "abcd1234", "");
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		// Each poll calls later(1000) until the splash has queued an activity start.
		waitFor("the splash to move on", () -> {
			later(1000);
			return shadowOf(first).peekNextStartedActivity() != null;
		});
		RegistActivity1 profile = next(first, RegistActivity1.class);
		click(profile, R.id.wancheng);
		// Saving with nothing filled in is refused locally with 不能为空.
		assertEquals("不能为空", lastToast());

		type(profile, R.id.nickname, "重名园丁");
		click(profile, R.id.birlay);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming the dialog unchanged still sets a birthday, so the save is held back only by
		// the nickname.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the birthday", () -> !text(profile, R.id.birthday).isEmpty());
		click(profile, R.id.wancheng);
		// A taken nickname shows the nonick view, and the user's stored nickname stays empty.
		waitFor("the taken nickname", () -> profile.findViewById(R.id.nonick).getVisibility() == View.VISIBLE);
		assertEquals("", u.get("nickname"));

		// The area picker is opened, and its result, add=成都, is delivered by hand; the profile
		// shows it at once.
		click(profile, R.id.addresslay);
		next(profile, ChangeAddressActivity.class);
		shadowOf(profile).receiveResult(new Intent(profile, ChangeAddressActivity.class), 200,
				new Intent().putExtra("add", "成都"));
		assertEquals("成都", text(profile, R.id.address));

		// The first back press only warns. The second finishes with result code 100, and handing
		// that result to the splash finishes the splash too.
		profile.onBackPressed();
		assertEquals("连按2次退出程序", lastToast());
		assertFalse(profile.isFinishing());
		profile.onBackPressed();
		assertTrue(profile.isFinishing());
		assertEquals(100, shadowOf(profile).getResultCode());
		shadowOf(first).receiveResult(profile.getIntent(), 100, null);
		assertTrue(first.isFinishing());
	}

	@Test
	public void aResetNeedsAKnownAccountAndTheRightCode() throws Exception {
		user("13930000015", "oldpass12", "健忘园丁");
		FindPassWordActivity find = Robolectric.buildActivity(FindPassWordActivity.class).setup().get();
		// A seven-digit number fails the local check before any code is requested.
		type(find, R.id.phonenum, "1393000");
		click(find, R.id.getyanzheng);
		assertEquals("请输入正确的手机号", lastToast());
		type(find, R.id.phonenum, "13930000016");
		click(find, R.id.tijiao);
		// An unknown number, submitted, reveals the haveuser view.
		waitFor("the unknown account", () -> find.findViewById(R.id.haveuser).getVisibility() == View.VISIBLE);

		type(find, R.id.phonenum, "13930000015");
		click(find, R.id.getyanzheng);
		String code = smsCode("13930000015");
		// The reset screen uses the same 60-second countdown text as registration.
		assertEquals("60秒后重新发送", text(find, R.id.getyanzheng));
		type(find, R.id.password, "short");
		click(find, R.id.tijiao);
		waitFor("the format rule", () -> "密码格式不正确".equals(lastToast()));
		// After the known number is used, haveuser is expected to be hidden again.
		assertEquals(View.GONE, find.findViewById(R.id.haveuser).getVisibility());
		type(find, R.id.password, "newpass12");
		type(find, R.id.yanzheng, code + "9");
		click(find, R.id.tijiao);
		// A wrong code reports failure, and the store keeps the MD5 of the old password.
		waitFor("the wrong code", () -> "设置失败，请重试！".equals(lastToast()));
		assertFalse(find.isFinishing());
		assertEquals(MyTools.getMD5String("oldpass12"), server().store.find("users", "mobile", "13930000015").get("password"));
	}

	@Test
	public void aNewPasswordMustMatchAndANetworkFailureIsToldNotCrashed() throws Exception {
		// Requests fail for the whole test; the finally block calls server() again so the later
		// steps have the server back.
		offline();
		try {
			ChangePassWordActivity change = Robolectric.buildActivity(ChangePassWordActivity.class).setup().get();
			type(change, R.id.password1, "abc1234");
			type(change, R.id.password2, "abc12345");
			// The match check comes before the format check. abc1234 against abc12345 gives
			// 两次输入不一致, and the matching abc1234 pair then fails the format check.
			click(change, R.id.gaimibut);
			assertEquals("两次输入不一致", lastToast());
			type(change, R.id.password2, "abc1234");
			click(change, R.id.gaimibut);
			assertEquals("密码格式不正确", lastToast());
			type(change, R.id.password1, "abc12345");
			type(change, R.id.password2, "abc12345");
			click(change, R.id.gaimibut);
			// A valid pair reaches the network, which fails with 网络异常 and leaves the screen open.
			waitFor("the network problem", () -> "网络异常".equals(lastToast()));
			assertFalse(change.isFinishing());

			// With no network, confirming a birthday must leave the shown birthday unchanged even
			// after later(3000).
			ModifyInfoActivity info = Robolectric.buildActivity(ModifyInfoActivity.class).setup().get();
			click(info, R.id.setbir);
			String before = text(info, R.id.userbir);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			later(3000);
			assertEquals(before, text(info, R.id.userbir));
		} finally {
			server();
		}
	}

	@Test
	public void theSideBarTouchedBeforeTheAreasArriveAndAnEmptyNicknameReplyAreSurvived() throws Exception {
		// The latch holds the area reply until the side bar has been touched, so a touch made
		// before any areas exist is exercised.
		CountDownLatch held = new CountDownLatch(1);
		StandInServer server = server();
		// The current handlers are kept so that the finally block can put them back for later
		// steps.
		StandInServer.Handler areas = server.route("index/getAreas");
		StandInServer.Handler save = server.route("user/setUserData");
		try {
			// Wraps the normal handler and blocks the server's handling thread on the latch first.
			server.on("index/getAreas", r -> {
				held.await();
				return areas.handle(r);
			});
			ChangeAddressActivity pick = Robolectric.buildActivity(ChangeAddressActivity.class).setup().get();
			touch(pick, "B");
			assertEquals("B", text(pick, R.id.tvLetter));
			held.countDown();
			ListView list = (ListView) pick.findViewById(R.id.lvShow);
			waitFor("the areas", () -> list.getAdapter() != null && list.getChildCount() > 0);

			// setUserData now answers with an empty body.
			server.on("user/setUserData", r -> "");
			ChangeNickActivity nick = Robolectric.buildActivity(ChangeNickActivity.class).setup().get();
			type(nick, R.id.nickeditx, "没存上");
			click(nick, R.id.nickcun);
			// Waits until the request appears in the server log. The sleep and later(0) then let
			// the empty reply reach the main thread, and the screen must stay open.
			waitFor("the empty reply", () -> server.log().stream().anyMatch(l -> l.contains("user/setUserData {nickname=没存上}")));
			Thread.sleep(300);
			later(0);
			assertFalse(nick.isFinishing());
		} finally {
			// A second countDown is harmless and releases the handler if an assertion failed
			// before the first one.
			held.countDown();
			server.on("index/getAreas", areas);
			server.on("user/setUserData", save);
		}
	}

	// ---- helpers ----

	private static Map<String, Object> user(String mobile, String password, String nickname) throws Exception {
		// The store assigns user_id and the row keeps the MD5 of the password, as the server
		// stores it. Sex starts at 1, and the other fields start empty or zero.
		return server().store.insert("users", "user_id", "mobile", mobile, "password", MyTools.getMD5String(password),
				"nickname", nickname, "face", "", "sex", 1L, "birthday", 0L, "area_id", "", "lnt", "", "lat", "",
				"points", 0L);
	}

	/** A user of the stand-in server, logged in as a launch with the stored account does. */
	private static Map<String, Object> loggedIn(String mobile, String password, String nickname) throws Exception {
		Map<String, Object> u = user(mobile, password, nickname);
		storeAccount((String) u.get("user_id"), mobile, password, nickname);
		launch();
		assertTrue(MyApplication.isLogin);
		return u;
	}

	/** Touches the letter on the side bar as a finger would. */
	private static void touch(ChangeAddressActivity pick, String letter) {
		View bar = pick.findViewById(R.id.myView);
		// The bar is divided into 26 equal bands, A to Z, and the touch lands in the middle of one
		// band. On a 520 px bar, S (index 18) gives y = 18.5 × 520 / 26 = 370.
		float y = (letter.charAt(0) - 'A' + 0.5f) * bar.getHeight() / 26;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
		// Gives the bar's handling time to update tvLetter and scroll the list before the caller
		// asserts.
		later(20);
	}

	private static ShouYeActivity guest() {
		// User id 0 with empty credentials is stored as the guest account, so the launch comes up
		// logged out.
		storeAccount("0", "", "", "");
		return launch();
	}

	/** Taps the home tab's add row as a guest, which opens the login screen for the home screen. */
	private static LoginActivity loginFrom(ShouYeActivity home) {
		// The add row appears only once the home tab has been laid out.
		waitFor("the home tab", () -> home.findViewById(R.id.add) != null);
		click(home, R.id.add);
		return next(home, LoginActivity.class);
	}

	private static void locatedAt(double lat, double lng) {
		// Grants fine location and sets the GPS provider's last known location, which the profile
		// screen is expected to read.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** The code the server "texted" last to the mobile (it writes it to its log). */
	private static String smsCode(String mobile) throws Exception {
		String prefix = "sms code for " + mobile + ": ";
		// Waits for a log line for this mobile. log() throws checked exceptions, which the lambda
		// must wrap.
		waitFor("the sms code", () -> {
			try {
				return server().log().stream().anyMatch(l -> l.startsWith(prefix));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		String code = null;
		// Scans the whole log and keeps the last match, so after a resend the newest code is
		// returned.
		for (String l : server().log()) {
			if (l.startsWith(prefix)) {
				code = l.substring(prefix.length());
			}
		}
		return code;
	}

	private static void click(Activity a, int id) {
		// performClick returns true only when a click listener ran, so a view without one fails
		// the test here.
		assertTrue(a.findViewById(id).performClick());
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
