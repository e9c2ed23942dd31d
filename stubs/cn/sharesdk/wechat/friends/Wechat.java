/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served: the name under which ShareSDK
 * hands out this platform.
 */
package cn.sharesdk.wechat.friends;

public class Wechat {
	public static final String NAME = "Wechat";
}
