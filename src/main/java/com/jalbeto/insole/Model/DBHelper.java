package com.jalbeto.insole.Model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * History of set temperatures. InsoleObject reads temperature from column 1 and timer from column 2
 * of SELECT *, so the column order matters.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "insole.db";
	private static final int DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS SetHistory(macAddress TEXT, temperature INTEGER, timer INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
