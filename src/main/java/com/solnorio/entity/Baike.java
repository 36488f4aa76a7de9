/*
 * Serializable plant encyclopedia entry; BaikeDetailActivity reads one from the "baike" Intent
 * extra and shows its fields.
 */
package com.solnorio.entity;

import java.io.Serializable;

/**
 * 植物百科
 */
public class Baike implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String img;
	public String title;
	public String description;
}
