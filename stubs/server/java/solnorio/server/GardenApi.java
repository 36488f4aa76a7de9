// Part of the stand-in server (see StandInServer): the calls for accounts, areas, the landing
// image, ads, the plant catalogue and encyclopedia, my plants, growth records with photos, praises and comments,
// harvests and their sharing, recommendations, follows, reminders, shop list, harvest ranking, FAQ and feedback.
//
// Columns this group adds to the shared tables (see Store):
//   users:      + created, deviceid, umeng_token; birthday is Unix seconds (0 = not set), sex and points are numbers
//   user_goods: + alias; shared is the Unix time it was published (0 if never)
//   comments:   from_user / to_user hold user ids ("" to_user for a top-level comment); replies turn them into nicknames
//   reminds:    + cleared ("1" after user/delReminds; a row without it counts as not cleared)
// Tables of its own:
//   goods:          goods_id, name, summary, img, description, seed_code, noble_code, normal_code
//   baikes:         baike_id, goods_id, name, img, title, description
//   ads:            ad_id, position, image, url, title
//   hot_sales:      hot_id, name, summary, sales, image, url
//   faqs:           faq_id, question, answer
//   landing:        version, image                     (one row)
//   issues:         issue_id, user_id, question, created
//   access_log:     log_id, page_id, deviceid, user_id, created
//   user_shares:    share_id, user_id, target, created
//   recommend_dels: user_id, other_id (recommendations the user dismissed with user/delRecommends)
//   seed_files:     name, url (seed images saved through saveFile)
// Seed values "seedfile:NAME" name an image beside seed.json; seedFiles() saves each through s.saveFile and puts its
// URL in place, in every seed table, when the server starts.
package solnorio.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import solnorio.server.StandInServer.Req;

class GardenApi {
	static final int PAGE = 10;

