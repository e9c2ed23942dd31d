/*
 * A working replacement for the app's content server, which does not exist outside the app: it
 * answers the tasks that TaskCore sends (POST /task, form field json={"data":[task,...]}, reply
 * {"data":[reply,...]} in the same order) on its own data, loaded from seed.json beside this file,
 * and serves the pictures and the APK that its data links to (GET /files/NAME, GET
 * /package/UID.apk) at URLs built from its own address.
 *
 * Start: java -cp <classes and org.json> contentserver.ContentServer [port] [setting=value ...]
 * The port defaults to 8765, the one that the app's manifest meta-data SERVER_URL names; the
 * settings (ver, minVer, vcontent, apk, showGeneralize, showGuide) override seed.json's.
 *
 * Task numbers are the app's: each screen's "ino", read back through TaskCore.parserFor in
 * src/main/java/com/example/wondershare/operation. The app's code leaves three open; this server
 * takes 11 for the praise/step vote (uid, imei, pid, flag 2 or 3), 16 for the review screen's list
 * of posts waiting for review (uid) and 17 for its decision (uid, pid, pass 1 or 0).
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps users, posts, votes and activated devices in memory, loaded from seed.json by the
 * constructor, so every change lasts only while the process runs. Each request to /task has its
 * tasks answered one by one through the synchronized answer method, which serializes changes to
 * this shared state across HttpServer threads. Replies are built by refuse, toJson and putUser,
 * which turn stored file names into URLs under the request's Host address. Published pictures are
 * written to a fresh temporary directory that file() checks before the seed's files folder. toJson
 * caches each picture's md5, type and size on first use.
 */
public class ContentServer {
	static final int PAGE_OF_RECOMMENDED = 10;

	static class User {
		String uid, nick, head, sinaid, tencentid, alipaynum, packageState, referrer;
		int id, isexamine;
		BigDecimal money;
	}

	static class Post {
		String pid, uid, ptid, pdetails, pic, purl, status;
		int id, ptype, praisecount, stepcount;
		long ptime;
	}

	private final File filesDir;
	private final File uploadDir;
	private final JSONObject settings;
	private final List<User> users = new ArrayList<User>();
	private final List<Post> posts = new ArrayList<Post>();
	/** Votes as "voter pid" (voter: u:uid, or d:imei without a login) with the flag. */
	private final Map<String, Integer> votes = new LinkedHashMap<String, Integer>();
	private final Set<String> activated = new HashSet<String>();
	/** md5, type and size of each picture, by file name; a name never changes its bytes. */
	private final Map<String, JSONObject> pictures = new HashMap<String, JSONObject>();
	private int nextUserId, nextPostId;

