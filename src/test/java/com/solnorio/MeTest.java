/*
 * Robolectric tests that drive the "me" tab and every screen it opens against the test server from
 * Jobs, checking both the views and the server's store. Each test seeds the store (users, follows,
 * coupons, messages, plants), launches the app as a new gardener, taps through screens and uses
 * waitFor to let the app's background calls answer before asserting. The helpers share the walk:
 * me() reaches the tab, gardeners() and page() reach the follow lists and a gardener's page, and
 * open(), failing() and retry() stage a failed first load and its retry. The server is shared by
 * the whole run, so any test that swaps a route or goes offline puts it back in a finally.
 */
package com.solnorio;

import static com.solnorio.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.solnorio.solnorio.LoginActivity;
import com.solnorio.solnorio.ModifyInfoActivity;
import com.solnorio.solnorio.MyApplication;
import com.solnorio.solnorio.MyFavouriteActivity;
import com.solnorio.solnorio.MyJianYiActivity;
import com.solnorio.solnorio.MyMessageActivity;
import com.solnorio.solnorio.MyMoreActivity;
import com.solnorio.solnorio.MyMsgInfoActivity;
import com.solnorio.solnorio.MyYouHuiActivity;
import com.solnorio.solnorio.MyYuanYouActivity;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.ShouYeActivity;
import com.solnorio.solnorio.ThemeDetailActivity;
import com.solnorio.solnorio.TuijianmaActivity;
import com.solnorio.solnorio.UserInfoActivity;
import com.solnorio.solnorio.YouPlantInfoActivity;
import com.solnorio.tab.Tab01_0;
import com.solnorio.tab.Tab04;
import com.solnorio.tab.YouTab1;
import com.solnorio.tab.YouTab2;
import com.solnorio.tab.YouTab3;
import com.solnorio.tools.MyTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import solnorio.server.StandInServer;

