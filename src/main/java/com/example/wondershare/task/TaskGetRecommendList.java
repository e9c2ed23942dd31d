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
public class TaskGetRecommendList extends AbstractAnalyticTask {

	@Override
	public BasicAnalytic analytic(String result, String str, int type)
			throws Exception {
		Analytic_Query query = new Analytic_Query();
		ArrayList<UserInfoModel> list = new ArrayList<UserInfoModel>();
		JSONObject jsonObject = new JSONObject(result);
		int c = jsonObject.getInt("c");
		String msg = jsonObject.getString("msg");
		String more = "0";
		if (c == 200) {
			JSONArray jsonArray = jsonObject.getJSONArray("Model");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject objectChild = jsonArray.getJSONObject(i);
				UserInfoModel user = new UserInfoModel();
				user.setHead(objectChild.getString("head"));
				user.setNick(objectChild.getString("nick"));
				list.add(user);
			}
			more = jsonObject.getString("obj");
		}
		query.setC(c);
		query.setMsg(msg);
		query.setList(list);
		query.setObj(more);
		return query;
	}
}