	static void register(final StandInServer s) {
		final Store st = s.store;
		final Random random = new Random();

		// ---- accounts ----

		s.on("user/checkUser", r -> {
			boolean taken;
			if (!r.p("mobile").isEmpty()) {
				taken = st.find("users", "mobile", r.p("mobile")) != null;
			} else if (!r.p("nickname").isEmpty()) {
				taken = st.find("users", "nickname", r.p("nickname")) != null;
			} else {
				return StandInServer.fail("手机号和昵称都为空");
			}
			return taken ? done("已存在") : StandInServer.fail("不存在");
		});

		s.on("user/sendSMS", r -> {
			String mobile = r.p("mobile");
			String type = r.p("type");
			if (!mobile.matches("1\\d{10}")) {
				return StandInServer.fail("手机号码格式不正确");
			}
			boolean registered = st.find("users", "mobile", mobile) != null;
			if (type.equals("1") && registered) {
				return StandInServer.fail("该账号已被注册");
			}
			if (type.equals("2") && !registered) {
				return StandInServer.fail("该账号不存在");
			}
			if (!type.equals("1") && !type.equals("2")) {
				return StandInServer.fail("短信类型错误");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			st.table("sms").removeAll(st.where("sms", "mobile", mobile, "type", type));
			Map<String, Object> row = m("mobile", mobile, "type", type, "code", code);
			st.table("sms").add(row);
			s.logLine("sms code for " + mobile + ": " + code);
			return done("验证码已发送");
		});

		s.on("user/register", r -> {
			String mobile = r.p("mobile");
			if (!mobile.matches("1\\d{10}")) {
				return StandInServer.fail("手机号码格式不正确");
			}
			if (st.find("users", "mobile", mobile) != null) {
				return StandInServer.fail("该账号已被注册");
			}
			if (r.p("password").isEmpty()) {
				return StandInServer.fail("密码不能为空");
			}
			if (!takeCode(st, mobile, "1", r.p("vercode"))) {
				return StandInServer.fail("验证码错误");
			}
			Map<String, Object> u = st.insert("users", "user_id", "mobile", mobile, "password",
					r.p("password").toLowerCase(), "nickname", "", "face", "", "sex", 1L, "birthday", 0L, "area_id", "",
					"lnt", "", "lat", "", "points", 0L, "created", now(), "deviceid", r.p("deviceid"), "umeng_token",
					r.p("umeng_token"));
			s.login(r, str(u.get("user_id")));
			return StandInServer.ok(m("userID", str(u.get("user_id"))));
		});

		s.on("user/login", r -> {
			Map<String, Object> u = st.find("users", "mobile", r.p("mobile"));
			if (u == null) {
				return StandInServer.fail("该账号不存在");
			}
			if (!str(u.get("password")).equalsIgnoreCase(r.p("password"))) {
				return StandInServer.fail("密码错误");
			}
			if (!r.p("deviceid").isEmpty()) {
				u.put("deviceid", r.p("deviceid"));
			}
			if (!r.p("umeng_token").isEmpty()) {
				u.put("umeng_token", r.p("umeng_token"));
			}
			s.login(r, str(u.get("user_id")));
			return StandInServer.ok(m("userID", str(u.get("user_id")), "nickname", str(u.get("nickname"))));
		});

		s.on("user/resetPass", r -> {
			Map<String, Object> u = st.find("users", "mobile", r.p("mobile"));
			if (u == null) {
				return StandInServer.fail("该账号不存在");
			}
			if (r.p("password").isEmpty()) {
				return StandInServer.fail("密码不能为空");
			}
			if (!takeCode(st, r.p("mobile"), "2", r.p("vercode"))) {
				return StandInServer.fail("验证码错误");
			}
			u.put("password", r.p("password").toLowerCase());
			return done("密码已重置");
		});

		s.on("user/logout", r -> {
			s.logout(r);
			return done("已退出");
		});

		s.on("user/setUserData", r -> {
			Map<String, Object> u = r.user(st);
			if (u == null) {
				return StandInServer.fail("请先登录");
			}
			Map<String, Object> changes = new LinkedHashMap<String, Object>();
			if (r.params.containsKey("nickname")) {
				String nick = r.p("nickname").trim();
				if (nick.isEmpty()) {
					return StandInServer.fail("昵称不能为空");
				}
				Map<String, Object> other = st.find("users", "nickname", nick);
				if (other != null && other != u) {
					return StandInServer.fail("该昵称已存在");
				}
				changes.put("nickname", nick);
			}
			if (r.params.containsKey("birthday")) {
				Long t = parseDay(r.p("birthday"));
				if (t == null) {
					return StandInServer.fail("生日格式不正确");
				}
				changes.put("birthday", t);
			}
			if (r.params.containsKey("sex")) {
				if (!r.p("sex").equals("1") && !r.p("sex").equals("2")) {
					return StandInServer.fail("性别不正确");
				}
				changes.put("sex", Long.parseLong(r.p("sex")));
			}
			if (r.params.containsKey("area_id")) {
				if (st.find("areas", "id", r.p("area_id")) == null) {
					return StandInServer.fail("没有这个地区");
				}
				changes.put("area_id", r.p("area_id"));
			}
			if (r.params.containsKey("lnt")) {
				changes.put("lnt", r.p("lnt"));
			}
			if (r.params.containsKey("lat")) {
				changes.put("lat", r.p("lat"));
			}
			if (r.params.containsKey("password")) {
				if (r.p("password").isEmpty()) {
					return StandInServer.fail("密码不能为空");
				}
				changes.put("password", r.p("password").toLowerCase());
			}
			List<String> face = r.files.get("face");
			if (face != null && !face.isEmpty()) {
				changes.put("face", face.get(0));
			}
			if (changes.isEmpty()) {
				return StandInServer.fail("没有要修改的资料");
			}
			u.putAll(changes);
			return done("修改成功");
		});

		// ---- start path: areas, landing image, access log, ads ----

		s.on("index/getAreas", r -> {
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> a : st.table("areas")) {
				if (str(a.get("parent_id")).equals(r.p("parent_id"))) {
					out.add(m("id", str(a.get("id")), "name", str(a.get("name")), "charter", str(a.get("charter"))));
				}
			}
			return StandInServer.ok(out);
		});

		s.on("index/getLanding", r -> {
			if (st.table("landing").isEmpty()) {
				return StandInServer.fail("没有启动图");
			}
			Map<String, Object> l = st.table("landing").get(0);
			return StandInServer.ok(m("image", str(l.get("image")), "version", str(l.get("version"))));
		});

		s.on("index/logAccess", r -> {
			if (r.p("page_id").isEmpty()) {
				return StandInServer.fail("缺少页面");
			}
			st.insert("access_log", "log_id", "page_id", r.p("page_id"), "deviceid", r.p("deviceid"), "user_id",
					r.userId == null ? "0" : r.userId, "created", now());
			return done("已记录");
		});

		s.on("index/getAds", r -> {
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> a : st.where("ads", "position", r.p("position"))) {
				out.add(m("image", str(a.get("image")), "url", str(a.get("url")), "title", str(a.get("title"))));
			}
			return StandInServer.ok(out);
		});

