/*
 * Hot-selling product; getOrder exposes the sales count as a boxed sort key.
 */
package com.solnorio.entity;

/**
 * 热销商品
 */
public class HotSale {

	public String name;
	public String summary;
	public int sales;
	public String image;
	public String url;

	public Integer getOrder() {
		return Integer.valueOf(sales);
	}
}
