/*
 * Owns one writable SQLite connection and the table objects built on it, and routes nearly every
 * read and write through synchronized one-line methods, so those calls on one instance run one at
 * a time. Backup and restore come in two forms: copying the whole database file, or collectFiles
 * exporting the rows of a time range as XML files in the app cache directory while cleanFiles
 * deletes the range a diary file names and then imports a file set. Both export and import report
 * progress between the bounds given to setProgress, and report nothing until that call supplies a
 * listener. collectFiles stops early once BackupEngine reports cancellation.
 */
package app.training;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import app.drivebackup.BackupEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

// --------------------------------------------------------
// キャッシュマネージャ
class CacheManager {

    private final String TAG = CacheManager.class.getSimpleName();

    /**
     * コンテキスト
     */
    private Context context;


    /**
     * データベース操作
     */
    private SQLiteDatabase database;

    /**
     * データベースヘルパ
     */
    private LoggerDatabaseHelper dbHelper;

    /**
     * ストレージアクセス
     */
    private FileInputStream inputStream;
    /**
     * Both stream fields are reused by backupTo and restoreFrom, which are synchronized, so at
     * most one file copy uses them at a time.
     */
    private FileOutputStream outputStream;

    /**
     * Progress bounds and listener are set together by setProgress; collectFiles and cleanFiles
     * report values from progressStart toward progressEnd, and clearListener drops the listener so
     * later reports are skipped.
     */
    private int progressStart;
    private int progressEnd;
    private StatusListener progressListener;

    // ------------------------------------------
    // 各テーブル
    private DiaryInfoTable diaryTable;
    /**
     * reportTable and groupTable are two EventTimeTable instances over the tables named
     * ReportTimeInfo and GroupTimeInfo; their exports and their pre-restore deletes both reach one
     * day before the requested start.
     */
    private EventTimeTable reportTable;
    private EventTimeTable groupTable;
    private DeviceInfoTable deviceInfoTable;
    private ChartInfoStore chartInfoStore;
    private DevEventTable devEventTable;
    private LoggerServiceInfoDao serviceInfoDao;
    private EventLoggerTable eventLoggerTable;
    private SportWorkoutTable workoutTable;
    private SportWaypointTable waypointTable;
    private HeartRateStore heartRateStore;
    private WorkoutGraphStore graphStore;
    private SportCacheTable sportCacheTable;
    private SportSettingsTable sportSettingsTable;
    private MessageTable messageTable;
    private WeightTable weightTable;
    private LapTable lapTable;
    private TrainingDatabase trainingDatabase;
    private TrainingDayTable trainingDayTable;
    private WeekDataTable weekDataTable;
    private TrainingActionTable trainingActionTable;
    private TrainingItemTable trainingItemTable;
    private HeartRateZoneStore heartRateZoneStore;
    private BlobTable blobTable;

    /*
     * コンストラクタ
     */
    CacheManager(Context context) {

        this.context = context;
        // The context is kept for getDatabasePath, the package version lookup and the cache
        // directory, and initDaos opens the database at once, so construction already opens the
        // store.
        initDaos(context);
    }

    private void initDaos(Context context) {
        // This database file name must match the one backupTo and restoreFrom pass to
        // getDatabasePath, because those two copy that file on disk directly.
        dbHelper = new LoggerDatabaseHelper(context,
                "q60_db_v01.db", null,
                74);

        // Every table object below receives this same connection; when initDaos runs again after a
        // close, all of them are rebuilt on the newly opened one.
        database = dbHelper.getWritableDatabase();

        // table
        diaryTable = new DiaryInfoTable(database);
        reportTable = new EventTimeTable(database, "ReportTimeInfo");
        groupTable = new EventTimeTable(database, "GroupTimeInfo");
        deviceInfoTable = new DeviceInfoTable(database);
        chartInfoStore = new ChartInfoStore(database);
        devEventTable = new DevEventTable(database);
        serviceInfoDao = new LoggerServiceInfoDao(database);
        eventLoggerTable = new EventLoggerTable(database);
        workoutTable = new SportWorkoutTable(database);
        waypointTable = new SportWaypointTable(database);
        heartRateStore = new HeartRateStore(database);
        graphStore = new WorkoutGraphStore(database);
        sportCacheTable = new SportCacheTable(database);
        sportSettingsTable = new SportSettingsTable(database);
        messageTable = new MessageTable(database);
        weightTable = new WeightTable(database);
        lapTable = new LapTable(database);
        trainingDatabase = new TrainingDatabase(database);
        trainingDayTable = new TrainingDayTable(database);
        weekDataTable = new WeekDataTable(database);
        trainingActionTable = new TrainingActionTable(database);
        trainingItemTable = new TrainingItemTable(database);
        heartRateZoneStore = new HeartRateZoneStore(database);
        blobTable = new BlobTable(database);
    }

    /*
     * 指定スポーツ記録IDに関連するデータを削除
     */
    synchronized void deleteWorkout(long aSportID) {

        // Deletes rows for this sport ID from eight tables, starting with workoutTable. The
        // diary-side tables are left untouched.
        workoutTable.deleteBySportId(aSportID);
        waypointTable.deleteForWorkout(aSportID);
        heartRateStore.deleteByWorkoutId(aSportID);
        graphStore.deleteByWorkout(aSportID);
        sportCacheTable.deleteBySportId(aSportID);
        sportSettingsTable.deleteBySportId(aSportID);
        lapTable.deleteLaps(aSportID);
        heartRateZoneStore.deleteByWorkout(aSportID);
    }

    /*
     * 指定スポーツIDの記録を取得
     */
    protected synchronized WorkoutSummary2 getRecord(long aID) {

        return workoutTable.getRecord(aID);
    }

