/*
 * Turns a task string into one HTTP POST and a list of results. sendTasks runs send on a new
 * thread or on the caller's, then posts each result to the listener through a main-looper handler.
 * send parses the tasks, inlines any file, posts the batch, and pairs replies with tasks by index,
 * choosing each parser with parserFor. failed builds the code-500 results.
 */
package com.example.wondershare.operation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.example.wondershare.task.AbstractAnalyticTask;
import com.example.wondershare.task.TaskGetCollectFlag;
import com.example.wondershare.task.TaskGetObj;
import com.example.wondershare.task.TaskGetPostList;
import com.example.wondershare.task.TaskGetRecommendList;
import com.example.wondershare.task.TaskGetUserInfo;
import com.example.wondershare.task.TaskGetVersion;
import com.example.wondershare.task.TaskMentionOrder;
import com.example.wondershare.task.TaskWeiBoLoginBind;
import com.example.wondershare.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a batch of tasks, json={"data":[{"ino":N,...},...]}, to the content server named by the
 * manifest meta-data SERVER_URL. The server answers {"data":[reply,...]} in the same order; each
 * reply goes to the parser of its task number and then, on the main thread, to the listener, once
 * per task. A failed request reaches the listener as code 500 for every task of the batch. A task
 * with a "file" path carries that file's bytes to the server as "filedata".
 */
public class TaskCore {
	private static TaskCore self;
	private final Context context;
	/**
	 * Bound to the main looper at construction, so results reach listeners on the main thread
	 * whichever thread sent them.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private TaskCore(Context context) {
		// Holds the application context, so the shared instance keeps no activity alive.
		this.context = context.getApplicationContext();
	}

	public static TaskCore getInstance(Context context) {
		if (self == null) {
			self = new TaskCore(context);
		}
		return self;
	}

	public void sendTasks(final TaskListener listener, final String params,
			SharedPreferences sp, String version, boolean async) {
		Runnable request = new Runnable() {
			@Override
			public void run() {
				// Results are posted in batch order, and the main looper runs them in that order.
				for (final BasicAnalytic result : send(params)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onFinish_Task(result);
						}
					});
				}
			}
		};
		if (async) {
			new Thread(request).start();
		} else {
			// With async false, the request blocks the calling thread until every result is
			// posted; the listener still runs later from the main looper.
			request.run();
		}
	}

	private List<BasicAnalytic> send(String params) {
		List<BasicAnalytic> results = new ArrayList<BasicAnalytic>();
		JSONArray tasks;
		try {
			// Parses what follows the first '=', so json={"data":[...]} yields {"data":[...]}.
			// With no '=', indexOf gives -1 and the whole string is parsed.
			tasks = new JSONObject(params.substring(params.indexOf('=') + 1)).getJSONArray("data");
		} catch (Exception e) {
			// The task count is unknown here, so a single result with task number 0 is returned.
			results.add(failed(0, e));
			return results;
		}
		JSONArray replies;
		try {
			for (int i = 0; i < tasks.length(); i++) {
				JSONObject task = tasks.getJSONObject(i);
				// The whole file is read into memory and base64-encoded without line breaks. The
				// path key is then dropped, so only the bytes reach the server.
				if (task.has("file")) {
					task.put("filedata", Base64.encodeToString(read(new FileInputStream(task.getString("file"))),
							Base64.NO_WRAP));
					task.remove("file");
				}
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(
					AppUtils.getMetaData(context, "SERVER_URL") + "task").openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			// The body is rebuilt from the parsed tasks, including any filedata, rather than sent
			// as the caller's params string.
			out.write(("json=" + URLEncoder.encode(new JSONObject().put("data", tasks).toString(), "UTF-8"))
					.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// A non-200 status is turned into an exception, so the catch below gives every
				// task a 500 with a message such as HTTP 404.
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			replies = new JSONObject(new String(read(conn.getInputStream()), "UTF-8")).getJSONArray("data");
		} catch (Exception e) {
			for (int i = 0; i < tasks.length(); i++) {
				results.add(failed(tasks.optJSONObject(i).optInt("ino"), e));
			}
			return results;
		}
		for (int i = 0; i < tasks.length(); i++) {
			int ino = tasks.optJSONObject(i).optInt("ino");
			try {
				// Replies are matched to tasks by position, so a missing or unparsable reply fails
				// only its own task.
				BasicAnalytic result = parserFor(ino).analytic(replies.getJSONObject(i).toString(), "", ino);
				result.setTaskNO(ino);
				results.add(result);
			} catch (Exception e) {
				results.add(failed(ino, e));
			}
		}
		return results;
	}

	private static BasicAnalytic failed(int ino, Exception e) {
		Analytic_Query result = new Analytic_Query();
		result.setC(500);
		result.setMsg(String.valueOf(e.getMessage()));
		result.setTaskNO(ino);
		return result;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	/**
	 * 11 is the praise/step vote, 16 the review list and 17 the review decision (see the server).
	 */
	private static AbstractAnalyticTask parserFor(int ino) {
		switch (ino) {
		case 1:
			return new TaskGetVersion();
		case 5:
		case 15:
		case 16:
		case 19:
			return new TaskGetPostList();
		case 10:
			return new TaskGetUserInfo();
		case 13:
			return new TaskGetCollectFlag();
		case 14:
			return new TaskWeiBoLoginBind();
		case 22:
		case 24:
		case 25:
		case 30:
			return new TaskGetObj();
		case 26:
			return new TaskGetRecommendList();
		default:
			return new TaskMentionOrder();
		}
	}
}
