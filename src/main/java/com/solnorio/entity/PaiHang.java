/*
 * Harvest ranking row with plant and owner details, start and end times, and a water count.
 */
package com.solnorio.entity;

/**
 * 收获排行
 */
public class PaiHang {

	public String user_goods_id;
	public String nickname;
	public String face;
	public String name;
	public String alias;
	public String img;
	public long started;
	public long ended;
	public int water;

	/**
	 * Sort key: the water count boxed as an Integer.
	 */
	public Integer getOrder() {
		return Integer.valueOf(water);
	}
}
