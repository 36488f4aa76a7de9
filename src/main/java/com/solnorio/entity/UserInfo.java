/*
 * User profile: nickname, face, sex, birthday value, points, the is_fans and is_reminds flags, and
 * an area id.
 */
package com.solnorio.entity;

/**
 * 用户资料，也由Gson生成，字段名即JSON的key
 */
public class UserInfo {

	public String nickname;
	public String face;
	public int sex;
	public long birthday;
	public String points;
	public int is_fans;
	public int is_reminds;
	public String area_id;
}
