/*
 * One reply to a question, with id, sender, recipient, text and creation time.
 */
package com.solnorio.entity;

/**
 * 问题的回复
 */
public class QuestionReply {

	public String id;
	public String from_user;
	public String to_user;
	public String reply;
	public long created;
}
