/*
 * Stores call recordings in an SQLite table, keeps a second table of excluded phone numbers, and
 * builds per-date groups of recordings for display. Recordings are written through insert,
 * insertAll, update, updateImportant and delete; insert and insertAll then send a local broadcast
 * so the main screen refreshes or reloads. getDistinctDates produces the date list that loadGroups
 * expects, and loadGroups refills four group lists held in fields that the getters return.
 * Excluded numbers are cached in a field, and adding or removing one reloads the list held by the
 * helper the application returns. Most methods open a database handle and close it, and the
 * helper, before returning.
 */
package com.obralix.callrecorderpro.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;

import com.obralix.callrecorderpro.CallRecorderApplication;
import com.obralix.callrecorderpro.MainActivity;
import com.obralix.callrecorderpro.model.Recording;
import com.obralix.callrecorderpro.model.RecordingGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CallDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Newest id first. loadGroups relies on rows arriving in the same order as the dates from
	 * getDistinctDates, which also sorts by id descending.
	 */
	String				orderClause			= "ORDER BY id DESC, created_at DESC";

	// For the first version:
	String				createTableSql		= "CREATE TABLE call_table(" + "id INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL," + "name TEXT,"
														+ "phone TEXT," + "importent INTEGER ," + "created_at TEXT," + "link TEXT," + "phonestate INTEGER ,"
														+ "exclude INTEGER ," + "file_name TEXT ," + "file_size INTEGER ," + "call_type INTERGER ,"
														+ "create_time TEXT ," + "time_in_milis INTERGER  )";

	// For the second version (contain avatar and duration):
	String				createTableWithAvatar	= "CREATE TABLE call_table(" + "id INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL,"
														+ "name TEXT," + "phone TEXT," + "importent INTEGER ," + "created_at TEXT,"
														+ "link TEXT," + "phonestate INTEGER ," + "exclude INTEGER ,"
														+ "file_name TEXT ," + "file_size INTEGER ," + "call_type INTERGER ,"
														+ "create_time TEXT ," + "time_in_milis INTERGER ," + "avatar TEXT ,"
														+ "duration TEXT " + ")";

	/**
	 * Passed to SQLiteOpenHelper, so raising it makes existing databases run onUpgrade; onCreate
	 * also switches on it to choose which call_table schema a fresh install gets.
	 */
	public final static int				VERSION_CODE		= 2;
	private static final String			DATABASE_NAME		= "call_recorder";
	private static CallDatabaseHelper	instance			= null;

	Context								context;

	/**
	 * The context is kept for LocalBroadcastManager in insert and insertAll.
	 */
	public CallDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, VERSION_CODE);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// With VERSION_CODE at 2, a fresh install gets the avatar and duration columns directly. A
		// value other than 1 or 2 would create no call_table, though the exclude table would still
		// be created.
		switch (VERSION_CODE)
		{
			case 1:
				createTable(db, createTableSql);
				break;
			case 2:
				createTable(db, createTableWithAvatar);
				break;
		}

		createExcludeTable(db);
	}

	private void createTable(SQLiteDatabase db, String sql)
	{
		db.execSQL(sql);
	}

	private void createExcludeTable(SQLiteDatabase db)
	{
		String createTableSql = "CREATE TABLE table_exclude(" + "exclude_phone_id INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL,"
				+ "exclude_phone_number TEXT" + ")";

		db.execSQL(createTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only upgrades from version 1 are handled. ADD COLUMN appends at the end, so avatar and
		// duration land at positions 13 and 14, the same as in createTableWithAvatar, which
		// loadGroups reads by position. A failing ALTER is only printed and does not stop the
		// upgrade.
		switch (oldVersion)
		{
			case 1:
				try
				{
					db.execSQL("ALTER TABLE call_table ADD COLUMN avatar TEXT DEFAULT null");
					db.execSQL("ALTER TABLE call_table ADD COLUMN duration TEXT DEFAULT null");
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
				break;
		}
	}

	public Recording insert(Recording r)
	{
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();

		// Some column names do not match the fields they hold: the favourite mark goes in
		// "importent" and the source type in "exclude". loadGroups reads them back by position.
		values.put("name", r.getName());
		values.put("phone", r.getNumber());
		values.put("importent", r.getImportant());
		values.put("created_at", r.getDate());
		values.put("link", r.getPath());
		values.put("phonestate", r.getStatus());
		values.put("exclude", r.getSourceType());
		values.put("file_name", r.getFileName());
		values.put("file_size", r.getFileSize());
		values.put("call_type", r.getCallType());
		values.put("create_time", r.getTime());
		values.put("time_in_milis", r.getTimestamp());
		values.put("avatar", r.getPhoto());
		values.put("duration", r.getDuration());

		// SQLiteDatabase.insert returns the new row id, or -1 on error, so a failed insert leaves
		// the recording with id -1.
		long id = db.insert("call_table", null, values);
		r.setId(id);

		db.close();

		// The broadcast is sent even when the insert failed.
		Intent intentUpdateView = new Intent(MainActivity.updateViewEvent);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intentUpdateView);

		return r;
	}

	public void insertAll(ArrayList<Recording> recordings)
	{
		try
		{
			SQLiteDatabase db = getWritableDatabase();

			// Walks the list backwards, so the first element is inserted last and gets the highest
			// id; under ORDER BY id DESC it is then listed first. Each insert is separate, so if
			// an exception stops the loop, the rows already written stay.
			for (int i = recordings.size() - 1; i >= 0; i--)
			{
				Recording r = recordings.get(i);
				ContentValues values = new ContentValues();

				values.put("name", r.getName());
				values.put("phone", r.getNumber());
				values.put("importent", r.getImportant());
				values.put("created_at", r.getDate());
				values.put("link", r.getPath());
				values.put("phonestate", r.getStatus());
				values.put("exclude", r.getSourceType());
				values.put("file_name", r.getFileName());
				values.put("file_size", r.getFileSize());
				values.put("call_type", r.getCallType());
				values.put("create_time", r.getTime());
				values.put("time_in_milis", r.getTimestamp());
				values.put("avatar", r.getPhoto());
				values.put("duration", r.getDuration());

				db.insert("call_table", null, values);
			}

			if (db.isOpen())
			{
				db.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Sent whether or not the inserts succeeded, because the catch above does not return.
		Intent intentReloadData = new Intent(MainActivity.reloadDataEvent);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intentReloadData);

	}

	public boolean update(Recording r)
	{
		SQLiteDatabase db = getWritableDatabase();

		// An empty date is replaced with today's date as two-digit day, two-digit month and
		// four-digit year separated by spaces, and it is stored on the recording itself.
		if (r.getDate().equals(""))
		{
			SimpleDateFormat fmtOut = new SimpleDateFormat("dd MM yyyy", Locale.US);
			r.setDate(fmtOut.format(new Date()));
		}

		try
		{
			// phone and exclude (the source type) are not written, so those columns keep their
			// stored values.
			ContentValues values = new ContentValues();

			values.put("name", r.getName());
			values.put("created_at", r.getDate());
			values.put("link", r.getPath());
			values.put("importent", r.getImportant());
			values.put("phonestate", r.getStatus());
			values.put("file_name", r.getFileName());
			values.put("file_size", r.getFileSize());
			values.put("call_type", r.getCallType());
			values.put("create_time", r.getTime());
			values.put("time_in_milis", r.getTimestamp());
			values.put("avatar", r.getPhoto());
			values.put("duration", r.getDuration());

			// No matching id leaves rowCount at 0, and the method then returns false.
			int rowCount = db.update("call_table", values, "id = ?", new String[] { Long.toString(r.getId()) });

			// Returning here still runs the finally block, which closes the helper and the handle.
			if (rowCount != 0)
			{
				return true;
			}

			try
			{
				close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			this.close();
			if (db.isOpen())
			{
				db.close();
			}
		}

		return false;
	}

	public boolean updateImportant(Recording r)
	{
		SQLiteDatabase db = getWritableDatabase();

		try
		{
			ContentValues values = new ContentValues();
			// Only the favourite mark is written; every other column is left as it is.
			values.put("importent", r.getImportant());

			int rowCount = db.update("call_table", values, "id = ?", new String[] { Long.toString(r.getId()) });

			if (rowCount != 0)
			{
				return true;
			}

			try
			{
				this.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			this.close();

			if (db.isOpen())
			{
				db.close();
			}
		}

		return false;
	}

	public int delete(Recording r)
	{
		SQLiteDatabase db = getWritableDatabase();
		int rowCount = 0;

		try
		{
			// rowCount stays 0 when no row has this id or when the delete throws, so callers
			// cannot tell those two cases apart.
			rowCount = db.delete("call_table", "id = ?", new String[] { Long.toString(r.getId()) });
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.close();
			if (db.isOpen())
			{
				db.close();
			}
		}

		return rowCount;
	}

	/**
	 * Filled only by loadGroups, which replaces them with new lists. A list obtained from a getter
	 * before a reload therefore keeps the old contents.
	 */
	private ArrayList<RecordingGroup> nameGroups = new ArrayList<RecordingGroup>();
	private ArrayList<RecordingGroup> incomingGroups = new ArrayList<RecordingGroup>();
	private ArrayList<RecordingGroup> outgoingGroups = new ArrayList<RecordingGroup>();
	private ArrayList<RecordingGroup> importantGroups = new ArrayList<RecordingGroup>();
	private ArrayList<String> excludedPhones = new ArrayList<String>();

	public ArrayList<RecordingGroup> getNameGroups()
	{
		return nameGroups;
	}

	public ArrayList<RecordingGroup> getIncomingGroups()
	{
		return incomingGroups;
	}

	public ArrayList<RecordingGroup> getOutgoingGroups()
	{
		return outgoingGroups;
	}

	public ArrayList<RecordingGroup> getImportantGroups()
	{
		return importantGroups;
	}

	public ArrayList<String> getDistinctDates()
	{
		ArrayList<String> distinctDates = new ArrayList<>();

		// Null dates are left out, and loadGroups also skips rows whose date is missing from the
		// array.
		String request = "SELECT DISTINCT " + "created_at FROM call_table WHERE " + "created_at IS NOT NULL " + "ORDER BY id DESC";

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(request, null);

		try
		{
			while (cursor.moveToNext())
			{
				distinctDates.add(cursor.getString(0));
			}
			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.close();

			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}

			if (db.isOpen())
			{
				db.close();
			}
		}

		return distinctDates;
	}

	/**
	 * Takes the dates from getDistinctDates as an array. The index of each date in that array is
	 * also the index of its group in nameGroups.
	 */
	public void loadGroups(String[] distinctDates)
	{
		// rows come in date order, so the date search resumes at the last matched date
		int startIndex = 0;
		// Every call starts from empty lists, so groups never build up across reloads.
		nameGroups = new ArrayList<RecordingGroup>();
		incomingGroups = new ArrayList<RecordingGroup>();
		outgoingGroups = new ArrayList<RecordingGroup>();
		importantGroups = new ArrayList<RecordingGroup>();

		String request = "SELECT * " + " FROM call_table " + orderClause;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(request, null);
		try
		{
			while (cursor.moveToNext())
			{
				Recording r = new Recording();

				r.setId(cursor.getInt(0));
				r.setName(cursor.getString(1));
				r.setNumber(cursor.getString(2));
				r.setImportant(cursor.getInt(3));
				String date = cursor.getString(4);
				r.setDate(date);
				r.setPath(cursor.getString(5));
				r.setStatus(cursor.getInt(6));
				r.setSourceType(cursor.getInt(7));
				r.setFileName(cursor.getString(8));
				r.setFileSize(cursor.getInt(9));
				r.setCallType(cursor.getInt(10));
				r.setTime(cursor.getString(11));
				r.setTimestamp(cursor.getLong(12));
				r.setPhoto(cursor.getString(13));
				r.setDuration(cursor.getString(14));

				// The search starts at the last matched index, so a row whose date appears only
				// earlier in the array, or not at all, is added to no group.
				for (int i = startIndex; i < distinctDates.length; i++)
				{
					if (distinctDates[i].equals(date))
					{
						// A new group is made when the list size equals the date's index. Example
						// with dates [A, B] and rows A, A, B: the first row finds i=0 and size 0,
						// so it makes group 0; the second finds i=0 and size 1, so it adds to
						// group 0; the third finds i=1 and size 1, so it makes group 1. This only
						// works if every earlier date already has a group, which holds when the
						// rows follow the order of the array.
						if (nameGroups.size() == i)
						{
							RecordingGroup rGroup = new RecordingGroup();
							rGroup.setName(date);
							rGroup.getRecordings().add(
									r);
							nameGroups.add(rGroup);
						}
						else
						{
							nameGroups.get(i).setName(date);
							nameGroups.get(i).getRecordings().add(
									r);
						}

						// Column 10 is call_type. A value of 0 sends the row to
						// incomingGroups; any other value sends it to outgoingGroups.
						if (cursor.getInt(10) == 0)
						{
							// These lists only compare against their last group, so a new group
							// starts whenever the date changes. Dates with no incoming rows simply
							// get no group, and list indexes here do not match the date indexes.
							if (incomingGroups.size() == 0
									|| !incomingGroups.get(incomingGroups.size() - 1).getName().equals(date))
							{
								RecordingGroup rGroup = new RecordingGroup();

								rGroup.setName(date);
								rGroup.getRecordings().add(
										r);

								incomingGroups.add(rGroup);
							}
							else
							{
								incomingGroups.get(incomingGroups.size() - 1).setName(date);
								incomingGroups.get(incomingGroups.size() - 1).getRecordings().add(
										r);
							}
						}
						else
						{
							if (outgoingGroups.size() == 0 || !outgoingGroups.get(outgoingGroups.size() - 1).getName().equals(date))
							{
								RecordingGroup rGroup = new RecordingGroup();

								rGroup.setName(date);
								rGroup.getRecordings().add(
										r);

								outgoingGroups.add(rGroup);
							}
							else
							{
								outgoingGroups.get(outgoingGroups.size() - 1).setName(date);
								outgoingGroups.get(outgoingGroups.size() - 1).getRecordings().add(
										r);
							}
						}

						// Column 3 is "importent", the favourite mark; only rows where it
						// equals 1 are added to importantGroups.
						if (cursor.getInt(3) == 1)
						{
							if (importantGroups.size() == 0 || !importantGroups.get(importantGroups.size() - 1).getName().equals(date))
							{
								RecordingGroup rGroup = new RecordingGroup();

								rGroup.setName(date);
								rGroup.getRecordings().add(
										r);

								importantGroups.add(rGroup);
							}
							else
							{
								importantGroups.get(importantGroups.size() - 1).setName(date);
								importantGroups.get(importantGroups.size() - 1).getRecordings()
										.add(r);
							}

						}

						// Saved so the next row's search resumes at this date, since its date is
						// the same or later in the array.
						startIndex = i;
						break;
					}
				}
			}

			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closing the helper also closes the database it opened, and the checks below handle
			// the case where an exception skipped the earlier cursor close.
			this.close();

			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}

			if (db.isOpen())
			{
				db.close();
			}
		}
	}

	public ArrayList<String> loadExcludedPhones()
	{
		ArrayList<String> phones = new ArrayList<>();

		String request = "SELECT * FROM table_exclude";

		try
		{
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(request, null);
			while (cursor.moveToNext())
			{
				// Column 1 is exclude_phone_number; column 0 is its id.
				String phone = cursor.getString(1);
				phones.add(phone);
			}

			// The cached list is refilled in place rather than replaced, so a reference taken from
			// getExcludedPhones sees the new contents. If the query fails, the cache keeps its
			// previous contents.
			excludedPhones.clear();
			excludedPhones.addAll(phones);

			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.close();
		}

		// Returns a separate list, not the cache itself.
		return phones;

	}

	public void addExcludedPhone(String phone)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		// The count uses the same open handle, so a number is stored at most once through this
		// method.
		if (countExcludedPhone(db, phone) == 0)
		{
			values.put("exclude_phone_number", phone);

			db.insert("table_exclude", null, values);
		}

		// Closed before the reload, which opens its own handle through the application's helper.
		db.close();

		CallRecorderApplication app = CallRecorderApplication.getInstance();
		// After a change to the exclude table, the application's helper reloads the excluded
		// phones.
		app.getDatabaseHelper().loadExcludedPhones();
	}

	public void removeExcludedPhone(String phone)
	{
		SQLiteDatabase db = getWritableDatabase();

		String sqlStatement = "DELETE FROM table_exclude WHERE exclude_phone_number=?";

		// Every row holding this number is removed. A null phone becomes the text "null" through
		// String.valueOf.
		db.execSQL(sqlStatement, new Object[] { String.valueOf(phone) });

		CallRecorderApplication app = CallRecorderApplication.getInstance();
		app.getDatabaseHelper().loadExcludedPhones();
	}

	/**
	 * Runs on the handle passed in by the caller and does not close it; the caller owns that
	 * handle. Returns 0 when the cursor has no row.
	 */
	public int countExcludedPhone(SQLiteDatabase db, String phone)
	{
		int res = 0;
		String sql = "SELECT COUNT(*) FROM table_exclude WHERE exclude_phone_number=?";

		Cursor cur = db.rawQuery(sql, new String[] { String.valueOf(phone) });
		if (cur.moveToFirst())
		{
			res = cur.getInt(0);
		}
		cur.close();

		return res;
	}

	/**
	 * Empty until loadExcludedPhones has run on this instance.
	 */
	public ArrayList<String> getExcludedPhones()
	{
		return excludedPhones;
	}
}
