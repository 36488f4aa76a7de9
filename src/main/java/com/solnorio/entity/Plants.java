/*
 * Plant catalogue entry with id, name, summary, image and description; MyPlants copies four of
 * these.
 */
package com.solnorio.entity;

/**
 * 可添加的植物
 */
public class Plants {

	public String goods_id;
	public String name;
	public String summary;
	public String img;
	public String description;
}
