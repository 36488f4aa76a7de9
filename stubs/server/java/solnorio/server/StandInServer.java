// Stand-in for the app's backend (the HttpApi server, which is not here): a small working server on the JDK's
// HttpServer with an in-memory store seeded from seed.json. It keeps a session by cookie, parses form and multipart
// posts, stores uploads and serves them back under files/, and answers {"status":1,...} or {"status":0,"msg":"..."}.
// The SMS service is not rebuilt: each code it would text is written to its log. Run alone: see README.md.
package solnorio.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
	public interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** One request: its form fields, its uploaded files (saved, as URLs the server serves) and its session's user. */
	public static class Req {
		public final Map<String, String> params = new HashMap<String, String>();
		public final Map<String, List<String>> files = new HashMap<String, List<String>>();
		public String userId;
		String sessionId;

		public String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		/** The session's user, or null when nobody is logged in. */
		public Map<String, Object> user(Store store) {
			return userId == null ? null : store.find("users", "user_id", userId);
		}
	}

	public final Store store = new Store();
	private final HttpServer http;
	private final Map<String, Handler> routes = new HashMap<String, Handler>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final File uploads;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	public StandInServer(int port) throws Exception {
		uploads = Files.createTempDirectory("solnorio-uploads").toFile();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		store.seed(StandInServer.class.getResourceAsStream("seed.json"));
		GardenApi.seedFiles(this);
		GardenApi.register(this);
		CommunityApi.register(this);
		http.createContext("/", this::serve);
		http.start();
	}

	public static void main(String[] args) throws Exception {
		StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.logLine("listening on " + s.url() + " (give the app -Dsolnorio.api=" + s.url() + ")");
	}

	/** The base URL that HttpApi takes (setting solnorio.api), ending in '/'. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	public void on(String path, Handler h) {
		routes.put(path, h);
	}

	/** The handler of the path, e.g. to put it back after a test replaced it. */
	public Handler route(String path) {
		return routes.get(path);
	}

	public void logLine(String line) {
		log.add(line);
		System.out.println("[stand-in server] " + line);
	}

	public List<String> log() {
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	/** Starts a session for the user: the reply to this request sets its cookie. */
	public void login(Req r, String userId) {
		r.sessionId = UUID.randomUUID().toString();
		sessions.put(r.sessionId, userId);
		r.userId = userId;
	}

	public void logout(Req r) {
		if (r.sessionId != null) {
			sessions.remove(r.sessionId);
		}
		r.userId = null;
	}

	/** Saves a file that the server makes itself (e.g. the landing image) and answers its URL. */
	public String saveFile(String name, byte[] data) throws IOException {
		String stored = UUID.randomUUID().toString().substring(0, 8) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "");
		Files.write(new File(uploads, stored).toPath(), data);
		return url() + "files/" + stored;
	}

	public static Map<String, Object> ok(Object data) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", 1);
		m.put("msg", "成功");
		if (data != null) {
			m.put("data", data);
		}
		return m;
	}

	public static Map<String, Object> fail(String msg) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", 0);
		m.put("msg", msg);
		return m;
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		try {
			if (path.startsWith("files/")) {
				File f = new File(uploads, new File(path.substring(6)).getName());
				if (f.isFile()) {
					send(ex, 200, Files.readAllBytes(f.toPath()), "image/jpeg");
				} else {
					send(ex, 404, new byte[0], "text/plain");
				}
				return;
			}
			Req r = new Req();
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (cookie != null) {
				for (String c : cookie.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals("SID") && sessions.containsKey(kv[1])) {
						r.sessionId = kv[1];
						r.userId = sessions.get(kv[1]);
					}
				}
			}
			String sessionBefore = r.sessionId;
			parseQuery(ex.getRequestURI().getRawQuery(), r.params);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", ""), r);
			} else {
				parseQuery(new String(body, StandardCharsets.UTF_8), r.params);
			}
			Handler h = routes.get(path);
			Object reply;
			if (h == null) {
				reply = fail("no such call: " + path);
			} else {
				synchronized (store) {
					reply = h.handle(r);
				}
			}
			String json = reply instanceof String ? (String) reply : gson.toJson(reply);
			logLine(ex.getRequestMethod() + " " + path + " " + r.params + (r.files.isEmpty() ? "" : " files " + r.files)
					+ " user " + r.userId + " -> " + (json.length() > 300 ? json.substring(0, 300) + "..." : json));
			if (r.sessionId != null && !r.sessionId.equals(sessionBefore)) {
				ex.getResponseHeaders().add("Set-Cookie", "SID=" + r.sessionId + "; Path=/");
			}
			send(ex, 200, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		} catch (Exception e) {
			logLine(path + " failed: " + e);
			send(ex, 500, gson.toJson(fail("server error")).getBytes(StandardCharsets.UTF_8), "application/json");
		}
	}

	private static void send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void parseQuery(String q, Map<String, String> into) throws IOException {
		if (q == null || q.isEmpty()) {
			return;
		}
		for (String pair : q.split("&")) {
			String[] kv = pair.split("=", 2);
			into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
	}

	private void parseMultipart(byte[] body, String boundary, Req r) throws IOException {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2; // past the boundary and its CRLF
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = attr(head, "name");
			String fileName = attr(head, "filename");
			if (fileName == null) {
				r.params.put(name, new String(content, StandardCharsets.UTF_8));
			} else {
				List<String> list = r.files.get(name);
				if (list == null) {
					list = new ArrayList<String>();
					r.files.put(name, list);
				}
				list.add(saveFile(fileName, content));
			}
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		int i = head.indexOf(key + "=\"");
		if (i < 0) {
			return null;
		}
		int s = i + key.length() + 2;
		return head.substring(s, head.indexOf('"', s));
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer: for (int i = from; i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (data[i + j] != pat[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
