/*
 * A user's question with author details, an image, its creation time and the list of its replies.
 */
package com.solnorio.entity;

import java.util.List;

/**
 * 用户的提问
 */
public class UserQuestion {

	public String question_id;
	public String user_id;
	public String nickname;
	public String face;
	public String image;
	public String question;
	public long created;
	public List<QuestionReply> reply;
}
