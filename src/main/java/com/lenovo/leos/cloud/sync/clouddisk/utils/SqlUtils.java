/*
 * Prepares strings for SQL text by doubling single quotes, and for LIKE patterns by prefixing
 * quote-doubled special characters with '/'. Any input that StringUtils.isBlank accepts yields
 * null from the escaping methods and false from containsSpecialChar.
 */
package com.lenovo.leos.cloud.sync.clouddisk.utils;

import com.lenovo.leos.cloud.sync.common.util.StringUtils;

public class SqlUtils {

	public static String sqlEscapeString(String str) {
		if (StringUtils.isBlank(str))
			return null;
		if (str.contains("'")) {
			// Doubling a quote keeps it literal inside a quoted SQL string: it's becomes it''s.
			return str.replace("'", "''");
		} else {
			return str;
		}
	}

	public static String sqlEscapeLikeString(String str) {
		if (StringUtils.isBlank(str))
			return null;
		// The check lets strings with no special character be returned as the same instance.
		if (containsSpecialChar(str)) {
			return escape(str);
		} else {
			return str;
		}
	}

	public static String escape(String string) {
		if (StringUtils.isBlank(string))
			return null;
		// The '/' is doubled first so the slashes added by later replaces are not doubled again;
		// for example a_b% becomes a/_b/%.
		return string
				.replace("/", "//")
				.replace("'", "''")
				.replace("[", "/[")
				.replace("]", "/]")
				.replace("%", "/%")
				.replace("&", "/&")
				.replace("_", "/_")
				.replace("(", "/(")
				.replace(")", "/)");
	}

	/**
	 * Checks exactly the nine characters that escape rewrites.
	 */
	public static boolean containsSpecialChar(String str) {
		if (StringUtils.isBlank(str))
			return false;
		if (str.contains("/"))
			return true;
		if (str.contains("'"))
			return true;
		if (str.contains("["))
			return true;
		if (str.contains("]"))
			return true;
		if (str.contains("%"))
			return true;
		if (str.contains("&"))
			return true;
		if (str.contains("_"))
			return true;
		if (str.contains("("))
			return true;
		if (str.contains(")"))
			return true;
		return false;
	}
}
