/*
 * Coupon with a code string, discount, quota, period value and used flag.
 */
package com.solnorio.entity;

/**
 * 优惠券
 */
public class YouHui {

	public String coupon;
	public String discount;
	public String quota;
	public long period;
	public int is_use;
}
