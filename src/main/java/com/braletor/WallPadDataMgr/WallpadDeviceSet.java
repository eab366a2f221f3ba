package com.braletor.WallPadDataMgr;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * The wall pad's device settings database; it holds the danji server type (1: plain socket,
 * 2: the new danji server over SSL).
 */
public class WallpadDeviceSet
{
	private static final String DB_NAME = "WallpadDeviceSet.db";
	private static final String TABLE_NAME = "DeviceSet";
	
	private SQLiteDatabase mDB;
	
	public WallpadDeviceSet(Context context)
	{
		mDB = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		mDB.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (NewDanjiServer INTEGER NOT NULL)");
		// Seeds one row with 1 only when the table is empty, so reopening keeps a stored value and
		// the read below always finds a row.
		if(DatabaseUtils.queryNumEntries(mDB, TABLE_NAME) == 0)
			mDB.execSQL("INSERT INTO " + TABLE_NAME + " (NewDanjiServer) VALUES (?)", new Object[] { 1 });
	}
	
	public int GetNewDanjiServer()
	{
		Cursor cursor = mDB.rawQuery("SELECT NewDanjiServer FROM " + TABLE_NAME, null);
		try{
			cursor.moveToFirst();
			return cursor.getInt(0);
		}
		finally
		{
			cursor.close();
		}
	}
	
	// How a SETCONFIG iMAP command selects the new danji server
	public void SetNewDanjiServer(int type)
	{
		// There is no WHERE clause, so every row is set; the constructor keeps the table at one
		// row.
		mDB.execSQL("UPDATE " + TABLE_NAME + " SET NewDanjiServer = ?", new Object[] { type });
	}
	
	/**
	 * Once the database is closed, later calls on this object fail.
	 */
	public void closeDB()
	{
		mDB.close();
	}
}
