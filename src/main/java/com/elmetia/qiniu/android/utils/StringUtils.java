/*
 * Joins string arrays either as comma-separated double-quoted items or with a caller-given
 * delimiter, presizing the builder from the first item's length.
 */
package com.elmetia.qiniu.android.utils;

public final class StringUtils {
	/**
	 * 获取引号连接的字符串。
	 * @param items 字符串列表。
	 * @return 引号连接的字符串。
	 * @method joinQuoted
	 */
	public static String joinQuoted(String[] items) {
		int numItems = items.length;
		// The capacity guesses that every item is as long as the first plus its quotes and comma:
		// two items starting with "ab" give (2+3)*2 = 10.
		int cap = (numItems == 0) ? 0 : (items[0].length()+3)*numItems;
		StringBuilder sb = new StringBuilder(cap);
		for (int i = 0; i < numItems; ++i) {
			if (i>0) { sb.append(','); }
			sb.append('"');
			sb.append(items[i]);
			sb.append('"');
		}
		return sb.toString();
	}
	public static String join(final String[] items,final String delimiter) {
		if (items==null) {return null;}
		final int length=items.length;
		final int mlen_del = (delimiter==null || delimiter.equals("")) ? 0 : delimiter.length();
		// compute capacity:
		final int mlen_frag = (length==0) ? 0 : (items[0]==null) ? 16 : items[0].length();
		final int capacity = (mlen_del + mlen_frag) * length;
		final StringBuilder sb = new StringBuilder(capacity);
		for (int i=0; i<length; i++) {
			// Null items add nothing but still get a delimiter, so {"a", null, "b"} with "-" gives
			// "a--b"; a null array returns null.
			if (i>0) {sb.append(delimiter);}
			if (items[i]!=null) {sb.append(items[i]);}
		}
		return sb.toString();
	}
}
