// Stand-in for the Weibo SDK's WeiboMessage: a share with a single content.
package com.sina.weibo.sdk.api;

public class WeiboMessage {

	public BaseMediaObject mediaObject;
}
