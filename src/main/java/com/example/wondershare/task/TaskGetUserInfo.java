/*
 * Parses a user-info response into an Analytic_Query holding c, msg and, only when c is 200, a
 * UserInfoModel filled from top-level keys. Any other status leaves obj null, and a missing key
 * throws JSONException out of analytic.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import org.json.JSONObject;

public class TaskGetUserInfo extends AbstractAnalyticTask {

	@Override
	public BasicAnalytic analytic(String result, String str, int type)
			throws Exception {
		Analytic_Query query = new Analytic_Query();
		JSONObject jsonObject = new JSONObject(result);
		int c = jsonObject.getInt("c");
		String msg = jsonObject.getString("msg");
		UserInfoModel userInfo = null;
		// Every key is read from the root object itself, not from a nested Model object.
		if (c == 200) {
			userInfo = new UserInfoModel();
			userInfo.setHead(jsonObject.getString("wbupic"));
			userInfo.setNick(jsonObject.getString("wbuname"));
			userInfo.setIstencentbind(jsonObject.getInt("istencentbind"));
			userInfo.setIssinabind(jsonObject.getInt("issinabind"));
			userInfo.setTencentid(jsonObject.getString("tencentid"));
			userInfo.setSinaid(jsonObject.getString("sinaid"));
			userInfo.setIsexamine(jsonObject.getInt("isexamine"));
			userInfo.setAlipaynum(jsonObject.getString("alipaynum"));
			userInfo.setId(jsonObject.getInt("id"));
			userInfo.setUmoney(jsonObject.getString("umoney"));
		}
		// For a status other than 200, obj is still set, but to null, so callers must check c
		// before they use it.
		query.setC(c);
		query.setMsg(msg);
		query.setObj(userInfo);
		return query;
	}
}
