/*
 * Turns Chinese characters into pinyin through pinyin4j, one character at a time.
 */
package com.solnorio.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音
 */
public class PinyinUtils {

	/**
	 * 汉字转为小写、不带声调的拼音，其它字符原样保留
	 */
	public static String getPingYin(String src) {
		if (src == null) {
			// Null input gives an empty string instead of an exception.
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so the result stays plain ASCII letters for pinyin.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		char[] chars = src.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			String[] py = null;
			// Only characters in the CJK unified range U+4E00–U+9FA5 are looked up; everything
			// else is copied unchanged.
			if (Character.toString(chars[i]).matches("[\\u4E00-\\u9FA5]")) {
				try {
					py = PinyinHelper.toHanyuPinyinStringArray(chars[i], format);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			}
			if (py != null && py.length > 0) {
				// A character with several readings contributes only its first one.
				sb.append(py[0]);
			} else {
				sb.append(chars[i]);
			}
		}
		return sb.toString();
	}
}
