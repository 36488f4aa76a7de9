/*
 * Robolectric tests drive a plant's growth-record screens against an in-process server whose
 * tables the tests seed directly and whose routes they can swap for refusing or slow handlers.
 * Static helpers open a plant from the home tab, read list rows, answer dialogs and pick from the
 * title drop-down; each test then checks screen text, result codes and server rows. Helpers that
 * use `open()` record the screen's controller in the shared `controllers` map, which `setUp`
 * empties before each test. Screens start tutorials that a test must take off the started-screen
 * queue with `tutorial()` before calling `next()`.
 */
package com.solnorio;

import static com.solnorio.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnorio.entity.MyPlants;
import com.solnorio.photoview.ImagePagerActivity;
import com.solnorio.solnorio.AddRecoderActivity;
import com.solnorio.solnorio.BaikeDetailActivity;
import com.solnorio.solnorio.JiaoChengActivity;
import com.solnorio.solnorio.MyGainActivity;
import com.solnorio.solnorio.PlantRecoderActivity;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.ShouYeActivity;
import com.solnorio.solnorio.YouPlantInfoActivity;
import com.solnorio.tab.Tab01_0;
import com.solnorio.tools.HttpApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import solnorio.server.StandInServer;

import solnorio.server.StandInServer;

/** Issue 5: a plant's growth records, adding records with photos, deleting, harvesting, praise and comments. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	/**
	 * Seconds in a day (24 × 3600 = 86400), in the same unit as `now()` and the server's `started`
	 * and `created` columns.
	 */
	static final long DAY = 24L * 3600;
	/**
	 * Fixed image bytes, decoded once with flags 0. They are written as camera and gallery photos
	 * and saved on the server, and what the server serves back must equal them byte for byte.
	 */
	static final byte[] PNG = Base64.decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", 0);

	@Before
	public void setUp() throws Exception {
		// Runs the shared per-test start from Jobs before anything is seeded.
		begin();
		// The map is static, so it is emptied here; otherwise a previous test's activities would
		// still map to their controllers.
		controllers.clear();
	}

	// ---- what the records and harvests tests share ----

	/** A tomato (goods 1) the user started the given days ago; answers its user_goods_id. */
	static String plant(String uid, int daysAgo) throws Exception {
		// `started` is `daysAgo` days before now, e.g. 10 days gives 864000 seconds ago. `ended`
		// of 0 marks a plant that is not harvested; the harvest tests check that it becomes
		// positive. The generated key is read back from the inserted row.
		return (String) server().store.insert("user_goods", "user_goods_id", "user_id", uid, "goods_id", "1", "alias", "",
				"started", now() - daysAgo * DAY, "ended", 0L, "experience", "", "is_share", "0", "share_msg", "",
				"shared", 0L).get("user_goods_id");
	}

	/**
	 * Adds one record for the plant and answers its generated `user_goods_records_id`. `created`
	 * is `daysAgo` days before now, which fixes its place in the newest-first list.
	 */
	static String record(String ugid, String uid, String content, int daysAgo) throws Exception {
		return (String) server().store.insert("records", "user_goods_records_id", "user_goods_id", ugid, "user_id", uid,
				"content", content, "created", now() - daysAgo * DAY).get("user_goods_records_id");
	}

	/**
	 * Whole seconds since the epoch; callers multiply by 1000 before building a `java.util.Date`.
	 */
	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Taps the plant's row on the home tab and answers its records screen, loaded, past the first tutorial. */
	static PlantRecoderActivity openPlant(ShouYeActivity home, int row) {
		// The home list has a header and a footer around the plants, so row r sits at adapter
		// position r + 1.
		ListView plants = (ListView) home.findViewById(R.id.list);
		// Plant row r exists only once the count exceeds r + 2 (header + footer + r rows).
		waitFor("my plants", () -> plants.getAdapter().getCount() > row + 2);
		plants.performItemClick(null, row + 1, 0);
		PlantRecoderActivity records = open(home, PlantRecoderActivity.class);
		// Step 2 is taken off the started-screen queue here, so later `next()` calls see the
		// screen after it.
		tutorial(records, 2);
		// A clickable encyclopedia strip alone is not enough; the progress dialog must also be
		// hidden, which happens once the records and comments have arrived.
		waitFor("the records and their comments", () -> records.findViewById(R.id.baike).isClickable() && loaded());
		return records;
	}

	/** Whether the last "正在加载" shown has been hidden again. */
	static boolean loaded() {
		// This is false while the progress is still shown. It is also false when an AlertDialog
		// was shown after it and became the latest dialog.
		return ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing();
	}

	/** As Jobs.next, keeping the screen's controller for returnTo. */
	static <T extends Activity> T open(Activity from, Class<T> type) {
		// Storing the controller under its activity lets `returnTo()` drive that screen's
		// lifecycle later.
		ActivityController<T> controller = nextController(from, type);
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	static final Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();

	/** The user comes back to a screen opened with open(): it pauses and resumes, as under the closed one. */
	static void returnTo(Activity screen) {
		// Only screens opened with `open()` have a controller; for any other screen this gets null
		// and throws.
		controller(screen).pause().resume();
	}

	static ActivityController<?> controller(Activity screen) {
		return controllers.get(screen);
	}


	/** Checks that the tutorial step is the screen started next, and takes it off the list of started screens. */
	static void tutorial(Activity from, int step) {
		// `getNextStartedActivity` removes the intent from the queue. If nothing was started,
		// `shown` is null and the next line throws.
		Intent shown = shadowOf(from).getNextStartedActivity();
		assertEquals(JiaoChengActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(step, shown.getIntExtra("jiaocheng", 0));
	}

	/** Record row i of a records screen (under the header), as the list binds it. */
	static View row(Activity records, int i) {
		ListView list = (ListView) records.findViewById(R.id.list);
		// Position i + 1 skips the header. A null convertView builds a fresh row on each call, so
		// calling it again after an update shows the newly bound data.
		View row = list.getAdapter().getView(i + 1, null, list);
		// Measuring at an exact 480 px width with free height, then laying out, makes the row
		// behave as if shown on screen.
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		row.layout(0, 0, 480, row.getMeasuredHeight());
		return row;
	}

	static int rows(Activity records) {
		ListView list = (ListView) records.findViewById(R.id.list);
		// Only record rows are counted; for example, an adapter count of 4 with one header and one
		// footer gives 2.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static AlertDialog dialog() {
		// This is null after `ShadowAlertDialog.reset()` until another alert is shown; the praise
		// test relies on that.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types into the latest dialog's text box and presses its positive button. */
	static void answer(String text) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.pingneirong)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted before returning.
		later(0);
	}

	static void confirm(String message) {
		// The message must match exactly, including line breaks, before the positive button is
		// pressed.
		assertEquals(message, shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		later(0);
	}

	static <T extends Fragment> T fragment(Activity host, Class<T> type) {
		// Answers the first attached fragment of the type, and fails the test with an
		// AssertionError if there is none.
		for (Fragment f : host.getFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** The result the finished screen gave, passed to the home tab's plant list as the framework would. */
	static void backToHome(ShouYeActivity home, Activity done) {
		waitFor("the screen to finish", done::isFinishing);
		// Request code 1 with the finished screen's code and intent, passed through `parcelled`,
		// reaches the plant-list fragment directly, since nothing here delivers results to it.
		fragment(home, Tab01_0.class).onActivityResult(1, shadowOf(done).getResultCode(),
				parcelled(shadowOf(done).getResultIntent()));
	}

	/** Harvests the first plant on the home tab with the note, and answers the harvests screen it leads to. */
	static MyGainActivity harvest(ShouYeActivity home, String note) {
		PlantRecoderActivity records = openPlant(home, 0);
		records.findViewById(R.id.finish).performClick();
		// The finish button first asks for confirmation; only after the positive button does the
		// note dialog appear.
		confirm("是否确认该种植物已收获？\n收货后种植记录将转移到\n种植记-植物园-我的收获中！");
		assertEquals("谈一谈您的收获心得吧~", shadowOf(dialog()).getTitle().toString());
		answer(note);
		backToHome(home, records);
		// 202 is the code a harvest returns, unlike 201 for a deleted plant and 203 for the back
		// button in the other tests.
		assertEquals(202, shadowOf(records).getResultCode());
		// After a harvest the home screen is expected to start the harvests screen next.
		return next(home, MyGainActivity.class);
	}

	// ---- jobs ----

	@Test
	public void aPlantRowOpensItsRecordsWithTheEncyclopediaAndPhotos() throws Exception {
		String me = newGardener("记录员");
		// Started 10 days ago, so the title reads day 11: the count includes the day the plant was
		// started.
		String ug = plant(me, 10);
		String first = record(ug, me, "种下去了", 9);
		record(ug, me, "冒出两片叶子", 2);
		String photo = server().saveFile("leaf.png", PNG);
		// The photo belongs to the older record, which the newest-first list shows as row 1.
		server().store.insert("record_imgs", "user_goods_records_imgs_id", "user_goods_records_id", first, "img", photo);
		ShouYeActivity home = launch();
		PlantRecoderActivity records = openPlant(home, 0);

		assertEquals("番茄(第11天)", ((TextView) records.findViewById(R.id.title_text)).getText().toString());
		assertTrue(texts(records.findViewById(R.id.baike)).contains("播种后保持土壤湿润"));
		assertEquals(2, rows(records));
		// Row 0 is the record from 2 days ago: 10 − 2 + 1 = day 9, under its date from `day(2)`.
		assertTrue(texts(row(records, 0)).startsWith(day(2) + "\n第9天\n删除\n冒出两片叶子\n"));
		// The record from 9 days ago is 10 − 9 + 1 = day 2.
		assertTrue(texts(row(records, 1)).contains("第2天\n删除\n种下去了\n"));

		records.findViewById(R.id.baike).performClick();
		BaikeDetailActivity baike = next(records, BaikeDetailActivity.class);
		assertTrue(texts(baike.getWindow().getDecorView()).contains("番茄\n番茄的种植要点\n播种后保持土壤湿润"));

		GridView grid = (GridView) row(records, 1).findViewById(R.id.grid_imgs);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		ImagePagerActivity pager = next(records, ImagePagerActivity.class);
		assertEquals("1/1", ((TextView) pager.findViewById(R.id.indicator)).getText().toString());

		records.findViewById(R.id.back).performClick();
		// The back button finishes with 203, and the returned plant list carries the updated
		// record count of 2.
		assertEquals(203, shadowOf(records).getResultCode());
		backToHome(home, records);
		List<MyPlants> back = (List<MyPlants>) shadowOf(records).getResultIntent().getSerializableExtra("userGoodsList");
		assertEquals(2, back.get(0).records);
	}

	@Test
	public void aRecordWithTextAndPhotosFromTheCameraAndTheGalleryIsListedWithThemServedBack() throws Exception {
		// Registers `Gallery` under the "media" authority, so the content URI the gallery returns
		// resolves to `Gallery.query`.
		Robolectric.setupContentProvider(Gallery.class, "media");
		String me = newGardener("拍照的");
		plant(me, 3);
		PlantRecoderActivity records = openPlant(launch(), 0);
		assertEquals(0, rows(records));
		records.findViewById(R.id.add_recoder).performClick();
		AddRecoderActivity add = next(records, AddRecoderActivity.class);
		((EditText) add.findViewById(R.id.edit)).setText("第一次记录");
		GridView grid = (GridView) add.findViewById(R.id.grid);

		grid.getAdapter().getView(0, null, grid).findViewById(R.id.img).performClick();
		// Item 0 of the chooser dialog is the camera; item 1, used below, is the gallery.
		shadowOf(dialog()).clickOnItem(0);
		Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names its output file; the file is written before the result arrives,
		// as a camera app would.
		write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);

		grid.getAdapter().getView(1, null, grid).findViewById(R.id.img).performClick();
		shadowOf(dialog()).clickOnItem(1);
		Intent gallery = shadowOf(add).getNextStartedActivityForResult().intent;
		File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png");
		write(picked);
		Gallery.path = picked.getPath();
		// The picked picture is row "7" under the URI the gallery intent carried; `Gallery`
		// answers with `path` whatever the row.
		shadowOf(add).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(gallery.getData(), "7")));
		// Two photos give three cells.
		assertEquals(3, grid.getAdapter().getCount());

		add.findViewById(R.id.finish).performClick();
		waitFor("the upload", add::isFinishing);
		assertEquals(200, shadowOf(add).getResultCode());
		// Hands the 200 result back to the records screen, which then starts tutorial step 9
		// before reloading.
		shadowOf(records).receiveResult(add.getIntent(), 200, null);
		tutorial(records, 9);
		waitFor("the new record", () -> rows(records) == 1 && texts(row(records, 0)).contains("第一次记录"));
		GridView photos = (GridView) row(records, 0).findViewById(R.id.grid_imgs);
		assertEquals(2, photos.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			// Each served URL is read over the network and must return exactly `PNG`.
			try (InputStream in = new URL((String) photos.getAdapter().getItem(i)).openStream()) {
				assertArrayEquals(PNG, in.readAllBytes());
			}
		}
	}

	@Test
	public void aFailedUploadIsToldAndTryingAgainAddsTheRecordOnce() throws Exception {
		String me = newGardener("重试的");
		String ug = plant(me, 3);
		PlantRecoderActivity records = openPlant(launch(), 0);
		records.findViewById(R.id.add_recoder).performClick();
		AddRecoderActivity add = next(records, AddRecoderActivity.class);
		((EditText) add.findViewById(R.id.edit)).setText("再试一次");
		GridView grid = (GridView) add.findViewById(R.id.grid);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.img).performClick();
		shadowOf(dialog()).clickOnItem(0);
		Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
		write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		// The real handlers are kept so the finally block can put them back even if an assertion
		// throws.
		StandInServer.Handler create = server().route("user/setGoodsRecords");
		StandInServer.Handler photos = server().route("user/upGoodsRecordsImg");
		try {
			// First failure: the server refuses, and its message is shown as a toast.
			server().on("user/setGoodsRecords", r -> StandInServer.fail("记录太多"));
			add.findViewById(R.id.finish).performClick();
			waitFor("the refusal", () -> "记录太多".equals(lastToast()) && loaded());
			// Second failure: an empty reply cannot be read, and the generic retry message is
			// shown.
			server().on("user/setGoodsRecords", r -> "");
			add.findViewById(R.id.finish).performClick();
			waitFor("the unreadable reply", () -> "上传失败，请重试".equals(lastToast()) && loaded());
			// Third failure: the record is created, but its photo is refused.
			server().on("user/setGoodsRecords", create);
			server().on("user/upGoodsRecordsImg", r -> StandInServer.fail("图片太大"));
			add.findViewById(R.id.finish).performClick();
			waitFor("the refused photo", () -> "图片太大".equals(lastToast()) && loaded());
		} finally {
			server().on("user/setGoodsRecords", create);
			server().on("user/upGoodsRecordsImg", photos);
		}
		assertFalse(add.isFinishing());
		add.findViewById(R.id.finish).performClick();
		waitFor("the upload", add::isFinishing);
		List<Map<String, Object>> added = server().store.where("records", "user_goods_id", ug);
		// One record, not two: retrying after the photo was refused does not create the record
		// again.
		assertEquals(1, added.size());
		assertEquals(1, server().store.where("record_imgs", "user_goods_records_id", added.get(0).get("user_goods_records_id")).size());
	}

	/** The host's media store, as the gallery's answer is read: one picture whose file is at path. */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// The row has one value, so this works only when the caller asks for one column;
			// `MatrixCursor.addRow` throws if the lengths differ.
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static void write(File f) throws Exception {
		// Creates missing parent directories, then writes or overwrites the file with `PNG`.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(PNG);
		}
	}

	@Test
	public void deletingARecordReloadsTheRestAndDeletingThePlantShortensTheHomeList() throws Exception {
		String me = newGardener("删记录");
		String keep = plant(me, 20);
		// The plant started 5 days ago is listed first on the home tab, so `openPlant(home, 0)`
		// opens it and not `keep`.
		String gone = plant(me, 5);
		record(gone, me, "留着", 3);
		String old = record(gone, me, "不要了", 4);
		ShouYeActivity home = launch();
		PlantRecoderActivity records = openPlant(home, 0);
		assertEquals(2, rows(records));
		// Row 1 holds the older record, "不要了" from 4 days ago, which is the one expected to be
		// removed from the server.
		row(records, 1).findViewById(R.id.delete_this).performClick();
		confirm("确认删除该条记录？");
		waitFor("the reload", () -> rows(records) == 1);
		assertTrue(texts(row(records, 0)).contains("留着"));
		assertNull(server().store.find("records", "user_goods_records_id", old));

		ListView list = (ListView) records.findViewById(R.id.list);
		// The last adapter position is the footer, which holds the delete-everything button.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.delete_all).performClick();
		confirm("确认删除整条种植记录？");
		backToHome(home, records);
		assertEquals(201, shadowOf(records).getResultCode());
		// The result carries the deleted plant's position, 0, for the home list.
		assertEquals(0, shadowOf(records).getResultIntent().getIntExtra("delete", -1));
		assertNull(server().store.find("user_goods", "user_goods_id", gone));
		ListView plants = (ListView) home.findViewById(R.id.list);
		// Subtracting the header and footer leaves one plant, `keep`, at adapter position 1.
		assertEquals(1, plants.getAdapter().getCount() - 2);
		assertEquals(keep, ((MyPlants) plants.getAdapter().getItem(1)).user_goods_id);
	}

	@Test
	public void harvestingWithANoteLeavesMyPlantsAndOpensMyHarvests() throws Exception {
		String me = newGardener("收获者");
		String ug = plant(me, 30);
		record(ug, me, "结果了", 1);
		ShouYeActivity home = launch();
		harvest(home, "番茄很甜");
		Map<String, Object> row = server().store.find("user_goods", "user_goods_id", ug);
		assertEquals("番茄很甜", row.get("experience"));
		// Harvesting sets `ended` to a positive time and stores the note as `experience`.
		assertTrue(((Number) row.get("ended")).longValue() > 0);
		assertEquals(0, ((ListView) home.findViewById(R.id.list)).getAdapter().getCount() - 2);
		// The server no longer lists the harvested plant among the user's plants.
		assertEquals("[]", new JSONObject(new HttpApi().getUserGoods(me)).getJSONArray("data").toString());
	}

	@Test
	public void praiseThenCommentThenReplyShowTheCountsAndLines() throws Exception {
		String friend = newGardener("邻居");
		String me = newGardener("主人");
		String ug = plant(me, 6);
		String rec = record(ug, me, "开花了", 1);
		// Empty `to_user` and `parent_id` make this a top-level comment from the friend.
		server().store.insert("comments", "comment_id", "user_goods_records_id", rec, "from_user", friend, "to_user", "",
				"parent_id", "", "comments", "真好看", "created", now() - 100, "is_read", "0");
		PlantRecoderActivity records = openPlant(launch(), 0);
		assertTrue(texts(row(records, 0)).contains("赞\n0\n评论\n1\n邻居：真好看\n"));

		row(records, 0).findViewById(R.id.praise).performClick();
		waitFor("the praise", () -> texts(row(records, 0)).contains("赞\n1\n"));
		// After one praise the button stops taking clicks.
		assertFalse(row(records, 0).findViewById(R.id.praise).isClickable());

		row(records, 0).findViewById(R.id.comment).performClick();
		assertEquals("输入你要评论的内容", shadowOf(dialog()).getTitle().toString());
		answer("谢谢");
		waitFor("the comment", () -> texts(row(records, 0)).contains("评论\n2\n邻居：真好看\n主人：谢谢\n"));

		AdapterView<?> comments = (AdapterView<?>) row(records, 0).findViewById(R.id.list_comment);
		// Clears the latest alert, so a null `dialog()` below proves the own-comment click showed
		// nothing.
		ShadowAlertDialog.reset();
		// Position 1 is the user's own "谢谢".
		comments.performItemClick(null, 1, 1);
		assertNull("one's own comment takes no reply", dialog());
		comments.performItemClick(null, 0, 0);
		assertEquals("回复：邻居", shadowOf(dialog()).getTitle().toString());
		answer("下周结果");
		// A reply line joins the two names with "回复" before the text.
		waitFor("the reply", () -> texts(row(records, 0)).contains("评论\n3\n邻居：真好看\n主人：谢谢\n主人回复邻居：下周结果\n"));
	}

	@Test
	public void anotherGardenersPlantTakesPraiseAndCommentsButNoDeleting() throws Exception {
		String owner = newGardener("园主");
		String ug = plant(owner, 8);
		record(ug, owner, "别人的番茄", 2);
		newGardener("路人");
		launch();
		MyPlants plant = new MyPlants();
		plant.user_goods_id = ug;
		plant.name = "番茄";
		// The other gardener's plant is passed as a `MyPlants` extra, with `started` as a
		// yyyy-MM-dd date 8 days back, which shows as day 9.
		plant.started = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date((now() - 8 * DAY) * 1000));
		YouPlantInfoActivity other = Robolectric
				.buildActivity(YouPlantInfoActivity.class,
						new Intent(RuntimeEnvironment.getApplication(), YouPlantInfoActivity.class).putExtra("userGoods", plant))
				.setup().get();
		waitFor("the records", () -> rows(other) == 1 && texts(row(other, 0)).contains("评论"));
		assertEquals("番茄(第9天)", ((TextView) other.findViewById(R.id.title_text)).getText().toString());
		// A plant viewed by someone other than its owner hides the per-record delete button.
		assertEquals(View.GONE, row(other, 0).findViewById(R.id.delete_this).getVisibility());
		row(other, 0).findViewById(R.id.praise).performClick();
		waitFor("the praise", () -> texts(row(other, 0)).contains("赞\n1\n"));
		row(other, 0).findViewById(R.id.comment).performClick();
		answer("路过点赞");
		waitFor("the comment", () -> texts(row(other, 0)).contains("路人：路过点赞"));
	}

	// ---- rules the jobs rest on ----

	@Test
	public void aPlantWithoutRecordsCannotBeHarvestedAndTheTitleSwitchesPlants() throws Exception {
		String me = newGardener("两盆");
		// The plant started 1 day ago has no records and is listed first, so it is the one opened.
		String bare = plant(me, 1);
		String grown = plant(me, 9);
		record(grown, me, "第二盆的记录", 1);
		PlantRecoderActivity records = openPlant(launch(), 0);
		records.findViewById(R.id.finish).performClick();
		assertEquals("请先添加记录", lastToast());
		// Without records the harvest is refused with a toast, and `ended` stays 0.
		assertEquals(0L, server().store.find("user_goods", "user_goods_id", bare).get("ended"));

		records.findViewById(R.id.title).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView names = (ListView) popup.getContentView().findViewById(R.id.plant_list);
		assertEquals(2, names.getAdapter().getCount());
		names.performItemClick(null, 1, 1);
		waitFor("the other plant", () -> rows(records) == 1 && texts(row(records, 0)).contains("第二盆的记录"));
		// Picking position 1 shows the plant started 9 days ago: 9 + 1 = day 10.
		assertEquals("番茄(第10天)", ((TextView) records.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void repliesForAPlantLeftMeanwhileStayWithItAndARefusedLoadHidesTheProgress() throws Exception {
		String friend = newGardener("串门的");
		String me = newGardener("两盆花");
		// `a` (3 days) is listed before `b` (5 days), so position 0 is `a` and 1 is `b`.
		String a = plant(me, 3), b = plant(me, 5);
		record(a, me, "甲盆发芽", 2);
		String commented = record(a, me, "甲盆长叶", 1);
		record(b, me, "乙盆发芽", 1);
		server().store.insert("comments", "comment_id", "user_goods_records_id", commented, "from_user", friend, "to_user", "",
				"parent_id", "", "comments", "甲盆真好", "created", now() - 100, "is_read", "0");
		PlantRecoderActivity records = openPlant(launch(), 0);
		pick(records, 1);
		waitFor("the other plant", () -> rows(records) == 1 && loaded());
		StandInServer.Handler load = server().route("goods/getGoodsRecords");
		StandInServer.Handler comments = server().route("goods/getGoodsRecordsComments");
		AtomicInteger asked = new AtomicInteger(), refused = new AtomicInteger();
		// Only the comments for `commented` are delayed 300 ms and counted; other records pass
		// straight to the real handler.
		server().on("goods/getGoodsRecordsComments", r -> {
			if (r.p("user_goods_records_id").equals(commented)) {
				asked.incrementAndGet();
				Thread.sleep(300);
			}
			return comments.handle(r);
		});
		try {
			pick(records, 0);
			// The user goes back to the other plant while the first one's comments are on their way.
			waitFor("the first plant's comments to be asked", () -> asked.get() == 1);
			// Switching back while `a`'s comments are still delayed; the 400 ms sleep lets the
			// late reply arrive after the switch.
			pick(records, 1);
			Thread.sleep(400);
			waitFor("the other plant again", () -> rows(records) == 1 && loaded());
			assertTrue(texts(row(records, 0)).contains("乙盆发芽\n"));
			// A late reply for the plant that was left must not put its comments on the current
			// plant's row.
			assertFalse(texts(row(records, 0)).contains("甲盆真好"));

			server().on("goods/getGoodsRecords", r -> {
				refused.incrementAndGet();
				return StandInServer.fail("服务器忙");
			});
			pick(records, 0);
			// The 200 ms sleep after the refusal gives its handling time before checking that the
			// progress is hidden.
			waitFor("the refusal", () -> refused.get() == 1);
			Thread.sleep(200);
			waitFor("the progress to be hidden", RecordsTest::loaded);
		} finally {
			server().on("goods/getGoodsRecords", load);
			server().on("goods/getGoodsRecordsComments", comments);
		}
	}

	/** Picks the plant (or harvest) at the position from the screen title's drop-down. */
	static void pick(Activity records, int position) {
		// The title opens the drop-down; `position` is used both as the position and as the id of
		// the clicked item.
		records.findViewById(R.id.title).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) popup.getContentView().findViewById(R.id.plant_list)).performItemClick(null, position, position);
	}

	@Test
	public void clearingTheWaterReminderForgetsItAndLowersTheCount() throws Exception {
		String me = newGardener("浇水");
		String ug = plant(me, 4);
		record(ug, me, "干了", 0);
		// One hour ago in milliseconds, as the reminder preference stores it under the plant's id.
		long at = (now() - 3600) * 1000;
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("waters" + me, 0).edit().putLong(ug, at).commit();
		// The pending reminder count starts at 1 for this user.
		app.getSharedPreferences("pushMsg" + me, 0).edit().putInt("waters", 1).commit();
		PlantRecoderActivity records = openPlant(launch(), 0);
		TextView time = (TextView) records.findViewById(R.id.midtime);
		assertEquals(View.VISIBLE, time.getVisibility());
		// The reminder shows its date as MM月dd日.
		assertEquals(new java.text.SimpleDateFormat("MM月dd日").format(new java.util.Date(at)), time.getText().toString());
		records.findViewById(R.id.midrelative).performClick();
		assertEquals(View.GONE, time.getVisibility());
		assertFalse(app.getSharedPreferences("waters" + me, 0).contains(ug));
		assertEquals(0, app.getSharedPreferences("pushMsg" + me, 0).getInt("waters", -1));
		// A second click leaves the count at 0 rather than lowering it again.
		records.findViewById(R.id.midrelative).performClick();
		assertEquals(0, app.getSharedPreferences("pushMsg" + me, 0).getInt("waters", -1));
	}

	@Test
	public void thePhotoPagerClampsItsStartToTheList() {
		java.util.ArrayList<String> urls = new java.util.ArrayList<String>();
		urls.add("http://example.invalid/a.png");
		urls.add("http://example.invalid/b.png");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePagerActivity.class)
				.putExtra("image_urls", urls).putExtra("image_index", 5);
		ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
		TextView indicator = (TextView) pager.findViewById(R.id.indicator);
		// The start is clamped to the last page, so the indicator reads 2/2.
		assertEquals("2/2", indicator.getText().toString());
		((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(0);
		assertEquals("1/2", indicator.getText().toString());
	}

	static String day(int daysAgo) {
		// MM.dd date of the day `daysAgo` days back, matching the date at the top of a record row.
		return new java.text.SimpleDateFormat("MM.dd").format(new java.util.Date((now() - daysAgo * DAY) * 1000));
	}
}
