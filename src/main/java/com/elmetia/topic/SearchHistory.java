/*
 * Keeps a short list of search keywords in SearchHistoryStore, with duplicates detected regardless
 * of case. Each public method opens a new store on the shared static field, works through a
 * queryAll cursor, and closes the cursor and the store before it returns. Adding a keyword that
 * already exists does nothing; adding a new one when 10 or more rows exist first deletes the first
 * row that queryAll returns.
 */
package com.elmetia.topic;

import android.content.Context;
import android.database.Cursor;

import com.elmetia.model.SearchHistoryItem;

import java.util.ArrayList;

public class SearchHistory {
	private static SearchHistoryStore database;
	/**
	 * The cap is checked before each insert: at 10 rows one row is removed and the new one is
	 * added, so the count stays at 10.
	 */
	private static int maxRecords = 10; // 搜索最多保留10条的历史记录

	/**
	 * 获取历史记录
	 */
	public static ArrayList<SearchHistoryItem> loadHistory(Context context) {
		database = new SearchHistoryStore(context);
		database.open();

		ArrayList<SearchHistoryItem> historyItems = new ArrayList<SearchHistoryItem>();
		Cursor cursor = database.queryAll();
		if (cursor.getCount() > 0) {
			historyItems = readRecords(historyItems, cursor);
		}
		cursor.close();
		database.close();
		return historyItems;
	}

	/**
	 * 读取记录
	 */
	private static ArrayList<SearchHistoryItem> readRecords(ArrayList<SearchHistoryItem> historyItems, Cursor cursor) {
		cursor.moveToFirst();
		// Rows are read in the order queryAll returns them, taking only the search_info column as
		// the keyword.
		while (!cursor.isAfterLast()) { // 遍历数据库，读取历史记录并添加到集合中
			SearchHistoryItem item = new SearchHistoryItem();
			item.keyword = cursor.getString(cursor.getColumnIndex("search_info"));
			historyItems.add(item);
			cursor.moveToNext();
		}
		return historyItems;
	}

	/**
	 * 添加历史记录
	 */
	public static void addHistory(Context context, SearchHistoryItem item) {
		database = new SearchHistoryStore(context);
		database.open();

		Cursor cursor = database.queryAll();
		cursor.moveToFirst();
		boolean isNew = false;
		while (!cursor.isAfterLast()) { // 判断数据库中是否已经存在即将插入的记录
			// Matching ignores case, so "Cat" and "cat" count as the same keyword; isNew becomes
			// true on a match, and that blocks the insert.
			if (cursor.getString(cursor.getColumnIndex("search_info")).equalsIgnoreCase(item.keyword)) {
				isNew = true;
				break;
			}
			cursor.moveToNext();
		}
		if (!isNew) { // 如果没有相同记录，则判断是否需要截断旧记录
			// getCount comes from the cursor opened before trimming, so a table with 10 rows still
			// reports 10 here.
			if (cursor.getCount() >= maxRecords) {
				trimOldest(database, context);
			}
			database.insert(item); // 插入一条新的记录
		}

		cursor.close();
		database.close();
	}

	/**
	 * 删除旧的记录
	 */
	private static void trimOldest(SearchHistoryStore database, Context context) {
		Cursor cursor = database.queryAll();
		if (cursor.moveToFirst()) {
			// Only the row at the first cursor position is deleted, looked up by its _id column;
			// an empty table deletes nothing.
			database.deleteById(cursor.getInt(cursor.getColumnIndex("_id")));
		}
		cursor.close();
	}

	/**
	 * 清除所有记录
	 */
	public static void clearHistory(Context context) {
		database = new SearchHistoryStore(context);
		database.open();

		database.deleteAll();

		database.close();
	}

}
