/*
 * Stand-in (stubs/) for the maker's shared MD5 utility, which no registry serves. Written from
 * its one caller, TokenService.uuid(); the digest itself is handed on to commons-codec.
 */
package com.dalvonor.seashell.common.util;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Util {

	/**
	 * 文本(UTF-8)的MD5摘要，32位小写十六进制
	 */
	public static String md5Hex(String text) {
		return DigestUtils.md5Hex(text);
	}
}
