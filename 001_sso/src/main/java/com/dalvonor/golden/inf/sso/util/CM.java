/*
 * Static helpers for null-safe string checks, splitting on a literal separator, parsing a Long
 * without exceptions, and formatting the current time.
 */
package com.dalvonor.golden.inf.sso.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 常用字符串、日期工具
 *
 */
public class CM {

	/**
	 * null或空白串
	 */
	public static boolean stringIsEmpty(String str) {
		// Blank means empty after trim, so "   " counts as empty.
		return str == null || str.trim().length() == 0;
	}

	public static boolean stringIsNotEmpty(String str) {
		return !stringIsEmpty(str);
	}

	/**
	 * null转为""
	 */
	public static String stringNoNull(String str) {
		return str == null ? "" : str;
	}

	/**
	 * 按格式(SimpleDateFormat)输出当前时间
	 */
	public static String formatDate(String pattern) {
		// A new SimpleDateFormat per call, so no formatter instance is shared between threads.
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * 按分隔串(非正则)拆分；keepEmpty为true时保留空串，例如"a!@!!@!"拆为"a"、""、""
	 */
	public static String[] splitString(String text, String separator, boolean keepEmpty) {
		if (text == null) {
			// A null text gives null rather than an empty array.
			return null;
		}
		List<String> list = new ArrayList<String>();
		int st = 0;
		int pos;
		while ((pos = text.indexOf(separator, st)) >= 0) {
			addPiece(list, text.substring(st, pos), keepEmpty);
			// Continues the search right after the separator, so separators never overlap: "a,,b"
			// split on "," gives "a", "", "b" with keepEmpty, and "a", "b" without it.
			st = pos + separator.length();
		}
		// The text after the last separator is always offered, which gives a trailing empty piece
		// when the text ends with the separator.
		addPiece(list, text.substring(st), keepEmpty);
		return list.toArray(new String[list.size()]);
	}

	private static void addPiece(List<String> list, String piece, boolean keepEmpty) {
		if (keepEmpty || piece.length() > 0) {
			list.add(piece);
		}
	}

	/**
	 * 转为Long；null、空白或非数字返回null
	 */
	public static Long toLongObj(String str) {
		if (stringIsEmpty(str)) {
			return null;
		}
		try {
			// Trims before parsing, so " 42 " gives 42; "4.2" or a value beyond the long range
			// gives null.
			return Long.valueOf(str.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
