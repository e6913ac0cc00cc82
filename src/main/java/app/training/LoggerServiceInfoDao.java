/*
 * Keeps reminder and check timestamps in LoggerServiceInfo, a table held to a single row.
 * LoggerDatabaseHelper uses null-constructed instances only for createTable, onPrepare and
 * dropTable, which take the database as a parameter. getInfo and saveInfo use the database given
 * to the constructor. getInfo maps the first row to a SedentaryState by column position, while
 * saveInfo writes by column name and inserts, updates or replaces so that one row remains.
 */
package app.training;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

class LoggerServiceInfoDao extends TableHelper
{
	private final String tag = LoggerServiceInfoDao.class.getSimpleName();
	
	/**
	 * Used only by the row methods. The schema methods use their own parameter, which is why the
	 * open helper can build instances with null.
	 */
	private SQLiteDatabase database;
	
	LoggerServiceInfoDao(SQLiteDatabase database)
	{
		this.database = database;
	}

	/**
	 * Called after createTable by onCreate and the rebuild steps; the body is empty, so the table
	 * gets no extra indexes.
	 */
	protected void onPrepare(SQLiteDatabase database)
	{
		
	}

	protected void createTable(SQLiteDatabase database)
	{
		// fromCursor reads these columns by position, starting at 1 after _id. The 27 data columns
		// must stay in this order, because inserting one shifts every later read.
		database.execSQL("create table LoggerServiceInfo("
				+ "_id integer primary key autoincrement, "
				+ "RemindSportTimeA integer, "
				+ "RemindSportTimeB integer, "
				+ "RemindGoToBedTimeAuto integer, "
				+ "RemindGoToBedTimeAlarm1 integer, "
				+ "RemindGoToBedTimeAlarm2 integer, "
				+ "RemindGoToBedTimeAlarm3 integer, "
				+ "RemindGoToBedTimeAlarm4 integer, "
				+ "ShowTipMessageTime integer, "
				+ "ShowTipMessageIndex integer, "
				+ "ArchiveSportsCaloriesTime integer, "
				+ "ArchiveSportsStepsTime integer, "
				+ "ArchiveUVAlertTime integer, "
				+ "OneWeekReportTime integer, "
				+ "UnableSyncDevTime integer, "
				+ "NoSleepDataTime integer, "
				+ "SleepQtyFairTotalTime integer, "
				+ "LastSyncTime integer, "
				+ "ReminderSyncTime integer, "
				+ "PalOneWeekReportTime integer, "
				+ "RemindMoveReportTime integer default 0, "
				+ "BgnCheckTime integer default 0, "
				+ "LastCheckTime integer default 0, "
				+ "LastCheckTotalStep integer default -1, "
				+ "RemindWeightRecordTime integer default 0, "
				+ "RemindTrainingTime integer default 0, "
				+ "HealthSportReportTime integer default 0, "
				+ "HealthSleepTotalTime integer default 0);");
	}

	protected void dropTable(SQLiteDatabase database)
	{
		// IF EXISTS lets the rebuild steps run against a database that has no such table yet.
		database.execSQL("DROP TABLE IF EXISTS LoggerServiceInfo");
	}
	
	/**
	 * Reads only the first row; an empty table yields a fresh SedentaryState rather than null.
	 */
	SedentaryState getInfo()
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("LoggerServiceInfo");
		// Returns all columns and rows in table order. With no rows, moveToFirst leaves the cursor
		// with isAfterLast true.
		Cursor cursor = builder.query(database, null, null, null, null, null, null);
		cursor.moveToFirst();
		
