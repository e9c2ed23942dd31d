/*
 * Builds the user list for one page of recommendations on top of the query that the parent parsed.
 * It also records under obj whether another page can be asked for.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses one page of recommended users (task 26): head and nick per entry of "Model", and under
 * "obj" "1" while more pages follow. Read only when "c" is 200.
 */
public class TaskGetRecommendList extends TaskMentionOrder {

	@Override
	public BasicAnalytic analytic(String result, String str, int type)
			throws Exception {
		Analytic_Query query = (Analytic_Query) super.analytic(result, str, type);
		ArrayList<UserInfoModel> list = new ArrayList<UserInfoModel>();
		// Defaults to "0", so a refused reply reads as the last page and a caller stops paging.
		query.setObj("0");
		if (query.getC() == 200) {
			JSONObject jsonObject = new JSONObject(result);
			JSONArray jsonArray = jsonObject.getJSONArray("Model");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject objectChild = jsonArray.getJSONObject(i);
				UserInfoModel user = new UserInfoModel();
				user.setHead(objectChild.getString("head"));
				user.setNick(objectChild.getString("nick"));
				list.add(user);
			}
			// Read after the entries and only on success; on any other code the list is set empty.
			query.setObj(jsonObject.getString("obj"));
		}
		query.setList(list);
		return query;
	}
}