/** Issue 9: the "me" tab and the screens it opens, and the push badges. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
	/**
	 * Seconds in a day, since now() and the store's timestamps are in seconds: now() - 3 * DAY is
	 * three days ago.
	 */
	private static final long DAY = 24 * 3600;
	/**
	 * The run's single server from begin(); route changes made through it outlast this test unless
	 * they are undone.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// begin() first waits for threads left by an earlier test and clears the main looper's
		// queue, so their late replies cannot reach this test's screens.
		server = begin();
	}

	/** The home screen's fourth tab, once it shows the profile. */
	private static View me(ShouYeActivity home, String nickname) {
		// Pops every activity the home screen has already started, so that a later next(home, ...)
		// finds only what the tab's buttons start.
		while (shadowOf(home).getNextStartedActivity() != null) {
		}
		home.findViewById(R.id.tab04).performClick();
		// Matching the nickname, not just the tab's existence, means the profile reply has arrived
		// and filled the view.
		waitFor("the profile", () -> tab(home, Tab04.class) != null
				&& text(tab(home, Tab04.class), R.id.username).equals(nickname));
		return tab(home, Tab04.class);
	}

	private static String text(View parent, int id) {
		// Assumes the id names a TextView under the parent; a missing id ends in a
		// NullPointerException and another view type in a ClassCastException.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int drawn(View parent, int id) {
		// Answers the resource id the ImageView's drawable was made from, so tests can compare it
		// with R.drawable constants.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A list's row as its adapter draws it, with the listeners it sets. */
	private static View row(AbsListView list, int position) {
		// With a null convertView the adapter builds a fresh row each call, so the result is not
		// the row on screen: its listeners work, but changes to it do not show in the list.
		return list.getAdapter().getView(position, null, list);
	}

	private static long now() {
		// Unix seconds, the unit the store's created, started and period columns use.
		return System.currentTimeMillis() / 1000;
	}

	private static String today() {
		// The date format the screens show for a message's time, compared in
		// aMessageIsReadAndDeleted.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** Adds a row to a table of the server's store. */
	private Map<String, Object> add(String table, Object... columnsAndValues) {
		// Pairs are column then value; an odd count of arguments ends in an
		// ArrayIndexOutOfBoundsException.
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		// The app's background calls read the same store from other threads, so writes lock it as
		// Jobs.newGardener does.
		synchronized (server.store) {
			// Unlike store.insert, no id column is filled, which suits link tables such as fans
			// and user_contents.
			server.store.table(table).add(row);
		}
		return row;
	}

	private static String mobile(String userId) {
		// The same format Jobs.newGardener gives each new user: user id "7" gives "13900000007"; a
		// non-numeric id throws.
		return String.format("139%08d", Integer.parseInt(userId));
	}

	/** Opens my gardeners from the tab, on the follows ("0") or the fans list, once it has rows. */
	private static MyYuanYouActivity gardeners(ShouYeActivity home, String nickname, boolean fans) {
		me(home, nickname).findViewById(R.id.yuanyou).performClick();
		MyYuanYouActivity list = next(home, MyYuanYouActivity.class);
		// Drops whatever the list screen itself started while being set up, so page() waits only
		// for the page the avatar opens.
		shadowOf(list).getNextStartedActivity();
		if (fans) {
			// The follows list shows unless radio1 is tapped to switch to the fans list.
			list.findViewById(R.id.radio1).performClick();
		}
		ListView rows = (ListView) list.findViewById(R.id.fenlv);
		// View type 1 at position 0 is a data row; a type 0 row is the placeholder with the img_no
		// image shown for an empty or failed list.
		waitFor("the gardeners", () -> rows.getAdapter().getItemViewType(0) == 1);
		return list;
	}

	/** Opens the page of the first gardener in the list through their avatar. */
	private static UserInfoActivity page(MyYuanYouActivity list, String nickname) {
		// The avatar's click listener is set by the adapter, so tapping it on a freshly built row
		// opens the page as a tap on screen would.
		row((ListView) list.findViewById(R.id.fenlv), 0).findViewById(R.id.youicon).performClick();
		UserInfoActivity page = next(list, UserInfoActivity.class);
		// The name field is filled only by the page's profile reply, so this waits for that reply.
		waitFor("their profile", () -> text(page.getWindow().getDecorView(), R.id.userinfoname).equals(nickname));
		return page;
	}

	/** The list's rows once the next frame has drawn them. */
	private static ListView drawn(ListView list) {
		// Advances the paused main looper by 20 ms so posted layout runs and the list's children
		// exist to be read.
		later(20);
		return list;
	}

	/** Opens the screen from the tab, its first load answering once the screen has drawn; answers the screen's list. */
	private static ListView open(ShouYeActivity home, View tab, int button, Class<? extends Activity> type, int list) {
		// AsyncTasks started while the new screen is built are collected here instead of run, so
		// its first load cannot answer before the screen is drawn.
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		tab.findViewById(button).performClick();
		// next() builds the started screen and drawn() lays out its list while the load is still
		// held.
		ListView rows = drawn((ListView) next(home, type).findViewById(list));
		// From here tasks run at once on the calling thread, and the held loads are then run so
		// their replies reach a drawn list.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		held.forEach(Runnable::run);
		return rows;
	}

	/** Makes the call answer nothing, as when the network fails; answers the handler that retry() puts back. */
	private StandInServer.Handler failing(String path) {
		// Keeps the route's current handler so retry() can restore it.
		StandInServer.Handler h = server.route(path);
		// An empty body reaches the app as a failed call would, which is how the lists come to
		// show their network-error image.
		server.on(path, r -> "");
		return h;
	}

	/** Waits for the list to show the network-error image, then puts the call's handler back and taps the image. */
	private void retry(ListView list, String path, StandInServer.Handler h) {
		try {
			// Passes only when the list shows a single child, the placeholder, whose img_no image
			// is the neterror drawable.
			waitFor("the network-error image", () -> drawn(list).getChildCount() == 1
					&& list.getChildAt(0).findViewById(R.id.img_no) != null
					&& drawn(list.getChildAt(0), R.id.img_no) == R.drawable.neterror);
		} finally {
			// Restored in a finally so a timeout does not leave the route failing for later tests
			// on the shared server.
			server.on(path, h);
		}
		// Tapped only after the handler is back, so the reload the tap starts gets the real reply.
		list.getChildAt(0).findViewById(R.id.img_no).performClick();
	}

	@Test
	public void theTabShowsMyNicknameAndPointsAndClearsTheCache() throws Exception {
		String id = newGardener("园丁小周");
		// find answers the store's live row, so the change is what the profile reply carries; it
		// is made before launch so the tab's first load shows 42.
		server.store.find("users", "user_id", id).put("points", 42L);
		View tab = me(launch(), "园丁小周");
		assertEquals("42粒", text(tab, R.id.dousum));
		tab.findViewById(R.id.tuisong).performClick();
		// The push switch does not change a setting itself: it shows an alert telling the user
		// where the phone's settings are.
		assertEquals("请到手机-设置-壹柏亩 去更改", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A file in the app's own image cache directory, which the clear-cache button must delete.
		File cached = new File(StorageUtils.getOwnCacheDirectory(RuntimeEnvironment.getApplication(), "solnorio"), "compress/old.jpg");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		// Seeded so the test can see that clearing the cache also drops the imageVersion
		// preference.
		saveInfo().edit().putString("imageVersion", "3").commit();
		tab.findViewById(R.id.huancun).performClick();
		assertEquals("删除完成", lastToast());
		assertFalse(cached.exists());
		assertFalse(saveInfo().contains("imageVersion"));
	}

	@Test
	public void editingTheProfileUploadsANewAvatarAndTheTabShowsTheServedFace() throws Exception {
		String id = newGardener("换头像的人");
		ShouYeActivity home = launch();
		View tab = me(home, "换头像的人");
		tab.findViewById(R.id.usericon).performClick();
		// The tab started the profile editor for a result, so the screen is built from that intent
		// by hand.
		ModifyInfoActivity modify = Robolectric.buildActivity(ModifyInfoActivity.class,
				shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
		View screen = modify.getWindow().getDecorView();
		// Both the nickname and the location must show, so the whole profile reply has been
		// applied before editing.
		waitFor("the profile", () -> text(screen, R.id.usernick).equals("换头像的人") && text(screen, R.id.userlocation).equals("杭州"));

		modify.findViewById(R.id.setsex).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sexgirl).performClick();
		waitFor("the sex", () -> text(screen, R.id.usersex).equals("女"));
		// The store keeps sex as a Long, so 2L means the choice in the dialog reached the server.
		assertEquals(2L, server.store.find("users", "user_id", id).get("sex"));

		modify.findViewById(R.id.seticon).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The photo button must close the popup and start the camera.
		popup.getContentView().findViewById(R.id.takePhotoBtn).performClick();
		assertFalse(popup.isShowing());
		Intent camera = shadowOf(modify).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries no data; the app answers it by starting a crop of the taken
		// picture.
		shadowOf(modify).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(modify).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// The cropped bitmap comes back in the "data" extra, which the app saves as myicon.jpg and
		// uploads.
		shadowOf(modify).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		Map<String, Object> user = server.store.find("users", "user_id", id);
		// newGardener sets face to "", so a non-empty value means the upload has finished.
		waitFor("the upload", () -> !String.valueOf(user.get("face")).isEmpty());
		File icon = new File(StorageUtils.getOwnCacheDirectory(RuntimeEnvironment.getApplication(), "solnorio/compress"), "myicon.jpg");
		// The face column holds a URL the server serves; its bytes must equal the file the app
		// wrote and uploaded.
		try (InputStream served = new URL((String) user.get("face")).openStream()) {
			assertArrayEquals(Files.readAllBytes(icon.toPath()), MyTools.readInputStream(served));
		}

		modify.findViewById(R.id.back).performClick();
		// Going back finishes the editor with result code 198, the code the tab's onActivityResult
		// is given below.
		assertEquals(198, shadowOf(modify).getResultCode());
		// The tab's own onActivityResult, as the framework calls it for the tab's request 5.
		fragment(home, Tab04.class).onActivityResult(5, 198, null);
		ImageView avatar = (ImageView) tab.findViewById(R.id.usericon);
		// textpic is the placeholder; a BitmapDrawable from any other source means the served face
		// was loaded.
		waitFor("the served face", () -> avatar.getDrawable() instanceof BitmapDrawable
				&& shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.textpic);
	}

	/**
	 * A gardener with a plant growing, a harvest shared with the words given and an article liked, followed by a new
	 * gardener of the follower's name, whose account the next launch takes.
	 */
	private void neighbour(String name, String shareMsg, String follower) throws Exception {
		// The neighbour gets an account, but the later newGardener call overwrites the stored
		// login, so the launch logs in as the follower.
		String other = newGardener(name);
		synchronized (server.store) {
			// goods_id 2 started three days ago with ended 0: a plant still growing, counted on
			// the page.
			server.store.insert("user_goods", "user_goods_id", "user_id", other, "goods_id", "2", "alias", "", "started",
					now() - 3 * DAY, "ended", 0L, "experience", "", "is_share", "0", "share_msg", "", "shared", 0L);
			// goods_id 4 ran from ninety days ago to yesterday and is shared with the given words,
			// so it shows among the harvests.
			server.store.insert("user_goods", "user_goods_id", "user_id", other, "goods_id", "4", "alias", "", "started",
					now() - 90 * DAY, "ended", now() - DAY, "experience", "", "is_share", "1", "share_msg", shareMsg, "shared", now());
		}
		add("user_contents", "user_id", other, "content_id", "5", "created", now());
		String me = newGardener(follower);
		// In fans, user_id follows to_id: this row puts the neighbour among the new gardener's
		// fans.
		add("fans", "user_id", other, "to_id", me, "created", now());
	}

	@Test
	public void anotherGardenersPageShowsTheirPlantsHarvestsAndLikes() throws Exception {
		neighbour("种菜的邻居", "辣椒大丰收", "看邻居的人");
		UserInfoActivity page = page(gardeners(launch(), "看邻居的人", true), "种菜的邻居");

		View screen = page.getWindow().getDecorView();
		// A one-slot array lets the waitFor lambdas store the list they find, since a lambda can
		// only read effectively final locals.
		ListView[] lists = new ListView[1];
		GridView plants = (GridView) screen.findViewById(R.id.youinfotab1list);
		// The grid's adapter is set only once the plants reply is read.
		waitFor("their plants", () -> plants.getAdapter() != null);
		assertEquals("种菜的邻居", text(screen, R.id.youinfoname));
		assertEquals("1", text(screen, R.id.youinfosum));
		assertEquals("草莓", text(row(plants, 0), R.id.zhongname));
		assertEquals("4", text(row(plants, 0), R.id.zhongsum));
		// The grid's item listener needs no view; position 0 opens that plant's details.
		plants.performItemClick(null, 0, 0);
		assertEquals(YouPlantInfoActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		page.findViewById(R.id.userinfoshouhuo).performClick();
		// A tab's view is made only when it is first shown, so the list is looked up again on each
		// try.
		waitFor("their harvests", () -> (lists[0] = (ListView) screen.findViewById(R.id.youinfoshoulist)) != null
				&& lists[0].getCount() == 1);
		assertEquals("辣椒大丰收", text(row(lists[0], 0), R.id.text));
		page.findViewById(R.id.userinfoxihuan).performClick();
		waitFor("their likes", () -> (lists[0] = (ListView) screen.findViewById(R.id.youinfoxihuanlist)) != null
				&& lists[0].getAdapter() != null);
		assertEquals(1, lists[0].getCount());
		assertEquals("自制堆肥入门", text(row(lists[0], 0), R.id.ftitle));
	}

	@Test
	public void anotherGardenersPageComesBackAfterARecreationAndAFailedLoadIsNoCrash() throws Exception {
		neighbour("转屏的邻居", "", "转屏的人");
		MyYuanYouActivity list = gardeners(launch(), "转屏的人", true);
		// Opened by hand instead of with page() to keep the controller, which recreate() below
		// needs.
		row((ListView) list.findViewById(R.id.fenlv), 0).findViewById(R.id.youicon).performClick();
		ActivityController<UserInfoActivity> page = nextController(list, UserInfoActivity.class);
		// a harvest entry that cannot be read: the list is still told of the one read before it
		StandInServer.Handler harvests = server.route("goods/getGoodsHarvest");
		server.on("goods/getGoodsHarvest", r -> {
			// Wraps the real handler: its reply keeps the readable harvest and gains an empty
			// entry after it, read as a raw Map.
			Map<String, Map<String, java.util.List<Object>>> reply = (Map) harvests.handle(r);
			reply.get("data").get("harvests").add(new LinkedHashMap<String, Object>());
			return reply;
		});
		try {
			page.get().findViewById(R.id.userinfoshouhuo).performClick();
			// Runs tasks posted to the main looper at the current time, such as the tab change.
			later(0);
			ListView shou = (ListView) page.get().findViewById(R.id.youinfoshoulist);
			// Only the harvest read before the empty entry is listed, and the screen does not
			// crash on it.
			waitFor("their harvests", () -> shou.getAdapter().getCount() == 1);
			assertEquals(1, shou.getCount());
		} finally {
			// Restored in a finally so later calls, and later tests, get normal harvests.
			server.on("goods/getGoodsHarvest", harvests);
		}
		page.get().findViewById(R.id.userinfoxihuan).performClick();
		later(0);
		// the framework makes the three tabs anew, and each still loads this gardener's page
		page.recreate();
		// Counts distinct tab classes that have loaded this gardener's data; 3 means each of the
		// three tabs loaded again.
		waitFor("the tabs again", () -> page.get().getFragmentManager().getFragments().stream().filter(f -> f.getView() != null
				&& (f instanceof YouTab1 && text(f.getView(), R.id.youinfoname).equals("转屏的邻居") && text(f.getView(), R.id.youinfosum).equals("1")
				|| f instanceof YouTab2 && ((ListView) f.getView().findViewById(R.id.youinfoshoulist)).getCount() == 1
				|| f instanceof YouTab3 && ((ListView) f.getView().findViewById(R.id.youinfoxihuanlist)).getCount() == 1))
				.map(Object::getClass).distinct().count() == 3);

		// with no network the tabs show no false "no plants" and do not crash
		offline();
		try {
			// Recreated with the app pointed at a port with no listener, so every tab's load
			// fails.
			page.recreate();
			java.util.concurrent.atomic.AtomicBoolean failed = new java.util.concurrent.atomic.AtomicBoolean();
			// SERIAL_EXECUTOR runs its tasks one at a time in order, so once this marker runs, the
			// loads queued before it have failed.
			android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> failed.set(true));
			waitFor("the failed calls", failed::get);
			// Delivers the failed loads' results, posted to the main looper, before the checks.
			later(0);
			for (Fragment f : page.get().getFragmentManager().getFragments()) {
				if (f instanceof YouTab1) {
					// An empty count, not a "0", so a failed load is not shown as a gardener with
					// no plants.
					assertEquals("", text(f.getView(), R.id.youinfosum));
				}
			}
		} finally {
			// Points the app back at the server for later tests.
			server();
		}
	}

	@Test
	public void followingAGardenerListsThemInMyFollowsAndMeInTheirFans() throws Exception {
		String other = newGardener("被关注的人");
		String me = newGardener("关注别人的人");
		add("fans", "user_id", other, "to_id", me, "created", now());
		ShouYeActivity home = launch();
		MyYuanYouActivity gardeners = gardeners(home, "关注别人的人", true);
		UserInfoActivity page = page(gardeners, "被关注的人");
		TextView follow = (TextView) page.findViewById(R.id.youinfoguanzhu);
		// Each tap toggles the follow: the label then shows the next action, and the fans row
		// exists only while the label is not "关注".
		String[] labels = { "取消关注", "关注", "取消关注" };
		for (String label : labels) {
			follow.performClick();
			// The button is unclickable while its call runs, so waiting for it to be clickable
			// again means the call has answered.
			waitFor(label, () -> follow.getText().toString().equals(label) && follow.isClickable());
			assertEquals(label.equals("关注"), server.store.where("fans", "user_id", me, "to_id", other).isEmpty());
		}
		// radio0 switches back to the follows list, which now holds the followed gardener.
		gardeners.findViewById(R.id.radio0).performClick();
		ListView rows = (ListView) gardeners.findViewById(R.id.fenlv);
		waitFor("my follows", () -> rows.getAdapter().getItemViewType(0) == 1);
		assertEquals("被关注的人", text(row(rows, 0), R.id.youname));
		// The text a follows row shows for a gardener with no plants.
		assertEquals("TA好懒，还没种", text(row(rows, 0), R.id.caicontent));

		// They, logged in, find me among their fans and a message for each follow.
		storeAccount(other, mobile(other), "12345678", "被关注的人");
		ShouYeActivity theirs = launch();
		MyYuanYouActivity fans = gardeners(theirs, "被关注的人", true);
		assertEquals("关注别人的人", text(row((ListView) fans.findViewById(R.id.fenlv), 0), R.id.youname));
		me(theirs, "被关注的人").findViewById(R.id.xiaoxi).performClick();
		ListView messages = (ListView) next(theirs, MyMessageActivity.class).findViewById(R.id.mesglist);
		// Two follows were made (the first and third taps), so two messages are expected.
		waitFor("their messages", () -> messages.getCount() == 2 && messages.getAdapter().getItemViewType(0) == 1);
		assertEquals("园友关注", text(row(messages, 0), R.id.msgtitle));
	}

	@Test
	public void aGuestSentToTheLoginFromAGardenersPageCanTapFollowAgain() throws Exception {
		String other = newGardener("给游客看的人");
		// User id "0" is the guest account, the value logout leaves in saveInfo.
		storeAccount("0", "", "", "");
		launch();
		// Built directly with the otherid and nickname extras the page reads, skipping the follow
		// lists.
		UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				UserInfoActivity.class).putExtra("otherid", other).putExtra("nickname", "给游客看的人")).setup().get();
		View follow = page.findViewById(R.id.youinfoguanzhu);
		follow.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		// The button is still clickable after the guest is sent to log in, so the follow can be
		// tapped again afterwards.
		assertTrue(follow.isClickable());
	}

	@Test
	public void urgingTwiceInADayIsRefused() throws Exception {
		String other = newGardener("要催的人");
		String me = newGardener("催图的人");
		add("fans", "user_id", me, "to_id", other, "created", now());
		MyYuanYouActivity gardeners = gardeners(launch(), "催图的人", false);
		// Built before urging, so this row keeps its urge label and enabled button after the page
		// urges.
		View stale = row((ListView) gardeners.findViewById(R.id.fenlv), 0);
		assertEquals("催TA晒图", text(stale, R.id.cuitu));
		UserInfoActivity page = page(gardeners, "要催的人");
		// Clears earlier toasts so the counts below see only those of the urges.
		ShadowToast.reset();
		page.findViewById(R.id.cuitu).performClick();
		waitFor("the urge", () -> ShadowToast.shownToastCount() == 1);
		assertEquals("每天只能催TA一次哦！", lastToast());
		// The page's urge button is disabled after a successful urge.
		assertFalse(page.findViewById(R.id.cuitu).isEnabled());

		// Again from the list drawn before: the server refuses, and no success is shown.
		stale.findViewById(R.id.cuitu).performClick();
		// The server's log shows the second urge refused for this gardener, with the refusal text.
		waitFor("the refusal", () -> server.log().stream().anyMatch(l -> l.contains("to_id=" + other) && l.contains("今天已经催过TA了")));
		// Lets the refusal's reply be handled, so a wrongly shown success toast would be counted.
		later(200);
		assertEquals(1, ShadowToast.shownToastCount());
		// Only the first urge was stored.
		assertEquals(1, server.store.where("reminds", "user_id", me, "to_id", other).size());
		// A newly opened page also knows the urge was sent today.
		assertFalse(page(gardeners, "要催的人").findViewById(R.id.cuitu).isEnabled());
	}

	@Test
	public void favouritesListALikedArticle() throws Exception {
		String me = newGardener("有收藏的人");
		ShouYeActivity home = launch();
		View tab = me(home, "有收藏的人");
		tab.findViewById(R.id.xihuan).performClick();
		ListView list = (ListView) next(home, MyFavouriteActivity.class).findViewById(R.id.listViewmf1);
		// Waits until the server has logged this user's favourites call, then lets its empty reply
		// be drawn.
		waitFor("the empty list", () -> server.log().stream().anyMatch(l -> l.contains("getUserContents") && l.contains("user " + me)));
		later(200);
		// list_null_7 is the empty favourites placeholder.
		assertEquals(R.drawable.list_null_7, drawn(row(list, 0), R.id.img_no));

		// Liked after the first visit, so reopening the screen must load it.
		add("user_contents", "user_id", me, "content_id", "2", "created", now());
		tab.findViewById(R.id.xihuan).performClick();
		MyFavouriteActivity favourites = next(home, MyFavouriteActivity.class);
		ListView liked = (ListView) favourites.findViewById(R.id.listViewmf1);
		waitFor("the liked article", () -> liked.getAdapter().getItemViewType(0) == 1);
		assertEquals("夏季辣椒的养护", text(row(liked, 0), R.id.ftitle));
		assertEquals("2", text(row(liked, 0), R.id.fsum));
		liked.performItemClick(null, 0, 0);
		ThemeDetailActivity detail = next(favourites, ThemeDetailActivity.class);
		// The article opened from favourites shows as liked.
		assertEquals(R.drawable.like_yes, drawn(detail.getWindow().getDecorView(), R.id.like));
	}

	@Test
	public void couponsGreyAUsedOrExpiredOne() throws Exception {
		String me = newGardener("有券的人");
		// Each coupon is its code, is_use, and days from now to its period: one usable, one used,
		// one expired yesterday.
		Object[][] coupons = { { "NEW001", 0, 30 }, { "USED01", 1, 30 }, { "OLD001", 0, -1 } };
		synchronized (server.store) {
			for (Object[] c : coupons) {
				// period is now plus the days in seconds, so -1 gives a time a day in the past.
				server.store.insert("user_coupons", "user_coupon_id", "user_id", me, "coupon", c[0], "discount", "8", "quota",
						"60", "period", now() + (Integer) c[2] * DAY, "is_use", c[1]);
			}
		}
		ShouYeActivity home = launch();
		me(home, "有券的人").findViewById(R.id.youhui).performClick();
		ListView list = (ListView) next(home, MyYouHuiActivity.class).findViewById(R.id.huilist);
		waitFor("the coupons", () -> list.getCount() == 3);
		for (int i = 0; i < 3; i++) {
			View coupon = row(list, i);
			assertEquals(coupons[i][0], text(coupon, R.id.youhuima));
			// Only the usable coupon, the first, hides the fei view and keeps the first colour;
			// the used and expired ones share the second.
			assertEquals(i == 0 ? View.GONE : View.VISIBLE, coupon.findViewById(R.id.fei).getVisibility());
			assertEquals(i == 0 ? 0xffe20011 : 0xffa9a9a9, ((TextView) coupon.findViewById(R.id.discount)).getCurrentTextColor());
		}
	}

	@Test
	public void myListsOfferARetryAfterAFailedLoadAndTheNicknameOpensBeforeTheProfileLoads() throws Exception {
		String me = newGardener("断网的人");
		add("user_contents", "user_id", me, "content_id", "2", "created", now());
		server.store.insert("user_coupons", "user_coupon_id", "user_id", me, "coupon", "NEW001", "discount", "8", "quota",
				"60", "period", now() + DAY, "is_use", 0);
		ShouYeActivity home = launch();
		View tab = me(home, "断网的人");
		StandInServer.Handler h = failing("user/getUserContents");
		// The favourites call fails on the first load, after the screen has drawn.
		ListView liked = open(home, tab, R.id.xihuan, MyFavouriteActivity.class, R.id.listViewmf1);
		retry(liked, "user/getUserContents", h);
		waitFor("the liked article", () -> texts(drawn(liked)).contains("夏季辣椒的养护"));

		// The same for coupons, with its own call.
		h = failing("user/getUserCoupons");
		ListView coupons = open(home, tab, R.id.youhui, MyYouHuiActivity.class, R.id.huilist);
		retry(coupons, "user/getUserCoupons", h);
		waitFor("the coupon", () -> texts(drawn(coupons)).contains("NEW001"));

		try {
			// Offline, the profile editor's load fails before the nickname is known.
			offline();
			tab.findViewById(R.id.usericon).performClick();
			ModifyInfoActivity modify = Robolectric.buildActivity(ModifyInfoActivity.class,
					shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
			modify.findViewById(R.id.setnick).performClick();
			// The nickname screen is opened with an empty nick rather than waiting for the
			// profile.
			assertEquals("", shadowOf(modify).getNextStartedActivityForResult().intent.getStringExtra("nick"));
		} finally {
			// Points the app back at the server even if an assertion failed.
			server();
		}
	}

	@Test
	public void myGardenersShowTheCheckedListAfterQuickSwitchesOrAFailedLoadAndAFailedUrgeIsOfferedAgain() throws Exception {
		String followed = newGardener("我关注的");
		String fan = newGardener("关注我的");
		String me = newGardener("切换列表的人");
		add("fans", "user_id", me, "to_id", followed, "created", now());
		add("fans", "user_id", fan, "to_id", me, "created", now());
		MyYuanYouActivity gardeners = gardeners(launch(), "切换列表的人", false);
		ListView rows = (ListView) gardeners.findViewById(R.id.fenlv);
		// Both lists answer after the second switch.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		gardeners.findViewById(R.id.radio1).performClick();
		gardeners.findViewById(R.id.radio0).performClick();
		later(0);
		// The follows list was the one checked last, so it alone shows, with its one row.
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("我关注的", text(row(rows, 0), R.id.youname));

		// The fans call fails when the list switches, then retry() brings it back.
		StandInServer.Handler h = failing("user/getUserFans");
		gardeners.findViewById(R.id.radio1).performClick();
		retry(rows, "user/getUserFans", h);
		waitFor("my fans", () -> texts(drawn(rows)).contains("关注我的"));
		// After the retry the list holds just the one fan.
		assertEquals(1, rows.getAdapter().getCount());

		// An urge that fails is offered again, not shown as sent.
		h = failing("user/setUserRemind");
		try {
			rows.getChildAt(0).findViewById(R.id.cuitu).performClick();
			// drawn() lays the list out again so the row reflects the failed urge.
			waitFor("the urge offered again", () -> drawn(rows).getChildAt(0).findViewById(R.id.cuitu).isEnabled());
			assertEquals("催TA晒图", text(rows.getChildAt(0), R.id.cuitu));
		} finally {
			// Restored in a finally for the tests after this one.
			server.on("user/setUserRemind", h);
		}
	}

	@Test
	public void aFailedReloadOfMyMessagesOffersARetryThatLoadsThem() throws Exception {
		String me = newGardener("消息断网的人");
		// A type 2 message, which the list titles with the text checked below.
		server.store.insert("messages", "message_id", "user_id", me, "type", 2, "content", "谢谢您的建议。", "url", "",
				"is_read", 0, "created", now());
		ShouYeActivity home = launch();
		me(home, "消息断网的人").findViewById(R.id.xiaoxi).performClick();
		MyMessageActivity messages = next(home, MyMessageActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.mesglist);
		waitFor("the message", () -> texts(drawn(list)).contains("建议反馈"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		MyMsgInfoActivity detail = next(messages, MyMsgInfoActivity.class);
		detail.findViewById(R.id.mesgback).performClick();
		// The failure is set after the detail screen opens, so only the reload on coming back
		// fails.
		StandInServer.Handler h = failing("user/getMessages");
		// Delivers the detail screen's result to the list screen as the framework would, starting
		// the reload.
		shadowOf(messages).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
		retry(list, "user/getMessages", h);
		waitFor("the message again", () -> texts(drawn(list)).contains("建议反馈"));
		// A progress dialog was shown for the reload but is no longer showing once the retry
		// loaded.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aMessageIsReadAndDeleted() throws Exception {
		String me = newGardener("收消息的人");
		Map<String, Object> message;
		// An unread type 1 message; insert answers the live row, so the test can see is_read
		// change.
		message = server.store.insert("messages", "message_id", "user_id", me, "type", 1, "content", "叶片发黄多因浇水过多。",
				"url", "", "is_read", 0, "created", now());
		ShouYeActivity home = launch();
		me(home, "收消息的人").findViewById(R.id.xiaoxi).performClick();
		MyMessageActivity messages = next(home, MyMessageActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.mesglist);
		waitFor("the message", () -> list.getAdapter().getItemViewType(0) == 1);
		assertEquals("疑难解答", text(row(list, 0), R.id.msgtitle));
		assertEquals(today(), text(row(list, 0), R.id.msgtime));
		// msgyes is the icon of an unread message; msgno after it is read.
		assertEquals(R.drawable.msgyes, drawn(row(list, 0), R.id.msgimg));

		list.performItemClick(row(list, 0), 0, 0);
		MyMsgInfoActivity detail = next(messages, MyMsgInfoActivity.class);
		// The detail text is the content after a fixed run of leading spaces.
		assertEquals("        叶片发黄多因浇水过多。", text(detail.getWindow().getDecorView(), R.id.msg));
		assertEquals(today(), text(detail.getWindow().getDecorView(), R.id.time));
		// Opening the detail marks the message read on the server.
		waitFor("the message to be read", () -> String.valueOf(message.get("is_read")).equals("1"));
		detail.findViewById(R.id.mesgback).performClick();
		shadowOf(messages).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
		waitFor("the read icon", () -> drawn(row(list, 0), R.id.msgimg) == R.drawable.msgno);

		// A long press offers to delete it.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// After deleting, position 0 is the type 0 placeholder, here list_null_6.
		waitFor("the empty list", () -> list.getAdapter().getItemViewType(0) == 0);
		assertEquals(R.drawable.list_null_6, drawn(row(list, 0), R.id.img_no));
		assertTrue(server.store.where("messages", "user_id", me).isEmpty());
	}

	@Test
	public void theReferralCodeReachesTheServer() throws Exception {
		String me = newGardener("填推荐码的人");
		ShouYeActivity home = launch();
		me(home, "填推荐码的人").findViewById(R.id.tuijianma).performClick();
		TuijianmaActivity code = next(home, TuijianmaActivity.class);
		EditText edit = (EditText) code.findViewById(R.id.edit);
		// A number that is not a user's mobile; the screen shows the refusal text.
		edit.setText("13000000000");
		code.findViewById(R.id.push).performClick();
		waitFor("the refusal", () -> text(code.getWindow().getDecorView(), R.id.tishi).equals("推荐码不存在"));
		// This code is accepted, and the store records user 2 as the referrer.
		edit.setText("13800000002");
		code.findViewById(R.id.push).performClick();
		waitFor("the screen to close", code::isFinishing);
		assertEquals("2", server.store.find("users", "user_id", me).get("recommend_id"));
	}

	@Test
	public void aSuggestionIsSentAndLoggingOutReturnsTheHomeTabToGuest() throws Exception {
		String me = newGardener("要退出的人");
		ShouYeActivity home = launch();
		me(home, "要退出的人").findViewById(R.id.more).performClick();
		// Kept so the home screen can be given this screen's result below.
		Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
		MyMoreActivity more = Robolectric.buildActivity(MyMoreActivity.class, open).setup().get();
		more.findViewById(R.id.jianyi).performClick();
		MyJianYiActivity suggestion = next(more, MyJianYiActivity.class);
		((EditText) suggestion.findViewById(R.id.yijiantext)).setText("希望能加上浇水提醒");
		suggestion.findViewById(R.id.jianyitijiao).performClick();
		waitFor("the suggestion", suggestion::isFinishing);
		assertEquals("提交成功", lastToast());
		assertEquals("希望能加上浇水提醒", server.store.where("issues", "user_id", me).get(0).get("question"));

		more.findViewById(R.id.logout).performClick();
		// Logging out finishes with result code 200, clears the login flag and stores the guest id
		// "0".
		assertEquals(200, shadowOf(more).getResultCode());
		assertFalse(MyApplication.isLogin);
		assertEquals("0", saveInfo().getString("userID", ""));
		// The result reaches the home screen as the framework would deliver it; idle() runs what
		// it posts.
		shadowOf(home).receiveResult(open, 200, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// tab11 on the first tab's image shows the home tab is selected again.
		assertEquals(R.drawable.tab11, drawn(home.getWindow().getDecorView(), R.id.tab1img));
		// The logout call reaches the server with no user, as the server's log shows.
		waitFor("the logout", () -> server.log().stream().anyMatch(l -> l.contains("user/logout") && l.contains("user null")));
		// The tab is made again for the guest: no one's profile.
		assertNull(tab(home, Tab04.class));
		home.findViewById(R.id.tab04).performClick();
		waitFor("the guest's tab", () -> tab(home, Tab04.class) != null);
		// Lets the guest tab's load settle before checking that no nickname shows.
		later(500);
		assertEquals("", text(tab(home, Tab04.class), R.id.username));
	}


	@Test
	public void aPushLightsTheBadgesUntilTheirScreensAreOpened() throws Exception {
		newGardener("收推送的人");
		ShouYeActivity home = launch();
		View tab = me(home, "收推送的人");
		// nomsg and a hidden red dot before any push.
		assertEquals(R.drawable.nomsg, drawn(tab, R.id.xiaoxi));
		assertEquals(View.GONE, tab.findViewById(R.id.dot_red).getVisibility());
		// push() calls the app's handler directly, so the badges change before the next line.
		push("type", "6");
		assertEquals(R.drawable.havemsg, drawn(tab, R.id.xiaoxi));
		push("type", "7");
		assertEquals(View.VISIBLE, tab.findViewById(R.id.dot_red).getVisibility());
		// Opening the messages clears their badge, and opening the coupons clears the red dot.
		tab.findViewById(R.id.xiaoxi).performClick();
		assertEquals(R.drawable.nomsg, drawn(tab, R.id.xiaoxi));
		tab.findViewById(R.id.youhui).performClick();
		assertEquals(View.GONE, tab.findViewById(R.id.dot_red).getVisibility());

		// A push of type 1 lights the home tab's urge badge.
		home.findViewById(R.id.tab01).performClick();
		waitFor("the home tab", () -> tab(home, Tab01_0.class).findViewById(R.id.cui) != null);
		assertEquals(View.GONE, tab(home, Tab01_0.class).findViewById(R.id.cui).getVisibility());
		// The type 1 push shows the home tab's urge badge.
		push("type", "1");
		assertEquals(View.VISIBLE, tab(home, Tab01_0.class).findViewById(R.id.cui).getVisibility());
	}

	@Test
	public void recommendingTheAppSharesThroughTheInstalledAppsAndIsRecorded() throws Exception {
		String me = newGardener("推荐应用的人");
		// Registers these packages as installed, so the app treats their share targets as
		// available.
		for (String app : new String[] { "com.tencent.mobileqq", "com.sina.weibo" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = app;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		ShouYeActivity home = launch();
		me(home, "推荐应用的人").findViewById(R.id.tuijian).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.copyurl).performClick();
		assertEquals("已复制", lastToast());
		ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
		// The link copied is the app's share address.
		assertEquals("http://www.share-app.example/", clipboard.getText().toString());
		dialog.findViewById(R.id.friends).performClick();
		// A package this button needs is not yet installed, so the app refuses with a toast.
		assertEquals("您未安装微信", lastToast());

		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// With it installed, each of the three buttons shares and is recorded in turn.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
		int[] buttons = { R.id.wei_chat, R.id.qqzone, R.id.sina };
		for (int i = 0; i < buttons.length; i++) {
			dialog.findViewById(buttons[i]).performClick();
			final int shares = i + 1;
			// Waits for one more user_shares row after each button, so the rows come in button
			// order.
			waitFor("the share to be recorded", () -> server.store.where("user_shares", "user_id", me).size() == shares);
		}
		// Weibo's answer comes to the home screen, which passes it on to the tab.
		Intent answer = shadowOf(home).getNextStartedActivity();
		// onNewIntent is protected, so it is called by reflection; the home screen passes the
		// reply to the tab, which shows the success toast.
		ReflectionHelpers.callInstanceMethod(home, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, answer));
		assertEquals("分享成功", lastToast());
		StringBuilder targets = new StringBuilder();
		for (Map<String, Object> share : server.store.where("user_shares", "user_id", me)) {
			targets.append(share.get("target"));
		}
		// The three shares' target values, in the order they were recorded.
		assertEquals("234", targets.toString());
	}

	/**
	 * The first fragment of the type whether or not its view is made, unlike Jobs.tab, which skips
	 * one without a view.
	 */
	private static Fragment fragment(ShouYeActivity home, Class<? extends Fragment> type) {
		for (Fragment f : home.getFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f;
			}
		}
		return null;
	}
}
