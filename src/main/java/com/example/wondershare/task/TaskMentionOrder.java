/*
 * Parses a response that carries only status: it returns an Analytic_Query with c and msg and
 * ignores any other keys, and it throws JSONException if either key is absent.
 */
package com.example.wondershare.task;

import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import org.json.JSONObject;

public class TaskMentionOrder extends AbstractAnalyticTask {

	@Override
	public BasicAnalytic analytic(String result, String str, int type)
			throws Exception {
		Analytic_Query query = new Analytic_Query();
		JSONObject jsonObject = new JSONObject(result);
		int c = jsonObject.getInt("c");
		String msg = jsonObject.getString("msg");
		query.setC(c);
		query.setMsg(msg);
		return query;
	}
}
