/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served: the name under which ShareSDK
 * hands out this platform.
 */
package cn.sharesdk.system.text;

public class ShortMessage {
	public static final String NAME = "ShortMessage";
}
