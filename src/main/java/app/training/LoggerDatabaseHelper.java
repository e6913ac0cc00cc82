/*
 * Builds and migrates the SQLite schema for the logger database. onCreate creates each table and
 * its indexes through per-table helper objects built with a null database, passing the open
 * SQLiteDatabase to each call instead. onUpgrade only knows how to reach version 74 from a fixed
 * list of older versions. Each listed version runs its own ordered chain of the private step
 * methods, and a later starting version mostly runs a shorter tail of the same sequence. An
 * unlisted version pair, or an exception thrown by any step, ends in dropAllTables followed by
 * onCreate, which discards all stored rows.
 */
package app.training;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class LoggerDatabaseHelper extends SQLiteOpenHelper
{
	private static final String TAG = LoggerDatabaseHelper.class.getSimpleName();

	/**
	 * The version passed here is what SQLiteOpenHelper hands to onUpgrade as newVersion. Every
	 * migration chain tests for 74, so any other target version takes the drop-and-recreate path.
	 */
	LoggerDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
		super(context, name, factory, version);
    }

	/**
	 * Adds the combined totals to DiaryInfo and creates eight tables with their indexes, then adds
	 * one LoggerServiceInfo column inside its own try block.
	 */
	private void addCombinedColumnsAndTables(SQLiteDatabase database)
	{
		// ADD COLUMN fills rows that already exist with the DEFAULT value. None of the DiaryInfo
		// statements checks for an existing column, so running a step twice throws a
		// duplicate-column error and, inside onUpgrade, ends in the full rebuild.
		database.execSQL("alter table DiaryInfo add column CombinedSteps integer default -1;");
		database.execSQL("alter table DiaryInfo add column CombinedCalories integer default -1;");
		database.execSQL("alter table DiaryInfo add column CombinedDistance double default -1;");
		database.execSQL("alter table DiaryInfo add column CombinedFlag integer default 16711680;");
		
		(new SportCacheTable(null)).createTable(database);
		(new SportCacheTable(null)).createIndex(database);
		
		(new WorkoutGraphStore(null)).createTable(database);
		(new WorkoutGraphStore(null)).createIndex(database);
		
		(new SportSettingsTable(null)).createTable(database);
		(new SportSettingsTable(null)).createIndex(database);
		
		(new HeartRateStore(null)).createTable(database);
		(new HeartRateStore(null)).createIndexes(database);
		
		(new SportWaypointTable(null)).onCreateTable(database);
		(new SportWaypointTable(null)).onCreateIndex(database);
		
		(new SportWorkoutTable(null)).createTable(database);
		(new SportWorkoutTable(null)).createIndex(database);
		
		(new EventTimeTable(null, "GroupTimeInfo")).createTable(database);
		(new EventTimeTable(null, "GroupTimeInfo")).createIndex(database);
		
		(new MessageTable(null)).createTable(database);
		(new MessageTable(null)).createIndexes(database);
		
		// In the version 1 chain, recreateLoggerServiceInfo has already built LoggerServiceInfo
		// with this column, so the ALTER throws. Catching it here keeps the chain going instead of
		// falling into the full rebuild.
		try
		{
			database.execSQL("alter table LoggerServiceInfo add column PalOneWeekReportTime integer default 0;");
		}
		catch (Exception e)
		{
			// The failure is only printed; the method returns normally and the chain continues
			// with the next step.
			e.printStackTrace();
		}
	}

	/**
	 * Only the version 5 chain calls this step; no other chain adds TypeDescription.
	 */
	private void addWorkoutTypeDescription(SQLiteDatabase database)
	{
		database.execSQL("alter table SportWorkoutInfo add column TypeDescription text;");
	}

	/**
	 * The four ALTERs share one try, so if one fails because its column already exists, the rest
	 * of the block is skipped. The schema in LoggerServiceInfoDao.createTable already lists all
	 * four columns with the same defaults.
	 */
	private void addLoggerServiceCheckColumns(SQLiteDatabase database)
	{
		try
		{
			database.execSQL("alter table LoggerServiceInfo add column RemindMoveReportTime integer default 0;");
			database.execSQL("alter table LoggerServiceInfo add column BgnCheckTime integer default 0;");
			database.execSQL("alter table LoggerServiceInfo add column LastCheckTime integer default 0;");
			database.execSQL("alter table LoggerServiceInfo add column LastCheckTotalStep integer default -1;");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates the weight table and its index; it runs only in the chains starting at version 52 or
	 * earlier.
	 */
	private void createWeightTable(SQLiteDatabase database)
	{
		(new WeightTable(null)).createTable(database);
		(new WeightTable(null)).createIndex(database);
	}

	/**
	 * The CREATE INDEX refers to DateTimeID, so it has to stay after the ALTER that adds that
	 * column.
	 */
	private void addDiaryDateTimeColumns(SQLiteDatabase database)
	{
		database.execSQL("alter table DiaryInfo add column DateTimeID integer default -1;");
		database.execSQL("alter table DiaryInfo add column TimeZone integer default -100000;");
		database.execSQL("alter table DiaryInfo add column CountryCode text;");
		database.execSQL("CREATE INDEX DiaryInfo_INDEX_2 ON DiaryInfo (DateTimeID);");
	}

	/**
	 * Follows the same pattern as the other LoggerServiceInfo steps: a duplicate-column error is
	 * printed and swallowed so the chain keeps going.
	 */
	private void addWeightReminderColumn(SQLiteDatabase database)
	{
		try
		{
			database.execSQL("alter table LoggerServiceInfo add column RemindWeightRecordTime integer default 0;");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Adds four SportWorkoutInfo columns and creates the six training tables. Every chain that
	 * runs this step later runs recreateTrainingTablesAndAddDiaryColumns, which drops and
	 * recreates five of those tables, so those are replaced within the same upgrade.
	 */
	private void addWorkoutLocaleColumnsAndTrainingTables(SQLiteDatabase database)
	{
		database.execSQL("alter table SportWorkoutInfo add column TimeZoneOffset integer default -1;");
		database.execSQL("alter table SportWorkoutInfo add column LocaleString text;");
		database.execSQL("alter table SportWorkoutInfo add column Weather integer default -1;");
		database.execSQL("alter table SportWorkoutInfo add column MinAltitude integer default -9999;");
		
		(new LapTable(null)).createTable(database);
		(new LapTable(null)).createIndex(database);
		
		(new TrainingDatabase(null)).createTable(database);
		(new TrainingDatabase(null)).createIndexes(database);
		
		(new TrainingDayTable(null)).createTable(database);
		(new TrainingDayTable(null)).createIndexes(database);
		
		(new WeekDataTable(null)).createTable(database);
		(new WeekDataTable(null)).createIndex(database);
		
		(new TrainingItemTable(null)).createTable(database);
		(new TrainingItemTable(null)).createIndex(database);
		
		(new TrainingActionTable(null)).createTable(database);
		(new TrainingActionTable(null)).createIndex(database);
	}

	/**
	 * Three more SportWorkoutInfo columns, each defaulting to -1; this step runs in every chain up
	 * to and including the one from 56.
	 */
	private void addWorkoutDistanceColumns(SQLiteDatabase database)
	{
		database.execSQL("alter table SportWorkoutInfo add column UserdefHRM integer default -1;");
		database.execSQL("alter table SportWorkoutInfo add column DeviceDistance double default -1;");
		database.execSQL("alter table SportWorkoutInfo add column DistanceAccuracy integer default -1;");
	}

	/**
	 * Drops the same 24 tables that onCreate builds, which lets onUpgrade rebuild the database
	 * from nothing. A table added to onCreate needs a matching drop here to be rebuilt as well.
	 */
	private void dropAllTables(SQLiteDatabase database)
	{
		(new DiaryInfoTable(null)).dropTable(database);
		(new EventTimeTable(null, "ReportTimeInfo")).dropTable(database);
		(new EventTimeTable(null, "GroupTimeInfo")).dropTable(database);
		(new DeviceInfoTable(null)).onDropTable(database);
		(new ChartInfoStore(null)).dropTable(database);
		(new DevEventTable(null)).dropTable(database);
		(new LoggerServiceInfoDao(null)).dropTable(database);	
		(new EventLoggerTable(null)).dropTable(database);
		(new SportCacheTable(null)).dropTable(database);
		(new WorkoutGraphStore(null)).dropTable(database);
		(new SportSettingsTable(null)).dropTable(database);
		(new HeartRateStore(null)).dropTable(database);
		(new SportWaypointTable(null)).onDropTable(database);
		(new SportWorkoutTable(null)).dropTable(database);
		(new MessageTable(null)).dropTable(database);
		(new WeightTable(null)).dropTable(database);
		(new LapTable(null)).dropTable(database);
		(new TrainingDatabase(null)).dropTable(database);
		(new TrainingDayTable(null)).dropTable(database);
		(new WeekDataTable(null)).dropTable(database);
		(new TrainingItemTable(null)).dropTable(database);
		(new TrainingActionTable(null)).dropTable(database);
		(new HeartRateZoneStore(null)).dropTable(database);
		(new BlobTable(null)).dropTable(database);
	}

	/**
	 * Drops and recreates five training tables plus the heart-rate zone table, discarding their
	 * rows, and adds four DiaryInfo columns. It then rebuilds LoggerServiceInfo, so the single
	 * stored row is lost and getInfo returns a fresh SedentaryState until saveInfo inserts again.
	 */
	private void recreateTrainingTablesAndAddDiaryColumns(SQLiteDatabase database)
	{
		(new TrainingDatabase(null)).dropTable(database);
		(new TrainingDatabase(null)).createTable(database);
		(new TrainingDatabase(null)).createIndexes(database);
		
		(new TrainingDayTable(null)).dropTable(database);
		(new TrainingDayTable(null)).createTable(database);
		(new TrainingDayTable(null)).createIndexes(database);
		
		(new WeekDataTable(null)).dropTable(database);
		(new WeekDataTable(null)).createTable(database);
		(new WeekDataTable(null)).createIndex(database);
		
		(new TrainingItemTable(null)).dropTable(database);
		(new TrainingItemTable(null)).createTable(database);
		(new TrainingItemTable(null)).createIndex(database);
		
		(new TrainingActionTable(null)).dropTable(database);
		(new TrainingActionTable(null)).createTable(database);
		(new TrainingActionTable(null)).createIndex(database);
		
		(new HeartRateZoneStore(null)).dropTable(database);
		(new HeartRateZoneStore(null)).createTable(database);
		(new HeartRateZoneStore(null)).createIndex(database);
		
		// This UserdefHRM goes into DiaryInfo. addWorkoutDistanceColumns adds a column of the same
		// name to SportWorkoutInfo, so the two do not clash.
		database.execSQL("alter table DiaryInfo add column UserdefHRM integer default -1;");
		database.execSQL("alter table DiaryInfo add column DiaryYear integer default -1;");
		database.execSQL("alter table DiaryInfo add column DiaryMonth integer default -1;");
		database.execSQL("alter table DiaryInfo add column DiaryDay integer default -1;");
		
		(new LoggerServiceInfoDao(null)).dropTable(database);
		(new LoggerServiceInfoDao(null)).createTable(database);
		(new LoggerServiceInfoDao(null)).onPrepare(database);
	}

	/**
	 * Used only by the version 1 chain, as its first step. Unlike rebuildLoggerServiceInfo, it
	 * does not call onPrepare.
	 */
	private void recreateLoggerServiceInfo(SQLiteDatabase database)
	{
		(new LoggerServiceInfoDao(null)).dropTable(database);
		(new LoggerServiceInfoDao(null)).createTable(database);
	}

	/**
	 * Chains that run this step never call addBlobUserParamColumn. Chains starting at 68 or later
	 * skip this step and call addBlobUserParamColumn instead.
	 */
	private void createBlobTable(SQLiteDatabase database)
	{
		(new BlobTable(null)).createTable(database);
		(new BlobTable(null)).createIndex(database);
	}

	// no schema changes in this step
	private void upgradeFromVersion2(SQLiteDatabase database)
	{
		
	}

	/**
	 * Adds seven columns across two tables: three Vo2Max columns on SportWorkoutInfo and four RHR
	 * columns on DiaryInfo, all defaulting to -1.
	 */
	private void addVo2MaxAndRestingHeartRateColumns(SQLiteDatabase database)
	{
		database.execSQL("alter table SportWorkoutInfo add column Vo2MaxValue double default -1;");
		database.execSQL("alter table SportWorkoutInfo add column Vo2MaxBegin integer default -1;");
		database.execSQL("alter table SportWorkoutInfo add column Vo2MaxEnd integer default -1;");
		database.execSQL("alter table DiaryInfo add column RHRValue integer default -1;");
		database.execSQL("alter table DiaryInfo add column RHRBegin integer default -1;");
		database.execSQL("alter table DiaryInfo add column RHREnd integer default -1;");
		database.execSQL("alter table DiaryInfo add column RHRType integer default -1;");
	}

	/**
	 * Adds one time column per zone, Zone0Time through Zone6Time, seven in all.
	 */
	private void addHeartRateZoneColumns(SQLiteDatabase database)
	{
		database.execSQL("alter table DiaryInfo add column Zone0Time integer default -1;");
		database.execSQL("alter table DiaryInfo add column Zone1Time integer default -1;");
		database.execSQL("alter table DiaryInfo add column Zone2Time integer default -1;");
		database.execSQL("alter table DiaryInfo add column Zone3Time integer default -1;");
		database.execSQL("alter table DiaryInfo add column Zone4Time integer default -1;");
		database.execSQL("alter table DiaryInfo add column Zone5Time integer default -1;");
		database.execSQL("alter table DiaryInfo add column Zone6Time integer default -1;");
	}

	/**
	 * Creates indexes only, not tables, and only the version 1, 2 and 3 chains call it. The
	 * LoggerServiceInfo entry calls onPrepare, whose body is empty. GroupTimeInfo is not included
	 * because addCombinedColumnsAndTables creates that table together with its index.
	 */
	private void createBaseIndexes(SQLiteDatabase database)
	{
		(new DiaryInfoTable(null)).createIndex(database);
		(new EventTimeTable(null, "ReportTimeInfo")).createIndex(database);
		(new DeviceInfoTable(null)).onCreateIndex(database);
		(new ChartInfoStore(null)).createIndex(database);
		(new DevEventTable(null)).createIndex(database);
		(new LoggerServiceInfoDao(null)).onPrepare(database);
		(new EventLoggerTable(null)).createIndex(database);
	}

	private void addSleepDeepMinHeartRateColumn(SQLiteDatabase database)
	{
		database.execSQL("alter table DiaryInfo add column SleepDeepMinHR integer default -1;");
	}

	private void addBlobUserParamColumn(SQLiteDatabase database)
	{
		database.execSQL("alter table BlobInfo add column _user_param integer default -1;");
	}

	/**
	 * Runs in every chain from versions 1 through 72, so those upgrades drop the stored
	 * LoggerServiceInfo row. Only an upgrade from 73 keeps it.
	 */
	private void rebuildLoggerServiceInfo(SQLiteDatabase database)
	{
		(new LoggerServiceInfoDao(null)).dropTable(database);
		(new LoggerServiceInfoDao(null)).createTable(database);
		(new LoggerServiceInfoDao(null)).onPrepare(database);
	}

	/**
	 * This is the last step of every chain, including the one from 73.
	 */
	private void addFloatHeartRateColumns(SQLiteDatabase database)
	{
		database.execSQL("alter table DiaryInfo add column RHRValueFloat double default -1;");
		database.execSQL("alter table DiaryInfo add column SleepDeepMinHRFloat double default -1;");
	}

	/**
	 * Called by SQLiteOpenHelper for a new database, and by onUpgrade after dropAllTables. Each
	 * table is created before its indexes, since an index needs its table.
	 */
	@Override
    public void onCreate(SQLiteDatabase database)
    {
		(new DiaryInfoTable(null)).createTable(database);
		(new DiaryInfoTable(null)).createIndex(database);
		
		(new EventTimeTable(null, "ReportTimeInfo")).createTable(database);
		(new EventTimeTable(null, "ReportTimeInfo")).createIndex(database);
		
		(new EventTimeTable(null, "GroupTimeInfo")).createTable(database);
		(new EventTimeTable(null, "GroupTimeInfo")).createIndex(database);
		
		(new DeviceInfoTable(null)).onCreateTable(database);
		(new DeviceInfoTable(null)).onCreateIndex(database);
		
		(new ChartInfoStore(null)).createTable(database);
		(new ChartInfoStore(null)).createIndex(database);
		
		(new DevEventTable(null)).createTable(database);
		(new DevEventTable(null)).createIndex(database);
		
		(new LoggerServiceInfoDao(null)).createTable(database);
		(new LoggerServiceInfoDao(null)).onPrepare(database);
		
		(new EventLoggerTable(null)).createTable(database);
		(new EventLoggerTable(null)).createIndex(database);
		
		(new SportCacheTable(null)).createTable(database);
		(new SportCacheTable(null)).createIndex(database);
		
		(new WorkoutGraphStore(null)).createTable(database);
		(new WorkoutGraphStore(null)).createIndex(database);
		
		(new SportSettingsTable(null)).createTable(database);
		(new SportSettingsTable(null)).createIndex(database);
		
		(new HeartRateStore(null)).createTable(database);
		(new HeartRateStore(null)).createIndexes(database);
		
		(new SportWaypointTable(null)).onCreateTable(database);
		(new SportWaypointTable(null)).onCreateIndex(database);
		
		(new SportWorkoutTable(null)).createTable(database);
		(new SportWorkoutTable(null)).createIndex(database);
		
		(new MessageTable(null)).createTable(database);
		(new MessageTable(null)).createIndexes(database);
		
		(new WeightTable(null)).createTable(database);
		(new WeightTable(null)).createIndex(database);
		
		(new LapTable(null)).createTable(database);
		(new LapTable(null)).createIndex(database);
		
		(new TrainingDatabase(null)).createTable(database);
		(new TrainingDatabase(null)).createIndexes(database);
		
		(new TrainingDayTable(null)).createTable(database);
		(new TrainingDayTable(null)).createIndexes(database);
		
		(new WeekDataTable(null)).createTable(database);
		(new WeekDataTable(null)).createIndex(database);
		
		(new TrainingItemTable(null)).createTable(database);
		(new TrainingItemTable(null)).createIndex(database);
		
		(new TrainingActionTable(null)).createTable(database);
		(new TrainingActionTable(null)).createIndex(database);
		
		(new HeartRateZoneStore(null)).createTable(database);
		(new HeartRateZoneStore(null)).createIndex(database);
		
		(new BlobTable(null)).createTable(database);
		(new BlobTable(null)).createIndex(database);
    }

	/**
	 * Example: from 70 to 74, the matching branch runs addSleepDeepMinHeartRateColumn,
	 * addBlobUserParamColumn, rebuildLoggerServiceInfo and addFloatHeartRateColumns, then returns.
	 * From 60, or to any target other than 74, no branch matches and control falls through to the
	 * rebuild.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		// Each branch returns on success. Any exception from a step skips the rest of that chain,
		// is swallowed, and drops to the rebuild below, which replaces whatever the earlier steps
		// changed.
		try
		{
			// Differs from the version 2 chain only by rebuilding LoggerServiceInfo first.
			if (oldVersion == 1 && newVersion == 74)
			{
				recreateLoggerServiceInfo(database);
				upgradeFromVersion2(database);
				createBaseIndexes(database);
				addCombinedColumnsAndTables(database);
				addLoggerServiceCheckColumns(database);
				createWeightTable(database);
				addDiaryDateTimeColumns(database);
				addWeightReminderColumn(database);
				addWorkoutLocaleColumnsAndTrainingTables(database);
				addWorkoutDistanceColumns(database);
				recreateTrainingTablesAndAddDiaryColumns(database);
				createBlobTable(database);
				addVo2MaxAndRestingHeartRateColumns(database);
				addHeartRateZoneColumns(database);
				addSleepDeepMinHeartRateColumn(database);
				rebuildLoggerServiceInfo(database);
				addFloatHeartRateColumns(database);
				return;
			}
			// upgradeFromVersion2 has an empty body, so the first real change in this chain is
			// createBaseIndexes.
			if (oldVersion == 2 && newVersion == 74)
			{
				upgradeFromVersion2(database);
				createBaseIndexes(database);
				addCombinedColumnsAndTables(database);
				addLoggerServiceCheckColumns(database);
				createWeightTable(database);
				addDiaryDateTimeColumns(database);
				addWeightReminderColumn(database);
				addWorkoutLocaleColumnsAndTrainingTables(database);
				addWorkoutDistanceColumns(database);
				recreateTrainingTablesAndAddDiaryColumns(database);
				createBlobTable(database);
				addVo2MaxAndRestingHeartRateColumns(database);
				addHeartRateZoneColumns(database);
				addSleepDeepMinHeartRateColumn(database);
				rebuildLoggerServiceInfo(database);
				addFloatHeartRateColumns(database);
				return;
			}
			// The version 2 chain without its empty first step.
			if (oldVersion == 3 && newVersion == 74)
			{
				createBaseIndexes(database);
				addCombinedColumnsAndTables(database);
				addLoggerServiceCheckColumns(database);
				createWeightTable(database);
				addDiaryDateTimeColumns(database);
				addWeightReminderColumn(database);
				addWorkoutLocaleColumnsAndTrainingTables(database);
				addWorkoutDistanceColumns(database);
				recreateTrainingTablesAndAddDiaryColumns(database);
				createBlobTable(database);
				addVo2MaxAndRestingHeartRateColumns(database);
				addHeartRateZoneColumns(database);
				addSleepDeepMinHeartRateColumn(database);
				rebuildLoggerServiceInfo(database);
				addFloatHeartRateColumns(database);
				return;
			}
			// Starts at addCombinedColumnsAndTables and skips the base indexes.
			if (oldVersion == 4 && newVersion == 74)
			{
				addCombinedColumnsAndTables(database);
				addLoggerServiceCheckColumns(database);
				createWeightTable(database);
				addDiaryDateTimeColumns(database);
				addWeightReminderColumn(database);
				addWorkoutLocaleColumnsAndTrainingTables(database);
				addWorkoutDistanceColumns(database);
				recreateTrainingTablesAndAddDiaryColumns(database);
				createBlobTable(database);
				addVo2MaxAndRestingHeartRateColumns(database);
				addHeartRateZoneColumns(database);
				addSleepDeepMinHeartRateColumn(database);
				rebuildLoggerServiceInfo(database);
				addFloatHeartRateColumns(database);
				return;
			}
			// This is not a plain tail of the version 4 chain: it adds TypeDescription and skips
			// addCombinedColumnsAndTables.
			if (oldVersion == 5 && newVersion == 74)
			{
				addWorkoutTypeDescription(database);
				addLoggerServiceCheckColumns(database);
				createWeightTable(database);
				addDiaryDateTimeColumns(database);
				addWeightReminderColumn(database);
				addWorkoutLocaleColumnsAndTrainingTables(database);
				addWorkoutDistanceColumns(database);
				recreateTrainingTablesAndAddDiaryColumns(database);
				createBlobTable(database);
				addVo2MaxAndRestingHeartRateColumns(database);
				addHeartRateZoneColumns(database);
				addSleepDeepMinHeartRateColumn(database);
				rebuildLoggerServiceInfo(database);
				addFloatHeartRateColumns(database);
				return;
			}
			// Versions between 5 and 51, and between 57 and 67, have no branch and fall through to
			// the rebuild.
			if (oldVersion == 51 && newVersion == 74)
			{
				addLoggerServiceCheckColumns(database);
				createWeightTable(database);
				addDiaryDateTimeColumns(database);
				addWeightReminderColumn(database);
				addWorkoutLocaleColumnsAndTrainingTables(database);
				addWorkoutDistanceColumns(database);
				recreateTrainingTablesAndAddDiaryColumns(database);
				createBlobTable(database);
				addVo2MaxAndRestingHeartRateColumns(database);
				addHeartRateZoneColumns(database);
				addSleepDeepMinHeartRateColumn(database);
				rebuildLoggerServiceInfo(database);
				addFloatHeartRateColumns(database);
				return;
			}
			if (oldVersion == 52 && newVersion == 74)
			{
				createWeightTable(database);
				addDiaryDateTimeColumns(database);
				addWeightReminderColumn(database);
				addWorkoutLocaleColumnsAndTrainingTables(database);
				addWorkoutDistanceColumns(database);
				recreateTrainingTablesAndAddDiaryColumns(database);
				createBlobTable(database);
				addVo2MaxAndRestingHeartRateColumns(database);
				addHeartRateZoneColumns(database);
				addSleepDeepMinHeartRateColumn(database);
				rebuildLoggerServiceInfo(database);
				addFloatHeartRateColumns(database);
				return;
			}
			if (oldVersion == 53 && newVersion == 74)
			{
				addDiaryDateTimeColumns(database);
				addWeightReminderColumn(database);
				addWorkoutLocaleColumnsAndTrainingTables(database);
				addWorkoutDistanceColumns(database);
				recreateTrainingTablesAndAddDiaryColumns(database);
				createBlobTable(database);
				addVo2MaxAndRestingHeartRateColumns(database);
				addHeartRateZoneColumns(database);
				addSleepDeepMinHeartRateColumn(database);
				rebuildLoggerServiceInfo(database);
				addFloatHeartRateColumns(database);
				return;
			}
			if (oldVersion == 54 && newVersion == 74)
			{
				addWeightReminderColumn(database);
				addWorkoutLocaleColumnsAndTrainingTables(database);
				addWorkoutDistanceColumns(database);
				recreateTrainingTablesAndAddDiaryColumns(database);
				createBlobTable(database);
				addVo2MaxAndRestingHeartRateColumns(database);
				addHeartRateZoneColumns(database);
				addSleepDeepMinHeartRateColumn(database);
				rebuildLoggerServiceInfo(database);
				addFloatHeartRateColumns(database);
				return;
			}
			if (oldVersion == 55 && newVersion == 74)
			{
				addWorkoutLocaleColumnsAndTrainingTables(database);
				addWorkoutDistanceColumns(database);
				recreateTrainingTablesAndAddDiaryColumns(database);
				createBlobTable(database);
				addVo2MaxAndRestingHeartRateColumns(database);
				addHeartRateZoneColumns(database);
				addSleepDeepMinHeartRateColumn(database);
				rebuildLoggerServiceInfo(database);
				addFloatHeartRateColumns(database);
				return;
			}
			if (oldVersion == 56 && newVersion == 74)
			{
				addWorkoutDistanceColumns(database);
				recreateTrainingTablesAndAddDiaryColumns(database);
				createBlobTable(database);
				addVo2MaxAndRestingHeartRateColumns(database);
				addHeartRateZoneColumns(database);
				addSleepDeepMinHeartRateColumn(database);
				rebuildLoggerServiceInfo(database);
				addFloatHeartRateColumns(database);
				return;
			}
			if (oldVersion == 57 && newVersion == 74)
			{
				recreateTrainingTablesAndAddDiaryColumns(database);
				createBlobTable(database);
				addVo2MaxAndRestingHeartRateColumns(database);
				addHeartRateZoneColumns(database);
				addSleepDeepMinHeartRateColumn(database);
				rebuildLoggerServiceInfo(database);
				addFloatHeartRateColumns(database);
				return;
			}
			if (oldVersion == 67 && newVersion == 74)
			{
				createBlobTable(database);
				addVo2MaxAndRestingHeartRateColumns(database);
				addHeartRateZoneColumns(database);
				addSleepDeepMinHeartRateColumn(database);
				rebuildLoggerServiceInfo(database);
				addFloatHeartRateColumns(database);
				return;
			}
			// From 68 on, the chains add the BlobInfo user-param column instead of creating the
			// blob table.
			if (oldVersion == 68 && newVersion == 74)
			{
				addVo2MaxAndRestingHeartRateColumns(database);
				addHeartRateZoneColumns(database);
				addSleepDeepMinHeartRateColumn(database);
				addBlobUserParamColumn(database);
				rebuildLoggerServiceInfo(database);
				addFloatHeartRateColumns(database);
				return;
			}
			if (oldVersion == 69 && newVersion == 74)
			{
				addHeartRateZoneColumns(database);
				addSleepDeepMinHeartRateColumn(database);
				addBlobUserParamColumn(database);
				rebuildLoggerServiceInfo(database);
				addFloatHeartRateColumns(database);
				return;
			}
			if (oldVersion == 70 && newVersion == 74)
			{
				addSleepDeepMinHeartRateColumn(database);
				addBlobUserParamColumn(database);
				rebuildLoggerServiceInfo(database);
				addFloatHeartRateColumns(database);
				return;
			}
			if (oldVersion == 71 && newVersion == 74)
			{
				addBlobUserParamColumn(database);
				rebuildLoggerServiceInfo(database);
				addFloatHeartRateColumns(database);
				return;
			}
			if (oldVersion == 72 && newVersion == 74)
			{
				rebuildLoggerServiceInfo(database);
				addFloatHeartRateColumns(database);
				return;
			}
			// Only adds the two float columns, so the LoggerServiceInfo row survives this upgrade.
			if (oldVersion == 73 && newVersion == 74)
			{
				addFloatHeartRateColumns(database);
				return;
			}
		}
		catch (Exception e)
		{
		}

		// unknown version pair or failed migration: rebuild all tables
		dropAllTables(database);
		// The drop runs first so that onCreate starts from an empty schema; all stored rows are
		// lost on this path.
		onCreate(database);
    }

	/**
	 * SQLiteOpenHelper's default onDowngrade throws. This empty override lets the database open at
	 * a lower version with the existing tables left unchanged.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
