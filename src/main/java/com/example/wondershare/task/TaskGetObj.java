/*
 * Adds the reply's single "obj" value to the query that the parent parsed. A refused reply gets ""
 * there, so obj is always set after this call, whatever the code.
 */
package com.example.wondershare.task;

import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import org.json.JSONObject;

/**
 * Parses a reply that carries one value under "obj" (tasks 22, 24, 25 and 30), kept as a String;
 * "" unless "c" is 200.
 */
public class TaskGetObj extends TaskMentionOrder {

	@Override
	public BasicAnalytic analytic(String result, String str, int type)
			throws Exception {
		Analytic_Query query = (Analytic_Query) super.analytic(result, str, type);
		query.setObj(query.getC() == 200 ? new JSONObject(result).getString("obj") : "");
		return query;
	}
}
