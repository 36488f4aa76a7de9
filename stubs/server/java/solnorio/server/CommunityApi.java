// Part of the stand-in server (see StandInServer): the community calls (the square feed of growth records, questions
// and replies, unread comments and replies), the articles (categories, specials, contents, likes), other gardeners'
// profiles, follows lists, reminds, coupons, messages and the recommend code.
//
// Tables and columns this file adds to those in Store's header:
//   categories:    category_id, name, img                     specials: special_id, name, img, url
//   contents:      content_id, category_id, title, summary, img, description, updated, is_recommend ("0"/"1")
//   content_imgs:  content_img_id, content_id, img, description  (the pictures of an article, in id order)
//   user_contents: user_id, content_id, created                 (a like, which is also a favourite)
//   user_coupons:  user_coupon_id, user_id, coupon, discount, quota, period (end, seconds), is_use (0/1)
//   messages:      + url (for type 4); types: 1 疑难解答, 2 建议反馈, 3 园友关注, 4 url
//   users:         + recommend_id (the user whose mobile was given as the recommend code)
// Seed images are "seedfile:NAME" values, put in place by GardenApi.seedFiles when the server starts.
package solnorio.server;

import static solnorio.server.GardenApi.m;
import static solnorio.server.GardenApi.PAGE;
import static solnorio.server.GardenApi.now;
import static solnorio.server.GardenApi.num;
import static solnorio.server.GardenApi.sortDesc;
import static solnorio.server.GardenApi.str;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CommunityApi {
	static void register(final StandInServer s) {
		final Store st = s.store;

		s.on("goods/getAllGoodsRecords", r -> {
			List<Map<String, Object>> feed = new ArrayList<Map<String, Object>>();
			// With is_fans "1" the feed holds only the records of gardeners the caller follows:
			// each fans row whose user_id is the caller names one followed gardener in to_id. Any
			// other value gives every record, with or without a session.
			if (r.p("is_fans").equals("1")) {
				if (r.userId == null) {
					return StandInServer.fail("请先登录");
				}
				for (Map<String, Object> f : st.where("fans", "user_id", r.userId)) {
					feed.addAll(st.where("records", "user_id", f.get("to_id")));
				}
			} else {
				feed.addAll(st.table("records"));
			}
			// Newest first by id, which page relies on: it starts each later page by walking down
			// this order to the first id below the offset.
			sortDesc(feed, "user_goods_records_id", null);
			List<Object> records = new ArrayList<Object>();
			for (Map<String, Object> rec : page(feed, "user_goods_records_id", r.p("offset"))) {
				records.add(record(s, rec));
			}
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			// last_id is the smallest id of the whole feed, not the last id of this page. For
			// example, ids 9, 8, 7 with a page of two give records 9 and 8 and last_id "7". An
			// empty feed gives "".
			data.put("last_id", feed.isEmpty() ? "" : str(feed.get(feed.size() - 1).get("user_goods_records_id")));
			data.put("records", records);
			return StandInServer.ok(data);
		});

		s.on("goods/getGoodsRecord", r -> {
			Map<String, Object> rec = st.find("records", "user_goods_records_id", r.p("user_goods_records_id"));
			if (rec == null) {
				return StandInServer.fail("记录不存在");
			}
			return StandInServer.ok(record(s, rec));
		});

		s.on("user/getQuestions", r -> {
			List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> q : st.table("questions")) {
				// A plain substring test on the question text; an empty keyword matches every
				// question, since contains("") is true.
				if (str(q.get("question")).contains(r.p("keyword"))) {
					all.add(q);
				}
			}
			sortDesc(all, "question_id", null);
			List<Object> questions = new ArrayList<Object>();
			for (Map<String, Object> q : page(all, "question_id", r.p("offset"))) {
				questions.add(question(s, q));
			}
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("last_id", all.isEmpty() ? "" : str(all.get(all.size() - 1).get("question_id")));
			data.put("questions", questions);
			return StandInServer.ok(data);
		});

		s.on("user/getQuestion", r -> {
			Map<String, Object> q = st.find("questions", "question_id", r.p("question_id"));
			if (q == null) {
				return StandInServer.fail("问题不存在");
			}
			return StandInServer.ok(question(s, q));
		});

		s.on("user/setQuestion", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			// Only the first uploaded image file is kept. A question needs text that is not blank
			// or an image, so an image alone is enough.
			List<String> image = r.files.get("image");
			if (r.p("question").trim().isEmpty() && image == null) {
				return StandInServer.fail("请输入问题");
			}
			st.insert("questions", "question_id", "user_id", r.userId, "question", r.p("question"), "image",
					image == null ? "" : image.get(0), "created", now());
			return StandInServer.ok(null);
		});

		s.on("user/setQuestionReply", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			if (st.find("questions", "question_id", r.p("question_id")) == null) {
				return StandInServer.fail("问题不存在");
			}
			if (r.p("reply").trim().isEmpty()) {
				return StandInServer.fail("请输入回复内容");
			}
			String toUser = "";
			// With a parent_id the reply answers that reply: the parent must belong to the same
			// question, and its author becomes to_user, so unreadFor also shows the reply to them.
			// Without one, to_user stays "" and the reply reaches only the question's owner.
			if (!r.p("parent_id").isEmpty()) {
				Map<String, Object> parent = st.find("replies", "reply_id", r.p("parent_id"));
				if (parent == null || !str(parent.get("question_id")).equals(r.p("question_id"))) {
					return StandInServer.fail("回复不存在");
				}
				toUser = str(parent.get("user_id"));
			}
			// is_read starts as the text "0". unreadFor tests for the text "1", so any other value
			// counts as unread.
			st.insert("replies", "reply_id", "question_id", r.p("question_id"), "user_id", r.userId, "parent_id",
					r.p("parent_id"), "to_user", toUser, "reply", r.p("reply"), "created", now(), "is_read", "0");
			return StandInServer.ok(null);
		});

		// Comments on my records and replies to my questions (or answering me) that I have not read, newest first.
		s.on("goods/getUnread", r -> {
			// Type 1 items come from comments and type 2 from replies. Each carries the id of its
			// record or question and "" in the other id field.
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> c : st.table("comments")) {
				Map<String, Object> rec = st.find("records", "user_goods_records_id", c.get("user_goods_records_id"));
				if (rec != null && unreadFor(c, "from_user", rec, r.userId)) {
					// A comment item shows the first of the record's pictures in the order where
					// gives them, or "" when the record has none. A reply item shows the
					// question's image.
					List<Map<String, Object>> imgs = st.where("record_imgs", "user_goods_records_id",
							rec.get("user_goods_records_id"));
					Map<String, Object> item = unreadItem(st, 1, str(c.get("comment_id")), c.get("from_user"),
							c.get("comments"), imgs.isEmpty() ? "" : imgs.get(0).get("img"), c.get("created"));
					item.put("user_goods_records_id", str(rec.get("user_goods_records_id")));
					item.put("question_id", "");
					items.add(item);
				}
			}
			for (Map<String, Object> re : st.table("replies")) {
				Map<String, Object> q = st.find("questions", "question_id", re.get("question_id"));
				if (q != null && unreadFor(re, "user_id", q, r.userId)) {
					Map<String, Object> item = unreadItem(st, 2, str(re.get("reply_id")), re.get("user_id"),
							re.get("reply"), q.get("image"), re.get("created"));
					item.put("user_goods_records_id", "");
					item.put("question_id", str(q.get("question_id")));
					items.add(item);
				}
			}
			// Both kinds are merged and then sorted on created alone, newest first.
			sortDesc(items, "created", null);
			return StandInServer.ok(items);
		});

		s.on("user/setCommentsRead", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			Map<String, Object> rec = st.find("records", "user_goods_records_id", r.p("user_goods_records_id"));
			if (rec == null) {
				return StandInServer.fail("记录不存在");
			}
			// Marks only the comments that unreadFor gives the caller. is_read is one flag per
			// comment, so a comment shown both to the record's owner and to its to_user becomes
			// read for both.
			for (Map<String, Object> c : st.where("comments", "user_goods_records_id", rec.get("user_goods_records_id"))) {
				if (unreadFor(c, "from_user", rec, r.userId)) {
					c.put("is_read", "1");
				}
			}
			return StandInServer.ok(null);
		});

		s.on("user/setReplyRead", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			Map<String, Object> q = st.find("questions", "question_id", r.p("question_id"));
			if (q == null) {
				return StandInServer.fail("问题不存在");
			}
			// Same rule as for comments. When the question's owner marks replies read, a reply
			// that answers another user is read for that user too.
			for (Map<String, Object> re : st.where("replies", "question_id", q.get("question_id"))) {
				if (unreadFor(re, "user_id", q, r.userId)) {
					re.put("is_read", "1");
				}
			}
			return StandInServer.ok(null);
		});

		s.on("index/getCategories", r -> {
			List<Object> out = new ArrayList<Object>();
			// Categories and specials come back in table order, each value as text through str.
			for (Map<String, Object> c : st.table("categories")) {
				out.add(m("category_id", str(c.get("category_id")), "name", str(c.get("name")), "img",
						str(c.get("img"))));
			}
			return StandInServer.ok(out);
		});

		s.on("index/getSpecials", r -> {
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> sp : st.table("specials")) {
				out.add(m("url", str(sp.get("url")), "name", str(sp.get("name")), "img", str(sp.get("img"))));
			}
			return StandInServer.ok(out);
		});

		// Recommended articles are those with is_recommend "1", the latest updated first.
		// getContents does the same for one category_id.
		s.on("index/getRecommends", r -> StandInServer.ok(articles(st,
				sortDesc(st.where("contents", "is_recommend", "1"), "updated", null), r.userId)));

		s.on("index/getContents", r -> StandInServer.ok(articles(st,
				sortDesc(st.where("contents", "category_id", r.p("category_id")), "updated", null), r.userId)));

		// A like counts once per user and puts the article among the user's favourites.
		s.on("user/setUserContent", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			if (st.find("contents", "content_id", r.p("content_id")) == null) {
				return StandInServer.fail("文章不存在");
			}
			// A second like of the same article by the same user fails with 已经喜欢过了, so likeCnt in
			// articles counts each user at most once.
			if (!st.where("user_contents", "user_id", r.userId, "content_id", r.p("content_id")).isEmpty()) {
				return StandInServer.fail("已经喜欢过了");
			}
			// The row is added straight to the table with no id column; user_id and content_id
			// together pick it out.
			st.table("user_contents").add(m("user_id", r.userId, "content_id", r.p("content_id"), "created", now()));
			return StandInServer.ok(null);
		});

		// The articles a user liked, the latest like first: other_id "" for the session's user.
		s.on("user/getUserContents", r -> {
			// other_id names whose likes to list. When it is empty, the session user's likes are
			// listed; with no session either, id is null and the call fails.
			String id = r.p("other_id").isEmpty() ? r.userId : r.p("other_id");
			if (id == null) {
				return StandInServer.fail("请先登录");
			}
			List<Map<String, Object>> likes = st.where("user_contents", "user_id", id);
			sortDesc(likes, "created", null);
			List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> like : likes) {
				// Likes whose article is gone are skipped. is_like in the answer is for the
				// session user, not for the gardener whose likes these are.
				Map<String, Object> c = st.find("contents", "content_id", like.get("content_id"));
				if (c != null) {
					contents.add(c);
				}
			}
			return StandInServer.ok(articles(st, contents, r.userId));
		});

		s.on("user/getUserData", r -> {
			String id = r.p("other_id").isEmpty() ? r.userId : r.p("other_id");
			if (id == null) {
				return StandInServer.fail("请先登录");
			}
			Map<String, Object> u = st.find("users", "user_id", id);
			if (u == null) {
				return StandInServer.fail("用户不存在");
			}
			// points is "0" when the row has none. sex and birthday go out as numbers and the rest
			// as text.
			Map<String, Object> data = m("user_id", str(u.get("user_id")), "nickname", str(u.get("nickname")), "face",
					str(u.get("face")), "sex", num(u.get("sex")), "birthday", num(u.get("birthday")), "area_id",
					str(u.get("area_id")), "points", u.get("points") == null ? "0" : str(u.get("points")));
			// Both flags relate the caller to this gardener: whether the caller follows them and
			// whether the caller urged them today. With no session both are 0.
			data.put("is_fans", r.userId != null && !st.where("fans", "user_id", r.userId, "to_id", id).isEmpty() ? 1 : 0);
			data.put("is_reminds", remindedToday(st, r.userId, id) ? 1 : 0);
			return StandInServer.ok(data);
		});

		// is_fans "0": the gardeners I follow; "1": my fans.
		s.on("user/getUserFans", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			boolean myFans = r.p("is_fans").equals("1");
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> f : st.where("fans", myFans ? "to_id" : "user_id", r.userId)) {
				Map<String, Object> u = st.find("users", "user_id", f.get(myFans ? "user_id" : "to_id"));
				if (u == null) {
					continue;
				}
				List<Map<String, Object>> plants = st.where("user_goods", "user_id", u.get("user_id"));
				// The plant named is the one with the highest user_goods_id; goodsCnt counts all
				// of the gardener's plants.
				sortDesc(plants, "user_goods_id", null);
				Map<String, Object> goods = plants.isEmpty() ? null : st.find("goods", "goods_id", plants.get(0).get("goods_id"));
				// org.json's getString reads a JSON null as the text "null", which the app takes for "nothing planted".
				out.add(m("user_id", str(u.get("user_id")), "nickname", str(u.get("nickname")), "face", str(u.get("face")),
						"goods_name", goods == null ? "null" : str(goods.get("name")), "goodsCnt", plants.size(), "remind",
						remindedToday(st, r.userId, u.get("user_id")) ? 1 : 0));
			}
			return StandInServer.ok(out);
		});

		// Urges a gardener to post pictures, once a day; the reminds show in their user/getReminds.
		s.on("user/setUserRemind", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			// The target must exist and differ from the caller, compared as the to_id text given.
			if (st.find("users", "user_id", r.p("to_id")) == null || r.p("to_id").equals(r.userId)) {
				return StandInServer.fail("用户不存在");
			}
			// remindedToday goes by calendar day in the server's default zone. A remind at 23:50
			// blocks another one until midnight, after which one is allowed again.
			if (remindedToday(st, r.userId, r.p("to_id"))) {
				return StandInServer.fail("今天已经催过TA了");
			}
			st.table("reminds").add(m("user_id", r.userId, "to_id", r.p("to_id"), "created", now()));
			return StandInServer.ok(null);
		});

		s.on("user/getUserCoupons", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			List<Object> out = new ArrayList<Object>();
			// Coupons come back as stored, in store order, with period and is_use as numbers.
			for (Map<String, Object> c : st.where("user_coupons", "user_id", r.userId)) {
				out.add(m("coupon", str(c.get("coupon")), "discount", str(c.get("discount")), "quota", str(c.get("quota")),
						"period", num(c.get("period")), "is_use", num(c.get("is_use"))));
			}
			return StandInServer.ok(out);
		});

		s.on("user/getMessages", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			// created is kept in seconds, and the list screen reads milliseconds, so a created of
			// 5 goes out as 5000.
			List<Map<String, Object>> mine = st.where("messages", "user_id", r.userId);
			sortDesc(mine, "created", "message_id");
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> msg : mine) {
				// The list screen reads "isread"; "is_read" is the column's own name. It shows "created" as
				// milliseconds.
				out.add(m("message_id", str(msg.get("message_id")), "message", str(msg.get("content")), "type",
						num(msg.get("type")), "isread", num(msg.get("is_read")), "is_read", num(msg.get("is_read")), "url",
						str(msg.get("url")), "created", num(msg.get("created")) * 1000));
			}
			return StandInServer.ok(out);
		});

		s.on("user/setMessageRead", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			// myMessage matches id and owner together, so another user's message id fails with
			// 消息不存在 instead of being marked or deleted.
			Map<String, Object> msg = myMessage(st, r);
			if (msg == null) {
				return StandInServer.fail("消息不存在");
			}
			// Messages keep is_read as the number 1, unlike comments and replies, which keep the
			// text "1".
			msg.put("is_read", 1);
			return StandInServer.ok(null);
		});

		s.on("user/delMessage", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			Map<String, Object> msg = myMessage(st, r);
			if (msg == null) {
				return StandInServer.fail("消息不存在");
			}
			// Removing the row from the table list is the whole delete; getMessages no longer
			// finds it.
			st.table("messages").remove(msg);
			return StandInServer.ok(null);
		});

		// The recommend code is the mobile number of the gardener who recommended the app; it can be given once.
		s.on("user/setUserRecommend", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			Map<String, Object> me = st.find("users", "user_id", r.userId);
			// The code is looked up as a mobile number after trimming spaces. Because of the order
			// of the checks, an unknown code fails with 推荐码不存在 even for a user who has already
			// given one.
			Map<String, Object> other = st.find("users", "mobile", r.p("mobile").trim());
			if (other == null) {
				return StandInServer.fail("推荐码不存在");
			}
			// The caller's own code is caught when both lookups give the same row object.
			if (other == me) {
				return StandInServer.fail("不能填写自己的推荐码");
			}
			if (!str(me.get("recommend_id")).isEmpty()) {
				return StandInServer.fail("已经填写过推荐码");
			}
			// recommend_id holds the recommender's user id as text; once it is set, every later
			// attempt fails with 已经填写过推荐码.
			me.put("recommend_id", str(other.get("user_id")));
			return StandInServer.ok(null);
		});
	}

	/**
	 * Adds a message for a user (user/getMessages lists it): type 1 疑难解答, 2 建议反馈, 3 园友关注 (a new follower),
	 * 4 url. Other calls that cause a message (a follow, a suggestion) call this.
	 */
	static Map<String, Object> addMessage(Store st, Object userId, int type, String content, String url) {
		// A null url is kept as "". The message starts unread with the number 0, its user_id is
		// stored as text, and it gets its message_id from insert.
		return st.insert("messages", "message_id", "user_id", str(userId), "type", type, "content", content, "url",
				url == null ? "" : url, "is_read", 0, "created", now());
	}

	private static Map<String, Object> myMessage(Store st, StandInServer.Req r) {
		// Because user_id is matched too, a message is found only for its owner; an unknown id or
		// another user's message gives null.
		List<Map<String, Object>> rows = st.where("messages", "message_id", r.p("message_id"), "user_id", r.userId);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** A growth record as the feed and the record detail show it. */
	private static Map<String, Object> record(StandInServer s, Map<String, Object> rec) {
		Store st = s.store;
		// The user, the plant and its kind may each be missing; the answer then has "" for their
		// texts and 0 for started, rather than failing.
		Map<String, Object> u = st.find("users", "user_id", rec.get("user_id"));
		Map<String, Object> ug = st.find("user_goods", "user_goods_id", rec.get("user_goods_id"));
		Map<String, Object> goods = ug == null ? null : st.find("goods", "goods_id", ug.get("goods_id"));
		List<Object> imgs = new ArrayList<Object>();
		for (Map<String, Object> i : st.where("record_imgs", "user_goods_records_id", rec.get("user_goods_records_id"))) {
			imgs.add(m("img", str(i.get("img"))));
		}
		return m("user_goods_records_id", str(rec.get("user_goods_records_id")), "user_id", str(rec.get("user_id")),
				"nickname", u == null ? "" : str(u.get("nickname")), "face", u == null ? "" : str(u.get("face")), "content",
				str(rec.get("content")), "name", goods == null ? "" : str(goods.get("name")), "alias",
				ug == null ? "" : str(ug.get("alias")), "started", ug == null ? 0L : num(ug.get("started")), "created",
				num(rec.get("created")), "imgs", imgs);
	}

	/** A question with its replies, oldest reply first; from_user and to_user are nicknames. */
	private static Map<String, Object> question(StandInServer s, Map<String, Object> q) {
		Store st = s.store;
		List<Map<String, Object>> replies = st.where("replies", "question_id", q.get("question_id"));
		// Replies are ordered by numeric id, so "10" follows "9". A reply to the question itself
		// has to_user "", which nickname turns into "".
		sortById(replies, "reply_id");
		List<Object> reply = new ArrayList<Object>();
		for (Map<String, Object> re : replies) {
			reply.add(m("id", str(re.get("reply_id")), "from_user", nickname(st, re.get("user_id")), "to_user",
					nickname(st, re.get("to_user")), "reply", str(re.get("reply")), "created", num(re.get("created"))));
		}
		return m("question_id", str(q.get("question_id")), "user_id", str(q.get("user_id")), "nickname",
				nickname(st, q.get("user_id")), "face", face(st, q.get("user_id")), "image", str(q.get("image")), "question",
				str(q.get("question")), "created", num(q.get("created")), "reply", reply);
	}

	/** Articles as every article list reads them; is_like and likeCnt count the likes in user_contents. */
	private static List<Object> articles(Store st, List<Map<String, Object>> contents, String userId) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> c : contents) {
			Object id = c.get("content_id");
			// An article's pictures are sorted by content_img_id, smallest first.
			List<Map<String, Object>> rows = st.where("content_imgs", "content_id", id);
			sortById(rows, "content_img_id");
			List<Object> imgs = new ArrayList<Object>();
			for (Map<String, Object> i : rows) {
				imgs.add(m("img", str(i.get("img")), "description", str(i.get("description"))));
			}
			// is_like is for the given user and false with no session; likeCnt counts every user's
			// likes of the article.
			boolean liked = userId != null && !st.where("user_contents", "user_id", userId, "content_id", id).isEmpty();
			out.add(m("content_id", str(id), "is_like", liked ? 1 : 0, "title", str(c.get("title")), "summary",
					str(c.get("summary")), "img", str(c.get("img")), "description", str(c.get("description")), "updated",
					num(c.get("updated")), "likeCnt", st.where("user_contents", "content_id", id).size(), "imgs", imgs));
		}
		return out;
	}

	/**
	 * Whether a comment (or reply) waits to be read by the user: it is unread, someone else wrote it, and it is on the
	 * user's record (question) or answers the user.
	 */
	private static boolean unreadFor(Map<String, Object> c, String authorColumn, Map<String, Object> on, String userId) {
		// Example: C owns a question, A replies to it (to_user ""), then B answers A (to_user A).
		// A's reply is unread for C only. B's reply is unread for C, as owner, and for A, as its
		// to_user, but never for B, its author. Once is_read is "1" it is read for all of them.
		return !str(c.get("is_read")).equals("1") && !str(c.get(authorColumn)).equals(userId)
				&& (str(on.get("user_id")).equals(userId) || str(c.get("to_user")).equals(userId));
	}

	private static Map<String, Object> unreadItem(Store st, int type, String id, Object fromUser, Object content,
			Object img, Object created) {
		// type 1 marks a comment and 2 a reply. nickname and face are the writer's, "" when their
		// row is gone.
		return m("type", type, "id", id, "user_id", str(fromUser), "nickname", nickname(st, fromUser), "face",
				face(st, fromUser), "content", str(content), "img", str(img), "created", num(created));
	}

	private static boolean remindedToday(Store st, Object userId, Object toId) {
		// With no session, nobody counts as reminded.
		if (userId == null) {
			return false;
		}
		LocalDate today = LocalDate.now();
		for (Map<String, Object> rm : st.where("reminds", "user_id", userId, "to_id", toId)) {
			// created is read as epoch seconds and turned into a date in the system's default
			// zone, then compared with today's date in that zone.
			if (Instant.ofEpochSecond(num(rm.get("created"))).atZone(ZoneId.systemDefault()).toLocalDate().equals(today)) {
				return true;
			}
		}
		return false;
	}

	/** The rows after the one whose id is offset ("" for the first page), at most PAGE of them. */
	private static List<Map<String, Object>> page(List<Map<String, Object>> sorted, String idColumn, String offset) {
		int from = 0;
		// With an offset, the page starts at the first row whose id is below it, so it still works
		// when the offset row has gone; if no row is below, the page is empty. Example with PAGE 2
		// and ids 9, 8, 7, 5: offset "" gives 9, 8; "8" gives 7, 5; "6" gives 5; "5" gives
		// nothing.
		if (!offset.isEmpty()) {
			from = sorted.size();
			for (int i = 0; i < sorted.size(); i++) {
				if (num(sorted.get(i).get(idColumn)) < num(offset)) {
					from = i;
					break;
				}
			}
		}
		// The answer is a subList view backed by the sorted list, and the callers only iterate it.
		return sorted.subList(from, Math.min(sorted.size(), from + PAGE));
	}

	private static void sortById(List<Map<String, Object>> rows, final String idColumn) {
		Collections.sort(rows, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				// Ids are compared as numbers through num, so "10" sorts after "9", not before it
				// as text would.
				return Long.compare(num(a.get(idColumn)), num(b.get(idColumn)));
			}
		});
	}

	private static String nickname(Store st, Object userId) {
		// nickname and face give "" when no user row matches, such as the "" to_user of a reply to
		// a question.
		Map<String, Object> u = st.find("users", "user_id", userId);
		return u == null ? "" : str(u.get("nickname"));
	}

	private static String face(Store st, Object userId) {
		Map<String, Object> u = st.find("users", "user_id", userId);
		return u == null ? "" : str(u.get("face"));
	}
}
