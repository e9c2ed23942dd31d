/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served: the name under which ShareSDK
 * hands out this platform.
 */
package cn.sharesdk.wechat.moments;

public class WechatMoments {
	public static final String NAME = "WechatMoments";
}
