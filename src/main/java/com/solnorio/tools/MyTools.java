/*
 * Static helpers shared by the app: MD5 hashing, reading a whole stream, screen metrics and dp
 * conversion, and formatting millisecond times as date strings. Date strings are parsed and
 * printed as "yyyy-MM-dd" in the default time zone. The calculationDays overloads narrow down to
 * the millisecond version, which subtracts local calendar-day numbers from dayNumber.
 */
package com.solnorio.tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 工具类
 * 时间参数都是毫秒，日期字符串都是"yyyy-MM-dd"
 */
public class MyTools {

	/**
	 * MD5加密，返回32位小写十六进制
	 */
	public static String getMD5String(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] b = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < b.length; i++) {
				// Masking with 0xff keeps a negative byte from becoming a negative int, and "%02x"
				// zero-pads it, so each of the 16 digest bytes gives exactly two hex digits.
				sb.append(String.format("%02x", b[i] & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are always present on the platform, so these checked exceptions are
			// rethrown unchecked.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 读取输入流的全部内容
	 */
	public static byte[] readInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads until read returns -1 and copies only len bytes each time, so a short read never
		// appends stale buffer bytes.
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// The stream is closed even when a read throws, so callers hand over ownership of it.
			in.close();
		}
		return out.toByteArray();
	}

	/**
	 * 当前时间（毫秒）
	 */
	public static long getnowtime() {
		return System.currentTimeMillis();
	}

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 屏幕高度（像素）
	 */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * dp转px
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 3 dp at density 1.5
		// gives 4.5 + 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * "yyyy-MM-dd"转为毫秒，格式不对时返回0
	 */
	public static long getStringToDate(String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			return sdf.parse(time).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			// Callers get 0 instead of an exception, so a bad string looks like the epoch.
			return 0;
		}
	}

	/**
	 * 毫秒转为"yyyy-MM-dd"
	 */
	public static String getDateToString(long time) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	/**
	 * 毫秒转为"yyyy年MM月dd日"（优惠券截止日期）
	 */
	public static String getDateToString1(long time) {
		return new SimpleDateFormat("yyyy年MM月dd日").format(new Date(time));
	}

	/**
	 * 毫秒转为"HH:mm"
	 */
	public static String getDateToStringhhmm(long time) {
		return new SimpleDateFormat("HH:mm").format(new Date(time));
	}

	/**
	 * 毫秒转为"MM.dd"
	 */
	public static String getDateToMMdd(long time) {
		return new SimpleDateFormat("MM.dd").format(new Date(time));
	}

	/**
	 * 毫秒转为"MM月dd日"
	 */
	public static String getDateToMMDD(long time) {
		return new SimpleDateFormat("MM月dd日").format(new Date(time));
	}

	/**
	 * 毫秒转为"yyyy-MM-dd 星期X"
	 */
	public static String getDateToWeek(long time) {
		// Locale.CHINA makes EEEE print the Chinese weekday name whatever the device language.
		return new SimpleDateFormat("yyyy-MM-dd EEEE", Locale.CHINA).format(new Date(time));
	}

	/**
	 * 种植第几天：从started那天（"yyyy-MM-dd"）到今天，种下当天为第1天
	 */
	public static int calculationDays(String started) {
		return calculationDays(System.currentTimeMillis(), started);
	}

	/**
	 * 记录是种植第几天：从started那天（"yyyy-MM-dd"）到created（毫秒）那天，种下当天为第1天
	 */
	public static int calculationDays(long created, String started) {
		// An unparsable started string becomes 0 here, so the count runs from the epoch's day.
		return calculationDays(created, getStringToDate(started));
	}

	/**
	 * 记录是第几天：从started（毫秒）那天到created（毫秒）那天，按日历日计算，开始当天为第1天
	 */
	public static int calculationDays(long created, long started) {
		// Working in whole days makes the time of day irrelevant, e.g. started and created on the
		// same local day give 0 + 1 = 1, and the next day gives 2.
		return (int) (dayNumber(created) - dayNumber(started)) + 1;
	}

	/**
	 * 本地时区的日序号，用于两个日期相减
	 */
	private static long dayNumber(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		long offset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		// Shifting UTC millis by the zone and DST offsets before dividing puts the day boundary at
		// local midnight, e.g. with a +8 h offset, 20:00 UTC already falls on the next local day.
		return (time + offset) / (24L * 60 * 60 * 1000);
	}
}
