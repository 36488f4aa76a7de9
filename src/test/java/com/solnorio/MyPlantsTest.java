/*
 * Robolectric tests that drive the home screen and the screens it opens against the server object
 * that begin() returns, whose store the tests seed and then read back. A test first seeds a
 * gardener and their plants with gardener(), which also saves that account as the one to log in
 * with, and only then calls start(), because the home list loads on launch. Each test then waits
 * on adapters with waitFor, sends messages with push, takes each newly opened screen with next and
 * hands a finished screen's result back with back. The controller, home and list fields are set by
 * start() and read by almost every helper.
 */
package com.solnorio;

import static com.solnorio.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.solnorio.entity.MyPlants;
import com.solnorio.solnorio.AddPlantActivity;
import com.solnorio.solnorio.BaikeActivity;
import com.solnorio.solnorio.MyGainActivity;
import com.solnorio.solnorio.MyMoreActivity;
import com.solnorio.solnorio.NoSolutionActivity;
import com.solnorio.solnorio.WenDaActivity;
import com.solnorio.tab.Tab01_0;
import com.solnorio.tab.Tab01_1;
import com.solnorio.solnorio.BannerActivity;
import com.solnorio.solnorio.CaptureActivity;
import com.solnorio.solnorio.CuituActivity;
import com.solnorio.solnorio.FirstActivity;
import com.solnorio.solnorio.HotSaleActivity;
import com.solnorio.solnorio.JiaoChengActivity;
import com.solnorio.solnorio.LoginActivity;
import com.solnorio.solnorio.MyApplication;
import com.solnorio.solnorio.PaiHangActivity;
import com.solnorio.solnorio.PlantRecoderActivity;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.RecommendActivity;
import com.solnorio.solnorio.ShouYeActivity;
import com.solnorio.solnorio.UserInfoActivity;
import com.solnorio.tools.MyTools;
import com.solnorio.utils.AddDateDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import solnorio.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MyPlantsTest {
	/**
	 * Counter behind each gardener's mobile number and nickname, so gardeners made in one run
	 * differ; it is static, so it is not reset by setUp.
	 */
	private static int users;
	/**
	 * Created anew in setUp; tests seed and inspect its store and swap its route handlers.
	 */
	private StandInServer server;
	/**
	 * Set by start(), or by nextController and recreate() in the tests that build the screen
	 * another way; back() pauses and resumes it around a returned result.
	 */
	private ActivityController<ShouYeActivity> controller;
	private ShouYeActivity home;
	/**
	 * The home tab's plant list, whose adapter position 0 is not a plant and which holds two more
	 * rows than there are plants: two plants give 4 and none gives 2.
	 */
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Every test begins from the server that begin() returns, so data seeded by one test is
		// not read by the next.
		server = begin();
	}

	// ---- the jobs ----

	@Test
	public void theHomeTabListsMyPlantsWithTheirIconsAndTheAds() {
		// A second gardener who also grows goods 3, which the recommendations banner checked below
		// relies on.
		gardener("3");
		// Plant starts are spaced one second apart in gardener(), so goods 3 starts after goods 2
		// and is listed first; see plant(0) below.
		String me = gardener("2", "3");
		String basil = plantOf(me, "3");
		// A record on the strawberry plant only, so the new icon shows on row 0 and stays hidden
		// on row 1.
		server.store.insert("records", "user_goods_records_id", "user_goods_id", plantOf(me, "2"), "user_id", me,
				"content", "发芽了", "created", 1715000000L);
		start();
		waitFor("my plants", () -> list.getAdapter().getCount() == 4);
		assertEquals("罗勒", plant(0).name);
		assertEquals("草莓", plant(1).name);
		assertTrue(texts(row(1)).startsWith("草莓\n已种植 \n3\n"));
		View row = row(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.new_icon).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.gua_icon).getVisibility());
		assertEquals(View.INVISIBLE, row(1).findViewById(R.id.new_icon).getVisibility());
		waitFor("the recommendations icon", () -> home.findViewById(R.id.jian).getVisibility() == View.VISIBLE);

		// A type 4 push names one user_goods_id, and only that row gains the water icon.
		push("type", "4", "user_goods_id", basil, "sent", "1700000000");
		waitFor("the water icon", () -> row(0).findViewById(R.id.gua_icon).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, row(1).findViewById(R.id.gua_icon).getVisibility());

		ViewGroup pager = (ViewGroup) home.findViewById(R.id.head_viewpager);
		waitFor("the ads", () -> pager.getChildCount() > 0);
		// The pager is cast to the support ViewPager so its adapter can be counted: two ads.
		assertEquals(2, ((android.support.v4.view.ViewPager) pager).getAdapter().getCount());
		pager.getChildAt(0).findViewById(R.id.image).performClick();
		BannerActivity banner = next(home, BannerActivity.class);
		assertEquals("春季播种季", ((TextView) banner.findViewById(R.id.title)).getText().toString());
		assertEquals("http://www.example.com/ads/spring",
				shadowOf((android.webkit.WebView) banner.findViewById(R.id.webView)).getLastLoadedUrl());
		// The back button finishes the banner screen without any call to back(), since the home
		// screen needs no result here.
		banner.findViewById(R.id.back).performClick();
		assertTrue(banner.isFinishing());
	}

	@Test
	public void aPlantAddedFromTheCatalogueHeadsTheList() {
		String me = gardener("2");
		start();
		waitFor("my plants", () -> list.getAdapter().getCount() == 3);
		home.findViewById(R.id.add).performClick();
		AddPlantActivity add = next(home, AddPlantActivity.class);
		// Opening the add screen starts the tutorial first; this also takes that intent off the
		// queue.
		assertEquals(JiaoChengActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
		pick(add, "番茄");
		AdapterView<?> grid = (AdapterView<?>) add.findViewById(R.id.grid);
		assertEquals("扫码添加植物", adTitle(grid.getAdapter().getView(0, null, grid)));
		// Selecting the last cell makes the grid lay out its tail, so the ad cell two before the
		// end can be read.
		grid.setSelection(grid.getAdapter().getCount() - 1);
		assertEquals("新品种子上架", adTitle(grid.getAdapter().getView(grid.getAdapter().getCount() - 2, null, grid)));
		Dialog date = ShadowDialog.getLatestDialog();
		assertEquals("番茄", ((TextView) date.findViewById(R.id.title)).getText().toString());
		java.util.Calendar sown = java.util.Calendar.getInstance();
		// Five days back: the first test shows 3 for a plant started two days ago, so this one is
		// expected to show 6.
		sown.add(java.util.Calendar.DAY_OF_MONTH, -5);
		((DatePicker) date.findViewById(R.id.datePickerdd1)).updateDate(sown.get(java.util.Calendar.YEAR),
				sown.get(java.util.Calendar.MONTH), sown.get(java.util.Calendar.DAY_OF_MONTH));
		((AlertDialog) date).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button sends the new plant to the server, and the add screen finishes once
		// it answers.
		waitFor("the plant to be added", add::isFinishing);
		back(add);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("番茄", plant(0).name);
		// The day count of the new plant, 6 for a sowing five days back, sits on its own line in
		// the row text.
		assertTrue(texts(row(0)).contains("\n6\n"));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.new_icon).getVisibility());
		// The store is read under its lock, as every helper here reads and writes it.
		synchronized (server.store) {
			long started = (Long) server.store.where("user_goods", "user_id", me, "goods_id", "1").get(0).get("started");
			// started is stored in seconds, so it is multiplied by 1000 before being formatted;
			// only the date is compared, not the time of day.
			assertEquals(MyTools.getDateToString(sown.getTimeInMillis()), MyTools.getDateToString(started * 1000));
		}
	}

	@Test
	public void scanningASeedPacketOpensTheDateDialogForThatPlant() throws Exception {
		// A gardener with no plants: the scans below are tested on an empty list.
		gardener();
		start();
		home.findViewById(R.id.jianceyi).performClick();
		assertEquals(View.GONE, home.findViewById(R.id.jianceyi).getVisibility());
		CaptureActivity capture = next(home, CaptureActivity.class);
		// Type 0 marks a scan opened from the home screen; the add screen below opens the scanner
		// with type 1.
		assertEquals(0, capture.getIntent().getIntExtra("type", -1));
		scan(capture, BarcodeFormat.EAN_13, "6921234520024");
		// The scanner finishes with result code 667 and reports the code's format as "style".
		assertEquals(667, shadowOf(capture).getResultCode());
		assertEquals("EAN_13", shadowOf(capture).getResultIntent().getStringExtra("style"));
		// Handing the scan result back makes the home screen open the add screen, which opens the
		// date dialog for the plant found by that code.
		back(capture);
		AddPlantActivity add = next(home, AddPlantActivity.class);
		waitFor("the date dialog", () -> ShadowDialog.getLatestDialog() instanceof AddDateDialog);
		assertEquals("草莓", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		// A scan that leads to the add screen does not start the tutorial there.
		assertNull(shadowOf(add).getNextStartedActivity());

		// the pull-down opens the scanner too; a code no plant has is answered 无此植物
		pull();
		// The pull in pull() reaches the same scanner as the jianceyi button.
		capture = next(home, CaptureActivity.class);
		scan(capture, BarcodeFormat.EAN_13, "6901234567892");
		back(capture);
		next(home, AddPlantActivity.class);
		// No plant matches this code, so the add screen shows a toast rather than the date dialog.
		waitFor("the answer", () -> "无此植物".equals(lastToast()));
	}

	@Test
	public void aQrCodeScannedOnTheAddScreenIsOfferedAsALink() throws Exception {
		gardener();
		start();
		home.findViewById(R.id.add).performClick();
		AddPlantActivity add = next(home, AddPlantActivity.class);
		// Takes the tutorial intent the add screen started on opening, so the link check below
		// reads the browser intent and not that one.
		shadowOf(add).getNextStartedActivity();
		add.findViewById(R.id.saoyisao).performClick();
		CaptureActivity capture = next(add, CaptureActivity.class);
		assertEquals(1, capture.getIntent().getIntExtra("type", -1));
		scan(capture, BarcodeFormat.QR_CODE, "http://www.example.com/seeds/42");
		// The scanner's result is fed to the add screen by hand, because back() only returns
		// results to the home screen.
		shadowOf(add).receiveResult(capture.getIntent(), 667, shadowOf(capture).getResultIntent());
		AlertDialog link = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("是否跳转网页  http://www.example.com/seeds/42", shadowOf(link).getMessage().toString());
		// Confirming the dialog opens the scanned link with an ACTION_VIEW intent.
		press(link);
		Intent view = shadowOf(add).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com/seeds/42", view.getDataString());

		// other text is only shown; every barcode format the scanner names is looked up, RSS_14 too
		shadowOf(add).receiveResult(capture.getIntent(), 667,
				new Intent().putExtra("style", "QR_CODE").putExtra("text", "罗勒 批次42"));
		assertEquals("罗勒 批次42", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// An RSS_14 code is looked up like the EAN_13 one, and the matching plant's date dialog
		// opens.
		shadowOf(add).receiveResult(capture.getIntent(), 667,
				new Intent().putExtra("style", "RSS_14").putExtra("text", "6921234530047"));
		assertEquals("辣椒", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void theUrgeScreenShowsWhoUrgedMeAndItsBannerCanBeDismissed() {
		// Two gardeners urge the third; the second urge is newer, so it heads the urge list.
		String first = gardener(), second = gardener(), me = gardener("1");
		synchronized (server.store) {
			server.store.table("reminds").add(row("user_id", first, "to_id", me, "created", 1715300000L));
			server.store.table("reminds").add(row("user_id", second, "to_id", me, "created", 1715400000L));
		}
		start();
		View cui = home.findViewById(R.id.cui);
		// The cui banner stays hidden until a type 1 push arrives.
		assertEquals(View.GONE, cui.getVisibility());
		push("type", "1");
		assertEquals(View.VISIBLE, cui.getVisibility());
		cui.performClick();
		CuituActivity cuitu = next(home, CuituActivity.class);
		ListView urgers = (ListView) cuitu.findViewById(R.id.list);
		waitFor("the urgers", () -> urgers.getAdapter().getCount() == 2);
		View newest = urgers.getAdapter().getView(0, null, urgers);
		assertEquals(nickOf(second), ((TextView) newest.findViewById(R.id.nick)).getText().toString());
		newest.findViewById(R.id.head).performClick();
		Intent other = shadowOf(cuitu).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), other.getComponent().getClassName());
		// The head picture opens that gardener's profile, passing their id as otherid.
		assertEquals(second, other.getStringExtra("otherid"));
		cuitu.findViewById(R.id.back).performClick();
		back(cuitu);
		// Returning from the urge screen makes the home screen start the tutorial with jiaocheng
		// 4.
		Intent tutorial = shadowOf(home).getNextStartedActivity();
		assertEquals(4, tutorial.getIntExtra("jiaocheng", 0));

		// A long press asks before hiding the banner; confirming hides it and marks both urges
		// cleared on the server.
		cui.performLongClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("是否删除催图提醒", shadowOf(ask).getMessage().toString());
		press(ask);
		assertEquals(View.GONE, cui.getVisibility());
		waitFor("the urges to be cleared", () -> server.store.where("reminds", "to_id", me, "cleared", "1").size() == 2);
	}

	@Test
	public void theHotSaleScreenRanksTheShopListAndOpensARow() {
		gardener();
		start();
		// A type 3 push is what shows the cai banner.
		push("type", "3");
		home.findViewById(R.id.cai).performClick();
		HotSaleActivity hot = next(home, HotSaleActivity.class);
		ListView rows = (ListView) hot.findViewById(R.id.list);
		// Four rows, and row 1 is the first shop item, with the rank1 picture.
		waitFor("the shop list", () -> rows.getAdapter().getCount() == 4);
		View top = rows.getAdapter().getView(1, null, rows);
		assertTrue(texts(top).contains("香草组合\n罗勒、薄荷、迷迭香\n周销203笔"));
		assertEquals(R.drawable.rank1, drawableOf(top.findViewById(R.id.rank)));
		assertTrue(texts(rows.getAdapter().getView(3, null, rows)).contains("草莓苗"));
		// Tapping a row opens that item's shop link in the browser.
		rows.performItemClick(top, 1, 0);
		Intent shop = shadowOf(hot).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("http://shop.example.com/item/3", shop.getDataString());

		// a long press hides the banner here only
		View cai = home.findViewById(R.id.cai);
		// The long press works on the home screen's banner, and confirming hides only that banner.
		cai.performLongClick();
		assertEquals("是否删除菜菜热卖榜", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		press(ShadowDialog.getLatestDialog());
		assertEquals(View.GONE, cai.getVisibility());
	}

	@Test
	public void theRankingScreenPutsTheMostWateredHarvestFirst() {
		String me = gardener();
		synchronized (server.store) {
			// A finished plant of goods 4, with started and ended set; its 30 records below make
			// it the most watered.
			String ug = (String) server.store.insert("user_goods", "user_goods_id", "user_id", me, "goods_id", "4",
					"alias", "", "started", 1714521600L, "ended", 1717200000L, "experience", "", "is_share", "0",
					"share_msg", "", "shared", 0L).get("user_goods_id");
			// Thirty records, each created one second after the last, so their times differ.
			for (int i = 0; i < 30; i++) {
				server.store.insert("records", "user_goods_records_id", "user_goods_id", ug, "user_id", me, "content",
						"浇水", "created", 1715000000L + i);
			}
		}
		start();
		// A type 2 push shows the shou banner that opens the ranking.
		push("type", "2");
		home.findViewById(R.id.shou).performClick();
		PaiHangActivity rank = next(home, PaiHangActivity.class);
		ListView rows = (ListView) rank.findViewById(R.id.list);
		waitFor("the ranking", () -> rows.getAdapter().getCount() >= 4);
		View top = rows.getAdapter().getView(0, null, rows);
		assertEquals(nickOf(me), ((TextView) top.findViewById(R.id.nickname)).getText().toString());
		// The alias field of a ranking row shows the record count, 30 here.
		assertEquals("30", ((TextView) top.findViewById(R.id.alias)).getText().toString());
		assertEquals(R.drawable.yi, drawableOf(top.findViewById(R.id.mici)));
		// Counts must not rise down the list, and only the first three rows show the mici medal.
		int last = Integer.MAX_VALUE;
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View r = rows.getAdapter().getView(i, null, rows);
			int water = Integer.parseInt(((TextView) r.findViewById(R.id.alias)).getText().toString());
			assertTrue(water <= last);
			last = water;
			assertEquals(i < 3 ? View.VISIBLE : View.GONE, r.findViewById(R.id.mici).getVisibility());
		}
	}

	@Test
	public void followingARecommendedGardenerTakesThemOffTheList() {
		// Both grow goods 3, which is what puts the other gardener on the recommended list.
		String other = gardener("3"), me = gardener("3");
		start();
		View jian = home.findViewById(R.id.jian);
		waitFor("the recommend banner", () -> jian.getVisibility() == View.VISIBLE);
		jian.performClick();
		RecommendActivity recommend = next(home, RecommendActivity.class);
		ListView rows = (ListView) recommend.findViewById(R.id.list);
		waitFor("the gardeners", () -> rows.getAdapter().getCount() > 0);
		int farmer = indexOf(rows, nickOf(other));
		View row = rows.getAdapter().getView(farmer, null, rows);
		assertTrue(texts(row).contains("种植了罗勒"));
		// An empty reply, as with no network, frees the screen for another try.
		StandInServer.Handler follow = server.route("user/setUserFans");
		server.on("user/setUserFans", r -> "");
		try {
			row.findViewById(R.id.guangzhu).performClick();
			// After the empty reply the progress dialog closes, and the row can be tapped again.
			waitFor("the empty reply", () -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			server.on("user/setUserFans", follow);
		}
		row.findViewById(R.id.guangzhu).performClick();
		waitFor("the list to reload without them", () -> indexOf(rows, nickOf(other)) < 0);
		// Exactly one fan row: the empty-reply handler never touches the store, so only the second
		// tap added one.
		assertEquals(1, server.store.where("fans", "user_id", me, "to_id", other).size());
		recommend.findViewById(R.id.back).performClick();
		back(recommend);
		// As on the urge screen, returning from this screen starts the tutorial with jiaocheng 4.
		assertEquals(4, shadowOf(home).getNextStartedActivity().getIntExtra("jiaocheng", 0));

		// a long press dismisses the banner and the gardeners it would show
		jian.performLongClick();
		press(ShadowDialog.getLatestDialog());
		assertEquals(View.GONE, jian.getVisibility());
		// Dismissing the banner is recorded on the server as a recommend_dels row for this
		// gardener.
		waitFor("the recommendations to be dismissed", () -> !server.store.where("recommend_dels", "user_id", me).isEmpty());
	}

	@Test
	public void theToolsTabShowsItsAdAndOpensEachShortcut() {
		gardener();
		start();
		// The tabs take touch events, not clicks, so touch() sends a down and an up and runs the
		// main looper.
		touch(home.findViewById(R.id.tab1));
		View tools = fragment(Tab01_1.class).getView();
		assertTrue(fragment(Tab01_0.class).isHidden());
		ViewGroup pager = (ViewGroup) tools.findViewById(R.id.head_viewpager);
		// The tools tab's pager holds one ad, unlike the home tab's two.
		waitFor("the ad", () -> pager.getChildCount() == 1);
		pager.getChildAt(0).findViewById(R.id.image).performClick();
		assertEquals("晒出你的收获", next(home, BannerActivity.class).getIntent().getStringExtra("title"));
		// Shortcut ids and the screens they open are paired by index; each tap's started intent is
		// taken before the next tap.
		int[] shortcuts = { R.id.my_gain, R.id.baike, R.id.wenda, R.id.fangan };
		Class<?>[] screens = { MyGainActivity.class, BaikeActivity.class, WenDaActivity.class, NoSolutionActivity.class };
		for (int i = 0; i < shortcuts.length; i++) {
			tools.findViewById(shortcuts[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		touch(home.findViewById(R.id.tab0));
		assertTrue(fragment(Tab01_1.class).isHidden());
		assertFalse(fragment(Tab01_0.class).isHidden());
	}

	@Test
	public void aGuestLogsInFromTheHomeTabAndOutAgainFromTheMeTab() {
		gardener("4");
		// The mobile of the account just stored, read back before storeAccount below replaces it
		// with a guest account of id "0".
		String mobile = saveInfo().getString("mobile", "");
		storeAccount("0", "", "", "");
		start();
		// A guest's list has only its two extra rows and no plants.
		waitFor("the empty home tab", () -> list.getAdapter().getCount() == 2);
		// The add button takes a guest to the login screen instead of the catalogue.
		home.findViewById(R.id.add).performClick();
		LoginActivity login = next(home, LoginActivity.class);
		((EditText) login.findViewById(R.id.userphone)).setText(mobile);
		((EditText) login.findViewById(R.id.userpassword)).setText("123456");
		login.findViewById(R.id.loginbutton).performClick();
		waitFor("the login", login::isFinishing);
		back(login);
		// After login the list reloads with that gardener's one plant, goods 4.
		waitFor("my plants", () -> list.getAdapter().getCount() == 3);
		assertEquals("辣椒", plant(0).name);

		home.findViewById(R.id.tab04).performClick();
		// Runs the main looper so the fourth tab is shown before its more button is tapped.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		home.findViewById(R.id.more).performClick();
		MyMoreActivity more = next(home, MyMoreActivity.class);
		more.findViewById(R.id.logout).performClick();
		back(more);
		// Logging out brings the home tab back with a guest's empty list and no recommendations
		// banner.
		assertFalse(fragment(Tab01_0.class).isHidden());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.GONE, home.findViewById(R.id.jian).getVisibility());
	}

	// ---- rules, branches and error paths the jobs rest on ----

	@Test
	public void aPlantDeletedOrHarvestedOnItsRecordScreenLeavesTheListWithItsWaterReminder() {
		String me = gardener("2", "3", "4");
		start();
		// Three plants, listed newest first: goods 4, 3 and 2.
		waitFor("my plants", () -> list.getAdapter().getCount() == 5);
		push("type", "4", "user_goods_id", plantOf(me, "2"), "sent", "1700000000");
		push("type", "4", "user_goods_id", plantOf(me, "3"), "sent", "1700000000");
		// Water reminders go to goods 2 and 3, which sit at plant indexes 2 and 1.
		waitFor("the water icons", () -> plant(1).isWater != 0 && plant(2).isWater != 0);
		list.performItemClick(row(2), 3, 0);
		// The record screen is told the plant index: list position 3 minus the non-plant row 0
		// gives 2.
		assertEquals(2, shadowOf(home).getNextStartedActivity().getIntExtra("position", -1));

		// the last plant (草莓, with a reminder) is deleted
		java.util.ArrayList<MyPlants> left = new java.util.ArrayList<MyPlants>();
		left.add(plant(0));
		left.add(plant(1));
		// The plants left after deleting index 2, as the record screen returns them.
		Intent deleted = new Intent().putExtra("delete", 2).putExtra("userGoodsList", left);
		// Result code 201 is the deletion: the list shrinks to 4 and the stored water count drops
		// from 2 to 1.
		shadowOf(home).receiveResult(new Intent(home, PlantRecoderActivity.class), 201, deleted);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(4, list.getAdapter().getCount());
		assertNotEquals(0, plant(1).isWater);
		// Water reminders are counted in a per-user preferences file named pushMsg plus the user
		// id.
		SharedPreferences pushMsg = RuntimeEnvironment.getApplication().getSharedPreferences("pushMsg" + me, 0);
		assertEquals(1, pushMsg.getInt("waters", 0));

		// the first one (辣椒) is harvested: the list keeps 罗勒 with its icon, and the harvests open
		java.util.ArrayList<MyPlants> basil = new java.util.ArrayList<MyPlants>();
		basil.add(plant(1));
		// Result code 202 with the list of plants still growing; 罗勒 keeps its reminder, so the
		// count stays 1.
		Intent harvested = new Intent().putExtra("delete", 0).putExtra("userGoodsList", basil);
		shadowOf(home).receiveResult(new Intent(home, PlantRecoderActivity.class), 202, harvested);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("罗勒", plant(0).name);
		assertNotEquals(0, plant(0).isWater);
		assertEquals(1, pushMsg.getInt("waters", 0));
		// After a harvest the home tab is hidden and the harvest screen opens.
		assertTrue(fragment(Tab01_0.class).isHidden());
		assertEquals(MyGainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRecreatedHomeScreenKeepsOneListOfMyPlantsWhoseHarvestStillOpensMyHarvests() {
		gardener("2");
		start();
		// Recreating must not add a second home tab fragment or a second list; fields are re-read
		// because the old screen is gone.
		controller.recreate();
		home = controller.get();
		list = (ListView) home.findViewById(R.id.list);
		waitFor("my plants", () -> list.getAdapter().getCount() == 3);
		assertEquals(1, home.getFragmentManager().getFragments().stream().filter(f -> f instanceof Tab01_0).count());
		Intent harvested = new Intent().putExtra("delete", 0).putExtra("userGoodsList", new java.util.ArrayList<MyPlants>());
		// The result is handed to the fragment itself, since it must still open the harvest screen
		// after a recreate.
		fragment(Tab01_0.class).onActivityResult(1, 202, harvested);
		assertEquals(MyGainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myPlantsAnsweringAfterTheHomeScreenIsGoneAreNoCrash() throws Exception {
		gardener("2");
		// Holds the reply to the plant list request until countDown, so it arrives only after the
		// screen is destroyed.
		java.util.concurrent.CountDownLatch plants = hold("goods/getUserGoods");
		try {
			FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
			waitFor("the splash to move on", () -> {
				// Advances the clock a second each round until the splash screen starts the next
				// one.
				later(1000);
				return shadowOf(first).peekNextStartedActivity() != null;
			});
			controller = nextController(first, ShouYeActivity.class);
			list = (ListView) controller.get().findViewById(R.id.list);
			// The screen is destroyed while the plant request is still held.
			controller.pause().stop().destroy();
		} finally {
			// Released in finally so the server is not left waiting if a step above fails.
			plants.countDown();
		}
		// The late reply still fills the old list, and no exception is raised.
		waitFor("my plants", () -> list.getAdapter().getCount() == 3);
	}

	@Test
	public void aScanLeftWithoutACodeShowsTheTutorialOnceAndItHoldsForASecond() {
		gardener();
		start();
		home.findViewById(R.id.jianceyi).performClick();
		CaptureActivity capture = next(home, CaptureActivity.class);
		capture.findViewById(R.id.back).performClick();
		back(capture);
		// Leaving the scanner without a code shows the tutorial with the wodezhongzhi picture.
		JiaoChengActivity tutorial = next(home, JiaoChengActivity.class);
		View image = tutorial.findViewById(R.id.img_jiaocheng);
		assertEquals(R.drawable.wodezhongzhi, drawableOf(image));
		touch(image);
		// A touch within the first second does not close the tutorial; one after later(1000) does.
		assertFalse(tutorial.isFinishing());
		later(1000);
		touch(image);
		assertTrue(tutorial.isFinishing());

		pull();
		capture = next(home, CaptureActivity.class);
		capture.findViewById(R.id.back).performClick();
		back(capture);
		// The second scan left without a code starts nothing: the tutorial shows only once.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	// ---- helpers ----

	/** A new gardener (password 123456) growing the given catalogue plants, stored as the account to log in with. */
	private String gardener(String... goodsIds) {
		synchronized (server.store) {
			// The nth gardener gets mobile 1371000 plus n padded to four digits, so the third is
			// 13710000003, and nickname 园友 plus n.
			String mobile = "1371000" + String.format("%04d", ++users);
			Map<String, Object> u = server.store.insert("users", "user_id", "mobile", mobile, "password",
					MyTools.getMD5String("123456"), "nickname", "园友" + users, "face", "", "sex", 1L, "birthday", 0L,
					"area_id", "3", "lnt", "", "lat", "", "points", 0L, "created", 0L, "deviceid", "", "umeng_token", "");
			String id = String.valueOf(u.get("user_id"));
			// Starts two days back in seconds, one second later for each further plant, so a later
			// argument is a newer plant.
			long day = System.currentTimeMillis() / 1000 - 2 * 86400;
			for (String g : goodsIds) {
				server.store.insert("user_goods", "user_goods_id", "user_id", id, "goods_id", g, "alias", "", "started",
						day++, "ended", 0L, "experience", "", "is_share", "0", "share_msg", "", "shared", 0L);
			}
			// Also makes this gardener the account the app finds on launch, which is why
			// gardener() comes before start().
			storeAccount(id, mobile, "123456", "园友" + users);
			return id;
		}
	}

	/**
	 * The user_goods_id of the first plant the user has for that catalogue id; fails if there is
	 * none.
	 */
	private String plantOf(String user, String goodsId) {
		synchronized (server.store) {
			return (String) server.store.where("user_goods", "user_id", user, "goods_id", goodsId).get(0).get("user_goods_id");
		}
	}

	private String nickOf(String user) {
		synchronized (server.store) {
			return (String) server.store.find("users", "user_id", user).get("nickname");
		}
	}

	/**
	 * Builds an ordered row from alternating keys and values; keys must be strings, and an odd
	 * count throws on the last key.
	 */
	private static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new java.util.LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/** Launches the app as the launcher does, keeping hold of the home screen it reaches. */
	private void start() {
		// The screen the launch ends on is the one every helper then reads.
		controller = launchController();
		home = controller.get();
		list = (ListView) home.findViewById(R.id.list);
	}

	/**
	 * Adapter position 0 is not a plant, so plant i is read at position i + 1.
	 */
	private MyPlants plant(int i) {
		return (MyPlants) list.getAdapter().getItem(i + 1);
	}

	/**
	 * Offset by one like plant(), and built fresh each call, so a returned row does not change as
	 * the list updates.
	 */
	private View row(int i) {
		return list.getAdapter().getView(i + 1, null, list);
	}


	/** Hands the finished screen's result back to the home screen, which comes to the front again. */
	private void back(Activity child) {
		// Fails if the child did not finish; then feeds its result to the home screen between
		// pause and resume, as on a real return.
		assertTrue(child.isFinishing());
		controller.pause();
		shadowOf(home).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		controller.resume();
	}

	/** Taps the catalogue cell showing the plant's name. */
	private static void pick(AddPlantActivity add, String name) {
		AdapterView<?> grid = (AdapterView<?>) add.findViewById(R.id.grid);
		// The catalogue arrives from the server, so the cell is looked up only after it shows up.
		waitFor("the catalogue", () -> cell(grid, name) >= 0);
		int i = cell(grid, name);
		// The cell's index is passed both as its position and as its id.
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
	}

	private static int cell(AdapterView<?> grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			// Null items are skipped, and the first plant whose name matches wins; -1 if none
			// does.
			if (item != null && name.equals(((com.solnorio.entity.Plants) item).name)) {
				return i;
			}
		}
		return -1;
	}

	/** Shows the code to the scanner's camera: one preview frame (NV21) with the code drawn in it. */
	private static void scan(CaptureActivity capture, BarcodeFormat format, String text) throws Exception {
		// The scanner's camera is read from its field named camera, and the frame is sized to its
		// preview.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is drawn to fill the whole preview size.
		BitMatrix code = new MultiFormatWriter().encode(text, format, size.width, size.height);
		// NV21 holds a full luma plane and then chroma at a quarter resolution for each of two
		// channels, so 640 by 480 takes 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 leaves the chroma neutral; the luma loop below overwrites the first width times
		// height bytes.
		java.util.Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Dark modules get luma 16 and light ones 235, the ends of video-range luma.
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 16 : 235);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// The scanner finishes once it decodes the frame, and the decoded text must match what was
		// drawn.
		waitFor("the scan", capture::isFinishing);
		assertEquals(text, shadowOf(capture).getResultIntent().getStringExtra("text"));
	}

	/** Pulls the home list down past the scanner picture and lets go. */
	private void pull() {
		long t = SystemClock.uptimeMillis();
		// Starts near the top at y 10 and moves down in steps of 100 to 1210, thirteen moves in
		// all, before lifting.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 10; y <= 1210; y += 100) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1210, 0));
	}

	private static int indexOf(ListView rows, String nick) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View r = rows.getAdapter().getView(i, null, rows);
			// Reads each row's nick field, so the list's row layout must have one; -1 when no row
			// matches.
			if (((TextView) r.findViewById(R.id.nick)).getText().toString().equals(nick)) {
				return i;
			}
		}
		return -1;
	}

	/** A finger laid on the view and lifted. */
	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// Both events land at (1, 1) with the same time, a tap and not a long press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private <T extends android.app.Fragment> T fragment(Class<T> type) {
		// The first fragment of the type on the home screen, or null if none is attached.
		for (android.app.Fragment f : home.getFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	/** Taps the first ad of the banner pager under the view and answers the title the ad screen gets. */
	private static String adTitle(View banner) {
		ViewGroup pager = (ViewGroup) banner.findViewById(R.id.head_viewpager);
		waitFor("the ads", () -> pager.getChildCount() > 0);
		pager.getChildAt(0).findViewById(R.id.image).performClick();
		// The view's context is taken as the activity that opens the ad screen, so it must be an
		// activity.
		Activity from = (Activity) banner.getContext();
		return next(from, BannerActivity.class).getIntent().getStringExtra("title");
	}

	/** Taps the dialog's positive button. */
	private static void press(Dialog dialog) {
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper so work posted by the button runs before the test goes on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static int drawableOf(View image) {
		// The resource id the picture was created from; fails unless the view is an ImageView.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}
}
