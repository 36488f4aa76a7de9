/*
 * One comment on a planting record: sender, recipient, text and creation time.
 */
package com.solnorio.entity;

/**
 * 种植记录的评论
 */
public class CommentRecoders {

	public String comment_id;
	public String from_user;
	public String to_user;
	public String comments;
	public long created;
}
