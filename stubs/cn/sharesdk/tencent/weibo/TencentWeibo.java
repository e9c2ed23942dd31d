/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served: the name under which ShareSDK
 * hands out this platform.
 */
package cn.sharesdk.tencent.weibo;

public class TencentWeibo {
	public static final String NAME = "TencentWeibo";
}
