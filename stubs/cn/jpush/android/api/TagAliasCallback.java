/*
 * Stand-in for the JPush push client (cn.jpush.android.api), which is not served: the answer to
 * JPushInterface.setAliasAndTags. Code 0 means the alias and tags were taken.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
