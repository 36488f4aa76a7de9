/*
 * Serializable article record; imgs is a list of string-to-string maps, and is_like and likeCnt
 * carry the like flag and the like count.
 */
package com.solnorio.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 文章，也由Gson生成，字段名即JSON的key
 */
public class MyArticle implements Serializable {

	private static final long serialVersionUID = 1L;

	public String content_id;
	public int is_like;
	public String title;
	public String summary;
	public String img;
	public String description;
	public long updated;
	public int likeCnt;
	public List<Map<String, String>> imgs;
}
