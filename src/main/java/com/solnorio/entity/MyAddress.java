/*
 * One region entry with its id, name and charter value.
 */
package com.solnorio.entity;

/**
 * 地区
 */
public class MyAddress {

	public String id;
	public String name;
	public String charter;
}