    /*
     * データベースファイルのバックアップ
     */
    synchronized boolean backupTo(String aFileName) {

        boolean ret = false;
        // Resolves the live database file and copies its bytes to aFileName with one
        // FileChannel.transferFrom call from offset 0 for the source's current size; the
        // connection stays open during the copy.
        String filePath = context.getDatabasePath("q60_db_v01.db").toString();

        try {
            inputStream = new FileInputStream(filePath);
            outputStream = new FileOutputStream(aFileName);

            FileChannel src = inputStream.getChannel();
            FileChannel dst = outputStream.getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();

            // Set only once both channels have closed without an IOException; any failure leaves
            // ret false and only prints the stack trace.
            ret = true;

        } catch (IOException e) {

            e.printStackTrace();
        }

        return ret;
    }

    /*
     * 指定時間範囲の記録を取得
     */
    synchronized ArrayList<WorkoutSummary2> getRecordsBetween(long aStartTime, long aEndTime, long aLastTime) {

        return workoutTable.findBetween(aStartTime, aEndTime, aLastTime);
    }

    /*
     * 復元範囲
     */
    static class RangeResult {

        /**
         * Filled by diaryTable.readRange from a diary backup file; cleanFiles stops the restore
         * while valid is false and otherwise deletes the rows between startTime and endTime before
         * importing.
         */
        public boolean valid = false;
        long startTime = 0;
        long endTime = 0;
    }

    /*
     * 収集ファイル一覧を取得
     */
    ArrayList<File> collectFiles(long aStartTime, long aEndTime, boolean aTrimAll) {

        // Export files go to the app's cache directory; the returned list holds every file
        // produced, in the order the steps ran.
        File internalDir = context.getApplicationContext().getCacheDir();
        ArrayList<File> result = new ArrayList<File>();

        int totalSize = progressEnd - progressStart;
        // Progress advances in sixteenths of the range: with start 0 and end 100, stepSize is 6,
        // and the 16 possible reports read 0, 6, up to 90, since the final blob step reports
        // without adding. Integer division drops the remainder, so the last report falls short of
        // progressEnd.
        int stepSize = totalSize / 16;

        int curProgress = progressStart;

        // IDs gathered here drive the ID-based exports: diaryIds feeds the chart and device-info
        // steps, sportIds the six workout-linked steps.
        ArrayList<Long> diaryIds = new ArrayList<Long>();
        ArrayList<Long> sportIds = new ArrayList<Long>();

        // バックアップ時間からIDリストを作成
        boolean diaryFound = false;
        boolean sportFound = false;
        String appVer = "unknown";

        {
            // Each step takes the lock on its own and releases it before the next, so other
            // synchronized methods can run between steps; every block first checks
            // BackupEngine.isCancelled() and, if set, returns the files collected so far.
            synchronized (this) {

                if (BackupEngine.isCancelled()) {

                    return result;
                }

                // 進行状況を報告
                if (progressListener != null) progressListener.onProgress(curProgress);
                curProgress += stepSize;

                // This query only supplies the found flag and the diary IDs; the diary export
                // below selects its rows by the time range again.
                ArrayList<DayRecord> lstDiary = diaryTable.findDiariesBetween(aStartTime, aEndTime);
                // diaryFound gates the chartInfoStore, reportTable, groupTable, devEventTable and
                // deviceInfoTable exports. They run only if at least one diary lies in the range.
                if (lstDiary.size() != 0) diaryFound = true;
                for (DayRecord aDay : lstDiary) diaryIds.add(aDay.getRecordId());

                // アプリバージョン
                try {
                    // If the package lookup fails, the version falls back to unknown; the value,
                    // with the fixed Android and 3.0.0 strings, is handed to the diary export.
                    appVer = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0)
                            .versionName;

                } catch (PackageManager.NameNotFoundException e) {

                    e.printStackTrace();
                    appVer = "unknown";
                }

                // ダイアリーファイルを収集
                result.addAll(diaryTable.exportToXml(aStartTime, aEndTime, internalDir, "Android", "3.0.0", appVer));
            }

            // Skipped when no diary lies in the range; then none of the five diary-linked exports
            // runs and progress does not advance for them, so the later reports start lower.
            if (diaryFound) {

                synchronized (this) {

                    if (BackupEngine.isCancelled()) {

                        return result;
                    }
                    if (progressListener != null) progressListener.onProgress(curProgress);
                    curProgress += stepSize;

                    // 機能券を収集
                    result.addAll(chartInfoStore.exportToXml(diaryIds, internalDir));
                }

                // The reportTable and groupTable exports below start 86400 earlier, one day in
                // seconds. A start of 1,000,000 widens to 913,600.
                // 1日前まで範囲を広げる
                long rangeStart = aStartTime - (86400 * 1);

                synchronized (this) {

                    if (BackupEngine.isCancelled()) {

                        return result;
                    }
                    if (progressListener != null) progressListener.onProgress(curProgress);
                    curProgress += stepSize;

                    // イベント時刻を取得
                    result.addAll(reportTable.exportToXml(rangeStart, aEndTime, internalDir));
                }

                synchronized (this) {

                    if (BackupEngine.isCancelled()) {

                        return result;
                    }
                    if (progressListener != null) progressListener.onProgress(curProgress);
                    curProgress += stepSize;
                    // イベント時刻詳細を取得
                    result.addAll(groupTable.exportToXml(rangeStart, aEndTime, internalDir));
                }

                synchronized (this) {

                    if (BackupEngine.isCancelled()) {

                        return result;
                    }
                    // The life-log export also uses the widened start, while the device-info
                    // export below selects by diaryIds instead of time.
                    if (progressListener != null) progressListener.onProgress(curProgress);
                    curProgress += stepSize;
                    // ライフログを取得
                    result.addAll(devEventTable.exportEvents(rangeStart, aEndTime, internalDir));

                }

                synchronized (this) {

                    if (BackupEngine.isCancelled()) {

                        return result;
                    }
                    if (progressListener != null) progressListener.onProgress(curProgress);
                    curProgress += stepSize;
                    // バックアップファイル付属情報を取得
                    result.addAll(deviceInfoTable.exportFiles(diaryIds, internalDir));
                }
            }

            // Runs whether or not any diary was found: the workout summaries in the range decide
            // sportIds and sportFound, while the workout files themselves are exported by time
            // range, not by ID.
            synchronized (this) {

                if (BackupEngine.isCancelled()) {

                    return result;
                }
                if (progressListener != null) progressListener.onProgress(curProgress);
                curProgress += stepSize;

                // スポーツ記録サマリ一覧を取得
                ArrayList<WorkoutSummary2> tmpRecs = workoutTable.findSummariesBetween(aStartTime, aEndTime);
                if (tmpRecs.size() == 0) sportFound = false;
                else {
                    sportFound = true;

                    // IDリストを作成
                    for (WorkoutSummary2 tmpRec : tmpRecs) {
                        sportIds.add(tmpRec.getWorkoutId());
                    }

                    // スポーツ記録ファイルを収集
                    result.addAll(workoutTable.exportToXml(aStartTime, aEndTime, internalDir));
                }
            }

            // The six exports below select rows by the IDs of workouts in the range; with no
            // workout there, none of them runs and none reports progress.
            if (sportFound) {

                // IDリストからスポーツデータを取得
                synchronized (this) {

                    if (BackupEngine.isCancelled()) {

                        return result;
                    }
                    if (progressListener != null) progressListener.onProgress(curProgress);
                    curProgress += stepSize;
                    // ジョブテーブルを取得
                    result.addAll(sportCacheTable.exportToXml(sportIds, internalDir));
                }

                synchronized (this) {

                    if (BackupEngine.isCancelled()) {

                        return result;
                    }
                    if (progressListener != null) progressListener.onProgress(curProgress);
                    curProgress += stepSize;
                    // スポーツ設定サマリテーブルを取得
                    result.addAll(sportSettingsTable.exportToXml(sportIds, internalDir));
                }

                synchronized (this) {

                    if (BackupEngine.isCancelled()) {

                        return result;
                    }
                    if (progressListener != null) progressListener.onProgress(curProgress);
                    curProgress += stepSize;
                    // アルバム詳細を取得
                    result.addAll(graphStore.exportWorkouts(sportIds, internalDir));
                }

                synchronized (this) {

                    if (BackupEngine.isCancelled()) {

                        return result;
                    }
                    if (progressListener != null) progressListener.onProgress(curProgress);
                    curProgress += stepSize;
                    // タグを取得
                    result.addAll(heartRateStore.exportToXml(sportIds, internalDir));
                }

                synchronized (this) {

                    if (BackupEngine.isCancelled()) {

                        return result;
                    }
                    if (progressListener != null) progressListener.onProgress(curProgress);
                    curProgress += stepSize;
                    // アルバムテーブルを取得
                    result.addAll(waypointTable.exportFiles(sportIds, internalDir));
                }

                synchronized (this) {

                    if (BackupEngine.isCancelled()) {

                        return result;
                    }
                    if (progressListener != null) progressListener.onProgress(curProgress);
                    curProgress += stepSize;
                    // 自動計測データを取得
                    result.addAll(lapTable.exportLaps(sportIds, internalDir));
                }

            }

            // Weight, training and blob rows are exported for the time range regardless of diary
            // or workout presence; aTrimAll is passed only to the weight export.
            synchronized (this) {

                if (BackupEngine.isCancelled()) {

                    return result;
                }
                if (progressListener != null) progressListener.onProgress(curProgress);
                curProgress += stepSize;
                // 体重予定テーブルを取得
                result.addAll(weightTable.exportXml(aStartTime, aEndTime, internalDir, aTrimAll));
            }

            synchronized (this) {

                if (BackupEngine.isCancelled()) {

                    return result;
                }
                if (progressListener != null) progressListener.onProgress(curProgress);
                curProgress += stepSize;
                // ダイエットプロファイル変更履歴テーブルを取得
                result.addAll(trainingDatabase.exportXml(aStartTime, aEndTime, internalDir));
            }

            synchronized (this) {

                if (BackupEngine.isCancelled()) {

                    return result;
                }
                // This last step reports without advancing curProgress, so the highest value
                // reported is progressStart plus 15 steps.
                if (progressListener != null) progressListener.onProgress(curProgress);
                // データ格納Blobテーブルを取得
                result.addAll(blobTable.exportToXml(aStartTime, aEndTime, internalDir));
            }
        }

