/*
 * Special topic entry with a link, a name and an image.
 */
package com.solnorio.entity;

/**
 * 专题
 */
public class Specials {

	public String url;
	public String name;
	public String img;
}
