package com.solnorio;

import static com.solnorio.Jobs.*;
import static com.solnorio.RecordsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.solnorio.entity.GoodsHarvest;
import com.solnorio.solnorio.BaikeActivity;
import com.solnorio.solnorio.BaikeDetailActivity;
import com.solnorio.solnorio.HarvestRecoderActivity;
import com.solnorio.solnorio.MyGainActivity;
import com.solnorio.solnorio.MyWebViewActivity;
import com.solnorio.solnorio.NoSolutionActivity;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.ShareHarvestActivity;
import com.solnorio.solnorio.ShouYeActivity;
import com.solnorio.solnorio.WenDaActivity;
import com.solnorio.tab.MyGain_0;
import com.solnorio.tab.MyGain_1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import solnorio.server.StandInServer;
import solnorio.server.Store;

/** Issue 6: my harvests, a harvest's records, publishing and sharing it, and the home tab's shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class HarvestsTest {
	@Before
	public void setUp() throws Exception {
		begin();
		// Empties the static controllers collection so each test starts without any controllers
		// from an earlier one.
		controllers.clear();
	}

	/** A tomato harvested the given days ago after a month, with the note and one record. */
	static String harvested(String uid, String note, int daysAgo) throws Exception {
		// Passes "0" as isShare, so the harvest starts unpublished.
		return harvested(uid, note, daysAgo, "0");
	}

	static String harvested(String uid, String note, int daysAgo, String isShare) throws Exception {
		// Worked example: a daysAgo of 3 plants 33 days back, adds the record 4 days back and ends
		// the harvest 3 days back. The publishing test checks this as day(33) - day(3).
		String ug = plant(uid, daysAgo + 30);
		record(ug, uid, "快熟了", daysAgo + 1);
		// The row is edited under the store's lock so the edit does not interleave with other
		// users of the store.
		synchronized (server().store) {
			Map<String, Object> row = server().store.find("user_goods", "user_goods_id", ug);
			row.put("ended", now() - daysAgo * DAY);
			row.put("experience", note);
			row.put("is_share", isShare);
		}
		return ug;
	}

	/** Switches the home tab to its shortcuts and answers them. */
	static View shortcuts(ShouYeActivity home) {
		View tab = home.findViewById(R.id.tab1);
		// A single ACTION_UP event at (0,0) is dispatched to tab1 instead of a click. later(0)
		// runs before the shortcut views are looked up.
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		later(0);
		// Returns the root view so callers can find any shortcut by id.
		return home.findViewById(R.id.my_gain).getRootView();
	}

	/** Launches the app and opens 我的收获 from the home shortcuts, past its tutorial. */
	static MyGainActivity myGain() {
		ShouYeActivity home = launch();
		shortcuts(home).findViewById(R.id.my_gain).performClick();
		MyGainActivity gain = open(home, MyGainActivity.class);
		tutorial(gain, 8);
		return gain;
	}

	static ListView list(MyGainActivity gain, int id) {
		// Waits for the view and for loaded() together, so callers get a list whose request has
		// finished.
		waitFor("the harvests", () -> gain.findViewById(id) != null && loaded());
		return (ListView) gain.findViewById(id);
	}

	static View item(ListView list, int i) {
		View row = list.getAdapter().getView(i, null, list);
		// A row built outside a list has no size. Measuring it at an exact width of 480 with a
		// free height and laying it out gives it one before its views are read.
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		row.layout(0, 0, 480, row.getMeasuredHeight());
		return row;
	}

	@Test
	public void afterAHarvestMyHarvestsListItAndItsRecordsOpen() throws Exception {
		String me = newGardener("丰收");
		String ug = plant(me, 40);
		record(ug, me, "红了", 1);
		ShouYeActivity home = launch();
		MyGainActivity gain = harvest(home, "自己种的最好吃");
		tutorial(gain, 8);
		ListView mine = list(gain, R.id.list_gain0);
		assertEquals(2, mine.getAdapter().getCount());
		// Planted 40 days back and ended today, so the row reads the name, day(40) - day(0) and
		// the note.
		assertTrue(texts(item(mine, 0)).contains("番茄\n" + day(40) + " - " + day(0) + "\n自己种的最好吃"));

		mine.performItemClick(null, 0, 0);
		HarvestRecoderActivity records = open(gain, HarvestRecoderActivity.class);
		// The wait also needs the comment part of row 0 to have been drawn before any checks run.
		waitFor("the harvest's records", () -> rows(records) == 1 && texts(row(records, 0)).contains("评论"));
		assertEquals("番茄", ((TextView) records.findViewById(R.id.title_text)).getText().toString());
		assertTrue(texts(records.findViewById(R.id.list)).contains("自己种的最好吃"));
		assertTrue(texts(row(records, 0)).contains("第40天\n红了"));
		// A finished harvest's record shows no delete button, while the finish button stays
		// visible for publishing.
		assertEquals(View.GONE, row(records, 0).findViewById(R.id.delete_this).getVisibility());
		assertEquals(View.VISIBLE, records.findViewById(R.id.finish).getVisibility());
	}

	@Test
	public void publishingMovesAHarvestToMyPublishedAndUnpublishingTakesItBack() throws Exception {
		// Another gardener's harvest is seeded first so the lists can be checked to hold only this
		// gardener's harvests.
		harvested(newGardener("别人"), "", 2);
		String me = newGardener("发布者");
		String ug = harvested(me, "", 3);
		MyGainActivity gain = myGain();
		ListView mine = list(gain, R.id.list_gain0);
		assertEquals(2, mine.getAdapter().getCount());
		// While unpublished with an empty note, the row's share mark is hidden and the records
		// list hides havexinde.
		assertEquals(View.GONE, item(mine, 0).findViewById(R.id.share).getVisibility());
		mine.performItemClick(null, 0, 0);
		HarvestRecoderActivity records = open(gain, HarvestRecoderActivity.class);
		waitFor("the harvest's records", () -> loaded() && rows(records) == 1);
		assertEquals(View.GONE, records.findViewById(R.id.list).findViewById(R.id.havexinde).getVisibility());

		records.findViewById(R.id.finish).performClick();
		ShareHarvestActivity share = open(records, ShareHarvestActivity.class);
		((EditText) share.findViewById(R.id.edit)).setText("快来看我的番茄");
		share.findViewById(R.id.publish).performClick();
		waitFor("the publishing", share::isFinishing);
		// The 202 result goes back by hand. The records screen receives it and finishes, then its
		// own result intent reaches MyGain_0 with request code 1.
		assertEquals(202, shadowOf(share).getResultCode());
		shadowOf(records).receiveResult(share.getIntent(), 202, parcelled(shadowOf(share).getResultIntent()));
		assertTrue(records.isFinishing());
		fragment(gain, MyGain_0.class).onActivityResult(1, 202, parcelled(shadowOf(records).getResultIntent()));
		// After the 202, the row shows its share mark, and the published tab lists the harvest
		// with the text typed at publishing.
		assertEquals(View.VISIBLE, item(mine, 0).findViewById(R.id.share).getVisibility());
		ListView published = list(gain, R.id.list_gain1);
		assertEquals(2, published.getAdapter().getCount());
		assertTrue(texts(item(published, 0)).contains("番茄\n" + day(33) + " - " + day(3) + "\n快来看我的番茄"));

		published.performItemClick(null, 0, 0);
		MyWebViewActivity page = next(gain, MyWebViewActivity.class);
		// The published row opens a web page whose path ends in the harvest's id.
		assertEquals("http://www.app-host.example/page/grows/id/" + ug,
				shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

		item(published, 0).findViewById(R.id.delete).performClick();
		confirm("确认删除该条发布？");
		// Unpublishing must show the first tab, leave the published tab with its img_no row, set
		// is_share back to "0" and hide the share mark again.
		waitFor("the unpublishing", () -> loaded() && mine.isShown() && item(published, 0).findViewById(R.id.img_no) != null);
		assertEquals("0", server().store.find("user_goods", "user_goods_id", ug).get("is_share"));
		assertEquals(View.GONE, item(mine, 0).findViewById(R.id.share).getVisibility());
	}

	@Test
	public void sharingToWeChatNeedsWeChatAndIsRecordedOnTheServer() throws Exception {
		String me = newGardener("分享者");
		harvested(me, "好吃", 1);
		MyGainActivity gain = myGain();
		list(gain, R.id.list_gain0).performItemClick(null, 0, 0);
		HarvestRecoderActivity records = open(gain, HarvestRecoderActivity.class);
		records.findViewById(R.id.finish).performClick();
		ShareHarvestActivity share = open(records, ShareHarvestActivity.class);
		share.findViewById(R.id.friends).performClick();
		// Without the app installed, the friends button shows a toast and becomes disabled, qqzone
		// shows a toast too, and nothing is recorded.
		assertEquals("您未安装微信", lastToast());
		assertFalse(share.findViewById(R.id.friends).isEnabled());
		share.findViewById(R.id.qqzone).performClick();
		assertEquals("您未安装QQ，请先下载安装！", lastToast());
		assertTrue(server().store.where("user_shares", "user_id", me).isEmpty());

		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
		// Once the package is installed, wei_chat disables itself and records one share with
		// target "2".
		share.findViewById(R.id.wei_chat).performClick();
		assertFalse(share.findViewById(R.id.wei_chat).isEnabled());
		Store st = server().store;
		waitFor("the share to be recorded", () -> st.where("user_shares", "user_id", me).size() == 1);
		assertEquals("2", st.where("user_shares", "user_id", me).get(0).get("target"));

		PackageInfo weibo = new PackageInfo();
		weibo.packageName = "com.sina.weibo";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weibo);
		share.findViewById(R.id.sina).performClick();
		// The sina share's answer is an intent delivered as onNewIntent to the same activity
		// through its controller. It shows the success toast and records target "4".
		controller(share).newIntent(shadowOf(share).getNextStartedActivity());
		assertEquals("分享成功", lastToast());
		waitFor("the Weibo share to be recorded", () -> st.where("user_shares", "user_id", me).size() == 2);
		assertEquals("4", st.where("user_shares", "user_id", me).get(1).get("target"));
	}

	@Test
	public void theEncyclopediaListsFiltersAndOpensAnEntry() throws Exception {
		newGardener("查百科");
		ShouYeActivity home = launch();
		shortcuts(home).findViewById(R.id.baike).performClick();
		BaikeActivity baike = next(home, BaikeActivity.class);
		GridView grid = (GridView) baike.findViewById(R.id.grid);
		// The expected count comes from the store's baikes table, not from a fixed number.
		int entries = server().store.table("baikes").size();
		waitFor("the entries", () -> grid.getAdapter().getCount() == entries);
		EditText search = (EditText) baike.findViewById(R.id.edit);
		search.setText("草莓");
		// Filtering follows each setText at once. One entry matches; a term with no match hides
		// the grid and shows img_no; matching again brings the grid back.
		assertEquals(1, grid.getAdapter().getCount());
		search.setText("仙人掌");
		assertEquals(View.VISIBLE, baike.findViewById(R.id.img_no).getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		search.setText("草莓");
		assertEquals(View.VISIBLE, grid.getVisibility());
		grid.performItemClick(null, 0, 0);
		BaikeDetailActivity detail = next(baike, BaikeDetailActivity.class);
		assertEquals("草莓\n草莓的养护方法\n草莓根系浅，浇水少量多次；结果时在果实下垫草，防止腐烂。\n",
				texts(detail.findViewById(R.id.title)) + texts(detail.findViewById(R.id.textView1))
						+ texts(detail.findViewById(R.id.description)));
		detail.findViewById(R.id.back).performClick();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void theFaqFiltersAndOpensItsAnswers() throws Exception {
		newGardener("提问者");
		ShouYeActivity home = launch();
		shortcuts(home).findViewById(R.id.wenda).performClick();
		WenDaActivity faq = next(home, WenDaActivity.class);
		ListView list = (ListView) faq.findViewById(R.id.list);
		int questions = server().store.table("faqs").size();
		// As with the encyclopedia, the expected count is read from the faqs table.
		waitFor("the questions", () -> list.getAdapter().getCount() == questions);
		((EditText) faq.findViewById(R.id.edit)).setText("发芽");
		assertEquals(1, list.getAdapter().getCount());
		View row = item(list, 0);
		// Answers start hidden. After the question is clicked, a freshly built row still shows the
		// answer, so the opened state lives in the adapter, not in the view.
		assertEquals(View.GONE, row.findViewById(R.id.answer).getVisibility());
		row.findViewById(R.id.question).performClick();
		assertEquals("种子多久发芽？\n多数蔬菜种子在温度适宜时5到10天发芽，播种后保持土壤湿润。\n", texts(item(list, 0)));
	}

	@Test
	public void aReportedProblemReachesTheServerAndIsThanked() throws Exception {
		newGardener("反馈者");
		ShouYeActivity home = launch();
		shortcuts(home).findViewById(R.id.fangan).performClick();
		NoSolutionActivity report = next(home, NoSolutionActivity.class);
		int before = server().store.table("issues").size();
		report.findViewById(R.id.finish).performClick();
		later(100);
		// An empty box sends nothing: after 100 ms the issues table is the same size.
		assertEquals("an empty box sends nothing", before, server().store.table("issues").size());
		((EditText) report.findViewById(R.id.edit)).setText("辣椒不结果怎么办");
		report.findViewById(R.id.finish).performClick();
		waitFor("the thanks", () -> dialog() != null && dialog().isShowing());
		assertEquals("提交成功", shadowOf(dialog()).getTitle().toString());
		// The new issue is the row at index before, the first one added after the count was taken.
		assertEquals("辣椒不结果怎么办", server().store.table("issues").get(before).get("question"));
		assertEquals("", ((EditText) report.findViewById(R.id.edit)).getText().toString());
		// On success the box has been emptied, and confirming the thanks dialog finishes the
		// screen.
		confirm("感谢您耐心的等待~");
		assertTrue(report.isFinishing());
	}

	@Test
	public void myHarvestsMadeAgainKeepOneOfEachTabAndStillSwitch() throws Exception {
		harvested(newGardener("转屏的"), "", 2, "1");
		MyGainActivity gain = myGain();
		list(gain, R.id.list_gain0);
		gain.findViewById(R.id.tab1).performClick();
		list(gain, R.id.list_gain1);
		// recreate rebuilds the screen. The fragment manager must then hold one MyGain_0 and one
		// other fragment, not duplicates, with the first tab shown and tab switching still
		// working.
		MyGainActivity again = (MyGainActivity) controller(gain).recreate().get();
		later(0);
		int[] made = new int[2];
		for (Fragment f : again.getFragmentManager().getFragments()) {
			made[f instanceof MyGain_0 ? 0 : 1]++;
		}
		assertArrayEquals(new int[] { 1, 1 }, made);
		assertTrue(fragment(again, MyGain_0.class).isVisible());
		assertTrue(fragment(again, MyGain_1.class).isHidden());
		again.findViewById(R.id.tab1).performClick();
		later(0);
		assertTrue(fragment(again, MyGain_1.class).isVisible());
		assertTrue(fragment(again, MyGain_0.class).isHidden());
	}

	// ---- rules the jobs rest on ----

	@Test
	public void aFailedLoadHidesTheProgressAndASwitchedAwayPlantsLateRepliesAreDropped() throws Exception {
		String me = newGardener("两茬");
		String first = harvested(me, "", 3);
		String second = harvested(me, "", 5);
		// The first harvest's record gets a comment, so a late reply for that record would carry
		// text the second plant must not show.
		String rec = (String) server().store.where("records", "user_goods_id", first).get(0).get("user_goods_records_id");
		server().store.insert("comments", "comment_id", "user_goods_records_id", rec, "from_user", me, "to_user", "",
				"parent_id", "", "comments", "头一茬的评论", "created", now(), "is_read", "0");
		// Two GoodsHarvest entries with the fields filled here are passed as the harvestList
		// extra, building the records screen directly.
		ArrayList<GoodsHarvest> both = new ArrayList<GoodsHarvest>();
		for (String ug : new String[] { first, second }) {
			GoodsHarvest h = new GoodsHarvest();
			h.user_goods_id = ug;
			h.name = "番茄";
			h.is_share = "0";
			h.experience = "";
			both.add(h);
		}
		StandInServer.Handler records = server().route("goods/getGoodsRecords");
		StandInServer.Handler comments = server().route("goods/getGoodsRecordsComments");
		try {
			// The first load answers with a failure. Waiting for loaded() shows that the progress
			// is hidden again afterwards.
			server().on("goods/getGoodsRecords", r -> StandInServer.fail("稍后再试"));
			HarvestRecoderActivity screen = Robolectric.buildActivity(HarvestRecoderActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), HarvestRecoderActivity.class).putExtra("harvestList", both))
					.setup().get();
			waitFor("the failed load to hide its progress", RecordsTest::loaded);
			server().on("goods/getGoodsRecords", records);
			// The comments request for the first harvest's record is then delayed by one second.
			server().on("goods/getGoodsRecordsComments", r -> {
				if (r.p("user_goods_records_id").equals(rec)) {
					Thread.sleep(1000);
				}
				return comments.handle(r);
			});
			// Picks the second plant, then the first (whose comments are slow), then the second
			// again before the first's reply lands. The final row must show 0 comments and not the
			// first plant's comment text.
			pick(screen, 1);
			waitFor("the second plant", () -> loaded() && rows(screen) == 1);
			pick(screen, 0);
			waitFor("the first plant's records", () -> rows(screen) == 1);
			pick(screen, 1);
			waitFor("the second plant again", () -> loaded() && rows(screen) == 1 && texts(row(screen, 0)).contains("评论\n0"));
			assertFalse(texts(row(screen, 0)).contains("头一茬的评论"));
		} finally {
			server().on("goods/getGoodsRecords", records);
			server().on("goods/getGoodsRecordsComments", comments);
		}
	}

	@Test
	public void myHarvestsComeAPageAtATimeAndHoldNoOneElses() throws Exception {
		String other = newGardener("隔壁");
		harvested(other, "", 1, "1");
		String me = newGardener("大户");
		// Eleven harvests, i from 0 to 10, end 2 to 12 days back with notes 第0茬 to 第10茬, newest
		// first.
		for (int i = 0; i < 11; i++) {
			harvested(me, "第" + i + "茬", i + 2);
		}
		MyGainActivity gain = myGain();
		ListView mine = list(gain, R.id.list_gain0);
		// The first answer gives 11 adapter rows with the loading view visible. Scrolling in up to
		// 20 steps of 300 while the list can still scroll down asks for more. That yields 12 rows,
		// with position 10 holding the oldest harvest, 第10茬, and the loaded view visible.
		assertEquals(11, mine.getAdapter().getCount());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.loading).getVisibility());
		for (int i = 0; i < 20 && mine.canScrollList(1); i++) {
			mine.scrollListBy(300);
		}
		waitFor("the next page", () -> mine.getAdapter().getCount() == 12);
		assertTrue(texts(item(mine, 10)).contains("第10茬"));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.loaded).getVisibility());

		gain.findViewById(R.id.tab1).performClick();
		ListView published = list(gain, R.id.list_gain1);
		// The other gardener's published harvest does not appear, so the published tab shows only
		// its img_no row.
		assertNotNull("no one else's published harvest", item(published, 0).findViewById(R.id.img_no));
	}

	@Test
	public void myPublishedHarvestsAnsweringAfterTheScreenIsGoneAreNoCrash() throws Exception {
		harvested(newGardener("慢网"), "", 3, "1");
		MyGainActivity gain = myGain();
		list(gain, R.id.list_gain0);
		// The published page is held while the tab asks for it, and the screen is destroyed before
		// the reply is released. The list must still receive a row of view type 1.
		CountDownLatch page = hold("goods/getGoodsHarvest");
		ListView published;
		try {
			gain.findViewById(R.id.tab1).performClick();
			later(0);
			published = (ListView) gain.findViewById(R.id.list_gain1);
			controller(gain).pause().stop().destroy();
		} finally {
			page.countDown();
		}
		waitFor("the page", () -> published.getAdapter().getItemViewType(0) == 1);
	}

	@Test
	public void aPageOfMyPublishedAskedForBeforeARefreshIsDropped() throws Exception {
		String me = newGardener("多发");
		for (int i = 0; i < 11; i++) {
			harvested(me, "", i + 2, "1");
		}
		MyGainActivity gain = myGain();
		list(gain, R.id.list_gain0);
		gain.findViewById(R.id.tab1).performClick();
		ListView published = list(gain, R.id.list_gain1);
		CountDownLatch page = hold("goods/getGoodsHarvest");
		try {
			for (int i = 0; i < 20 && published.canScrollList(1); i++) {
				published.scrollListBy(300);
			}
			// Once the latch shows the request held, a 202 with publish 0 refreshes the published
			// tab while the next page is still outstanding.
			waitFor("the next page to be asked for", () -> page.getCount() == 1);
			fragment(gain, MyGain_0.class).onActivityResult(1, 202, new Intent().putExtra("publish", 0));
		} finally {
			page.countDown();
		}
		// The stale page must not be appended: the count settles at 11, and position 0 is the
		// newest harvest, day(2).
		waitFor("the first page again", () -> published.getAdapter().getCount() >= 11);
		assertEquals(11, published.getAdapter().getCount());
		assertTrue(texts(item(published, 0)).contains(day(2)));
	}

	@Test
	public void unpublishingTwoOfMyHarvestsOneAfterTheOtherUnpublishesThoseTwo() throws Exception {
		solnorio.server.StandInServer server = server();
		String me = newGardener("撤两条");
		// The harvests end 4, 3 and 2 days back, so the published list shows first at position 0,
		// second at 1 and third at 2.
		String third = harvested(me, "", 4, "1");
		String second = harvested(me, "", 3, "1");
		String first = harvested(me, "", 2, "1");
		MyGainActivity gain = myGain();
		list(gain, R.id.list_gain0);
		gain.findViewById(R.id.tab1).performClick();
		ListView published = list(gain, R.id.list_gain1);
		CountDownLatch answer = hold("user/delGoodsShare");
		android.app.AlertDialog open;
		try {
			// Deleting row 0 is confirmed and its reply held. Row 2, which is third, is then
			// clicked and its dialog kept open.
			item(published, 0).findViewById(R.id.delete).performClick();
			confirm("确认删除该条发布？");
			waitFor("the first to be sent", () -> answer.getCount() == 1);
			item(published, 2).findViewById(R.id.delete).performClick();
			open = dialog();
		} finally {
			answer.countDown();
		}
		// the first one's answer takes its row away while the second dialog is open
		waitFor("the first answer", () -> published.getAdapter().getCount() == 3 && loaded());
		// Confirming the second dialog after row 0 has gone must unpublish third, the row that was
		// clicked, not whatever now sits at position 2. So first and third become "0" and second
		// stays "1", after two delGoodsShare calls in the log.
		open.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the second answer", () -> server.log().stream().filter(l -> l.contains("delGoodsShare")).count() == 2);
		assertEquals("0", server.store.find("user_goods", "user_goods_id", first).get("is_share"));
		assertEquals("1", server.store.find("user_goods", "user_goods_id", second).get("is_share"));
		assertEquals("0", server.store.find("user_goods", "user_goods_id", third).get("is_share"));
	}

	@Test
	public void publishingAgainRefreshesAnOpenPublishedTabAndDeletingAHarvestDropsItsRow() throws Exception {
		String me = newGardener("常发");
		// Two published harvests end 5 and 6 days back, while fresh (2 days) and gone (3 days)
		// stay unpublished. The published tab therefore counts 3, and mine lists fresh at 0 and
		// gone at 1.
		for (int i = 0; i < 2; i++) {
			harvested(me, "", i + 5, "1");
		}
		String fresh = harvested(me, "", 2);
		String gone = harvested(me, "", 3);
		MyGainActivity gain = myGain();
		ListView mine = list(gain, R.id.list_gain0);
		gain.findViewById(R.id.tab1).performClick();
		ListView published = list(gain, R.id.list_gain1);
		assertEquals(3, published.getAdapter().getCount());
		gain.findViewById(R.id.tab0).performClick();
		later(0);

		mine.performItemClick(null, 1, 1);
		HarvestRecoderActivity deleted = open(gain, HarvestRecoderActivity.class);
		waitFor("the harvest's records", () -> loaded() && rows(deleted) == 1);
		ListView list = (ListView) deleted.findViewById(R.id.list);
		// The delete_all button sits in the records list's last row. Confirming it removes the
		// user_goods row and finishes with 201, which MyGain_0 uses to drop the row, leaving 4.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.delete_all).performClick();
		confirm("确认删除整条种植记录？");
		waitFor("the deletion", deleted::isFinishing);
		fragment(gain, MyGain_0.class).onActivityResult(1, 201, parcelled(shadowOf(deleted).getResultIntent()));
		assertNull(server().store.find("user_goods", "user_goods_id", gone));
		assertEquals(4, mine.getAdapter().getCount());

		returnTo(gain);
		mine.performItemClick(null, 0, 0);
		HarvestRecoderActivity records = open(gain, HarvestRecoderActivity.class);
		records.findViewById(R.id.finish).performClick();
		ShareHarvestActivity share = open(records, ShareHarvestActivity.class);
		// Publishing fresh sends 202 to MyGain_0 while the published tab is open, which must
		// reload that tab to 4 rows and store is_share "1".
		share.findViewById(R.id.publish).performClick();
		waitFor("the publishing", share::isFinishing);
		shadowOf(records).receiveResult(share.getIntent(), 202, parcelled(shadowOf(share).getResultIntent()));
		fragment(gain, MyGain_0.class).onActivityResult(1, 202, parcelled(shadowOf(records).getResultIntent()));
		// the refresh empties the list and tells it so: the list must not lay out rows that are gone
		assertEquals(published.getAdapter().getCount(), published.getCount());
		waitFor("the published tab", () -> loaded() && published.isShown() && published.getAdapter().getCount() == 4);
		assertEquals("1", server().store.find("user_goods", "user_goods_id", fresh).get("is_share"));
	}
}
