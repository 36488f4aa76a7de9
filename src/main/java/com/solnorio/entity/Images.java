/*
 * Advertisement image, given as an image address and its title.
 */
package com.solnorio.entity;

/**
 * 广告图片
 */
public class Images {

	public String url;
	public String title;
}
