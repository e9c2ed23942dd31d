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
public class TaskGetCollectFlag extends AbstractAnalyticTask {

	@Override
	public BasicAnalytic analytic(String result, String str, int type)
			throws Exception {
		Analytic_Query query = new Analytic_Query();
		ArrayList<CollectFlagModel> list = new ArrayList<CollectFlagModel>();
		JSONObject jsonObject = new JSONObject(result);
		int c = jsonObject.getInt("c");
		String msg = jsonObject.getString("msg");
		if (c == 200) {
			JSONArray jsonArray = jsonObject.getJSONArray("Model");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject objectChild = jsonArray.getJSONObject(i);
				CollectFlagModel model = new CollectFlagModel();
				model.setUid(objectChild.getString("uid"));
				model.setPcid(objectChild.getString("pcid"));
				model.setFlag(objectChild.getInt("flag"));
				list.add(model);
			}
		}
		query.setC(c);
		query.setMsg(msg);
		query.setList(list);
		return query;
	}
}
