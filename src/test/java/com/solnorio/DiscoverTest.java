/*
 * Drives the discover tab and the screens it opens against a StandInServer that begin() starts
 * before each test: the tab's ad pager, its grid of categories and specials, the recommended list,
 * a category's articles with their switcher popup, and an article's like and share. The helpers
 * build on each other. discover clicks the third tab and waits until the list and grid are filled,
 * openArticle clicks a row and takes the ThemeDetailActivity it started, and firstCategory does
 * the same for grid position 0. Tests that swap a server route or hold a reply put it back or
 * release it in a finally block.
 */
package com.solnorio;

import static com.solnorio.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnorio.solnorio.BannerActivity;
import com.solnorio.solnorio.CategoryActivity;
import com.solnorio.solnorio.R;
import com.solnorio.solnorio.ShouYeActivity;
import com.solnorio.solnorio.ThemeDetailActivity;
import com.solnorio.tab.Tab03;
import com.solnorio.utils.AllGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import solnorio.server.StandInServer;

/** Issue 8: the discover tab, a category's articles, and an article with its like and share. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
	/**
	 * Tests read and write this server's store directly to seed rows and to check what the app
	 * sent.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = begin();
	}

	/** The home screen's third tab, once its four calls have answered. */
	private ListView discover(ShouYeActivity home) {
		home.findViewById(R.id.tab03).performClick();
		// All three conditions are needed: the tab fragment exists, the list holds more than its
		// first row, and the grid has its five items. Reading the views earlier would find them
		// half filled.
		waitFor("the recommended articles", () -> tab(home, Tab03.class) != null
				&& ((ListView) tab(home, Tab03.class).findViewById(R.id.banglist)).getCount() > 1 && grid(home).getCount() == 5);
		return (ListView) tab(home, Tab03.class).findViewById(R.id.banglist);
	}

	private static AllGridView grid(ShouYeActivity home) {
		return (AllGridView) tab(home, Tab03.class).findViewById(R.id.grid_imgs);
	}

	/** The texts of a list's row as its adapter draws it. */
	static String row(ListView list, int position) {
		// Builds a fresh row view from the adapter instead of reading a laid-out child, so rows
		// scrolled out of sight can be checked too. The expected strings show each text followed
		// by a newline.
		return texts(list.getAdapter().getView(position, null, list));
	}

	private ThemeDetailActivity openArticle(ShouYeActivity home, int position) {
		ListView list = discover(home);
		// Passes the built row view, with the position used as both position and id, then takes
		// the activity that the click started.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return next(home, ThemeDetailActivity.class);
	}

	@Test
	public void theTabShowsAdsCategoriesSpecialsAndRecommendedArticles() {
		// Holding the store's lock makes the check and the insert one step against other users of
		// the store. The find guard stops the ad from being added twice.
		synchronized (server.store) {
			if (server.store.find("ads", "title", "节气种植") == null) {
				server.store.insert("ads", "ad_id", "position", "4", "image", "", "url", "http://www.example.com/ads/solar", "title", "节气种植");
			}
		}
		// The account of "0" and empty strings is the guest account, as firstCategory's comment
		// says.
		storeAccount("0", "", "", "");
		ShouYeActivity home = launch();
		ListView list = discover(home);
		// The ad pager with a dot for each page, the current one lit.
		ViewPager pager = (ViewPager) tab(home, Tab03.class).findViewById(R.id.head_viewpager);
		LinearLayout dots = (LinearLayout) tab(home, Tab03.class).findViewById(R.id.dots);
		// There are two pages and two dots. After moving to page 1, the first dot must show dot_no
		// and the second dot_yes.
		waitFor("the ads", () -> pager.getAdapter() != null && pager.getChildCount() == 2);
		assertEquals(2, dots.getChildCount());
		pager.setCurrentItem(1);
		assertEquals(R.drawable.dot_no, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.dot_yes, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
		// The first page's image opens a BannerActivity whose title is not the ad inserted above.
		pager.getChildAt(0).findViewById(R.id.image).performClick();
		Intent ad = shadowOf(home).getNextStartedActivity();
		assertEquals(BannerActivity.class.getName(), ad.getComponent().getClassName());
		assertEquals("园艺小课堂", ad.getStringExtra("title"));

		// The recommended seed articles, the latest first, each dated with its weekday.
		assertEquals(3, list.getCount() - 1);
		assertTrue(row(list, 1).startsWith("自制堆肥入门\n"));
		assertEquals("自己种的罗勒怎么吃\n2024-05-06 星期一\n", row(list, 2));
		assertTrue(row(list, 3).startsWith("阳台种番茄的五个要点\n"));

		// Categories come first in the grid, then the specials.
		grid(home).performItemClick(null, 1, 1);
		Intent category = shadowOf(home).getNextStartedActivity();
		assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
		assertEquals(1, category.getIntExtra("position", -1));
		grid(home).performItemClick(null, 4, 4);
		Intent special = shadowOf(home).getNextStartedActivity();
		assertEquals(BannerActivity.class.getName(), special.getComponent().getClassName());
		assertEquals("阳台菜园", special.getStringExtra("title"));

		// A click on list position 2 with a null view still opens the article. Row 1 of the detail
		// list holds the article's body text.
		list.performItemClick(null, 2, 2);
		ThemeDetailActivity detail = next(home, ThemeDetailActivity.class);
		assertEquals("摘顶端嫩叶，越摘越多。\n", row((ListView) detail.findViewById(R.id.list), 1));
	}

	@Test
	public void articlesAnsweringAfterTheHomeScreenIsGoneAreNoCrash() throws Exception {
		storeAccount("0", "", "", "");
		ActivityController<ShouYeActivity> controller = launchController();
		// The index/getRecommends reply is held while the tab asks for it, and the home screen is
		// destroyed before it is released. The test passes if the late reply still fills the list
		// to four rows (position 0 plus three articles) without throwing.
		java.util.concurrent.CountDownLatch articles = hold("index/getRecommends");
		ListView list;
		try {
			controller.get().findViewById(R.id.tab03).performClick();
			later(0);
			list = (ListView) tab(controller.get(), Tab03.class).findViewById(R.id.banglist);
			controller.pause().stop().destroy();
		} finally {
			// Counting down in finally releases the held reply even when a step above throws.
			articles.countDown();
		}
		waitFor("the recommended articles", () -> list.getAdapter().getCount() == 4);
	}

	/** A guest opens the discover tab's first category, and its articles arrive. */
	private CategoryActivity firstCategory() {
		storeAccount("0", "", "", "");
		ShouYeActivity home = launch();
		discover(home);
		grid(home).performItemClick(null, 0, 0);
		CategoryActivity category = next(home, CategoryActivity.class);
		// Two rows mean the first category's articles have arrived.
		waitFor("the category's articles", () -> ((ListView) category.findViewById(R.id.list)).getCount() == 2);
		return category;
	}

	@Test
	public void aCategoryListsItsArticlesAndSwitchingCategoryReloads() {
		CategoryActivity category = firstCategory();
		ListView list = (ListView) category.findViewById(R.id.list);
		assertEquals("蔬菜种植", ((TextView) category.findViewById(R.id.title_text)).getText().toString());
		assertTrue(row(list, 0).startsWith("夏季辣椒的养护\n"));

		category.findViewById(R.id.title).performClick();
		// The popup is the latest one recorded on the application's shadow. Picking its second
		// name must close it, retitle the screen and reload the list.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView names = (ListView) popup.getContentView().findViewById(R.id.plant_list);
		assertEquals(3, names.getCount());
		names.performItemClick(null, 1, 1);
		assertFalse(popup.isShowing());
		assertEquals("健康饮食", ((TextView) category.findViewById(R.id.title_text)).getText().toString());
		// The wait checks the first row's title as well as the count, because the old category's
		// list also had two rows.
		waitFor("the other category's articles", () -> list.getCount() == 2 && row(list, 0).startsWith("自己种的罗勒怎么吃\n"));
		assertTrue(row(list, 1).startsWith("草莓的营养\n"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aCategoryReplyBrokenOffMidwayShowsTheArticlesReadBeforeIt() throws Exception {
		CategoryActivity category = firstCategory();
		ListView list = (ListView) category.findViewById(R.id.list);
		// The normal handler is kept so the replacement can call it and the finally block can
		// restore it.
		StandInServer.Handler contents = server.route("index/getContents");
		try {
			server.on("index/getContents", r -> {
				Map<String, Object> reply = (Map<String, Object>) contents.handle(r);
				((List<Map<String, Object>>) reply.get("data")).get(1).remove("likeCnt");
				return reply;
			});
			// pick selects category 1 in the screen's switcher, which the previous test does by
			// hand through the popup.
			RecordsTest.pick(category, 1);
			waitFor("the article read before the broken one", () -> list.getCount() == 1);
			assertTrue(row(list, 0).startsWith("自己种的罗勒怎么吃\n"));
		} finally {
			server.on("index/getContents", contents);
		}
	}

	@Test
	public void likingAnArticleRaisesItsCountOnceAndPutsItAmongMyFavourites() throws Exception {
		String me = newGardener("读者甲");
		ShouYeActivity home = launch();
		ThemeDetailActivity detail = openArticle(home, 3);
		// The first article shown opens the tutorial 5.
		Intent tutorial = shadowOf(detail).getNextStartedActivity();
		assertEquals(5, tutorial.getIntExtra("jiaocheng", 0));
		TextView num = (TextView) detail.findViewById(R.id.num);
		// The count starts at 2 and one click makes it 3 with the like_yes icon. A second click,
		// given 500 ms, leaves it at 3, keeps the button clickable and adds no second like row;
		// the one row holds content 1.
		assertEquals("2", num.getText().toString());
		detail.findViewById(R.id.like_linear).performClick();
		waitFor("the like to count", () -> num.getText().toString().equals("3"));
		assertEquals(R.drawable.like_yes, shadowOf(((ImageView) detail.findViewById(R.id.like)).getDrawable()).getCreatedFromResId());
		detail.findViewById(R.id.like_linear).performClick();
		later(500);
		assertEquals("3", num.getText().toString());
		assertTrue(detail.findViewById(R.id.like_linear).isClickable());
		assertEquals(1, server.store.where("user_contents", "user_id", me).size());
		assertEquals("1", server.store.where("user_contents", "user_id", me).get(0).get("content_id"));

		// Liked elsewhere meanwhile: the server refuses, the count stays and the button answers again.
		ThemeDetailActivity other = openArticle(home, 2);
		// A second article opened from the same home screen starts no tutorial.
		assertNull(shadowOf(other).getNextStartedActivity());
		Map<String, Object> elsewhere = new HashMap<String, Object>();
		elsewhere.put("user_id", me);
		elsewhere.put("content_id", "3");
		// Adds a like for content 3 straight into the store, under its lock, before the app sends
		// its own like.
		synchronized (server.store) {
			server.store.table("user_contents").add(elsewhere);
		}
		TextView otherNum = (TextView) other.findViewById(R.id.num);
		other.findViewById(R.id.like_linear).performClick();
		// Waits until the button answers clicks again, then checks that the count has stayed at 1.
		waitFor("the refusal", () -> other.findViewById(R.id.like_linear).isClickable());
		assertEquals("1", otherNum.getText().toString());
	}

	@Test
	public void aGuestIsAskedToLogInToLikeOrShare() {
		storeAccount("0", "", "", "");
		ThemeDetailActivity detail = openArticle(launch(), 1);
		// A guest's like and share each only show the login toast.
		detail.findViewById(R.id.like_linear).performClick();
		assertEquals("请先登录", lastToast());
		// Resetting the toast record makes the next check see the share click's own toast.
		ShadowToast.reset();
		detail.findViewById(R.id.share_linear).performClick();
		assertEquals("请先登录", lastToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Either no dialog has been shown or the latest one lacks the share buttons.
		assertTrue(dialog == null || dialog.findViewById(R.id.friends) == null);
	}

	@Test
	public void sharingAnArticleGoesThroughTheInstalledAppsAndIsRecorded() throws Exception {
		String me = newGardener("读者乙");
		ShouYeActivity home = launch();
		ThemeDetailActivity detail = openArticle(home, 1);
		detail.findViewById(R.id.share_linear).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With no sharing app installed, these two buttons only show a toast, and after 500 ms no
		// share row exists.
		dialog.findViewById(R.id.friends).performClick();
		assertEquals("您未安装微信", lastToast());
		dialog.findViewById(R.id.qqzone).performClick();
		assertEquals("您未安装QQ，请先下载安装！", lastToast());
		later(500);
		assertTrue(server.store.where("user_shares", "user_id", me).isEmpty());

		// Installs the three package names in the shadow package manager so the share buttons go
		// on to send.
		for (String app : new String[] { "com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = app;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		ListView list = discover(home);
		list.performItemClick(null, 1, 1);
		// The article is rebuilt through an ActivityController from the started intent, so that
		// onNewIntent can be delivered to it later.
		ActivityController<ThemeDetailActivity> controller = Robolectric.buildActivity(ThemeDetailActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		detail = controller.get();
		detail.findViewById(R.id.share_linear).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		int[] buttons = { R.id.wei_chat, R.id.qqzone, R.id.sina };
		// Each button becomes disabled when clicked and adds one share row, so the counts to wait
		// for are i + 1: 1, 2, then 3.
		for (int i = 0; i < buttons.length; i++) {
			dialog.findViewById(buttons[i]).performClick();
			assertFalse(dialog.findViewById(buttons[i]).isEnabled());
			final int shares = i + 1;
			waitFor("the share to be recorded", () -> server.store.where("user_shares", "user_id", me).size() == shares);
		}
		// Weibo answers the way its app does: an intent back to the page, which arrives in onNewIntent.
		controller.newIntent(shadowOf(detail).getNextStartedActivity());
		assertEquals("分享成功", lastToast());
		StringBuilder targets = new StringBuilder();
		for (Map<String, Object> share : server.store.where("user_shares", "user_id", me)) {
			targets.append(share.get("target"));
		}
		// The targets in click order are 2 for wei_chat, 3 for qqzone and 4 for sina, joined as
		// "234".
		assertEquals("234", targets.toString());
	}
}
