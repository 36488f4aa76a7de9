/*
 * Serializable harvest entry that pairs a user's plant (name, alias, image, start and end times)
 * with the poster's nickname and face, plus experience text and sharing fields.
 */
package com.solnorio.entity;

import java.io.Serializable;

/**
 * 收获
 */
public class GoodsHarvest implements Serializable {

	private static final long serialVersionUID = 1L;

	public String user_goods_id;
	public String user_id;
	public String nickname;
	public String face;
	public String name;
	public String alias;
	public String img;
	public String experience;
	public String share_msg;
	public String is_share;
	public long started;
	public long ended;
}
