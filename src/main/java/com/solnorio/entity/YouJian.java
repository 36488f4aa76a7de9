/*
 * Recommended garden friend with plant details and an isFocus flag.
 */
package com.solnorio.entity;

/**
 * 推荐的园友
 */
public class YouJian {

	public String user_id;
	public String nickname;
	public String face;
	public long started;
	public String name;
	public String alias;
	public boolean isFocus;
}
