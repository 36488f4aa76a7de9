/*
 * Orders MyAddress objects by the pinyin that PinyinUtils gives for their charter fields, using
 * String.compareTo on those strings.
 */
package com.solnorio.utils;

import com.solnorio.entity.MyAddress;

import java.util.Comparator;

/**
 * 比较两个地址首字的拼音
 */
public class PinyinComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		String str1 = PinyinUtils.getPingYin(((MyAddress)lhs).charter);
		String str2 = PinyinUtils.getPingYin(((MyAddress)rhs).charter);
		return str1.compareTo(str2);
	}
}
