/*
 * Holds a status code, a message and data as a list of untyped Objects.
 */
package com.solnorio.entity;

import java.util.List;

/**
 * 服务器返回的通用结构，由Gson生成，字段名即JSON的key
 */
public class MyBody {

	public int status;
	public String msg;
	public List<Object> data;
}
