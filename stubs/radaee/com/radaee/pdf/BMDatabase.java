/*
 * Stand-in for com.radaee.pdf.BMDatabase of the Radaee PDF SDK (not served by any registry).
 * Bookmarks are kept in an SQLite file at the given path, one row per bookmark, grouped by the
 * path of the PDF they belong to. A record set handle stands for one PDF path.
 */
package com.radaee.pdf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

public class BMDatabase
{
	private SQLiteDatabase m_db;
	private final ArrayList<String> m_recs = new ArrayList<String>();

	/**
	 * open the database file, creating it if it does not exist.
	 * @return true or false.
	 */
	public boolean OpenOrCreate( String db_path )
	{
		try
		{
			m_db = SQLiteDatabase.openOrCreateDatabase(db_path, null);
			m_db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks (pdf_path TEXT NOT NULL, name TEXT, pageno INTEGER NOT NULL)");
			return true;
		}
		catch( SQLiteException e )
		{
			m_db = null;
			return false;
		}
	}
	/**
	 * close the database file; record set handles opened before are no longer valid.
	 */
	public void Close()
	{
		if( m_db != null ) m_db.close();
		m_db = null;
		m_recs.clear();
	}
	/**
	 * @return handle of the record set of the given PDF path, or 0 if the database is not open.
	 */
	public long RecOpen( String look_path )
	{
		if( m_db == null || look_path == null ) return 0;
		int index = m_recs.indexOf(look_path);
		if( index < 0 )
		{
			m_recs.add(look_path);
			index = m_recs.size() - 1;
		}
		return index + 1;
	}
	public int RecGetCount( long rec )
	{
		String path = rec_path(rec);
		if( path == null ) return 0;
		Cursor cursor = m_db.rawQuery("SELECT COUNT(*) FROM bookmarks WHERE pdf_path = ?", new String[]{path});
		try
		{
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		}
		finally
		{
			cursor.close();
		}
	}
	/**
	 * @param index 0 based, in page order.
	 */
	public String RecItemGetName( long rec, int index )
	{
		Cursor cursor = rec_item(rec, index);
		if( cursor == null ) return null;
		try
		{
			return cursor.getString(1);
		}
		finally
		{
			cursor.close();
		}
	}
	/**
	 * @param index 0 based, in page order.
	 * @return 0 based page NO., or -1.
	 */
	public int RecItemGetPage( long rec, int index )
	{
		Cursor cursor = rec_item(rec, index);
		if( cursor == null ) return -1;
		try
		{
			return cursor.getInt(2);
		}
		finally
		{
			cursor.close();
		}
	}
	public boolean RecItemRemove( long rec, int index )
	{
		Cursor cursor = rec_item(rec, index);
		if( cursor == null ) return false;
		long rowid;
		try
		{
			rowid = cursor.getLong(0);
		}
		finally
		{
			cursor.close();
		}
		return m_db.delete("bookmarks", "rowid = ?", new String[]{String.valueOf(rowid)}) > 0;
	}
	public boolean RecItemInsert( long rec, String name, int pageno )
	{
		String path = rec_path(rec);
		if( path == null ) return false;
		ContentValues values = new ContentValues();
		values.put("pdf_path", path);
		values.put("name", name);
		values.put("pageno", pageno);
		return m_db.insert("bookmarks", null, values) != -1;
	}
	private String rec_path( long rec )
	{
		if( m_db == null || rec < 1 || rec > m_recs.size() ) return null;
		return m_recs.get((int)rec - 1);
	}
	private Cursor rec_item( long rec, int index )
	{
		String path = rec_path(rec);
		if( path == null || index < 0 ) return null;
		Cursor cursor = m_db.rawQuery("SELECT rowid, name, pageno FROM bookmarks WHERE pdf_path = ? ORDER BY pageno, rowid LIMIT 1 OFFSET ?",
				new String[]{path, String.valueOf(index)});
		if( cursor.moveToFirst() ) return cursor;
		cursor.close();
		return null;
	}
}
