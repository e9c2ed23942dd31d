/*
 * Declares the queries and deletes that DbServiceImp performs on the game market's download
 * records.
 */
package com.example.wondershare.gamemarket.db;

import java.util.List;
import java.util.Map;

/**
 * The game market's record of app downloads.
 */
public interface DbService {
	/** The downloads not yet complete, each with id, apk_url, state and packagename. */
	List<Map<String, String>> queryMuitlAppInfosNotCompelete();

	void deleteAppInfosByPackage(Object[] packageNames);

	void deleteDownloadInfo(String url);
}
