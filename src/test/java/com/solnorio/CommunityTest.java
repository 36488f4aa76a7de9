/*
 * These Robolectric tests cover the community tab, which has four sub-tab lists (square, followed,
 * harvests, questions). They also cover the praise, comment and reply dialogs, and the
 * unread-items screen with its detail screen, all against the test server through the Jobs
 * helpers. Small builders seed rows straight into the server's store and return each new id.
 * gardener can also store the user as the app's account before community launches the app and
 * opens a sub-tab. Tests find rows by their text, tap them, answer dialogs and wait for the reply
 * to show. Some tests swap route handlers and restore them in finally blocks, or make AsyncTasks
 * run at once.
 */
package com.solnorio;

import static com.solnorio.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnorio.photoview.ImagePagerActivity;
import com.solnorio.solnorio.BangBianJiActivity;
import com.solnorio.solnorio.JiaoChengActivity;
import com.solnorio.solnorio.LoginActivity;
import com.solnorio.solnorio.MessageInfoActivity;
import com.solnorio.solnorio.MyWebViewActivity;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.ShouYeActivity;
import com.solnorio.solnorio.UserInfoActivity;
import com.solnorio.solnorio.YouMessageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import solnorio.server.StandInServer;
import solnorio.server.Store;

/** Issue 7: the community tab: square and followed feeds, shared harvests, questions and answers, unread items. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
	/**
	 * These bytes are written as the photo file that the camera intent asks for in ask.
	 */
	static final byte[] PNG = Base64.decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", 0);
	/**
	 * Static, so the count runs on across the tests in this class, and gardener also skips any
	 * mobile already in the store.
	 */
	private static int mobiles = 0;

	@Before
	public void setUp() throws Exception {
		begin();
	}

	// ---- what the tests share ----

	/** Adds a row to the server's table, as the server's own threads do (under the store's lock); answers its id. */
	static String insert(String table, String idColumn, Object... columnsAndValues) throws Exception {
		Store st = server().store;
		// insert returns the whole row, and only its id column is read back.
		return (String) st.insert(table, idColumn, columnsAndValues).get(idColumn);
	}

	/** A new gardener (password 123456), stored as the app's account when asked; answers the user id. */
	static String gardener(String nick, boolean store) throws Exception {
		String mobile;
		do {
			// Mobiles run 13600000001, 13600000002 and so on. %04d pads the counter to four
			// digits, keeping the numbers at 11 digits.
			mobile = String.format("1360000%04d", ++mobiles);
		} while (server().store.find("users", "mobile", mobile) != null);
		String id = insert("users", "user_id", "mobile", mobile, "password", "e14fcd72fc01736928c70c08a0328de5",
				"nickname", nick, "face", "", "sex", 1L, "birthday", 0L, "area_id", "", "lnt", "", "lat", "", "points", 0L);
		// The app launches as this user only when store is set.
		if (store) {
			storeAccount(id, mobile, "123456", nick);
		}
		return id;
	}

	/** A tomato of the user's, harvested (and shared with the message) when ended > 0; answers its user_goods_id. */
	static String plant(String uid, long ended, String shareMsg) throws Exception {
		// Started 30 days ago, with times in seconds. A positive ended marks the plant harvested
		// and shared, and also serves as its shared time.
		return insert("user_goods", "user_goods_id", "user_id", uid, "goods_id", "1", "alias", "", "started",
				now() - 30 * 86400, "ended", ended, "experience", "", "is_share", ended > 0 ? "1" : "0", "share_msg",
				shareMsg, "shared", ended);
	}

	/** A growth record of a new tomato of the user's; answers the record id. */
	static String record(String uid, String content) throws Exception {
		// Each record gets its own new unharvested plant, so every seeded record is 30 days into
		// its growth.
		return insert("records", "user_goods_records_id", "user_goods_id", plant(uid, 0, ""), "user_id", uid, "content",
				content, "created", now());
	}

	static String comment(String rec, String from, String text) throws Exception {
		// A top-level, unread comment, with to_user and parent_id empty.
		return insert("comments", "comment_id", "user_goods_records_id", rec, "from_user", from, "to_user", "",
				"parent_id", "", "comments", text, "created", now(), "is_read", "0");
	}

	static String question(String uid, String text) throws Exception {
		return insert("questions", "question_id", "user_id", uid, "question", text, "image", "", "created", now());
	}

	static String reply(String q, String from, String to, String text) throws Exception {
		// Pass an empty to for a reply to the question itself. The reply starts unread.
		return insert("replies", "reply_id", "question_id", q, "user_id", from, "parent_id", "", "to_user", to, "reply",
				text, "created", now(), "is_read", "0");
	}

	/** 21 records, shared harvests and questions of another gardener, whom the stored account follows: three pages each. */
	static void threePages() throws Exception {
		// The tests check a first page of 10 rows, so 21 rows of each kind make pages of 10, 10
		// and 1. The harvests get distinct ended times, one second apart.
		String other = gardener("三页的", false);
		for (int i = 0; i < 21; i++) {
			record(other, "翻页的记录" + i);
			plant(other, now() - 86400 - i, "翻页的收获" + i);
			question(other, "翻页的问题" + i);
		}
		Map<String, Object> fan = new HashMap<String, Object>();
		fan.put("user_id", gardener("看三页的", true));
		fan.put("to_id", other);
		// The fans row goes straight into the table's list, so it is added under the store's
		// monitor, as insert works under the store's lock.
		synchronized (server().store) {
			server().store.table("fans").add(fan);
		}
	}

	/** The list of the community tab's sub-tab, opened once its first page shows. */
	static ListView subTab(ShouYeActivity home, int subTab) {
		// Indexes 0 to 3 pick guanglist, zhulist, shoulist or banglistView. The sub-tab button is
		// clicked only while its list is not yet inflated.
		int id = new int[] { R.id.guanglist, R.id.zhulist, R.id.shoulist, R.id.banglistView }[subTab];
		if (home.findViewById(id) == null) {
			home.findViewById(new int[] { R.id.guangchang, R.id.guanzhu, R.id.shouhuo, R.id.banghui }[subTab]).performClick();
		}
		// At least 10 rows beyond the footer must be shown.
		waitFor("the first page", () -> home.findViewById(id) != null && rows((ListView) home.findViewById(id)) >= 10);
		return (ListView) home.findViewById(id);
	}

	/** The list's rows, less its footer. */
	static int rows(ListView list) {
		// The count includes one footer entry, so 11 entries mean 10 rows.
		return list.getAdapter().getCount() - 1;
	}

	/** A finger scrolls the list a long way down (1) or up (-1); the main looper does not run meanwhile. */
	static void scroll(ListView list, int way) {
		for (int i = 0; i < 30; i++) {
			// 30 scrolls of a full list height with no idle in between, so a page load started
			// here stays pending until idle or later runs the looper.
			list.scrollListBy(way * list.getHeight());
		}
	}

	/** A finger pulls the list down from its top and lets go. */
	static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		// Down at y 0, moves to 1000 and 2000, then up: -2000 marks the up, and Math.abs puts it
		// at y 2000.
		for (int y : new int[] { 0, 1000, 2000, -2000 }) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 0 ? MotionEvent.ACTION_DOWN
					: y > 0 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 10, Math.abs(y), 0));
		}
	}

	/** Runs the step while the community lists' calls answer with the handler. */
	static void listsAnswer(StandInServer.Handler h, Runnable step) throws Exception {
		String[] calls = { "goods/getAllGoodsRecords", "goods/getGoodsHarvest", "user/getQuestions" };
		// Each route's handler is saved before it is replaced, and all three are restored in
		// finally even if the step throws.
		StandInServer.Handler[] kept = new StandInServer.Handler[3];
		for (int i = 0; i < 3; i++) {
			kept[i] = server().route(calls[i]);
			server().on(calls[i], h);
		}
		try {
			step.run();
		} finally {
			for (int i = 0; i < 3; i++) {
				server().on(calls[i], kept[i]);
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static long now() {
		// Seconds, to match the store's time columns.
		return System.currentTimeMillis() / 1000;
	}

	/** Launches with the stored account, opens the community tab and its sub-tab (past the questions' tutorial). */
	static ShouYeActivity community(int subTab) {
		int list = new int[] { R.id.guanglist, R.id.zhulist, R.id.shoulist, R.id.banglistView }[subTab];
		ShouYeActivity home = launch();
		home.findViewById(R.id.tab02).performClick();
		waitFor("the community tab", () -> home.findViewById(R.id.guangchang) != null);
		home.findViewById(new int[] { R.id.guangchang, R.id.guanzhu, R.id.shouhuo, R.id.banghui }[subTab]).performClick();
		// The questions sub-tab first starts the tutorial with jiaocheng 7. Taking that start off
		// the queue means later started-activity checks see only the starts that follow.
		if (subTab == 3) {
			waitFor("the tutorial", () -> shadowOf(home).peekNextStartedActivity() != null);
			Intent tutorial = shadowOf(home).getNextStartedActivity();
			assertEquals(JiaoChengActivity.class.getName(), tutorial.getComponent().getClassName());
			assertEquals(7, tutorial.getIntExtra("jiaocheng", 0));
		}
		// More than one adapter entry means there is at least one row besides the footer.
		waitFor("the first page", () -> home.findViewById(list) != null
				&& ((ListView) home.findViewById(list)).getAdapter().getCount() > 1);
		return home;
	}

	/** The shown row of the list whose texts contain the text, once there is one (scrolling up to it). */
	static View row(ListView list, String text) {
		View[] found = new View[1];
		// Each poll checks the shown children and then scrolls up one list height, so rows above
		// the view are found, but rows below are not searched.
		waitFor("a row with " + text, () -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (texts(list.getChildAt(i)).contains(text)) {
					found[0] = list.getChildAt(i);
					return true;
				}
			}
			// Scrolling happens between polls, so the next poll sees the newly shown rows.
			list.scrollListBy(-list.getHeight());
			return false;
		});
		return found[0];
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Checks the open comment dialog's title, types the text into it and confirms (or cancels with null). */
	static void answerDialog(String title, String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The title tells a reply, shown as 回复：name, from a new comment.
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		if (text == null) {
			// A null text cancels with the negative button and leaves the dialog unanswered.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			return;
		}
		((EditText) dialog.findViewById(R.id.pingneirong)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Asks a question from the questions tab, with a photo taken by the camera when asked; waits for the reload. */
	static void ask(ShouYeActivity home, String text, boolean photo) throws Exception {
		home.findViewById(R.id.bianji).performClick();
		// The edit screen is built by hand from the started intent, since Robolectric records the
		// start without creating the activity.
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		BangBianJiActivity bang = Robolectric.buildActivity(BangBianJiActivity.class, started.intent).setup().get();
		if (photo) {
			((android.widget.GridView) bang.findViewById(R.id.gridbianji)).performItemClick(null, 0, 0);
			// Item 0 of the chooser is expected to open the camera, whose capture intent names the
			// output file in EXTRA_OUTPUT.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			IntentForResult camera = shadowOf(bang).getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
			Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// Writes the picture where the camera would, then delivers RESULT_OK to the edit
			// screen.
			try (FileOutputStream f = new FileOutputStream(new File(out.getPath()))) {
				f.write(PNG);
			}
			shadowOf(bang).receiveResult(camera.intent, Activity.RESULT_OK, null);
		}
		((EditText) bang.findViewById(R.id.editbianji)).setText(text);
		bang.findViewById(R.id.bianjiok).performClick();
		waitFor("the question to be posted", bang::isFinishing);
		assertEquals(200, shadowOf(bang).getResultCode());
		// Handing 200 back to the home screen is expected to reload the questions list.
		shadowOf(home).receiveResult(started.intent, 200, null);
	}

	// ---- the jobs ----

	@Test
	public void squareFeedShowsAnothersRecordWithCommentsAndTakesPraiseCommentAndReply() throws Exception {
		String other = gardener("邻家菜园", false);
		String rec = record(other, "辣椒开花了");
		comment(rec, gardener("路过的人", false), "好看");
		String me = gardener("广场新人", true);
		ShouYeActivity home = community(0);
		ListView list = (ListView) home.findViewById(R.id.guanglist);
		waitFor("the record's comments", () -> texts(row(list, "辣椒开花了")).contains("路过的人：好看"));
		View r = row(list, "辣椒开花了");
		// Planted 30 days ago, the tomato shows as day 31.
		assertTrue(texts(r).contains("邻家菜园\n番茄(第31天)"));
		// With no praises, the counter shows 赞 instead of a number.
		assertEquals("赞", text(r, R.id.zansum1));

		r.findViewById(R.id.viewzanlay).performClick();
		// The row's counter reaching 1 is waited for, then the store must hold exactly one praise
		// by me.
		waitFor("the praise", () -> text(row(list, "辣椒开花了"), R.id.zansum1).equals("1"));
		assertEquals(1, server().store.where("praises", "user_goods_records_id", rec, "user_id", me).size());

		row(list, "辣椒开花了").findViewById(R.id.viewpinglay).performClick();
		answerDialog("输入你要评论的内容", "真漂亮");
		waitFor("the comment", () -> texts(row(list, "辣椒开花了")).contains("广场新人：真漂亮"));
		ListView comments = (ListView) row(list, "辣椒开花了").findViewById(R.id.youpinglist);
		// Tapping the first comment opens a reply addressed to its author.
		comments.performItemClick(comments.getChildAt(0), 0, 0);
		answerDialog("回复：路过的人", "谢谢");
		waitFor("the reply", () -> texts(row(list, "辣椒开花了")).contains("广场新人回复路过的人：谢谢"));
		// 3 counts the seeded comment, mine and my reply.
		assertEquals("3", text(row(list, "辣椒开花了"), R.id.pingsum1));
	}

	@Test
	public void followedFeedShowsOnlyTheGardenersIFollow() throws Exception {
		String followed = gardener("我关注的", false);
		record(followed, "关注的人种的生菜");
		record(gardener("没关注的", false), "陌生人种的葱");
		String me = gardener("关注新人", true);
		// Makes me a follower of the followed gardener through a fans row added under the store's
		// lock.
		Map<String, Object> fan = new HashMap<String, Object>();
		fan.put("user_id", me);
		fan.put("to_id", followed);
		synchronized (server().store) {
			server().store.table("fans").add(fan);
		}
		ShouYeActivity home = community(1);
		ListView list = (ListView) home.findViewById(R.id.zhulist);
		row(list, "关注的人种的生菜");
		// One row besides the footer, so the stranger's record is left out.
		assertEquals(1, list.getAdapter().getCount() - 1);
		assertFalse(texts(list).contains("陌生人种的葱"));

		// a new record of theirs shows after a pull down
		record(followed, "关注的人又种了韭菜");
		// The same pull-down gesture as pull(), done inline.
		long t = SystemClock.uptimeMillis();
		for (int y : new int[] { 0, 1000, 2000, -2000 }) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 0 ? MotionEvent.ACTION_DOWN
					: y > 0 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 10, Math.abs(y), 0));
		}
		row(list, "关注的人又种了韭菜");
		// The pull reloads from the first page, so both records are shown.
		assertEquals(2, list.getAdapter().getCount() - 1);
	}

	@Test
	public void harvestsTabListsASharedHarvestAndOpensItsPageAndItsGardener() throws Exception {
		String grower = gardener("收获达人", false);
		// An ended time in the future still counts as harvested, since plant only tests ended > 0.
		String ug = plant(grower, now() + 86400, "番茄大丰收");
		gardener("看收获的", true);
		ShouYeActivity home = community(2);
		ListView list = (ListView) home.findViewById(R.id.shoulist);
		View r = row(list, "收获达人");
		assertTrue(texts(r).contains("番茄大丰收"));
		// performItemClick takes an adapter position, so the child index is offset by the first
		// visible position.
		list.performItemClick(r, list.indexOfChild(r) + list.getFirstVisiblePosition(), 0);
		MyWebViewActivity page = next(home, MyWebViewActivity.class);
		// The page URL ends with the harvest's user_goods_id.
		assertEquals("http://www.shop.example/page/grows/id/" + ug, page.getIntent().getStringExtra("URL"));

		// The avatar opens the grower's page, with the grower's id and nickname as extras.
		r.findViewById(R.id.shouicon).performClick();
		UserInfoActivity info = next(home, UserInfoActivity.class);
		assertEquals(grower, info.getIntent().getStringExtra("otherid"));
		assertEquals("收获达人", info.getIntent().getStringExtra("nickname"));
	}

	@Test
	public void askAQuestionWithAndWithoutAPhotoAndSeeThemListed() throws Exception {
		String me = gardener("爱提问的", true);
		ShouYeActivity home = community(3);
		ListView list = (ListView) home.findViewById(R.id.banglistView);
		// The photo question is asked first, so it is the older of the two rows.
		ask(home, "带图的问题：这是什么虫？", true);
		row(list, "带图的问题");
		ask(home, "没图的问题：多久浇一次水？", false);
		View plain = row(list, "没图的问题");
		// A question without a photo hides bangimage.
		assertEquals(View.GONE, plain.findViewById(R.id.bangimage).getVisibility());
		List<Map<String, Object>> mine = server().store.where("questions", "user_id", me);
		assertEquals(2, mine.size());
		// mine.get(0) is the photo question, whose image column holds a URL.
		assertTrue(String.valueOf(mine.get(0).get("image")).startsWith("http"));

		// the photo, on the second row, opens the viewer at its only picture
		ImageView photo = (ImageView) row(list, "带图的问题").findViewById(R.id.bangimage);
		assertEquals(View.VISIBLE, photo.getVisibility());
		photo.performClick();
		ImagePagerActivity viewer = next(home, ImagePagerActivity.class);
		// The viewer is given that one URL and starts at index 0.
		assertEquals(0, viewer.getIntent().getIntExtra("image_index", -1));
		assertEquals(mine.get(0).get("image"), viewer.getIntent().getStringArrayListExtra("image_urls").get(0));
	}

	@Test
	public void replyToAQuestionAndToAReply() throws Exception {
		String asker = gardener("种葱的", false);
		String q = question(asker, "葱为什么发黄？");
		reply(q, gardener("老把式", false), "", "少浇水");
		gardener("热心人", true);
		ShouYeActivity home = community(3);
		ListView list = (ListView) home.findViewById(R.id.banglistView);
		// The seeded reply is shown under the question as name：text.
		waitFor("the question's reply", () -> texts(row(list, "葱为什么发黄")).contains("老把式：少浇水"));

		row(list, "葱为什么发黄").findViewById(R.id.viewpinglay).performClick();
		answerDialog("输入你要评论的内容", "多晒太阳");
		waitFor("my reply", () -> texts(row(list, "葱为什么发黄")).contains("热心人：多晒太阳"));

		ListView replies = (ListView) row(list, "葱为什么发黄").findViewById(R.id.banghuiitemlist);
		replies.performItemClick(replies.getChildAt(0), 0, 0);
		answerDialog("回复：老把式", "同意");
		waitFor("my answer to the reply", () -> texts(row(list, "葱为什么发黄")).contains("热心人回复老把式：同意"));
		// 3 counts the seeded reply, mine and my answer to it.
		assertEquals("3", text(row(list, "葱为什么发黄"), R.id.bangpingsum));
	}

	@Test
	public void aCommentOnMyRecordIsUnreadOpensInTheDetailAndPraisingThereCounts() throws Exception {
		String me = gardener("记录主人", false);
		String rec = record(me, "第一次结果");
		comment(rec, gardener("来评论的", false), "恭喜恭喜");
		// me is stored as the app's account only now, after the record and the comment on it
		// exist.
		storeAccount(me, (String) server().store.find("users", "user_id", me).get("mobile"), "123456", "记录主人");
		ShouYeActivity home = community(0);
		home.findViewById(R.id.youmesg).performClick();
		YouMessageActivity unread = next(home, YouMessageActivity.class);
		ListView list = (ListView) unread.findViewById(R.id.youmesglistView);
		View r = row(list, "恭喜恭喜");
		assertEquals("来评论的", text(r, R.id.mesgusername));
		// The home screen shows one unread item in mesgsum.
		waitFor("the unread count", () -> text(home.findViewById(android.R.id.content), R.id.mesgsum).equals("1"));

		list.performItemClick(r, 0, 0);
		MessageInfoActivity info = next(unread, MessageInfoActivity.class);
		assertEquals(rec, info.getIntent().getStringExtra("goodid"));
		waitFor("the record and its comment", () -> texts(info.findViewById(R.id.mesginfopinglist)).contains("来评论的：恭喜恭喜"));
		assertEquals("第一次结果", text(info.getWindow().getDecorView(), R.id.mesginfocontent));
		assertEquals("0", text(info.getWindow().getDecorView(), R.id.mesginfozansum));
		info.findViewById(R.id.zanlay).performClick();
		waitFor("the praise", () -> text(info.getWindow().getDecorView(), R.id.mesginfozansum).equals("1"));
		assertEquals(1, server().store.where("praises", "user_goods_records_id", rec).size());

		info.findViewById(R.id.mesginfoback).performClick();
		// Back finishes the detail with 100. Handing that to the unread screen is expected to
		// refresh it and clear the home count.
		assertEquals(100, shadowOf(info).getResultCode());
		shadowOf(unread).receiveResult(info.getIntent(), 100, null);
		// After the refresh, the list is expected to hold a single entry of view type 0.
		waitFor("the item to be read", () -> list.getAdapter().getCount() == 1 && list.getAdapter().getItemViewType(0) == 0);
		waitFor("the count to go", () -> home.findViewById(R.id.mesgsum).getVisibility() == View.GONE);
	}

	@Test
	public void praisingBeforeTheRecordHasLoadedOrWhenTheRequestFailsDoesNothingAndPraisingAfterCounts() throws Exception {
		String me = gardener("急着点赞的", false);
		String rec = record(me, "刚发的芽");
		comment(rec, gardener("来看芽的", false), "真快");
		storeAccount(me, (String) server().store.find("users", "user_id", me).get("mobile"), "123456", "急着点赞的");
		ShouYeActivity home = community(0);
		home.findViewById(R.id.youmesg).performClick();
		YouMessageActivity unread = next(home, YouMessageActivity.class);
		ListView list = (ListView) unread.findViewById(R.id.youmesglistView);
		View r = row(list, "真快");
		// the record's request waits until the praise area is tapped
		List<Runnable> held = new ArrayList<>();
		// AsyncTasks queue in held, so the detail's record request cannot run before the praise
		// tap. The executor is then set to run tasks at once, and the held tasks are released.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		list.performItemClick(r, 0, 0);
		MessageInfoActivity info = next(unread, MessageInfoActivity.class);
		info.findViewById(R.id.zanlay).performClick();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		held.forEach(Runnable::run);
		waitFor("the record and its comment", () -> texts(info.findViewById(R.id.mesginfopinglist)).contains("来看芽的：真快"));
		// The praise tapped before the record loaded must not reach the server.
		assertTrue(server().store.where("praises", "user_goods_records_id", rec).isEmpty());

		// a praise and a reply whose requests fail change nothing
		String[] calls = { "user/setGoodsRecordsPraise", "user/setGoodsRecordsComment" };
		StandInServer.Handler[] kept = { server().route(calls[0]), server().route(calls[1]) };
		try {
			for (String call : calls) {
				// Both calls answer with an empty body while the praise and the reply are tried.
				server().on(call, q -> "");
			}
			info.findViewById(R.id.zanlay).performClick();
			ListView comments = (ListView) info.findViewById(R.id.mesginfopinglist);
			comments.performItemClick(comments.getChildAt(0), 0, 0);
			answerDialog("回复：来看芽的", "谢谢");
			// Lets the empty replies arrive before the normal handlers come back.
			later(100);
		} finally {
			server().on(calls[0], kept[0]);
			server().on(calls[1], kept[1]);
		}
		// The failed praise leaves the counter at 0; once the handlers are restored, the same tap
		// counts.
		assertEquals("0", text(info.getWindow().getDecorView(), R.id.mesginfozansum));
		info.findViewById(R.id.zanlay).performClick();
		waitFor("the praise", () -> text(info.getWindow().getDecorView(), R.id.mesginfozansum).equals("1"));
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void questionsReloadFromTheFirstPageAfterAskingAndPageOnTheirId() throws Exception {
		String me = gardener("翻页的", true);
		// Twelve earlier questions fill more than one page of 10.
		for (int i = 0; i < 12; i++) {
			question(me, "更早的问题" + i);
		}
		ShouYeActivity home = community(3);
		ListView list = (ListView) home.findViewById(R.id.banglistView);
		// the reload's request reads its cursor as soon as it starts
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ask(home, "翻页后的新问题", false);
		row(list, "翻页后的新问题");
		waitFor("the next page at the bottom", () -> {
			list.scrollListBy(list.getHeight());
			// A count above 12 means at least 12 rows plus the footer, so a second page must have
			// arrived.
			return list.getAdapter().getCount() > 12;
		});
	}

	@Test
	public void aReplyToMeIsUnreadAndATopLevelReplyInItsDetailAnswersNoOne() throws Exception {
		String q = question(gardener("问问题的", false), "薄荷怎么扦插？");
		String me = gardener("后来的", true);
		// My own top-level reply, and another gardener's reply addressed to me, which becomes the
		// unread item.
		reply(q, me, "", "剪一段插水里");
		reply(q, gardener("先回答的", false), me, "水培也行");
		ShouYeActivity home = community(0);
		home.findViewById(R.id.youmesg).performClick();
		YouMessageActivity unread = next(home, YouMessageActivity.class);
		ListView list = (ListView) unread.findViewById(R.id.youmesglistView);
		list.performItemClick(row(list, "水培也行"), 0, 0);
		MessageInfoActivity info = next(unread, MessageInfoActivity.class);
		// A question item opens the detail with quesid, and praise is hidden for questions.
		assertEquals(q, info.getIntent().getStringExtra("quesid"));
		assertEquals(View.GONE, info.findViewById(R.id.zanlay).getVisibility());
		ListView replies = (ListView) info.findViewById(R.id.mesginfopinglist);
		waitFor("the replies", () -> texts(replies).contains("先回答的回复后来的：水培也行"));
		// Opening the detail marks the reply addressed to me as read in the store.
		assertEquals("1", server().store.find("replies", "reply", "水培也行").get("is_read"));

		// a reply row tapped and left, then a reply to the question itself
		replies.performItemClick(replies.getChildAt(1), 1, 0);
		// Child 1 is the reply addressed to me, as the dialog title confirms; the dialog is
		// cancelled.
		answerDialog("回复：先回答的", null);
		info.findViewById(R.id.pinglay).performClick();
		answerDialog("输入你要评论的内容", "我也想学");
		waitFor("my reply", () -> texts(replies).contains("后来的：我也想学"));
		// A reply made from pinglay is top level, so its to_user stays empty.
		assertEquals("", server().store.find("replies", "reply", "我也想学").get("to_user"));
	}

	@Test
	public void aPullDownWhileTheNextPageLoadsLeavesTheFirstPageAndLateCommentsHarmNothing() throws Exception {
		threePages();
		ShouYeActivity home = community(0);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// For each sub-tab, the list scrolls to the bottom and back, then is pulled down before
		// the looper runs, so the page reply is handled after the refresh.
		for (int sub = 0; sub < 4; sub++) {
			ListView list = subTab(home, sub);
			// the next page is asked for, and its reply waits on the main looper while the list is pulled down
			scroll(list, 1);
			scroll(list, -1);
			pull(list);
			idle();
			// The late page must not be appended to the refreshed first page.
			assertEquals(10, rows(list));
			// the feeds' comment fetches for the longer list answer after the pull down shortened it
			waitFor("the comment fetches", () -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getName().matches("Thread-\\d+") && t.getState() == Thread.State.RUNNABLE));
			// Waits until no thread with Java's default Thread-N name is running, which the test
			// takes as the late comment fetches having answered.
			idle();
		}
	}

	@Test
	public void aFailedPageOrPullDownKeepsTheRowsAndScrollingDownAgainLoadsTheNextPage() throws Exception {
		threePages();
		ShouYeActivity home = community(0);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (int sub = 0; sub < 4; sub++) {
			ListView list = subTab(home, sub);
			// The next page fails first; scrolling up and down again must retry it and add rows.
			int shown = rows(list);
			listsAnswer(r -> StandInServer.fail("服务器忙"), () -> {
				scroll(list, 1);
				idle();
			});
			scroll(list, -1);
			scroll(list, 1);
			idle();
			assertTrue("the next page after a failed one", rows(list) > shown);
			shown = rows(list);
			// the pull down fails as with no network
			listsAnswer(r -> {
				// A thrown exception, where the failed page above used an error reply.
				throw new Exception("断网");
			}, () -> {
				scroll(list, -1);
				pull(list);
				later(100);
			});
			// The failed pull down keeps the rows already shown.
			assertEquals(shown, rows(list));
		}
	}

	@Test
	public void avatarsOpenTheGardenerOrMyOwnPage() throws Exception {
		String other = gardener("别人家", false);
		record(other, "别人的黄瓜");
		String me = gardener("看头像的", true);
		record(me, "我的黄瓜");
		ShouYeActivity home = community(0);
		ListView list = (ListView) home.findViewById(R.id.guanglist);
		row(list, "别人的黄瓜").findViewById(R.id.youicon1).performClick();
		UserInfoActivity info = next(home, UserInfoActivity.class);
		assertEquals(other, info.getIntent().getStringExtra("otherid"));
		assertEquals("别人家", info.getIntent().getStringExtra("nickname"));

		// My own avatar switches to the me tab, shown by tab4img using tab41, instead of starting
		// an activity.
		row(list, "我的黄瓜").findViewById(R.id.youicon1).performClick();
		waitFor("the me tab", () -> shadowOf(((ImageView) home.findViewById(R.id.tab4img)).getDrawable())
				.getCreatedFromResId() == R.drawable.tab41);
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void guestsAreSentToTheLogin() throws Exception {
		record(gardener("给游客看的", false), "游客也能看");
		// The guest account, user id 0, is stored before the launch.
		storeAccount("0", "", "", "");
		ShouYeActivity home = community(0);
		ListView list = (ListView) home.findViewById(R.id.guanglist);
		row(list, "游客也能看").findViewById(R.id.viewzanlay).performClick();
		// Praising as a guest starts the login.
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.youmesg).performClick();
		IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// The unread button starts the login for a result, with request code 4.
		assertEquals(4, login.requestCode);
	}
}
