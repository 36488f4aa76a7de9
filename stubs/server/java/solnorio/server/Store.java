// Part of the stand-in server (see StandInServer): the in-memory store. Tables are lists of rows; a row is a map of
// column to value. Seeded from seed.json; ids come from one counter per table. Ids are strings; times are Unix seconds.
// insert, find and where lock the store (as the server does around each call); other changes take the lock themselves.
//
// Tables shared by the API groups (GardenApi, CommunityApi); a group adds the columns and tables it needs here:
//   users:       user_id, mobile, password (MD5 hex), nickname, face (url), sex, birthday, area_id, lnt, lat, points
//   sms:         mobile, type, code
//   areas:       id, name, charter                       goods: the catalogue (goods_id, name, image, codes ...)
//   user_goods:  user_goods_id, user_id, goods_id, started, ended (0 while growing), experience,
//                is_share ("0"/"1"), share_msg, shared          (a harvest is a user_goods row with ended > 0)
//   records:     user_goods_records_id, user_goods_id, user_id, content, created
//   record_imgs: user_goods_records_imgs_id, user_goods_records_id, img (url)
//   comments:    comment_id, user_goods_records_id, from_user, to_user, parent_id, comments, created, is_read
//   praises:     user_goods_records_id, user_id
//   fans:        user_id (the follower), to_id (the followed), created
//   reminds:     user_id (who urged), to_id, created
//   questions:   question_id, user_id, question, image, created      replies: reply_id, question_id, user_id,
//                parent_id, to_user, reply, created, is_read
//   messages:    message_id, user_id, type, content, is_read, created
package solnorio.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {
	private final Map<String, List<Map<String, Object>>> tables = new HashMap<String, List<Map<String, Object>>>();
	private final Map<String, Integer> counters = new HashMap<String, Integer>();

	void seed(InputStream in) {
		Map<String, List<Map<String, Object>>> seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
				new TypeToken<Map<String, List<Map<String, Object>>>>() {
				}.getType());
		for (Map.Entry<String, List<Map<String, Object>>> e : seed.entrySet()) {
			for (Map<String, Object> row : e.getValue()) {
				for (Map.Entry<String, Object> c : row.entrySet()) {
					// Gson reads every JSON number as a double: keep whole numbers whole.
					if (c.getValue() instanceof Double && (Double) c.getValue() == Math.rint((Double) c.getValue())) {
						c.setValue(((Double) c.getValue()).longValue());
					}
				}
				table(e.getKey()).add(row);
			}
		}
	}

	public List<Map<String, Object>> table(String name) {
		List<Map<String, Object>> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<Map<String, Object>>();
			tables.put(name, t);
		}
		return t;
	}

	/** A new id for the table, as a string, above every id the seed gave it in idColumn. */
	public synchronized String nextId(String table, String idColumn) {
		Integer n = counters.get(table);
		if (n == null) {
			n = 0;
			for (Map<String, Object> row : table(table)) {
				n = Math.max(n, Integer.parseInt(String.valueOf(row.get(idColumn))));
			}
		}
		counters.put(table, n + 1);
		return String.valueOf(n + 1);
	}

	/** Adds a row with a new id in idColumn and answers it. */
	public synchronized Map<String, Object> insert(String table, String idColumn, Object... columnsAndValues) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put(idColumn, nextId(table, idColumn));
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		table(table).add(row);
		return row;
	}

	/** The first row whose column equals the value (compared as strings), or null. */
	public synchronized Map<String, Object> find(String table, String column, Object value) {
		for (Map<String, Object> row : table(table)) {
			if (String.valueOf(row.get(column)).equals(String.valueOf(value))) {
				return row;
			}
		}
		return null;
	}

	/** Every row matching all the column/value pairs (compared as strings). */
	public synchronized List<Map<String, Object>> where(String table, Object... columnsAndValues) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		rows: for (Map<String, Object> row : table(table)) {
			for (int i = 0; i < columnsAndValues.length; i += 2) {
				if (!String.valueOf(row.get((String) columnsAndValues[i])).equals(String.valueOf(columnsAndValues[i + 1]))) {
					continue rows;
				}
			}
			out.add(row);
		}
		return out;
	}
}
