/*
 * Fills a VersionModel from the top-level ver, minVer, url and vcontent fields of a successful
 * version reply and stores it as the query's obj.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.VersionModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import org.json.JSONObject;

/**
 * Parses the version reply (task 1). The VersionModel is built only when "c" is 200.
 */
public class TaskGetVersion extends TaskMentionOrder {

	@Override
	public BasicAnalytic analytic(String result, String str, int type)
			throws Exception {
		Analytic_Query query = (Analytic_Query) super.analytic(result, str, type);
		if (query.getC() == 200) {
			JSONObject jsonObject = new JSONObject(result);
			VersionModel version = new VersionModel();
			version.setVer(jsonObject.getString("ver"));
			version.setMinVer(jsonObject.getString("minVer"));
			version.setUrl(jsonObject.getString("url"));
			version.setVcontent(jsonObject.getString("vcontent"));
			// On any code but 200, obj is not touched here, so callers must check getC() before
			// casting obj to VersionModel.
			query.setObj(version);
		}
		return query;
	}
}
