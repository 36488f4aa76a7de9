/*
 * One planting record post: author, text, plant name, image list, praise and comment counts held
 * as strings, the viewer's praise flag and its nested comments.
 */
package com.solnorio.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条种植记录
 */
public class PlantRecoders {

	public String user_goods_records_id;
	public String user_id;
	public String nickname;
	public String face;
	public String content;
	public String name;
	public String alias;
	public String started;
	public long created;
	public ArrayList<String> imgs;
	public String praiseCnt;
	public String commentCnt;
	public int is_praise;
	public List<CommentRecoders> comments;
}
