/*
 * Turns a JSON response into an Analytic_Query that carries the status code c, the message msg and
 * a list of PostInfoModel. Only when c is 200 and Model is not the literal text "[]" is each array
 * element copied field by field into a new model. Posts that fail the content check are left out.
 * A missing required key makes org.json throw JSONException, which analytic passes on to its
 * caller instead of returning a partial result.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskGetPostList extends AbstractAnalyticTask {

	@Override
	public BasicAnalytic analytic(String result, String str, int type)
			throws Exception {

		Analytic_Query query = new Analytic_Query();
		ArrayList<PostInfoModel> list = new ArrayList<PostInfoModel>();
		JSONObject jsonObject = new JSONObject(result);
		int c = jsonObject.getInt("c");
		String msg = jsonObject.getString("msg");

		if (c == 200) {
			String modelStr = jsonObject.getString("Model");
			// Only an empty array written exactly as "[]" skips parsing, and any other value of
			// Model must be a JSON array or getJSONArray throws.
			if (!modelStr.equals("[]")) {
				JSONArray jsonArray = jsonObject.getJSONArray("Model");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject objectChild = jsonArray.getJSONObject(i);

					PostInfoModel postInfoModel = new PostInfoModel();

					postInfoModel.setPid(objectChild.getString("pid"));
					postInfoModel.setId(objectChild.getString("id"));
					postInfoModel.setPdetails(objectChild
							.getString("pdetails"));
					postInfoModel.setPtype(objectChild.getInt("ptype"));
					postInfoModel.setUid(objectChild.getString("uid"));

					// unickname is the only optional field: if it is absent it becomes "", while
					// any other absent key aborts the whole parse.
					String unickname = "";
					try {
						unickname = objectChild.getString("unickname");
					} catch (JSONException e) {
						unickname = "";
					}
					postInfoModel.setUnickname(unickname);

					postInfoModel.setPtime(objectChild.getLong("ptime"));
					postInfoModel.setPraisecount(objectChild
							.getInt("praisecount"));

					postInfoModel
							.setStepcount(objectChild.getInt("stepcount"));
					postInfoModel.setUpic(objectChild.getString("upic"));
					postInfoModel.setPurl(objectChild.getString("purl"));
					postInfoModel.setPic(objectChild.getString("pic"));
					postInfoModel.setPicmd5(objectChild.getString("picmd5"));
					postInfoModel.setPictype(objectChild.getString("pictype"));
					postInfoModel.setPicwidth(objectChild.getInt("picwidth"));
					postInfoModel
							.setPicheight(objectChild.getInt("picheight"));
					postInfoModel.setPtid(objectChild.getString("ptid"));

					// skip picture posts without a picture and text posts without text
					if ((postInfoModel.getPtype() == 1
							&& (postInfoModel.getPic().equals("") || postInfoModel
									.getPic().equals("null")))
							|| (postInfoModel.getPtype() == 0 && postInfoModel
									.getPdetails().equals(""))) {
						// For example, a ptype 1 post whose pic holds the text "null" is dropped,
						// while posts with a ptype other than 0 or 1 are always kept.
						continue;
					} else {
						list.add(postInfoModel);
					}
				}
			}
		}
		// c and msg are set even when c is not 200, so callers still get the server message
		// together with an empty list.
		query.setC(c);
		query.setMsg(msg);
		query.setList(list);
		return query;
	}

}
