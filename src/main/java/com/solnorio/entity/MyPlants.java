/*
 * Serializable record of a plant the user owns, with its planting start, record count and isWater
 * value.
 */
package com.solnorio.entity;

import java.io.Serializable;

/**
 * 我的植物
 */
public class MyPlants implements Serializable {

	private static final long serialVersionUID = 1L;

	public String user_goods_id;
	public String goods_id;
	public String name;
	public String summary;
	public String img;
	public String alias;
	public String started;
	public int records;
	public long isWater;

	public MyPlants() {
	}

	/**
	 * Copies only four catalogue fields of a Plants entry; user_goods_id, alias, started, records
	 * and isWater keep their default values.
	 */
	public MyPlants(Plants p) {
		this.goods_id = p.goods_id;
		this.name = p.name;
		this.summary = p.summary;
		this.img = p.img;
	}
}