        // Reached only when no cancellation check fired along the way.
        return result;
    }

    /*
     * 指定時刻から以降の自動計測データを取得
     */
    synchronized ArrayList<Group> getEntriesSince(long aStartTime) {

        return lapTable.queryLaps(aStartTime);
    }

    /*
     * 指定時刻から以降のすべてのレコードを返す
     */
    synchronized ArrayList<WorkoutSummary2> getRecordsAfter(long aDate) {

        return workoutTable.findAfter(aDate);
    }

    /*
     * 指定パスのファイルが存在しているかを返す
     */
    synchronized boolean renamePlan(long aID, String aName) {

        // Returns the result of renaming training record aID to aName; no file is looked up here.
        return trainingDatabase.renameRecord(aID, aName);
    }

    /*
     * データベースファイルを復元
     */
    /*
     * Closes the connection, so that what was written is flushed, and opens a fresh one at once:
     * the store stays usable for everyone who shares it.
     */
    synchronized void closeDatabase() {
        database.close();
        database = dbHelper.getWritableDatabase();
        // initDaos builds a new helper and connection and assigns database once more, so the field
        // and every table object end up on that connection.
        initDaos(context);
    }

    synchronized boolean restoreFrom(String aFileName) {

        boolean ret = false;
        String filePath = context.getDatabasePath("q60_db_v01.db").toString();

        try {
            // The connection is closed before the file is overwritten and reopened afterwards in
            // every case, so even a failed copy ends with an open connection.
            database.close();

            inputStream = new FileInputStream(aFileName);
            // Opening the database path for output truncates it, and the copy then writes the
            // backup's bytes from offset 0.
            outputStream = new FileOutputStream(filePath);

            FileChannel src = inputStream.getChannel();
            FileChannel dst = outputStream.getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();

            ret = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs after both success and IOException; initDaos then rebuilds every table object so
        // each works on the newly opened file.
        database = dbHelper.getWritableDatabase();
        initDaos(context);

        return ret;
    }

    /*
     * Blobデータを保存
     */
    synchronized boolean saveBlob(long aBlobType, long aAlbumIndex, long aTimeStamp, byte[] aData, boolean aIsCompressed) {

        return blobTable.insertRecord(aBlobType, aAlbumIndex, aTimeStamp, aData, aIsCompressed);
    }

    /*
     * バックアップファイルから復元する。
     * ダイアリーファイルから読み込んだ日付範囲のデータを事前に削除してから各ファイルを読み込む。
     * ダイアリーファイルが無い場合は体重記録ファイルのみ読み込む。
     */
    boolean cleanFiles(ArrayList<File> aFileList) {

        // Null means no diary file is in the list; only the first diary file found supplies the
        // range, and an invalid range stops the restore before anything is deleted.
        RangeResult markedRange = null;

        // ダイアリーファイルから復元範囲を読み込む
        for (File cur : aFileList) {

            if (diaryTable.isTargetFile(cur)) {

                markedRange = diaryTable.readRange(cur);
                if (markedRange.valid == false) {

                    // 範囲データ展開に失敗
                    return false;
                }
                break;
            }
        }

        // Everything in this branch relies on a diary file being in the list; without one, control
        // falls through to the weight-only import at the end.
        if (markedRange != null && markedRange.valid) {

            // 範囲データが有効だったので、範囲指定で事前消去
            synchronized (this) {

                // Both lists are read before the range deletes below, because the per-diary and
                // per-workout deletes need the IDs of rows those deletes remove; read afterwards,
                // the lists would miss them.
                ArrayList<DayRecord> targetDiaryList = diaryTable.findDiariesBetween(markedRange.startTime, markedRange.endTime);
                ArrayList<WorkoutSummary2> targetLogList = workoutTable.findSummariesBetween(markedRange.startTime, markedRange.endTime);

                // ダイアリー事前消去
                diaryTable.deleteBetween(markedRange.startTime, markedRange.endTime);

                // 機能券事前消去
                for (DayRecord aDiary : targetDiaryList) chartInfoStore.deleteDiary(aDiary.getRecordId());

                // イベント時刻を消去
                long rangeStart = markedRange.startTime - (86400 * 1);
                // Report and group rows are cleared from one day before the start, the same
                // widening collectFiles uses when exporting them; a start of 200,000 clears from
                // 113,600.
                reportTable.deleteBetween(rangeStart, markedRange.endTime);

                // イベント時刻詳細を消去
                groupTable.deleteBetween(rangeStart, markedRange.endTime);

                // ライフログを消去
                devEventTable.deleteEventsBetween(markedRange.startTime, markedRange.endTime);

                // ダイアリーファイル付属情報を消去
                for (DayRecord aDiary : targetDiaryList) deviceInfoTable.deleteForDiary(aDiary.getRecordId());

                // ステータステーブルを消去
                eventLoggerTable.deleteBetweenTimes(markedRange.startTime, markedRange.endTime);

                // スポーツ記録を消去
                workoutTable.deleteBetween(markedRange.startTime, markedRange.endTime);

                // スポーツ関連データを消去
                // ジョブテーブルを消去
                for (WorkoutSummary2 aSportLog : targetLogList) sportCacheTable.deleteBySportId(aSportLog.getWorkoutId());

                // スポーツ設定サマリテーブルを消去
                for (WorkoutSummary2 aSportLog : targetLogList) sportSettingsTable.deleteBySportId(aSportLog.getWorkoutId());

                // アルバム詳細を消去
                for (WorkoutSummary2 aSportLog : targetLogList) graphStore.deleteByWorkout(aSportLog.getWorkoutId());

                // タグを消去
                for (WorkoutSummary2 aSportLog : targetLogList) heartRateStore.deleteByWorkoutId(aSportLog.getWorkoutId());

                // アルバムテーブルを消去
                for (WorkoutSummary2 aSportLog : targetLogList) waypointTable.deleteForWorkout(aSportLog.getWorkoutId());

                // 自動計測データテーブルを消去
                for (WorkoutSummary2 aSportLog : targetLogList) lapTable.deleteLaps(aSportLog.getWorkoutId());

                // ダイエットプロファイル変更履歴テーブルを消去
                trainingDatabase.deleteRecordsBetween(markedRange.startTime, markedRange.endTime);

                // データ格納Blobテーブルを消去
                blobTable.deleteByDateRange(markedRange.startTime, markedRange.endTime);
            }

            // Filled by the diary and workout imports and handed to the dependent imports in the
            // second pass, which is why those two kinds are read first.
            ArrayList<DayRecord> reEntryDiary = new ArrayList<>();
            ArrayList<WorkoutSummary2> reEntrySport = new ArrayList<>();

            boolean recTaken = false;
            boolean logTaken = false;

            int totalFiles = aFileList.size();
            // totalFiles is at least 1 here, since this branch needs a diary file in the list.
            // Positions are kept times 100 so small steps are not lost: with progress 20 to 80 and
            // 7 files, gap is 857 and reports read 20, 28, 37, 45 and so on.
            int gap = (progressEnd - progressStart) * 100 / totalFiles;
            int curPos = progressStart * 100;

            // ダイアリーファイルとスポーツ記録ファイルを先に読み込む
            for (File aAny : aFileList) {

                // ダイアリーファイル
                if (diaryTable.isTargetFile(aAny)) {

                    // The listener is copied to a local first because this loop holds no lock, and
                    // clearListener could null the field between the check and the call.
                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {

                        diaryTable.importFromXml(aAny, reEntryDiary);
                        recTaken = true;
                    }

                    continue;
                }

                // スポーツ記録ファイル
                if (workoutTable.isTargetFile(aAny)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {

                        workoutTable.importFromXml(aAny, reEntrySport);
                        logTaken = true;
                    }

                    continue;
                }

                // Reached only for a file that is neither a diary nor a workout file, since both
                // branches continue; once both kinds have been read, the first such file ends this
                // pass.
                if (recTaken && logTaken) break;
            }

            if (recTaken == false) {

                return false;
            }

            // その他のファイルを読み込む
            for (File aClear : aFileList) {

                // 機能券ファイル
                if (chartInfoStore.isTargetFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {

                        chartInfoStore.importFromXml(aClear, reEntryDiary);
                    }

                    continue;
                }

                // イベント時刻テーブル読み込み
                if (reportTable.isTargetFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        // Null is passed for both extra arguments, so the report and group imports
                        // receive neither ID list.
                        reportTable.importFromXml(aClear, null, null);
                    }

                    continue;
                }

                // イベント時刻詳細読み込み
                if (groupTable.isTargetFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        groupTable.importFromXml(aClear, null, null);
                    }

                    continue;
                }

                // ライフログ読み込み
                if (devEventTable.accepts(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        devEventTable.importEvents(aClear);
                    }

                    continue;
                }

                // バックアップファイル付属情報読み込み
                if (deviceInfoTable.isBackupFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {

                        deviceInfoTable.importFile(aClear, reEntryDiary);
                    }

                    continue;
                }

                // jobテーブル読み込み
                if (sportCacheTable.isTargetFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        sportCacheTable.importFromXml(aClear, reEntrySport);
                    }

                    continue;
                }

                // スポーツ設定サマリテーブル読み込み
                if (sportSettingsTable.isTargetFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        sportSettingsTable.importFromXml(aClear, reEntrySport);
                    }

                    continue;
                }

                // スポーツルート詳細読み込み
                if (graphStore.isGraphFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        graphStore.importXml(aClear, reEntrySport);
                    }

                    continue;
                }

                // タグ読み込み
                if (heartRateStore.isTargetFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        heartRateStore.importFromXml(aClear, reEntrySport);
                    }

                    continue;
                }

                // アルバムテーブル読み込み
                if (waypointTable.isBackupFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        waypointTable.importFile(aClear, reEntrySport);
                    }

                    continue;
                }

                // 体重記録テーブル読み込み
                if (weightTable.isWeightFile(aClear)) {

                    // This branch and the three after it have no continue, so a file is still
                    // tested against the checks that follow, and progress can advance more than
                    // once for one file.
                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        weightTable.importXml(aClear);
                    }
                }

                // 自動計測データテーブル読み込み
                if (lapTable.accepts(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        lapTable.importLaps(aClear, reEntrySport);
                    }

                }

                // ダイエットプロファイル変更履歴テーブル読み込み
                if (trainingDatabase.isXmlFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        trainingDatabase.importXml(aClear);
                    }

                }

                // データ格納Blobテーブル読み込み
                if (blobTable.isBlobInfoFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        blobTable.importFromXml(aClear);
                    }

                }
            }

            // Import results are not checked, so true here only means a diary range was read and a
            // diary file imported.
            return true;
        }

        // ダイアリーファイルが無い場合は体重記録ファイルのみ読み込む
        for (File aAny : aFileList) {

            // Without a diary range, nothing is deleted first and only the first weight file found
            // is imported; an empty list, or one with no weight file, also returns true.
            if (!weightTable.isWeightFile(aAny)) continue;

            synchronized (this) {
                weightTable.importXml(aAny);
            }
            break;
        }

        return true;
    }

    /*
     * 指定機能券のステータスを更新
     */
    synchronized boolean saveSyncConfig(long aDiaryID, SyncConfig aConfig) {

        return chartInfoStore.saveRecord(aDiaryID, aConfig);
    }

    /*
     * 指定時刻間のイベント時刻を削除
     */
    synchronized boolean removeRange(long aFromTime, long aToTime) {

        return eventLoggerTable.deleteBetweenTimes(aFromTime, aToTime);
    }

    /*
     * Sets the read flag of the event with this id.
     */
    synchronized boolean updateReadFlag(long aId, long aReadFlag) {

        return eventLoggerTable.updateReadFlag(aId, aReadFlag);
    }

    /*
     * 全イベント時刻を取得
     */
    protected synchronized ArrayList<EventRecord> getAllItems() {

        return eventLoggerTable.queryAll();
    }

    /*
     * スポーツルート詳細を保存
     */
    synchronized boolean saveGraphPoints(long aSportID, int aChartType, ArrayList<WorkoutSample> aPoints) {

        return graphStore.insertForWorkout(aSportID, aChartType, aPoints);
    }

    /*
     * スポーツルート詳細を取得
     */
    synchronized ArrayList<WorkoutSample> getGraphPoints(long aSportID) {

        return graphStore.getPointsForWorkout(aSportID);
    }

    /*
     * 指定スポーツIDから状態を更新
     */
    synchronized boolean updateState(long aSportID, HistorySettings aState) {

        return sportSettingsTable.update(aSportID, aState);
    }

    /*
     * 指定スポーツIDからジョブを取得
     */
    synchronized ArrayList<Message> getMessagesBySender(long aSenderID) {

        return messageTable.getMessagesBySender(aSenderID);
    }

    /*
     * スポーツ設定を保存
     */
    synchronized boolean saveSettings(SedentaryState aData) {

        return serviceInfoDao.saveInfo(aData);
    }

    /*
     * 指定時刻のジョブを取得
     */
    synchronized ArrayList<Message> getConversation(long aSenderID, long aReceiverID) {

        return messageTable.getConversation(aSenderID, aReceiverID);
    }

    /*
     * 進行状況表示リスナを設定
     */
    synchronized void setProgress(int aStartProg, int aEndProg, StatusListener aListener) {

        // Sets the bounds collectFiles and cleanFiles scale into; for example, 40 and 60 give an
        // export step of 1 across the 16 steps, and with 4 import files a gap of 500, or 5 points
        // per file.
        this.progressStart = aStartProg;
        this.progressEnd = aEndProg;
        this.progressListener = aListener;
    }

    /*
     * 全ダイエットプロファイル変更履歴を取得
     */
    synchronized ArrayList<TrainingPlan> getAllSnapshots() {

        return trainingDatabase.getAllRecords();
    }

    /*
     * 体重記録を登録
     */
    synchronized boolean insertRecord(WeightRecord aTarget) {

        return weightTable.replaceRecord(aTarget);
    }

    /*
     * 指定時刻範囲のジョブを取得
     */
    synchronized ArrayList<Message> getMessagesInRange(long aSenderID, long aReceiverID, long aStartTime, long aEndTime) {

        return messageTable.getMessagesInRange(aSenderID, aReceiverID, aStartTime, aEndTime);
    }

    /*
     * ジョブを更新
     */
    synchronized boolean updateEntry(long aRowKey, CacheItem aRec) {

        return sportCacheTable.update(aRowKey, aRec);
    }

    /*
     * 指定条件のBlobデータ一覧を取得
     */
    synchronized ArrayList<BlobTable.BlobRecord> getSummaries(long aStartTime, long aEndTime, long aLastTime) {

        return blobTable.queryByTypeAndDateRange(aStartTime, aEndTime, aLastTime);
    }

    /*
     * ダイエットプログラムを挿入
     */
    synchronized boolean updatePlanDay(TrainingPlan.PlanDay aDay) {

        return trainingDayTable.updateDay(aDay);
    }

    /*
     * 指定categoryの指定時刻範囲タイムレンジを取得
     */
    synchronized ArrayList<TimeRange> getByType(int aKind, long aStartTime, long aEndTime) {

        // Methods named ByType go to reportTable and ByKind to groupTable, with sumByType the one
        // exception: it reads groupTable, and sumReports is its reportTable counterpart.
        return reportTable.findByType(aKind, aStartTime, aEndTime);
    }

    /*
     * ダイアリーを更新
     */
    synchronized boolean updateFile(long aProfileRowKey, DayRecord aProfileData) {

        return diaryTable.update(aProfileRowKey, aProfileData);
    }

    /*
     * 指定ダイアリーの機能券を取得
     */
    synchronized SyncConfig getDetail(long aDiaryRowKey) {

        return chartInfoStore.findByDiaryId(aDiaryRowKey);
    }

    /*
     * ダイエットプロファイル変更履歴を更新
     */
    synchronized boolean updateSnapshot(long aProfileRowKey, TrainingPlan aProfileData) {

        return trainingDatabase.updateRecord(aProfileRowKey, aProfileData);
    }

    /*
     * 指定category、時刻範囲のタイムレンジ件数を取得
     */
    protected synchronized long countByType(int aKind, long aStartTime, long aEndTime) {

        return reportTable.countByType(aKind, aStartTime, aEndTime);
    }

    /*
     * ダイエットプロファイル変更履歴をまとめて挿入
     */
    synchronized boolean insertAll(ArrayList<TrainingPlan.DayData> aData) {

        return trainingDatabase.saveDayDataList(aData);
    }

    /*
     * 指定categoryの指定時刻範囲のセッションを取得
     */
    synchronized ArrayList<TimeRange> getByKind(int aKind, long aStartTime, long aEndTime) {

        return groupTable.findByType(aKind, aStartTime, aEndTime);
    }

    /*
     * ダイエットプロファイル変更履歴を入れ替え
     */
    synchronized boolean replaceSnapshot(long aSportID, TrainingPlan aData) {

        return trainingDatabase.replaceRecord(aSportID, aData);
    }

    /*
     * 指定category、時刻範囲のレンジの合計サイズを返す
     */
    synchronized long sumByType(int aKind, long aStartTime, long aEndTime) {

        // Reads groupTable, not reportTable, despite the ByType name.
        return groupTable.sumByType(aKind, aStartTime, aEndTime);
    }

    /*
     * ダイエットプロファイル変更履歴をまとめて更新
     */
    synchronized boolean updateAll(ArrayList<TrainingPlan.ProfileUpdate> aData) {

        return trainingDatabase.saveWeekDataList(aData);
    }

    /*
     * セッションレンジの総サイズを返す
     */
    synchronized long totalCount() {

        // Returns groupTable's total size, not a row count.
        return groupTable.totalSize();
    }

    /*
     * スポーツ記録を更新
     */
    protected synchronized boolean updateRecord(WorkoutSummary2 aData, long aDbKey) {

        return workoutTable.update(aData, aDbKey);
    }

    /*
     * 指定イベント時刻範囲のライフログを取得
     */
    synchronized ArrayList<DevEvent> getBetween(long aStartTime, long aEndTime) {

        return devEventTable.queryEvents(aStartTime, aEndTime);
    }

    /*
     * ダイアリーID指定で、そのダイアリーの付属情報ファイルをすべて取得
     */
    protected synchronized ArrayList<HistoryEntry> getDevices(long aDiaryID) {

        return deviceInfoTable.readDevices(aDiaryID);
    }

    /*
     * データ登録日付を指定してダイアリーを取得
     */
    protected synchronized DayRecord getFileOrNull(long aDate) {

        return diaryTable.findByDate(aDate);
    }

    /*
     * 指定時刻範囲のダイアリーを取得
     */
    protected synchronized ArrayList<DayRecord> getFilesBetween(long aStartTime, long aEndTime, long aGroupMode) {

        return diaryTable.findInRange(aStartTime, aEndTime, aGroupMode);
    }

    /*
     * 開始日付と終了日付で指定したダイアリーを返す
     */
    synchronized ArrayList<DayRecord> listFiles(long aStartDate, long aEndDate) {

        return diaryTable.findByDateRange(aStartDate, aEndDate);
    }

    /*
     * ダイアリー数を返す
     */
    synchronized long getFileCount() {

        return diaryTable.count();
    }

    /*
     * イベントをcategoryでレンジ化して登録
     */
    synchronized boolean insertByType(int aKind, ArrayList<TimeRange> aRanges) {

        return reportTable.insertByType(aKind, aRanges);
    }

    /*
     * ダイアリーの合計サイズを返す
     */
    synchronized long fileTotal() {

        return diaryTable.totalSize();
    }

    /*
     * セッションを登録
     */
    synchronized boolean insertByKind(int aKind, ArrayList<TimeRange> aRanges) {

        return groupTable.insertByType(aKind, aRanges);
    }

    /*
     * イベント時刻をステータスで指定して取得
     */
    synchronized ArrayList<EventRecord> getStatus(long aStatus) {

        // Selects event records by read flag, the same value updateReadFlag sets.
        return eventLoggerTable.queryByReadFlag(aStatus);
    }

    /*
     * ライフログを登録
     */
    synchronized boolean insertItem(DevEvent aHistory) {

        return devEventTable.insertEvent(aHistory);
    }

    /*
     * イベント時刻を時刻範囲を指定して取得
     */
    protected synchronized ArrayList<EventRecord> getStatuses(long aStartTime, long aEndTime) {

        return eventLoggerTable.queryBetweenTimes(aStartTime, aEndTime);
    }

    /*
     * ダイアリー付属情報を登録
     */
    synchronized boolean insertDevice(long aDiaryID, HistoryEntry aDevice) {

        return deviceInfoTable.insertDevice(aDiaryID, aDevice);
    }

    /*
     * 指定IDのBlobデータを取得
     */
    synchronized BlobTable.BlobRecord getBlob(long aBlobRowKey) {

        return blobTable.findById(aBlobRowKey);
    }

    /*
     * イベント時刻を登録
     */
    synchronized long insertStatus(EventRecord aHistory) {

        long id = eventLoggerTable.insertRecord(aHistory);
        // The generated row ID is written back into aHistory as its DB key and also returned, so
        // callers can use either.
        aHistory.setDbKey(id);

        return id;
    }

    /*
     * 指定フラグのスポーツルート詳細を取得
     */
    protected synchronized ArrayList<WorkoutSample> getGraphPointsByChart(long aSportID, int aChartType) {

        return graphStore.getPointsByChart(aSportID, aChartType);
    }

    /*
     * ジョブを登録
     */
    synchronized long insertMessage(Message aMessage) {

        return messageTable.insertMessage(aMessage);
    }

    /*
     * スポーツIDに関連づいたスポーツ設定サマリを取得
     */
    protected synchronized HistorySettings getSettingFor(long aID) {

        return sportSettingsTable.findBySportId(aID);
    }

    /*
     * スポーツ自動計測記録を登録
     */
    synchronized boolean insertEntries(long aID, ArrayList<Group> aData) {

        return lapTable.saveLapsForWorkout(aID, aData);
    }

    /*
     * 指定スポーツIDのタグを取得
     */
    synchronized ArrayList<HeartRateSample> getHeartRates(long aSportID) {

        return heartRateStore.findByWorkoutId(aSportID);
    }

    /*
     * スポーツ記録に紐付くタグを登録
     */
    synchronized boolean saveHeartRates(long aSportID, ArrayList<HeartRateSample> aSamples) {

        return heartRateStore.saveWorkout(aSportID, aSamples);
    }

    /*
     * 指定時刻範囲のタグを取得
     */
    synchronized ArrayList<HeartRateSample> getHeartRatesBetween(long aStartTime, long aEndTime) {

        return heartRateStore.findByTimeRange(aStartTime, aEndTime);
    }

    /*
     * アルバムを登録
     */
    synchronized boolean insertWaypoints(long aSportID, ArrayList<SportWaypoint> aWaypoints) {

        return waypointTable.insertWaypointsForWorkout(aSportID, aWaypoints);
    }

    /*
     * 最初のダイアリーを返す
     */
    synchronized DayRecord getFirstFile() {

        return diaryTable.findFirst();
    }

    /*
     * 登録されている進行状況表示リスナを削除
     */
    synchronized void clearListener() {

        // Later progress reports are skipped while the field is null; cleanFiles reads it into a
        // local, so a report already under way still completes.
        progressListener = null;
    }

    /*
     * 指定受信時刻範囲のダイアリーを取得
     */
    synchronized DayRecord getFileBetween(long aStartTime, long aEndTime) {

        return diaryTable.findOneBetween(aStartTime, aEndTime);
    }

    /*
     * 指定ダイアリーのサイズを取得
     */
    synchronized long getFileSize(long aDiaryID) {

        return diaryTable.getSize(aDiaryID);
    }

    /*
     * 保存されている最新のダイエットプロファイル変更履歴を取得
     */
    synchronized TrainingPlan getLatestSnapshot() {

        return trainingDatabase.getLatestRecord();
    }

    /*
     * ダイエットプロファイル変更履歴を保存
     */
    synchronized long insertSnapshot(TrainingPlan aProfile) {

        return trainingDatabase.insertRecord(aProfile);
    }

    /*
     * 指定IDのダイエットプロファイル変更履歴を取得
     */
    synchronized TrainingPlan getPlanByStatus(int aStatus) {

        // Looks the training record up by status value, not by row ID.
        return trainingDatabase.getRecordByStatus(aStatus);
    }

    /*
     * スポーツ記録の件数を取得
     */
    protected synchronized long getCount(long aSportID, int aDistance) {

        return workoutTable.count(aSportID, aDistance);
    }

    /*
     * 指定スポーツIDの記録を取得
     */
    protected synchronized WorkoutSummary2 getRecordFor(long aAnrID) {

        return workoutTable.getRecordFor(aAnrID);
    }

    /*
     * スポーツIDからジョブを削除
     */
    synchronized void deleteMessagesBySender(long aSenderID) {

        messageTable.deleteBySender(aSenderID);
    }

    /*
     * スポーツ設定を取得
     */
    synchronized SedentaryState getSettings() {

        // Pairs with saveSettings: both read and write through serviceInfoDao.
        return serviceInfoDao.getInfo();
    }

    /*
     * ジョブを削除
     */
    synchronized void deleteMessagesByReceiver(long aReceiverID) {

        messageTable.deleteByReceiver(aReceiverID);
    }

    /*
     * 指定ダイエットプロファイル変更履歴を取得
     */
    synchronized TrainingPlan getPlanById(long aRowKey) {

        return trainingDatabase.getRecordById(aRowKey);
    }

    /*
     * 指定category, 時刻範囲のBlobデータを削除
     */
    synchronized boolean removeBlobs(long aStartTime, long aEndTime, long aDataType) {

        return blobTable.deleteByTypeAndDateRange(aStartTime, aEndTime, aDataType);
    }

    /*
     * ダイエットプロファイル変更履歴の件数を取得
     */
    synchronized long getEarliestPlanTime() {

        // Returns the earliest creation time among training records, not a count.
        return trainingDatabase.getEarliestCreateTime();
    }

    /*
     * BLOBデータを削除
     */
    synchronized boolean deleteBlob(long aBlobRowKey) {

        return blobTable.deleteById(aBlobRowKey);
    }

    /*
     * 指定時刻のダイエットプロファイル変更履歴を取得
     */
    synchronized TrainingPlan.DayData getDayData(long aID) {

        return trainingDatabase.getDayDataById(aID);
    }

    /*
     * 指定IDのジョブを削除
     */
    synchronized void deleteMessage(long aID) {

        messageTable.deleteById(aID);
    }

    /*
     * ダイエットプロファイル変更履歴の総量を取得
     */
    synchronized long getLatestPlanTime() {

        // Returns the latest creation time among training records, not a total.
        return trainingDatabase.getLatestCreateTime();
    }

    /*
     * スポーツルート詳細を削除
     */
    synchronized boolean deleteGraphPoints(long aSportID) {

        // The same graph delete deleteWorkout makes, here for the graph table alone.
        return graphStore.deleteByWorkout(aSportID);
    }

    /*
     * 指定スポーツIDのアルバムを取得
     */
    protected synchronized ArrayList<SportWaypoint> getWaypoints(long aSportID) {

        return waypointTable.readWaypoints(aSportID);
    }

    /*
     * category, 時刻範囲指定でタイムレンジを削除
     */
    synchronized boolean deleteByType(int aKind, long aStartTime, long aEndTime) {

        return reportTable.deleteByType(aKind, aStartTime, aEndTime);
    }

    /*
     * 指定IDの体重記録を取得
     */
    synchronized WeightRecord findWeight(long aID) {

        return weightTable.findRecord(aID);
    }

    /*
     * category, 時刻範囲指定でセッションを削除
     */
    synchronized boolean deleteByKind(int aKind, long aStartTime, long aEndTime) {

        return groupTable.deleteByType(aKind, aStartTime, aEndTime);
    }

    /*
     * 保存されている体重記録の件数を取得
     */
    synchronized long getEarliestWeightTime() {

        // Returns the earliest time weightTable reports, not a record count.
        return weightTable.queryEarliestTime();
    }

    /*
     * 指定時刻範囲のライフログを削除
     */
    synchronized boolean deleteRange(long aStartTime, long aEndTime) {

        // Removes life-log events only; the other tables' rows in the range stay.
        return devEventTable.deleteEventsBetween(aStartTime, aEndTime);
    }

    /*
     * IDを指定してスポーツ記録を取得
     */
    synchronized WorkoutSummary2 getRecordByKey(long aID) {

        // One of three workout lookups, next to getRecord and getRecordFor, each calling a
        // different workoutTable method.
        return workoutTable.getRecordByKey(aID);
    }

    /*
     * ダイアリーを一括でリムーブ
     */
    synchronized boolean removeAll(ArrayList<DayRecord> aDiaryList) {

        int max = aDiaryList.size();
        for (int i = 0; i < max; ++i) {

            // Stops at the first diary removeFile rejects; since removeFile returns true
            // unconditionally, each listed diary is removed and the result is true, including for
            // an empty list.
            if (removeFile(aDiaryList.get(i).getRecordId()) == false) {

                return false;
            }
        }

        return true;
    }

    /*
     * 指定スポーツIDのジョブを取得
     */
    synchronized ArrayList<CacheItem> getEntriesFor(long aID) {

        return sportCacheTable.findBySportId(aID);
    }

    /*
     * ダイアリーを一件リムーブ
     */
    synchronized boolean removeFile(long aDate) {

        // まずダイアリーを削除
        diaryTable.delete(aDate);

        // ダイアリーファイル付属情報をすべて削除
        deviceInfoTable.deleteForDiary(aDate);

        // 対応するtagをすべて削除
        chartInfoStore.deleteDiary(aDate);

        // The argument is used as the diary record ID by all three deletes, and removeAll passes
        // getRecordId(); true is returned whatever the deletes did.
        return true;
    }

    /*
     * 指定IDのジョブのフラグを合成して取得
     */
    synchronized long sumFlags(long aID) {

        // No entries for the ID leave the mask at 0.
        long total = 0;

        // Calling the synchronized getEntriesFor while already holding the lock works because Java
        // monitors are reentrant.
        ArrayList<CacheItem> allRecords = getEntriesFor(aID);
        int max = allRecords.size();

        for (int i = 0; i < max; ++i) {
            // ORs each entry's size field into one mask: sizes 1, 4 and 5 give 5.
            total |= allRecords.get(i).getSize();
        }

        return total;
    }

    /*
     * IDを指定して、単一イベント時刻を削除
     */
    protected synchronized boolean removeSetting(long aStatusID) {

        return eventLoggerTable.deleteById(aStatusID);
    }

    /*
     * 指定IDのスポーツ記録のサイズを取得
     */
    synchronized long getRecordSize(long aDbKey) {

        return workoutTable.getSize(aDbKey);
    }

    /*
     * ダイエットプロファイル変更履歴を削除
     */
    synchronized void removeSnapshot(long aID) {

        trainingDatabase.deleteRecord(aID);
    }

    /*
     * 指定時刻範囲のスポーツ記録を返す
     */
    protected synchronized ArrayList<WorkoutSummary2> getRecordsRange(long aStartTime, long aEndTime) {

        return workoutTable.findInRange(aStartTime, aEndTime);
    }

    synchronized DayRecord getFileById(long aDiaryID) {
        return diaryTable.findById(aDiaryID);
    }

    synchronized DayRecord getLastFile() {
        return diaryTable.findLast();
    }

    /**
     * The reportTable counterpart of sumByType, which reads groupTable.
     */
    synchronized long sumReports(int aKind, long aStartTime, long aEndTime) {
        return reportTable.sumByType(aKind, aStartTime, aEndTime);
    }

    /**
     * Reads from groupTable, whereas sumReports above reads reportTable.
     */
    synchronized long getGroupStart() {
        return groupTable.firstTime();
    }
}
