/*
 * One message with its text, type, read flag, link and creation time.
 */
package com.solnorio.entity;

/**
 * 消息
 */
public class MyMesg {

	public String message_id;
	public String message;
	public int type;
	public int is_read;
	public String url;
	public long created;
}
