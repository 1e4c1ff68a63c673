package mam.reader.ilibrary.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import mam.reader.ilibrary.model.LastRead;

/**
 * The pages last read, kept in a local SQLite database. Every save adds a row, and a book's rows
 * are listed oldest first, so the last one is the latest page.
 */
public class LastReadStore extends SQLiteOpenHelper
{
	private static final String databaseName = "last_read.db";
	private static final int databaseVersion = 1;
	private static final String tableName = "last_read";
	private static final String idColumn = "_id";
	private static final String bookIdColumn = "book_id";
	private static final String pageNoColumn = "page_no";

	public LastReadStore(Context context)
	{
		super(context, databaseName, null, databaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + tableName + " (" + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ bookIdColumn + " INTEGER NOT NULL, " + pageNoColumn + " INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * @return the new row's id, or -1 when the row could not be written
	 */
	public long insertLastRead(LastRead lastRead)
	{
		ContentValues values = new ContentValues();
		values.put(bookIdColumn, lastRead.getBookId());
		values.put(pageNoColumn, lastRead.getPageNo());
		SQLiteDatabase db = getWritableDatabase();
		try
		{
			return db.insert(tableName, null, values);
		} finally
		{
			close();
		}
	}

	public ArrayList<LastRead> getLastReads(long bookId)
	{
		ArrayList<LastRead> lastReads = new ArrayList<LastRead>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(tableName, new String[] { bookIdColumn, pageNoColumn }, bookIdColumn + " = ?",
				new String[] { String.valueOf(bookId) }, null, null, idColumn + " ASC");
		try
		{
			while (cursor.moveToNext())
			{
				LastRead lastRead = new LastRead();
				lastRead.setBookId(cursor.getLong(0));
				lastRead.setPageNo(cursor.getInt(1));
				lastReads.add(lastRead);
			}
		} finally
		{
			cursor.close();
			close();
		}
		return lastReads;
	}
}