		if (cursor.isAfterLast())
		{
			cursor.close();
			return new SedentaryState();
		}
		else
		{
			// With several rows, only the first one is read.
			SedentaryState result = fromCursor(cursor);
			cursor.close();
			return result;
		}
	}
	
	private SedentaryState fromCursor(Cursor cursor)
	{
		SedentaryState info = new SedentaryState();
		// Index 0 is _id, so reading starts at 1.
		int index = 1;
		info.setRemindSportTimeA(cursor.getLong(index++));
		info.setRemindSportTimeB(cursor.getLong(index++));
		info.setRemindGoToBedTimeAuto(cursor.getLong(index++));
		long[] array = new long[4];
		for (int i=0; i<array.length; i++)
			array[i] = cursor.getLong(index++);
		info.setRemindGoToBedTimeAlarms(array);
		info.setShowTipMessageTime(cursor.getLong(index++));
		// tip message flags are stored as a bit mask, one bit per message
		boolean[] tipMessage = new boolean[37];	
		boolean result = false;
		// Example: a stored 5 (binary 101) sets entries 0 and 2; bits from 37 up are ignored.
		long flag = cursor.getLong(index++);
		for (int shift=0; shift<37; shift++)
		{
			result = (flag>>shift&1)==1? true : false;
			// Entries start false, so only set bits need writing.
			if (result)
				tipMessage[shift] = result;
		}
		info.setShowTipMessageIndex(tipMessage);
		info.setArchiveSportsCaloriesTime(cursor.getLong(index++));
		info.setArchiveSportsStepsTime(cursor.getLong(index++));
		info.setArchiveUVAlertTime(cursor.getLong(index++));
		info.setOneWeekReportTime(cursor.getLong(index++));
		info.setUnableSyncDevTime(cursor.getLong(index++));
		info.setNoSleepDataTime(cursor.getLong(index++));
		info.setSleepQtyFairTotalTime(cursor.getLong(index++));
		info.setLastSyncTime(cursor.getLong(index++));
		info.setReminderSyncTime(cursor.getLong(index++));		
		info.setPalOneWeekReportTime(cursor.getLong(index++));			
		info.setRemindMoveReportTime(cursor.getLong(index++));
		info.setBgnCheckTime(cursor.getLong(index++));
		info.setLastCheckTime(cursor.getLong(index++));
		
		info.setLastCheckTotalStep(cursor.getLong(index++));
		info.setRemindWeightRecordTime(cursor.getLong(index++));
		info.setRemindTrainingTime(cursor.getLong(index++));
		info.setHealthSportReportTime(cursor.getLong(index++));
		info.setHealthSleepTotalTime(cursor.getLong(index++));
		return info;
	}
	
	/**
	 * Returns whether exactly one row was deleted; saveInfo ignores the result.
	 */
	private boolean deleteAll()
	{
		int count = database.delete("LoggerServiceInfo", null, null);
		return count==1? true : false;
	}
	
	private long countRows()
	{
		return DatabaseUtils.queryNumEntries(database, "LoggerServiceInfo");
	}
	
	/**
	 * Needs an alarms array of at least 4 entries and a tip array of at least 37, or the reads
	 * below throw. Returns whether the insert or update touched the row.
	 */
	boolean saveInfo(SedentaryState info)
	{
		ContentValues values = new ContentValues();
		values.put("RemindSportTimeA", info.getRemindSportTimeA());
		values.put("RemindSportTimeB", info.getRemindSportTimeB());
		values.put("RemindGoToBedTimeAuto", info.getRemindGoToBedTimeAuto());
		long[] alarms = info.getRemindGoToBedTimeAlarms();
		values.put("RemindGoToBedTimeAlarm1", alarms[0]);
		values.put("RemindGoToBedTimeAlarm2", alarms[1]);
		values.put("RemindGoToBedTimeAlarm3", alarms[2]);
		values.put("RemindGoToBedTimeAlarm4", alarms[3]);
		
		values.put("ShowTipMessageTime", info.getShowTipMessageTime());
		boolean[] array = info.getShowTipMessageIndex();
		long flag = 0;
		// Example: entries 1 and 36 true give 2 + 2^36 = 68719476738. The 1L keeps shifts past 31
		// in 64-bit range.
		for (int i=0; i<37; i++)
		{
			if (array[i])
				flag = flag | (1L<<i);
		}
		values.put("ShowTipMessageIndex", flag);
		values.put("ArchiveSportsCaloriesTime", info.getArchiveSportsCaloriesTime());
		values.put("ArchiveSportsStepsTime", info.getArchiveSportsStepsTime());
		values.put("ArchiveUVAlertTime", info.getArchiveUVAlertTime());
		values.put("OneWeekReportTime", info.getOneWeekReportTime());
		values.put("UnableSyncDevTime", info.getUnableSyncDevTime());
		values.put("NoSleepDataTime", info.getNoSleepDataTime());
		values.put("SleepQtyFairTotalTime", info.getSleepQtyFairTotalTime());
		values.put("LastSyncTime", info.getLastSyncTime());
		values.put("ReminderSyncTime", info.getReminderSyncTime());
		values.put("PalOneWeekReportTime", info.getPalOneWeekReportTime());	
		values.put("RemindMoveReportTime", info.getRemindMoveReportTime());	
		values.put("BgnCheckTime", info.getBgnCheckTime());
		values.put("LastCheckTime", info.getLastCheckTime());		
		values.put("LastCheckTotalStep", info.getLastCheckTotalStep());
		values.put("RemindWeightRecordTime", info.getRemindWeightRecordTime());
		values.put("RemindTrainingTime", info.getRemindTrainingTime());
		values.put("HealthSportReportTime", info.getHealthSportReportTime());
		values.put("HealthSleepTotalTime", info.getHealthSleepTotalTime());
		
		boolean result = false;
		long rowNum = countRows();
		// 如果数据表时空表
		if (rowNum == 0)
		{
			long row = database.insert("LoggerServiceInfo", null, values);
			// insert returns -1 on failure.
			result = row == -1? false : true;
		}
		// 如果数据表只有一行可以进行更新
		else if (rowNum == 1)
		{
			// A null where clause updates every row, which here is exactly one.
			int count = database.update("LoggerServiceInfo", values, null, null);
			result = count==1? true : false;
		}
		// 否则把表置空，再重新插入
		else 
		{
			deleteAll();
			// Example: with 3 rows, all are deleted and one is inserted, leaving a single row.
			long row = database.insert("LoggerServiceInfo", null, values);
			result = row == -1? false : true;
		}
		return result;
	}
}
