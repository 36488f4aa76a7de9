/*
 * Garden friend summary: id, nickname, face, a plant name, a plant count and a remind value.
 */
package com.solnorio.entity;

/**
 * 园友
 */
public class MyFans {

	public String user_id;
	public String nickname;
	public String face;
	public String goods_name;
	public int goodsCnt;
	public int remind;
}
