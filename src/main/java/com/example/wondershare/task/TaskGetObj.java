package com.example.wondershare.task;

import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import org.json.JSONObject;

/**
 * Parses a reply that carries one value under "obj" (tasks 22, 24, 25 and 30), kept as a String.
 */
public class TaskGetObj extends AbstractAnalyticTask {

	@Override
	public BasicAnalytic analytic(String result, String str, int type)
			throws Exception {
		Analytic_Query query = new Analytic_Query();
		JSONObject jsonObject = new JSONObject(result);
		int c = jsonObject.getInt("c");
		String msg = jsonObject.getString("msg");
		query.setC(c);
		query.setMsg(msg);
		query.setObj(c == 200 ? jsonObject.getString("obj") : "");
		return query;
	}
}
