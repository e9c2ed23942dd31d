/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served: the name under which ShareSDK
 * hands out this platform.
 */
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";
}
