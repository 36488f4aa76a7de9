// Stand-in for the Weibo SDK's common type of share contents (text, image), so a message's
// mediaObject field can hold either.
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
}
