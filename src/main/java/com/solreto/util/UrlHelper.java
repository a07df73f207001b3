/*
 * Thin static wrappers over the deprecated one-argument URLEncoder.encode and URLDecoder.decode,
 * which use the platform default charset.
 */
package com.solreto.util;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlHelper {
	@SuppressWarnings("deprecation")
	public static String encode(String param) {
		return URLEncoder.encode(param);
	}

	@SuppressWarnings("deprecation")
	public static String decode(String param) {
		return URLDecoder.decode(param);
	}
}