	public ContentServer(File dataDir, Map<String, String> overrides) throws Exception {
		filesDir = new File(dataDir, "files");
		uploadDir = Files.createTempDirectory("contentserver").toFile();
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "seed.json").toPath()), "UTF-8"));
		settings = seed.getJSONObject("settings");
		for (Map.Entry<String, String> e : overrides.entrySet()) {
			settings.put(e.getKey(), e.getValue());
		}
		JSONArray us = seed.getJSONArray("users");
		for (int i = 0; i < us.length(); i++) {
			JSONObject o = us.getJSONObject(i);
			User u = new User();
			u.uid = o.getString("uid");
			u.id = o.getInt("id");
			u.nick = o.getString("nick");
			u.head = o.getString("head");
			u.sinaid = o.getString("sinaid");
			u.tencentid = o.getString("tencentid");
			u.isexamine = o.getInt("isexamine");
			u.money = new BigDecimal(o.getString("umoney"));
			u.alipaynum = o.getString("alipaynum");
			u.packageState = o.getString("package");
			u.referrer = o.getString("referrer");
			users.add(u);
			nextUserId = Math.max(nextUserId, u.id + 1);
		}
		JSONArray ps = seed.getJSONArray("posts");
		for (int i = 0; i < ps.length(); i++) {
			JSONObject o = ps.getJSONObject(i);
			Post p = new Post();
			p.pid = o.getString("pid");
			p.id = o.getInt("id");
			p.uid = o.getString("uid");
			p.ptype = o.getInt("ptype");
			p.ptid = o.getString("ptid");
			p.pdetails = o.getString("pdetails");
			p.pic = o.getString("pic");
			p.purl = o.getString("purl");
			p.ptime = o.getLong("ptime");
			p.praisecount = o.getInt("praisecount");
			p.stepcount = o.getInt("stepcount");
			p.status = o.getString("status");
			posts.add(p);
			nextPostId = Math.max(nextPostId, p.id + 1);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = 8765;
		Map<String, String> overrides = new LinkedHashMap<String, String>();
		for (String arg : args) {
			if (arg.contains("=")) {
				overrides.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			} else {
				port = Integer.parseInt(arg);
			}
		}
		new ContentServer(new File("stubs/contentserver"), overrides).listen(port);
		System.out.println("content server ready on port " + port);
	}

	public void listen(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
				}
			}
		});
		server.start();
	}

	private void serve(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		if (path.equals("/task") && exchange.getRequestMethod().equals("POST")) {
			String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
			String json = "";
			for (String field : body.split("&")) {
				if (field.startsWith("json=")) {
					json = URLDecoder.decode(field.substring(5), "UTF-8");
				}
			}
			JSONArray tasks = new JSONObject(json).getJSONArray("data");
			JSONArray replies = new JSONArray();
			for (int i = 0; i < tasks.length(); i++) {
				replies.put(answer(tasks.getJSONObject(i), base));
			}
			send(exchange, 200, "application/json; charset=utf-8",
					new JSONObject().put("data", replies).toString().getBytes("UTF-8"));
			return;
		}
		File file = null;
		if (path.startsWith("/files/")) {
			file = file(new File(path).getName());
		} else if (path.startsWith("/package/")) {
			file = new File(filesDir, settings.getString("apk"));
		}
		if (file == null || !file.isFile()) {
			send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
		} else {
			send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
		}
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if (ext.equals("jpg") || ext.equals("jpeg")) {
			return "image/jpeg";
		} else if (ext.equals("png") || ext.equals("gif")) {
			return "image/" + ext;
		} else if (ext.equals("apk")) {
			return "application/vnd.android.package-archive";
		}
		return ext.equals("html") ? "text/html; charset=utf-8" : "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** One task's reply: "c" 200 with the task's fields, or a refusal with its message. */
	synchronized JSONObject answer(JSONObject t, String base) throws Exception {
		int ino = t.getInt("ino");
		JSONObject r = new JSONObject().put("c", 200).put("msg", "");
		User user = byUid(t.optString("uid", ""));
		switch (ino) {
		case 1:
			r.put("ver", settings.getString("ver")).put("minVer", settings.getString("minVer"))
					.put("url", base + "files/" + settings.getString("apk"))
					.put("vcontent", settings.getString("vcontent"));
			return r;
		case 5:
			return listPosts(t, r, base);
		case 10:
			return user == null ? refuse(r, 201, "用户不存在") : putUser(r, user, base);
		case 11:
			return vote(t, r, user);
		case 13:
			return listVotes(t, r);
		case 14:
			return bind(t, r, user, base);
		case 15:
			return publish(t, r, user, base);
		case 16:
			return pending(r, user, base);
		case 17:
			return review(t, r, user);
		case 19: {
			Post p = byPid(t.optString("pid", ""));
			if (p == null || !p.status.equals("passed")) {
				return refuse(r, 201, "该帖子不存在或已被删除");
			}
			return r.put("Model", new JSONArray().put(toJson(p, base)));
		}
		case 21:
			if (user == null) {
				return refuse(r, 201, "请先登录");
			} else if (user.packageState.equals("granted")) {
				return refuse(r, 201, "您已经拥有推广包了");
			}
			user.packageState = "applied";
			return r;
		case 22:
			if (user == null) {
				return refuse(r, 201, "请先登录");
			}
			return r.put("obj", user.packageState.equals("granted") ? base + "package/" + user.uid + ".apk" : "");
		case 23:
			if (!activated.add(t.optString("imei", ""))) {
				r.put("msg", "该设备已激活");
			}
			return r;
		case 24:
			return r.put("obj", settings.getString("showGeneralize"));
		case 25:
			return user == null ? refuse(r, 201, "请先登录") : r.put("obj", String.valueOf(recommended(user).size()));
		case 26:
			return recommendPage(t, r, user, base);
		case 27:
			return bindAlipay(t, r, user);
		case 28:
			return withdraw(t, r, user);
		case 30:
			return r.put("obj", settings.getString("showGuide"));
		default:
			return refuse(r, 500, "未知的任务");
		}
	}

	private static JSONObject refuse(JSONObject r, int c, String msg) throws JSONException {
		return r.put("c", c).put("msg", msg);
	}

	private User byUid(String uid) {
		for (User u : users) {
			if (u.uid.equals(uid)) {
				return u;
			}
		}
		return null;
	}

	private Post byPid(String pid) {
		for (Post p : posts) {
			if (p.pid.equals(pid)) {
				return p;
			}
		}
		return null;
	}

	private String url(String name, String base) {
		return name.equals("") || name.startsWith("http") ? name : base + "files/" + name;
	}

	private JSONObject toJson(Post p, String base) throws Exception {
		User author = byUid(p.uid);
		JSONObject o = new JSONObject().put("pid", p.pid).put("id", String.valueOf(p.id))
				.put("pdetails", p.pdetails).put("ptype", p.ptype).put("uid", p.uid)
				.put("unickname", author == null ? "" : author.nick).put("ptime", p.ptime)
				.put("praisecount", p.praisecount).put("stepcount", p.stepcount)
				.put("upic", author == null ? "" : url(author.head, base)).put("purl", url(p.purl, base))
				.put("pic", url(p.pic, base)).put("ptid", p.ptid);
		if (p.pic.equals("")) {
			return o.put("picmd5", "").put("pictype", "").put("picwidth", 0).put("picheight", 0);
		}
		JSONObject facts = pictures.get(p.pic);
		if (facts == null) {
			File file = file(p.pic);
			BufferedImage image = ImageIO.read(file);
			facts = new JSONObject().put("picmd5", md5(Files.readAllBytes(file.toPath())))
					.put("pictype", p.pic.substring(p.pic.lastIndexOf('.') + 1).toLowerCase())
					.put("picwidth", image.getWidth()).put("picheight", image.getHeight());
			pictures.put(p.pic, facts);
		}
		for (String key : new String[] { "picmd5", "pictype", "picwidth", "picheight" }) {
			o.put(key, facts.get(key));
		}
		return o;
	}

	/** A picture or file by name: an uploaded one, else one of the seed's. */
	private File file(String name) {
		return new File(uploadDir, name).isFile() ? new File(uploadDir, name) : new File(filesDir, name);
	}

	private static String md5(byte[] bytes) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Task 5, by the app's own rules (PostInfoManager.getPostInfo): ptype 2 means 0 and 1, ptype 1
	 * means 1, 2, 3 and 5, another ptype itself; ptid when given; with a pid, action 1 asks for
	 * posts older than that post and any other action for newer ones, those right after it;
	 * newest first, getcount at most. Only passed posts show. 205 when nothing is left.
	 */
	private JSONObject listPosts(JSONObject t, JSONObject r, String base) throws Exception {
		int ptype = t.getInt("ptype");
		String ptid = t.optString("ptid", "");
		String pid = t.optString("pid", "");
		int action = t.optInt("action", 0);
		int getcount = t.optInt("getcount", 15);
		Post anchor = pid.equals("") ? null : byPid(pid);
		List<Post> found = new ArrayList<Post>();
		for (Post p : posts) {
			boolean typeMatches = ptype == 2 ? p.ptype == 0 || p.ptype == 1
					: ptype == 1 ? p.ptype == 1 || p.ptype == 2 || p.ptype == 3 || p.ptype == 5 : p.ptype == ptype;
			boolean pageMatches = pid.equals("")
					|| anchor != null && (action == 1 ? p.ptime < anchor.ptime : p.ptime > anchor.ptime);
			if (p.status.equals("passed") && typeMatches && (ptid.equals("") || p.ptid.equals(ptid)) && pageMatches) {
				found.add(p);
			}
		}
		if (found.isEmpty()) {
			return refuse(r, 205, "没有更多数据了");
		}
		sortNewestFirst(found);
		JSONArray model = new JSONArray();
		int from = anchor != null && action != 1 ? Math.max(0, found.size() - getcount) : 0;
		for (Post p : found.subList(from, Math.min(from + getcount, found.size()))) {
			model.put(toJson(p, base));
		}
		return r.put("Model", model);
	}

	private static void sortNewestFirst(List<Post> list) {
		Collections.sort(list, new Comparator<Post>() {
			@Override
			public int compare(Post a, Post b) {
				return Long.compare(b.ptime, a.ptime);
			}
		});
	}

	private static String voter(JSONObject t) {
		String uid = t.optString("uid", "");
		return uid.equals("") ? "d:" + t.optString("imei", "") : "u:" + uid;
	}

	/** Task 11: one vote per user (or per device without a login) and post. */
	private JSONObject vote(JSONObject t, JSONObject r, User user) throws JSONException {
		Post p = byPid(t.optString("pid", ""));
		int flag = t.optInt("flag", 0);
		String key = voter(t) + " " + t.optString("pid", "");
		if (p == null || !p.status.equals("passed")) {
			return refuse(r, 201, "该帖子不存在或已被删除");
		} else if (flag != 2 && flag != 3) {
			return refuse(r, 201, "无效的操作");
		} else if (votes.containsKey(key)) {
			return refuse(r, 201, "您已经投过票了");
		}
		votes.put(key, flag);
		if (flag == 2) {
			p.praisecount++;
		} else {
			p.stepcount++;
		}
		return r;
	}

	/** Task 13: the votes of this user, and those cast from this device, under the asking uid. */
	private JSONObject listVotes(JSONObject t, JSONObject r) throws JSONException {
		String uid = t.optString("uid", "");
		String byUser = "u:" + uid + " ", byDevice = "d:" + t.optString("imei", "") + " ";
		JSONArray model = new JSONArray();
		for (Map.Entry<String, Integer> v : votes.entrySet()) {
			String key = v.getKey();
			if (!uid.equals("") && key.startsWith(byUser) || key.startsWith(byDevice)) {
				model.put(new JSONObject().put("uid", uid).put("pcid", key.substring(key.indexOf(' ') + 1))
						.put("flag", v.getValue()));
			}
		}
		return r.put("Model", model);
	}

	private JSONObject putUser(JSONObject r, User u, String base) throws JSONException {
		return r.put("wbupic", url(u.head, base)).put("wbuname", u.nick)
				.put("istencentbind", u.tencentid.equals("") ? 0 : 1).put("issinabind", u.sinaid.equals("") ? 0 : 1)
				.put("tencentid", u.tencentid).put("sinaid", u.sinaid).put("isexamine", u.isexamine)
				.put("alipaynum", u.alipaynum).put("id", u.id).put("umoney", u.money.setScale(2).toPlainString());
	}

	/**
	 * Task 14: signs in with a Weibo account (wbtype "1" Sina, "0" Tencent), creating the user on
	 * the first sign-in; with the uid of a signed-in user, binds the account to that user.
	 */
	private JSONObject bind(JSONObject t, JSONObject r, User current, String base) throws JSONException {
		String wbtype = t.optString("wbtype", "");
		String wbuid = t.optString("wbuid", "");
		boolean sina = wbtype.equals("1");
		if (!sina && !wbtype.equals("0") || wbuid.equals("")) {
			return refuse(r, 201, "不支持的微博账号");
		}
		User owner = null;
		for (User u : users) {
			if ((sina ? u.sinaid : u.tencentid).equals(wbuid)) {
				owner = u;
			}
		}
		User user = owner;
		if (!t.optString("uid", "").equals("")) {
			user = current;
			if (user == null) {
				return refuse(r, 201, "用户不存在");
			} else if (owner != null && owner != user) {
				return refuse(r, 201, "该微博账号已经绑定了其他用户");
			} else if (!(sina ? user.sinaid : user.tencentid).equals("") && owner == null) {
				return refuse(r, 201, "您已经绑定了另一个" + (sina ? "新浪" : "腾讯") + "微博账号");
			}
		} else if (user == null) {
			user = new User();
			user.uid = UUID.randomUUID().toString();
			user.id = nextUserId++;
			user.nick = t.optString("wbuname", wbuid);
			user.head = t.optString("wbupic", "").equals("") ? "avatar0.png" : t.optString("wbupic");
			user.sinaid = "";
			user.tencentid = "";
			user.alipaynum = "";
			user.packageState = "";
			user.referrer = "";
			user.money = BigDecimal.ZERO;
			users.add(user);
		}
		if (sina) {
			user.sinaid = wbuid;
		} else {
			user.tencentid = wbuid;
		}
		return putUser(r.put("uid", user.uid).put("wbtype", Integer.parseInt(wbtype)).put("wbuid", wbuid), user, base);
	}

	/** Task 15: stores the post, with the picture whose bytes came as "filedata", for review. */
	private JSONObject publish(JSONObject t, JSONObject r, User user, String base) throws Exception {
		String details = t.optString("pdetails", "");
		String filedata = t.optString("filedata", "");
		if (user == null) {
			return refuse(r, 201, "请先登录");
		} else if (details.equals("") && filedata.equals("")) {
			return refuse(r, 201, "发表的内容不能为空");
		}
		Post p = new Post();
		p.pid = UUID.randomUUID().toString();
		p.id = nextPostId++;
		p.uid = user.uid;
		p.ptid = t.optString("ptid", "");
		p.pdetails = details;
		p.pic = "";
		p.purl = "";
		p.ptime = System.currentTimeMillis();
		p.status = "pending";
		p.ptype = 0;
		if (!filedata.equals("")) {
			byte[] bytes = Base64.getDecoder().decode(filedata);
			String filename = t.optString("filename", "");
			p.pic = md5(bytes) + (filename.contains(".") ? filename.substring(filename.lastIndexOf('.')) : ".jpg");
			Files.write(new File(uploadDir, p.pic).toPath(), bytes);
			if (ImageIO.read(new File(uploadDir, p.pic)) == null) {
				return refuse(r, 201, "图片格式不支持");
			}
			p.ptype = 1;
		}
		posts.add(p);
		return r.put("Model", new JSONArray().put(toJson(p, base)));
	}

	/** Task 16: the posts waiting for review, oldest first; examiners only. */
	private JSONObject pending(JSONObject r, User user, String base) throws Exception {
		if (user == null || user.isexamine != 1) {
			return refuse(r, 201, "您没有审核权限");
		}
		JSONArray model = new JSONArray();
		for (Post p : posts) {
			if (p.status.equals("pending")) {
				model.put(toJson(p, base));
			}
		}
		return r.put("Model", model);
	}

	/** Task 17: passes (pass 1) or rejects a waiting post; a passed post shows as of now. */
	private JSONObject review(JSONObject t, JSONObject r, User user) throws JSONException {
		Post p = byPid(t.optString("pid", ""));
		if (user == null || user.isexamine != 1) {
			return refuse(r, 201, "您没有审核权限");
		} else if (p == null || !p.status.equals("pending")) {
			return refuse(r, 201, "该帖子已经审核过了");
		}
		if (t.optInt("pass", 0) == 1) {
			p.status = "passed";
			p.ptime = System.currentTimeMillis();
		} else {
			p.status = "rejected";
		}
		return r;
	}

	private List<User> recommended(User user) {
		List<User> list = new ArrayList<User>();
		for (User u : users) {
			if (u.referrer.equals(user.uid)) {
				list.add(u);
			}
		}
		return list;
	}

	/** Task 26: a page (pageno from 1) of the users this one recommended; obj "1" while more follow. */
	private JSONObject recommendPage(JSONObject t, JSONObject r, User user, String base) throws JSONException {
		if (user == null) {
			return refuse(r, 201, "请先登录");
		}
		List<User> list = recommended(user);
		int from = Math.max(0, (t.optInt("pageno", 1) - 1) * PAGE_OF_RECOMMENDED);
		int to = Math.min(list.size(), from + PAGE_OF_RECOMMENDED);
		JSONArray model = new JSONArray();
		for (int i = from; i < to; i++) {
			model.put(new JSONObject().put("head", url(list.get(i).head, base)).put("nick", list.get(i).nick));
		}
		return r.put("Model", model).put("obj", to < list.size() ? "1" : "0");
	}

	/** Task 27: binds an Alipay account that no other user has. */
	private JSONObject bindAlipay(JSONObject t, JSONObject r, User user) throws JSONException {
		String account = t.optString("alipaynum", "").trim();
		if (user == null) {
			return refuse(r, 201, "请先登录");
		} else if (account.equals("")) {
			return refuse(r, 201, "支付宝账号不能为空");
		}
		for (User u : users) {
			if (u != user && u.alipaynum.equals(account)) {
				return refuse(r, 201, "该支付宝账号已经被其他用户绑定");
			}
		}
		user.alipaynum = account;
		return r;
	}

	/** Task 28: withdraws 10, 20 or 30 to the bound Alipay account, within the balance. */
	private JSONObject withdraw(JSONObject t, JSONObject r, User user) throws JSONException {
		int amount = t.optInt("omoney", 0);
		if (user == null) {
			return refuse(r, 202, "请先登录");
		} else if (user.alipaynum.equals("")) {
			return refuse(r, 202, "请先绑定支付宝账号");
		} else if (amount != 10 && amount != 20 && amount != 30) {
			return refuse(r, 202, "提现金额只能是10元、20元或30元");
		} else if (user.money.compareTo(new BigDecimal(amount)) < 0) {
			return refuse(r, 202, "您的余额不足" + amount + "元，无法提现");
		}
		user.money = user.money.subtract(new BigDecimal(amount));
		return r;
	}
}