		// ---- catalogue and my plants ----

		s.on("index/getGoods", r -> {
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> g : st.table("goods")) {
				out.add(m("goods_id", str(g.get("goods_id")), "name", str(g.get("name")), "summary",
						str(g.get("summary")), "img", str(g.get("img")), "description", str(g.get("description")),
						"seed_code", str(g.get("seed_code")), "noble_code", str(g.get("noble_code")), "normal_code",
						str(g.get("normal_code"))));
			}
			return StandInServer.ok(out);
		});

		s.on("goods/getUserGoods", r -> {
			String uid = otherOrMe(r);
			if (uid == null) {
				return StandInServer.fail("请先登录");
			}
			if (st.find("users", "user_id", uid) == null) {
				return StandInServer.fail("没有这个用户");
			}
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> ug : st.where("user_goods", "user_id", uid)) {
				if (num(ug.get("ended")) == 0) {
					rows.add(ug);
				}
			}
			sortDesc(rows, "started", "user_goods_id");
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> ug : rows) {
				Map<String, Object> g = goodsOf(st, ug);
				out.add(m("user_goods_id", str(ug.get("user_goods_id")), "goods_id", str(ug.get("goods_id")), "name",
						str(g.get("name")), "summary", str(g.get("summary")), "img", str(g.get("img")), "alias",
						str(ug.get("alias")), "started", num(ug.get("started")), "records",
						st.where("records", "user_goods_id", ug.get("user_goods_id")).size()));
			}
			return StandInServer.ok(out);
		});

		s.on("user/setGoods", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			if (st.find("goods", "goods_id", r.p("goods_id")) == null) {
				return StandInServer.fail("没有这种植物");
			}
			Long started = parseDay(r.p("started"));
			if (started == null) {
				return StandInServer.fail("种植日期格式不正确");
			}
			Map<String, Object> ug = st.insert("user_goods", "user_goods_id", "user_id", r.userId, "goods_id",
					r.p("goods_id"), "alias", "", "started", started, "ended", 0L, "experience", "", "is_share", "0",
					"share_msg", "", "shared", 0L);
			return StandInServer.ok(m("userGoodsID", str(ug.get("user_goods_id"))));
		});

		s.on("user/setGoodsAlias", r -> {
			Object ug = myPlant(st, r);
			if (ug instanceof String) {
				return StandInServer.fail((String) ug);
			}
			asRow(ug).put("alias", r.p("alias"));
			return done("修改成功");
		});

		// ---- growth records ----

		s.on("goods/getGoodsRecords", r -> {
			Map<String, Object> ug = st.find("user_goods", "user_goods_id", r.p("user_goods_id"));
			if (ug == null) {
				return StandInServer.fail("没有这条种植记录");
			}
			Map<String, Object> g = goodsOf(st, ug);
			Map<String, Object> owner = userOf(st, ug.get("user_id"));
			List<Map<String, Object>> recs = st.where("records", "user_goods_id", ug.get("user_goods_id"));
			sortDesc(recs, "created", "user_goods_records_id");
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> rec : recs) {
				List<Object> imgs = new ArrayList<Object>();
				for (Map<String, Object> i : st.where("record_imgs", "user_goods_records_id",
						rec.get("user_goods_records_id"))) {
					imgs.add(m("user_goods_records_imgs_id", str(i.get("user_goods_records_imgs_id")), "img",
							str(i.get("img"))));
				}
				out.add(m("user_goods_records_id", str(rec.get("user_goods_records_id")), "user_id",
						str(ug.get("user_id")), "nickname", str(owner.get("nickname")), "face", str(owner.get("face")),
						"content", str(rec.get("content")), "name", str(g.get("name")), "alias", str(ug.get("alias")),
						"created", num(rec.get("created")), "imgs", imgs));
			}
			return StandInServer.ok(m("status", num(ug.get("ended")) > 0 ? "1" : "0", "experience",
					str(ug.get("experience")), "records", out));
		});

		s.on("goods/getGoodsRecordsComments", r -> {
			Map<String, Object> rec = st.find("records", "user_goods_records_id", r.p("user_goods_records_id"));
			if (rec == null) {
				return StandInServer.fail("没有这条记录");
			}
			Object id = rec.get("user_goods_records_id");
			List<Map<String, Object>> cs = st.where("comments", "user_goods_records_id", id);
			Collections.sort(cs, new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					int c = Long.compare(num(a.get("created")), num(b.get("created")));
					return c != 0 ? c : Long.compare(num(a.get("comment_id")), num(b.get("comment_id")));
				}
			});
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> c : cs) {
				String to = str(c.get("to_user"));
				out.add(m("comment_id", str(c.get("comment_id")), "from_user",
						str(userOf(st, c.get("from_user")).get("nickname")), "to_user",
						to.isEmpty() ? "" : str(userOf(st, to).get("nickname")), "comments", str(c.get("comments")),
						"created", num(c.get("created"))));
			}
			boolean praised = r.userId != null
					&& !st.where("praises", "user_goods_records_id", id, "user_id", r.userId).isEmpty();
			return StandInServer.ok(m("praiseCnt", String.valueOf(st.where("praises", "user_goods_records_id", id).size()),
					"commentCnt", String.valueOf(cs.size()), "is_praise", praised ? 1 : 0, "comments", out));
		});

		s.on("user/setGoodsRecords", r -> {
			Object ug = myPlant(st, r);
			if (ug instanceof String) {
				return StandInServer.fail((String) ug);
			}
			Map<String, Object> rec = st.insert("records", "user_goods_records_id", "user_goods_id",
					str(asRow(ug).get("user_goods_id")), "user_id", r.userId, "content", r.p("content"), "created",
					now());
			return StandInServer.ok(m("userGoodsRecordsID", str(rec.get("user_goods_records_id"))));
		});

		s.on("user/upGoodsRecordsImg", r -> {
			Object rec = myRecord(st, r);
			if (rec instanceof String) {
				return StandInServer.fail((String) rec);
			}
			List<String> urls = new ArrayList<String>();
			if (r.files.containsKey("files")) {
				urls.addAll(r.files.get("files"));
			}
			for (Map.Entry<String, List<String>> e : r.files.entrySet()) {
				if (!e.getKey().equals("files")) {
					urls.addAll(e.getValue());
				}
			}
			if (urls.isEmpty()) {
				return StandInServer.fail("没有图片");
			}
			for (String url : urls) {
				st.insert("record_imgs", "user_goods_records_imgs_id", "user_goods_records_id",
						str(asRow(rec).get("user_goods_records_id")), "img", url);
			}
			return done("上传成功");
		});

		s.on("user/setGoodsRecordsPraise", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			Map<String, Object> rec = st.find("records", "user_goods_records_id", r.p("user_goods_records_id"));
			if (rec == null) {
				return StandInServer.fail("没有这条记录");
			}
			Object id = rec.get("user_goods_records_id");
			if (!st.where("praises", "user_goods_records_id", id, "user_id", r.userId).isEmpty()) {
				return StandInServer.fail("已经赞过了");
			}
			st.table("praises").add(m("user_goods_records_id", str(id), "user_id", r.userId, "created", now()));
			return done("点赞成功");
		});

		s.on("user/setGoodsRecordsComment", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			Map<String, Object> rec = st.find("records", "user_goods_records_id", r.p("user_goods_records_id"));
			if (rec == null) {
				return StandInServer.fail("没有这条记录");
			}
			if (r.p("comments").trim().isEmpty()) {
				return StandInServer.fail("评论不能为空");
			}
			String toUser = "";
			String parentId = r.p("parent_id");
			if (!parentId.isEmpty() && !parentId.equals("0")) {
				Map<String, Object> parent = st.find("comments", "comment_id", parentId);
				if (parent == null || !str(parent.get("user_goods_records_id")).equals(str(rec.get("user_goods_records_id")))) {
					return StandInServer.fail("没有这条评论");
				}
				toUser = str(parent.get("from_user"));
			} else {
				parentId = "";
			}
			st.insert("comments", "comment_id", "user_goods_records_id", str(rec.get("user_goods_records_id")),
					"from_user", r.userId, "to_user", toUser, "parent_id", parentId, "comments", r.p("comments"),
					"created", now(), "is_read", "0");
			return done("评论成功");
		});

		s.on("user/delGoodsRecords", r -> {
			Object rec = myRecord(st, r);
			if (rec instanceof String) {
				return StandInServer.fail((String) rec);
			}
			deleteRecord(st, asRow(rec));
			return done("删除成功");
		});

		s.on("user/delGoodsRecordsAll", r -> {
			Object ug = myPlant(st, r);
			if (ug instanceof String) {
				return StandInServer.fail((String) ug);
			}
			for (Map<String, Object> rec : st.where("records", "user_goods_id", asRow(ug).get("user_goods_id"))) {
				deleteRecord(st, rec);
			}
			st.table("user_goods").remove(ug);
			return done("删除成功");
		});

		// ---- harvests ----

		s.on("user/setGoodsHarvest", r -> {
			Object ug = myPlant(st, r);
			if (ug instanceof String) {
				return StandInServer.fail((String) ug);
			}
			if (num(asRow(ug).get("ended")) > 0) {
				return StandInServer.fail("已经收获过了");
			}
			asRow(ug).put("ended", Math.max(now(), num(asRow(ug).get("started")) + 1));
			asRow(ug).put("experience", r.p("experience"));
			return done("收获成功");
		});

		s.on("goods/getGoodsHarvest", r -> {
			boolean all = truthy(r.p("is_all"));
			boolean sharedOnly = truthy(r.p("is_share"));
			String uid = null;
			if (!all) {
				uid = otherOrMe(r);
				if (uid == null) {
					return StandInServer.fail("请先登录");
				}
			}
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> ug : st.table("user_goods")) {
				if (num(ug.get("ended")) > 0 && (uid == null || str(ug.get("user_id")).equals(uid))
						&& (!sharedOnly || str(ug.get("is_share")).equals("1"))) {
					rows.add(ug);
				}
			}
			sortDesc(rows, "ended", "user_goods_id");
			long lastEnded = rows.isEmpty() ? 0 : num(rows.get(rows.size() - 1).get("ended"));
			String offset = r.p("offset").trim();
			long before = offset.matches("\\d+") ? Long.parseLong(offset) : 0;
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> ug : rows) {
				if (out.size() >= PAGE) {
					break;
				}
				if (before > 0 && num(ug.get("ended")) >= before) {
					continue;
				}
				Map<String, Object> g = goodsOf(st, ug);
				Map<String, Object> u = userOf(st, ug.get("user_id"));
				out.add(m("user_id", str(ug.get("user_id")), "nickname", str(u.get("nickname")), "face",
						str(u.get("face")), "user_goods_id", str(ug.get("user_goods_id")), "name", str(g.get("name")),
						"alias", str(ug.get("alias")), "img", plantImage(st, ug), "experience",
						str(ug.get("experience")), "share_msg", str(ug.get("share_msg")), "is_share",
						str(ug.get("is_share")).equals("1") ? "1" : "0", "started", num(ug.get("started")), "ended",
						num(ug.get("ended"))));
			}
			return StandInServer.ok(m("last_ended", lastEnded, "harvests", out));
		});

		s.on("user/setGoodsShare", r -> {
			Object ug = myPlant(st, r);
			if (ug instanceof String) {
				return StandInServer.fail((String) ug);
			}
			if (num(asRow(ug).get("ended")) == 0) {
				return StandInServer.fail("还没有收获");
			}
			asRow(ug).put("is_share", "1");
			asRow(ug).put("share_msg", r.p("share_msg"));
			asRow(ug).put("shared", now());
			return done("发布成功");
		});

		s.on("user/delGoodsShare", r -> {
			Object ug = myPlant(st, r);
			if (ug instanceof String) {
				return StandInServer.fail((String) ug);
			}
			if (!str(asRow(ug).get("is_share")).equals("1")) {
				return StandInServer.fail("没有发布过");
			}
			asRow(ug).put("is_share", "0");
			return done("已取消发布");
		});

		s.on("user/setUserShared", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			if (!r.p("target").matches("[1-4]")) {
				return StandInServer.fail("分享目标不正确");
			}
			st.insert("user_shares", "share_id", "user_id", r.userId, "target", r.p("target"), "created", now());
			return done("已记录分享");
		});

		s.on("user/getHarvestList", r -> {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> ug : st.table("user_goods")) {
				if (num(ug.get("ended")) > 0) {
					rows.add(ug);
				}
			}
			final Map<Object, Integer> water = new IdentityHashMap<Object, Integer>();
			for (Map<String, Object> ug : rows) {
				water.put(ug, st.where("records", "user_goods_id", ug.get("user_goods_id")).size());
			}
			Collections.sort(rows, new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					int c = water.get(b).compareTo(water.get(a));
					return c != 0 ? c : Long.compare(num(b.get("ended")), num(a.get("ended")));
				}
			});
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> ug : rows) {
				if (out.size() >= PAGE) {
					break;
				}
				Map<String, Object> u = userOf(st, ug.get("user_id"));
				out.add(m("user_goods_id", str(ug.get("user_goods_id")), "nickname", str(u.get("nickname")), "face",
						str(u.get("face")), "name", str(goodsOf(st, ug).get("name")), "alias", str(ug.get("alias")),
						"image", plantImage(st, ug), "started", num(ug.get("started")), "ended", num(ug.get("ended")),
						"water", String.valueOf(water.get(ug))));
			}
			return StandInServer.ok(out);
		});

		// ---- other gardeners: recommendations, follows, reminders ----

		s.on("user/getRecommends", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			List<Object> out = recommends(st, r.userId);
			if (out.isEmpty()) {
				return StandInServer.fail("暂无推荐");
			}
			return StandInServer.ok(out);
		});

		s.on("user/delRecommends", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			for (Object o : recommends(st, r.userId)) {
				st.table("recommend_dels").add(m("user_id", r.userId, "other_id", asRow(o).get("user_id")));
			}
			return done("已忽略");
		});

		s.on("user/setUserFans", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			String other = r.p("other_id");
			if (st.find("users", "user_id", other) == null) {
				return StandInServer.fail("没有这个用户");
			}
			if (other.equals(r.userId)) {
				return StandInServer.fail("不能关注自己");
			}
			if (!st.where("fans", "user_id", r.userId, "to_id", other).isEmpty()) {
				return StandInServer.fail("已经关注过了");
			}
			st.table("fans").add(m("user_id", r.userId, "to_id", other, "created", now()));
			CommunityApi.addMessage(st, other, 3, str(r.user(st).get("nickname")) + "开始关注你啦~", "");
			return done("关注成功");
		});

		s.on("user/delUserFans", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			List<Map<String, Object>> rows = st.where("fans", "user_id", r.userId, "to_id", r.p("to_id"));
			if (rows.isEmpty()) {
				return StandInServer.fail("还没有关注");
			}
			st.table("fans").removeAll(rows);
			return done("已取消关注");
		});

		s.on("user/getReminds", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> rm : st.where("reminds", "to_id", r.userId)) {
				if (!str(rm.get("cleared")).equals("1")) {
					rows.add(rm);
				}
			}
			sortDesc(rows, "created", null);
			Set<String> seen = new LinkedHashSet<String>();
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> rm : rows) {
				String from = str(rm.get("user_id"));
				if (seen.add(from)) {
					Map<String, Object> u = userOf(st, from);
					out.add(m("user_id", from, "nickname", str(u.get("nickname")), "face", str(u.get("face")),
							"created", num(rm.get("created"))));
				}
			}
			return StandInServer.ok(out);
		});

		s.on("user/delReminds", r -> {
			if (r.userId == null) {
				return StandInServer.fail("请先登录");
			}
			for (Map<String, Object> rm : st.where("reminds", "to_id", r.userId)) {
				rm.put("cleared", "1");
			}
			return done("已清除");
		});

		// ---- discover-side lists: shop, encyclopedia, FAQ, feedback ----

		s.on("user/getHotList", r -> {
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> h : st.table("hot_sales")) {
				out.add(m("name", str(h.get("name")), "summary", str(h.get("summary")), "sales", num(h.get("sales")),
						"image", str(h.get("image")), "url", str(h.get("url"))));
			}
			return StandInServer.ok(out);
		});

		s.on("index/getBaike", r -> {
			Map<String, Object> b = st.find("baikes", "goods_id", r.p("goods_id"));
			if (b == null) {
				return StandInServer.fail("暂无百科");
			}
			return StandInServer.ok(baike(b));
		});

		s.on("index/getBaikes", r -> {
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> b : st.table("baikes")) {
				out.add(baike(b));
			}
			return StandInServer.ok(out);
		});

		s.on("index/getFaqs", r -> {
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> f : st.table("faqs")) {
				out.add(m("question", str(f.get("question")), "answer", str(f.get("answer"))));
			}
			return StandInServer.ok(out);
		});

		s.on("user/setIssue", r -> {
			if (r.p("question").trim().isEmpty()) {
				return StandInServer.fail("内容不能为空");
			}
			st.insert("issues", "issue_id", "user_id", r.userId == null ? "0" : r.userId, "question",
					r.p("question"), "created", now());
			return done("提交成功");
		});
	}

	// ---- helpers ----

	/**
	 * Replaces each "seedfile:NAME" value in the seed tables with the URL of that image (saved once through
	 * s.saveFile). The server calls it once it knows its address.
	 */
	static void seedFiles(StandInServer s) throws Exception {
		Store st = s.store;
		InputStream in = StandInServer.class.getResourceAsStream("seed.json");
		Map<String, Object> seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
				new TypeToken<Map<String, Object>>() {
				}.getType());
		in.close();
		for (String table : seed.keySet()) {
			for (Map<String, Object> row : st.table(table)) {
				for (Map.Entry<String, Object> c : row.entrySet()) {
					if (c.getValue() instanceof String && ((String) c.getValue()).startsWith("seedfile:")) {
						c.setValue(seedUrl(s, ((String) c.getValue()).substring(9)));
					}
				}
			}
		}
	}

	private static String seedUrl(StandInServer s, String name) throws Exception {
		Map<String, Object> known = s.store.find("seed_files", "name", name);
		if (known != null) {
			return str(known.get("url"));
		}
		InputStream in = StandInServer.class.getResourceAsStream(name);
		if (in == null) {
			s.logLine("seed file missing: " + name);
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		String url = s.saveFile(name, out.toByteArray());
		s.store.table("seed_files").add(m("name", name, "url", url));
		return url;
	}

	/** Whether the code is the one last texted to the mobile for this type; a matching code is used up. */
	private static boolean takeCode(Store st, String mobile, String type, String code) {
		List<Map<String, Object>> rows = st.where("sms", "mobile", mobile, "type", type);
		if (code.trim().isEmpty() || rows.isEmpty() || !str(rows.get(0).get("code")).equals(code.trim())) {
			return false;
		}
		st.table("sms").removeAll(rows);
		return true;
	}

	/** A reply with status 1 and this msg, no data. */
	private static Map<String, Object> done(String msg) {
		Map<String, Object> m = StandInServer.ok(null);
		m.put("msg", msg);
		return m;
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asRow(Object o) {
		return (Map<String, Object>) o;
	}

	static String str(Object o) {
		if (o == null) {
			return "";
		}
		if (o instanceof Double && (Double) o == Math.rint((Double) o)) {
			return String.valueOf(((Double) o).longValue());
		}
		return String.valueOf(o);
	}

	static long num(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		try {
			return o == null ? 0 : (long) Double.parseDouble(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static boolean truthy(String v) {
		return v.equals("1") || v.equalsIgnoreCase("true");
	}

	/** "yyyy-MM-dd" as Unix seconds (local midnight), or null. */
	static Long parseDay(String day) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		f.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		java.util.Date d = f.parse(day.trim(), pos);
		if (d == null || pos.getIndex() != day.trim().length()) {
			return null;
		}
		return d.getTime() / 1000;
	}

	/** other_id when it names someone, else the session's user (null for a guest). */
	private static String otherOrMe(Req r) {
		String other = r.p("other_id").trim();
		return other.isEmpty() || other.equals("0") ? r.userId : other;
	}

	private static Map<String, Object> userOf(Store st, Object userId) {
		Map<String, Object> u = st.find("users", "user_id", str(userId));
		return u != null ? u : m("nickname", "", "face", "");
	}

	private static Map<String, Object> goodsOf(Store st, Map<String, Object> ug) {
		Map<String, Object> g = st.find("goods", "goods_id", str(ug.get("goods_id")));
		return g != null ? g : m("name", "", "summary", "", "img", "");
	}

	/** The plant's newest record photo, or its catalogue image. */
	private static String plantImage(Store st, Map<String, Object> ug) {
		List<Map<String, Object>> recs = st.where("records", "user_goods_id", ug.get("user_goods_id"));
		sortDesc(recs, "created", "user_goods_records_id");
		for (Map<String, Object> rec : recs) {
			List<Map<String, Object>> imgs = st.where("record_imgs", "user_goods_records_id",
					rec.get("user_goods_records_id"));
			if (!imgs.isEmpty()) {
				return str(imgs.get(0).get("img"));
			}
		}
		return str(goodsOf(st, ug).get("img"));
	}

	/** The session user's plant named by user_goods_id, or the failure message. */
	private static Object myPlant(Store st, Req r) {
		if (r.userId == null) {
			return "请先登录";
		}
		Map<String, Object> ug = st.find("user_goods", "user_goods_id", r.p("user_goods_id"));
		if (ug == null) {
			return "没有这条种植记录";
		}
		if (!str(ug.get("user_id")).equals(r.userId)) {
			return "不是你的植物";
		}
		return ug;
	}

	/** The session user's record named by user_goods_records_id, or the failure message. */
	private static Object myRecord(Store st, Req r) {
		if (r.userId == null) {
			return "请先登录";
		}
		Map<String, Object> rec = st.find("records", "user_goods_records_id", r.p("user_goods_records_id"));
		if (rec == null) {
			return "没有这条记录";
		}
		if (!str(rec.get("user_id")).equals(r.userId)) {
			return "不是你的记录";
		}
		return rec;
	}

	private static void deleteRecord(Store st, Map<String, Object> rec) {
		Object id = rec.get("user_goods_records_id");
		st.table("record_imgs").removeAll(st.where("record_imgs", "user_goods_records_id", id));
		st.table("comments").removeAll(st.where("comments", "user_goods_records_id", id));
		st.table("praises").removeAll(st.where("praises", "user_goods_records_id", id));
		st.table("records").remove(rec);
	}

	/** Newest (largest) first by the column, then by the id column (if any) for equal values; a stable sort. */
	static List<Map<String, Object>> sortDesc(List<Map<String, Object>> rows, final String column, final String idColumn) {
		Collections.sort(rows, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				int c = Long.compare(num(b.get(column)), num(a.get(column)));
				return c != 0 || idColumn == null ? c : Long.compare(num(b.get(idColumn)), num(a.get(idColumn)));
			}
		});
		return rows;
	}

	/**
	 * Gardeners growing a plant I have (or had), whom I don't follow and haven't dismissed: one entry each, with
	 * their newest such plant.
	 */
	private static List<Object> recommends(Store st, String me) {
		Set<String> mine = new LinkedHashSet<String>();
		for (Map<String, Object> ug : st.where("user_goods", "user_id", me)) {
			mine.add(str(ug.get("goods_id")));
		}
		List<Map<String, Object>> growing = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> ug : st.table("user_goods")) {
			if (num(ug.get("ended")) == 0 && mine.contains(str(ug.get("goods_id")))) {
				growing.add(ug);
			}
		}
		sortDesc(growing, "started", "user_goods_id");
		Set<String> seen = new LinkedHashSet<String>();
		List<Object> out = new ArrayList<Object>();
		for (Iterator<Map<String, Object>> it = growing.iterator(); it.hasNext();) {
			Map<String, Object> ug = it.next();
			String other = str(ug.get("user_id"));
			if (other.equals(me) || !seen.add(other) || st.find("users", "user_id", other) == null
					|| !st.where("fans", "user_id", me, "to_id", other).isEmpty()
					|| !st.where("recommend_dels", "user_id", me, "other_id", other).isEmpty()) {
				continue;
			}
			Map<String, Object> u = userOf(st, other);
			out.add(m("user_id", other, "nickname", str(u.get("nickname")), "face", str(u.get("face")), "started",
					num(ug.get("started")), "name", str(goodsOf(st, ug).get("name")), "alias", str(ug.get("alias"))));
		}
		return out;
	}

	private static Map<String, Object> baike(Map<String, Object> b) {
		return m("goods_id", str(b.get("goods_id")), "name", str(b.get("name")), "img", str(b.get("img")), "title",
				str(b.get("title")), "description", str(b.get("description")));
	}
}
