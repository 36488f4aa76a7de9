/*
 * Serializable article category with an id, a display name and an image string.
 */
package com.solnorio.entity;

import java.io.Serializable;

/**
 * 文章分类
 */
public class Categories implements Serializable {

	private static final long serialVersionUID = 1L;

	public String category_id;
	public String name;
	public String img;
}
