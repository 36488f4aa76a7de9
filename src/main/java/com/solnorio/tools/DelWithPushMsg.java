/*
 * Turns one push message into per-user flags and counters in SharedPreferences. It reads the user
 * id from "saveInfo", opens the "pushMsg"+uid file, and branches on the message's "type" entry:
 * types 1, 2, 3, 6 and 7 set a boolean, type 5 stores a message count, and type 4 raises a like
 * count. Type 4 also uses a second file, "waters"+uid, that remembers which user_goods_id values
 * were already counted. The map must carry "type", and unknown types write nothing.
 */
package com.solnorio.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 处理推送消息
 */
public class DelWithPushMsg {
	
	public static void delPushMsg(Context ctx, Map<String, String> map){
		
		//读取偏好持久化文件
		SharedPreferences sp = ctx.getSharedPreferences("saveInfo", Context.MODE_PRIVATE);
		// With no saved user, uid is "0", so every such message goes to the shared "pushMsg0"
		// file.
		String uid = sp.getString("userID", "0");
		sp = ctx.getSharedPreferences("pushMsg" + uid, Context.MODE_PRIVATE);

		//分析data
		String type = map.get("type");
		
		//type 1 群陪-点评数消息变化
		//type 2 群陪-收图数消息变化
		//type 3 群陪-彩图数消息变化
		//type 4 查看-新一条被赞消息
		//type 5 交友列表-redpoint新的消息
		//type 6 “我的”列表-redpoint新的消息
		//type 7 充值列表-redpoint新的消息
		
		if(type.equals("1")){
			SharedPreferences.Editor editor = sp.edit();
			//将点评的功能小红点置为显示
			editor.putBoolean("cuitu", true);
			editor.commit();
		}else if(type.equals("2")){
			SharedPreferences.Editor editor = sp.edit();
			//将收图的功能小红点置为显示
			editor.putBoolean("shou", true);
			editor.commit();
		}else if(type.equals("3")){
			SharedPreferences.Editor editor = sp.edit();
			//将彩图的功能小红点置为显示
			editor.putBoolean("cai", true);
			editor.commit();
		}else if(type.equals("4")){
			//得到当前的赞数
			SharedPreferences seenIds = ctx.getSharedPreferences("waters" + uid, Context.MODE_PRIVATE);
			int water = sp.getInt("waters", 0);
			//如果没有存过这个user_goods_id，则赞数+1
			if(seenIds.getLong(map.get("user_goods_id"), 0) == 0){
			SharedPreferences.Editor countEditor = sp.edit();
			countEditor.putInt("waters", water + 1);
			countEditor.commit();
			}
			
			SharedPreferences.Editor editor = seenIds.edit();
			//存user_goods_id
			long sent = Long.parseLong(map.get("sent"));
			// "sent" is stored multiplied by 1000, so a sent of 5 is kept as 5000; any nonzero
			// value marks the id as seen.
			editor.putLong(map.get("user_goods_id"), sent * 1000L);
			editor.commit();
			
		}else if(type.equals("5")){
			SharedPreferences.Editor editor = sp.edit();
			// The count replaces the old value rather than adding to it, and a missing or
			// non-numeric msg_cnt throws NumberFormatException.
			int cnt = Integer.parseInt(map.get("msg_cnt"));
			editor.putInt("msg", cnt);
			editor.commit();
		}else if(type.equals("6")){
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("me_msg", true);
			editor.commit();
		}else if(type.equals("7")){
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("discount", true);
			editor.commit();
		}
	}
}
