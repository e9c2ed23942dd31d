/*
 * Turns a task-13 reply into a list of vote flags. The parent parses the common reply fields
 * first. Each "Model" entry then becomes a CollectFlagModel, and the list is attached to that same
 * query object.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.CollectFlagModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the user's votes (task 13): one CollectFlagModel per entry of "Model", read only when
 * "c" is 200.
 */
public class TaskGetCollectFlag extends TaskMentionOrder {

	@Override
	public BasicAnalytic analytic(String result, String str, int type)
			throws Exception {
		Analytic_Query query = (Analytic_Query) super.analytic(result, str, type);
		ArrayList<CollectFlagModel> list = new ArrayList<CollectFlagModel>();
		// Any other code leaves the list empty rather than null, so callers can iterate over it
		// without a check.
		if (query.getC() == 200) {
			JSONArray jsonArray = new JSONObject(result).getJSONArray("Model");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject objectChild = jsonArray.getJSONObject(i);
				CollectFlagModel model = new CollectFlagModel();
				model.setUid(objectChild.getString("uid"));
				model.setPcid(objectChild.getString("pcid"));
				model.setFlag(objectChild.getInt("flag"));
				list.add(model);
			}
		}
		query.setList(list);
		return query;
	}
}
