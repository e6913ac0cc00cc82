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

    /**
     * Single entry point to every table of the logger database. Every method that touches a table
     * is synchronized on this object. collectFiles and cleanFiles are the exception: they lock per
     * step, so long backups and restores do not block other callers for their whole duration.
     */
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
     * These fields are replaced on every backupTo and restoreFrom call. Both methods are
     * synchronized, so only one copy uses them at a time.
     */
    private FileOutputStream outputStream;

    /**
     * Progress range and listener, set by setProgress and read by collectFiles and cleanFiles. The
     * listener may be null.
     */
    private int progressStart;
    private int progressEnd;
    private StatusListener progressListener;

    // ------------------------------------------
    // 各テーブル
    private DiaryInfoTable fileTable;
    private EventTimeTable reportTable;
    private EventTimeTable groupTable;
    private DeviceInfoTable linkTable;
    private ChartInfoStore tagTable;
    private DevEventTable albumTable;
    private LoggerServiceInfoDao settingTable;
    private EventLoggerTable statusTable;
    private SportWorkoutTable recordTable;
    private SportWaypointTable snapshotTable;
    private HeartRateStore blobTable;
    private WorkoutGraphStore entryTable;
    private SportCacheTable jobTable;
    private SportSettingsTable sessionTable;
    private MessageTable itemTable;
    private WeightTable summaryTable;
    private LapTable statTable;
    private TrainingDatabase snapshotDataTable;
    private TrainingDayTable rowTable;
    private WeekDataTable archiveTable;
    private TrainingActionTable mediaTable;
    private TrainingItemTable cacheTable;
    private HeartRateZoneStore dataTable;
    private BlobTable bundleTable;

    /*
     * コンストラクタ
     */
    CacheManager(Context context) {

        this.context = context;
        initDaos(context);
    }

    private void initDaos(Context context) {
        // The helper is given the file name and schema version 74. backupTo and restoreFrom
        // address the same file name directly.
        dbHelper = new LoggerDatabaseHelper(context,
                "q60_db_v01.db", null,
                74);

        // All table objects share this one writable handle. It must be opened first, because every
        // constructor below receives it.
        database = dbHelper.getWritableDatabase();

        // table
        fileTable = new DiaryInfoTable(database);
        reportTable = new EventTimeTable(database, "ReportTimeInfo");
        groupTable = new EventTimeTable(database, "GroupTimeInfo");
        linkTable = new DeviceInfoTable(database);
        tagTable = new ChartInfoStore(database);
        albumTable = new DevEventTable(database);
        settingTable = new LoggerServiceInfoDao(database);
        statusTable = new EventLoggerTable(database);
        recordTable = new SportWorkoutTable(database);
        snapshotTable = new SportWaypointTable(database);
        blobTable = new HeartRateStore(database);
        entryTable = new WorkoutGraphStore(database);
        jobTable = new SportCacheTable(database);
        sessionTable = new SportSettingsTable(database);
        itemTable = new MessageTable(database);
        summaryTable = new WeightTable(database);
        statTable = new LapTable(database);
        snapshotDataTable = new TrainingDatabase(database);
        rowTable = new TrainingDayTable(database);
        archiveTable = new WeekDataTable(database);
        mediaTable = new TrainingActionTable(database);
        cacheTable = new TrainingItemTable(database);
        dataTable = new HeartRateZoneStore(database);
        bundleTable = new BlobTable(database);
    }

    /*
     * 指定スポーツ記録IDに関連するデータを削除
     */
    synchronized void purgeBefore(long aDate) {

        // Deletes rows for this sport ID from eight tables, starting with recordTable. The
        // diary-side tables are left untouched.
        recordTable.deleteBySportId(aDate);
        snapshotTable.deleteForWorkout(aDate);
        blobTable.deleteByWorkoutId(aDate);
        entryTable.deleteByWorkout(aDate);
        jobTable.deleteBySportId(aDate);
        sessionTable.deleteBySportId(aDate);
        statTable.deleteLaps(aDate);
        dataTable.deleteByWorkout(aDate);
    }

    /*
     * 指定スポーツIDの記録を取得
     */
    protected synchronized WorkoutSummary2 getRecord(long aID) {

        return recordTable.getRecord(aID);
    }

    /*
     * データベースファイルのバックアップ
     */
    synchronized boolean backupTo(String aFileName) {

        boolean ret = false;
        // Copies the raw database file from position 0 for its full size. The file name here, in
        // restoreFrom and in initDaos must stay the same. Returns false on IOException and true
        // only after the whole copy.
        String filePath = context.getDatabasePath("q60_db_v01.db").toString();

        try {
            inputStream = new FileInputStream(filePath);
            outputStream = new FileOutputStream(aFileName);

            FileChannel src = inputStream.getChannel();
            FileChannel dst = outputStream.getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();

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

        return recordTable.findBetween(aStartTime, aEndTime, aLastTime);
    }

    /*
     * 復元範囲
     */
    static class RangeResult {

        /**
         * valid starts false, so a result that was never filled in is rejected by cleanFiles.
         */
        public boolean valid = false;
        long startTime = 0;
        long endTime = 0;
    }

    /*
     * 収集ファイル一覧を取得
     */
    ArrayList<File> collectFiles(long aStartTime, long aEndTime, boolean aTrimAll) {

        File internalDir = context.getApplicationContext().getCacheDir();
        ArrayList<File> result = new ArrayList<File>();

        int totalSize = progressEnd - progressStart;
        // The export is split into sixteen progress steps, one per table group below. With
        // progressStart 20 and progressEnd 100 the step is 5, and reports go 20, 25, up to 95. The
        // remainder of the integer division is never reported. Groups skipped for lack of data do
        // not advance progress, so the bar jumps.
        int stepSize = totalSize / 16;

        int curProgress = progressStart;

        ArrayList<Long> diaryIds = new ArrayList<Long>();
        ArrayList<Long> sportIds = new ArrayList<Long>();

        // バックアップ時間からIDリストを作成
        boolean diaryFound = false;
        boolean sportFound = false;
        String appVer = "unknown";

        {
            // Each step takes the lock on its own instead of holding it for the whole export, so
            // other synchronized calls can run between steps. Cancellation is checked before every
            // step. A cancelled run returns only the files gathered so far.
            synchronized (this) {

                if (BackupEngine.isCancelled()) {

                    return result;
                }

                // 進行状況を報告
                if (progressListener != null) progressListener.onProgress(curProgress);
                curProgress += stepSize;

                ArrayList<DayRecord> lstDiary = fileTable.findDiariesBetween(aStartTime, aEndTime);
                // diaryFound gates the tagTable, reportTable, groupTable, albumTable and linkTable
                // exports. They run only if at least one diary lies in the range.
                if (lstDiary.size() != 0) diaryFound = true;
                for (DayRecord aDay : lstDiary) diaryIds.add(aDay.getRecordId());

                // アプリバージョン
                try {
                    // If the package cannot be looked up, the version falls back to "unknown" and
                    // the export goes on.
                    appVer = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0)
                            .versionName;

                } catch (PackageManager.NameNotFoundException e) {

                    e.printStackTrace();
                    appVer = "unknown";
                }

                // ダイアリーファイルを収集
                result.addAll(fileTable.exportToXml(aStartTime, aEndTime, internalDir, "Android", "3.0.0", appVer));
            }

            if (diaryFound) {

                synchronized (this) {

                    if (BackupEngine.isCancelled()) {

                        return result;
                    }
                    if (progressListener != null) progressListener.onProgress(curProgress);
                    curProgress += stepSize;

                    // 機能券を収集
                    result.addAll(tagTable.exportToXml(diaryIds, internalDir));
                }

                if (BackupEngine.isCancelled()) {

                    return result;
                }
                // This step runs outside the lock, so the listener is copied to a local first.
                // clearListener may null the field from another thread between the check and the
                // call.
                StatusListener listener = progressListener;
                if (listener != null) listener.onProgress(curProgress);
                // The reportTable and groupTable exports below start 86400 earlier, one day in
                // seconds. A start of 1,000,000 widens to 913,600.
                curProgress += stepSize;

                // 1日前まで範囲を広げる
                long rangeStart = aStartTime - (86400 * 1);

                // イベント時刻を取得
                result.addAll(reportTable.exportToXml(rangeStart, aEndTime, internalDir));

                if (BackupEngine.isCancelled()) {

                    return result;
                }
                listener = progressListener;
                if (listener != null) listener.onProgress(curProgress);
                curProgress += stepSize;
                // イベント時刻詳細を取得
                result.addAll(groupTable.exportToXml(rangeStart, aEndTime, internalDir));

                synchronized (this) {

                    if (BackupEngine.isCancelled()) {

                        return result;
                    }
                    if (progressListener != null) progressListener.onProgress(curProgress);
                    curProgress += stepSize;
                    // ライフログを取得
                    result.addAll(albumTable.exportEvents(rangeStart, aEndTime, internalDir));

                }

                synchronized (this) {

                    if (BackupEngine.isCancelled()) {

                        return result;
                    }
                    if (progressListener != null) progressListener.onProgress(curProgress);
                    curProgress += stepSize;
                    // バックアップファイル付属情報を取得
                    result.addAll(linkTable.exportFiles(diaryIds, internalDir));
                }
            }

            synchronized (this) {

                if (BackupEngine.isCancelled()) {

                    return result;
                }
                if (progressListener != null) progressListener.onProgress(curProgress);
                curProgress += stepSize;

                // スポーツ記録サマリ一覧を取得
                ArrayList<WorkoutSummary2> tmpRecs = recordTable.findSummariesBetween(aStartTime, aEndTime);
                // sportFound gates every export keyed by sportIds below. With no summaries in the
                // range, none of them run.
                if (tmpRecs.size() == 0) sportFound = false;
                else {
                    sportFound = true;

                    // IDリストを作成
                    for (WorkoutSummary2 tmpRec : tmpRecs) {
                        sportIds.add(tmpRec.getWorkoutId());
                    }

                    // スポーツ記録ファイルを収集
                    result.addAll(recordTable.exportToXml(aStartTime, aEndTime, internalDir));
                }
            }

            if (sportFound) {

                // IDリストからスポーツデータを取得
                synchronized (this) {

                    if (BackupEngine.isCancelled()) {

                        return result;
                    }
                    if (progressListener != null) progressListener.onProgress(curProgress);
                    curProgress += stepSize;
                    // ジョブテーブルを取得
                    result.addAll(jobTable.exportToXml(sportIds, internalDir));
                }

                synchronized (this) {

                    if (BackupEngine.isCancelled()) {

                        return result;
                    }
                    if (progressListener != null) progressListener.onProgress(curProgress);
                    curProgress += stepSize;
                    // スポーツ設定サマリテーブルを取得
                    result.addAll(sessionTable.exportToXml(sportIds, internalDir));
                }

                if (BackupEngine.isCancelled()) {

                    return result;
                }
                StatusListener listener = progressListener;
                if (listener != null) listener.onProgress(curProgress);
                curProgress += stepSize;
                // アルバム詳細を取得
                result.addAll(entryTable.exportWorkouts(sportIds, internalDir));

                if (BackupEngine.isCancelled()) {

                    return result;
                }
                listener = progressListener;
                if (listener != null) listener.onProgress(curProgress);
                curProgress += stepSize;
                // タグを取得
                result.addAll(blobTable.exportToXml(sportIds, internalDir));

                if (BackupEngine.isCancelled()) {

                    return result;
                }
                listener = progressListener;
                if (listener != null) listener.onProgress(curProgress);
                curProgress += stepSize;
                // アルバムテーブルを取得
                result.addAll(snapshotTable.exportFiles(sportIds, internalDir));

                synchronized (this) {

                    if (BackupEngine.isCancelled()) {

                        return result;
                    }
                    if (progressListener != null) progressListener.onProgress(curProgress);
                    curProgress += stepSize;
                    // 自動計測データを取得
                    result.addAll(statTable.exportLaps(sportIds, internalDir));
                }

            }

            // The last three groups run regardless of diaryFound and sportFound, because they are
            // selected by time range alone.
            synchronized (this) {

                if (BackupEngine.isCancelled()) {

                    return result;
                }
                if (progressListener != null) progressListener.onProgress(curProgress);
                curProgress += stepSize;
                // 体重予定テーブルを取得
                result.addAll(summaryTable.exportXml(aStartTime, aEndTime, internalDir, aTrimAll));
            }

            synchronized (this) {

                if (BackupEngine.isCancelled()) {

                    return result;
                }
                if (progressListener != null) progressListener.onProgress(curProgress);
                curProgress += stepSize;
                // ダイエットプロファイル変更履歴テーブルを取得
                result.addAll(snapshotDataTable.exportXml(aStartTime, aEndTime, internalDir));
            }

            synchronized (this) {

                if (BackupEngine.isCancelled()) {

                    return result;
                }
                // curProgress is not advanced after this last step, so a run where every group has
                // data makes sixteen reports in total.
                if (progressListener != null) progressListener.onProgress(curProgress);
                // データ格納Blobテーブルを取得
                result.addAll(bundleTable.exportToXml(aStartTime, aEndTime, internalDir));
            }
        }

        return result;
    }

    /*
     * 指定時刻から以降の自動計測データを取得
     */
    synchronized ArrayList<Group> getEntriesSince(long aStartTime) {

        return statTable.queryLaps(aStartTime);
    }

    /*
     * 指定時刻から以降のすべてのレコードを返す
     */
    synchronized ArrayList<WorkoutSummary2> getRecordsAfter(long aDate) {

        return recordTable.findAfter(aDate);
    }

    /*
     * 指定パスのファイルが存在しているかを返す
     */
    synchronized boolean containsPath(long aDate, String aFilePath) {

        return snapshotDataTable.renameRecord(aDate, aFilePath);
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
        initDaos(context);
    }

    synchronized boolean restoreFrom(String aFileName) {

        boolean ret = false;
        String filePath = context.getDatabasePath("q60_db_v01.db").toString();

        try {
            // The connection is closed before its file is overwritten. The copy replaces the
            // database file in place.
            database.close();

            inputStream = new FileInputStream(aFileName);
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

        // Reopening runs even after an IOException, so the manager always ends with an open
        // database. initDaos then builds a new helper and fresh table objects, because each old
        // one holds the closed handle.
        database = dbHelper.getWritableDatabase();
        initDaos(context);

        return ret;
    }

    /*
     * Blobデータを保存
     */
    synchronized boolean saveBlob(long aBlobType, long aAlbumIndex, long aTimeStamp, byte[] aData, boolean aIsCompressed) {

        return bundleTable.insertRecord(aBlobType, aAlbumIndex, aTimeStamp, aData, aIsCompressed);
    }

    /*
     * バックアップファイルから復元する。
     * ダイアリーファイルから読み込んだ日付範囲のデータを事前に削除してから各ファイルを読み込む。
     * ダイアリーファイルが無い場合は体重記録ファイルのみ読み込む。
     */
    boolean cleanFiles(ArrayList<File> aFileList) {

        RangeResult markedRange = null;

        // ダイアリーファイルから復元範囲を読み込む
        for (File cur : aFileList) {

            if (fileTable.isTargetFile(cur)) {

                markedRange = fileTable.readRange(cur);
                // An invalid range aborts the restore before anything is deleted. Only the first
                // diary file in the list supplies the range.
                if (markedRange.valid == false) {

                    // 範囲データ展開に失敗
                    return false;
                }
                break;
            }
        }

        // markedRange stays null when the list holds no diary file, and the code falls through to
        // the weight-only path below.
        if (markedRange != null && markedRange.valid) {

            // 範囲データが有効だったので、範囲指定で事前消去
            synchronized (this) {

                // The diary and sport ID lists are read before anything is deleted. Once the
                // parent rows are gone, the IDs needed to clear their child tables can no longer
                // be found. The whole pre-delete runs under one lock, so no other synchronized
                // call sees a half-cleared range.
                ArrayList<DayRecord> targetDiaryList = fileTable.findDiariesBetween(markedRange.startTime, markedRange.endTime);
                ArrayList<WorkoutSummary2> targetLogList = recordTable.findSummariesBetween(markedRange.startTime, markedRange.endTime);

                // ダイアリー事前消去
                fileTable.deleteBetween(markedRange.startTime, markedRange.endTime);

                // 機能券事前消去
                for (DayRecord aDiary : targetDiaryList) tagTable.deleteDiary(aDiary.getRecordId());

                // イベント時刻を消去
                long rangeStart = markedRange.startTime - (86400 * 1);
                // reportTable and groupTable are cleared from one day before the range start. This
                // matches the one-day-earlier range that collectFiles exports for these two
                // tables.
                reportTable.deleteBetween(rangeStart, markedRange.endTime);

                // イベント時刻詳細を消去
                groupTable.deleteBetween(rangeStart, markedRange.endTime);

                // ライフログを消去
                albumTable.deleteEventsBetween(markedRange.startTime, markedRange.endTime);

                // ダイアリーファイル付属情報を消去
                for (DayRecord aDiary : targetDiaryList) linkTable.deleteForDiary(aDiary.getRecordId());

                // ステータステーブルを消去
                statusTable.deleteBetweenTimes(markedRange.startTime, markedRange.endTime);

                // スポーツ記録を消去
                recordTable.deleteBetween(markedRange.startTime, markedRange.endTime);

                // スポーツ関連データを消去
                // ジョブテーブルを消去
                for (WorkoutSummary2 aSportLog : targetLogList) jobTable.deleteBySportId(aSportLog.getWorkoutId());

                // スポーツ設定サマリテーブルを消去
                for (WorkoutSummary2 aSportLog : targetLogList) sessionTable.deleteBySportId(aSportLog.getWorkoutId());

                // アルバム詳細を消去
                for (WorkoutSummary2 aSportLog : targetLogList) entryTable.deleteByWorkout(aSportLog.getWorkoutId());

                // タグを消去
                for (WorkoutSummary2 aSportLog : targetLogList) blobTable.deleteByWorkoutId(aSportLog.getWorkoutId());

                // アルバムテーブルを消去
                for (WorkoutSummary2 aSportLog : targetLogList) snapshotTable.deleteForWorkout(aSportLog.getWorkoutId());

                // 自動計測データテーブルを消去
                for (WorkoutSummary2 aSportLog : targetLogList) statTable.deleteLaps(aSportLog.getWorkoutId());

                // ダイエットプロファイル変更履歴テーブルを消去
                snapshotDataTable.deleteRecordsBetween(markedRange.startTime, markedRange.endTime);

                // データ格納Blobテーブルを消去
                bundleTable.deleteByDateRange(markedRange.startTime, markedRange.endTime);
            }

            ArrayList<DayRecord> reEntryDiary = new ArrayList<>();
            ArrayList<WorkoutSummary2> reEntrySport = new ArrayList<>();

            boolean recTaken = false;
            boolean logTaken = false;

            int totalFiles = aFileList.size();
            // Progress is kept at one hundred times scale so that each file's fractional share is
            // not lost to integer division. With progressStart 10, progressEnd 90 and 7 files, gap
            // is 80*100/7 = 1142, and the reported values run 10, 21, 32 and so on. totalFiles is
            // at least one here, because a valid range can only have been read from a file in this
            // list.
            int gap = (progressEnd - progressStart) * 100 / totalFiles;
            int curPos = progressStart * 100;

            // ダイアリーファイルとスポーツ記録ファイルを先に読み込む
            for (File aAny : aFileList) {

                // ダイアリーファイル
                if (fileTable.isTargetFile(aAny)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    // Each file is imported under its own lock rather than one lock for the whole
                    // restore. Other synchronized calls can therefore run between files.
                    synchronized (this) {

                        fileTable.importFromXml(aAny, reEntryDiary);
                        recTaken = true;
                    }

                    continue;
                }

                // スポーツ記録ファイル
                if (recordTable.isTargetFile(aAny)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {

                        recordTable.importFromXml(aAny, reEntrySport);
                        logTaken = true;
                    }

                    continue;
                }

                // Once both a diary file and a sport record file have been read, scanning stops at
                // the next file of another kind. Any diary or sport file after that point is not
                // imported.
                if (recTaken && logTaken) break;
            }

            if (recTaken == false) {

                return false;
            }

            // その他のファイルを読み込む
            for (File aClear : aFileList) {

                // 機能券ファイル
                if (tagTable.isTargetFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {

                        tagTable.importFromXml(aClear, reEntryDiary);
                    }

                    continue;
                }

                // イベント時刻テーブル読み込み
                if (reportTable.isTargetFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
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
                if (albumTable.accepts(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        albumTable.importEvents(aClear);
                    }

                    continue;
                }

                // バックアップファイル付属情報読み込み
                if (linkTable.isBackupFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {

                        linkTable.importFile(aClear, reEntryDiary);
                    }

                    continue;
                }

                // jobテーブル読み込み
                if (jobTable.isTargetFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        jobTable.importFromXml(aClear, reEntrySport);
                    }

                    continue;
                }

                // スポーツ設定サマリテーブル読み込み
                if (sessionTable.isTargetFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        sessionTable.importFromXml(aClear, reEntrySport);
                    }

                    continue;
                }

                // スポーツルート詳細読み込み
                if (entryTable.isGraphFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        entryTable.importXml(aClear, reEntrySport);
                    }

                    continue;
                }

                // タグ読み込み
                if (blobTable.isTargetFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        blobTable.importFromXml(aClear, reEntrySport);
                    }

                    continue;
                }

                // アルバムテーブル読み込み
                if (snapshotTable.isBackupFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        snapshotTable.importFile(aClear, reEntrySport);
                    }

                    continue;
                }

                // 体重記録テーブル読み込み
                if (summaryTable.isWeightFile(aClear)) {

                    // Unlike the branches above, this branch and the three after it do not
                    // continue. A file that matches several of these four checks is imported by
                    // each of them and advances progress each time.
                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        summaryTable.importXml(aClear);
                    }
                }

                // 自動計測データテーブル読み込み
                if (statTable.accepts(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        statTable.importLaps(aClear, reEntrySport);
                    }

                }

                // ダイエットプロファイル変更履歴テーブル読み込み
                if (snapshotDataTable.isXmlFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        snapshotDataTable.importXml(aClear);
                    }

                }

                // データ格納Blobテーブル読み込み
                if (bundleTable.isBlobInfoFile(aClear)) {

                    StatusListener listener = progressListener;
                    if (listener != null) listener.onProgress(curPos / 100); // 進行状況報告
                    curPos += gap;

                    synchronized (this) {
                        bundleTable.importFromXml(aClear);
                    }

                }
            }

            return true;
        }

        // ダイアリーファイルが無い場合は体重記録ファイルのみ読み込む
        for (File aAny : aFileList) {

            // Without a diary file nothing is pre-deleted and only the first weight file is
            // imported. The method still returns true, also for an empty list.
            if (!summaryTable.isWeightFile(aAny)) continue;

            synchronized (this) {
                summaryTable.importXml(aAny);
            }
            break;
        }

        return true;
    }

    /*
     * 指定機能券のステータスを更新
     */
    synchronized boolean updateStatus(long aDiaryID, SyncConfig aItem) {

        return tagTable.saveRecord(aDiaryID, aItem);
    }

    /*
     * 指定時刻間のイベント時刻を削除
     */
    synchronized boolean removeRange(long aFromTime, long aToTime) {

        return statusTable.deleteBetweenTimes(aFromTime, aToTime);
    }

    /*
     * 全イベント時刻を取得
     */
    protected synchronized ArrayList<EventRecord> getAllItems() {

        return statusTable.queryAll();
    }

    /*
     * スポーツルート詳細を保存
     */
    synchronized boolean saveAll(long aSportID, int aCount, ArrayList<WorkoutSample> aRecords) {

        return entryTable.insertForWorkout(aSportID, aCount, aRecords);
    }

    /*
     * スポーツルート詳細を取得
     */
    synchronized ArrayList<WorkoutSample> getItemsFor(long aSportID) {

        return entryTable.getPointsForWorkout(aSportID);
    }

    /*
     * 指定スポーツIDから状態を更新
     */
    synchronized boolean updateState(long aSportID, HistorySettings aState) {

        return sessionTable.update(aSportID, aState);
    }

    /*
     * 指定スポーツIDからジョブを取得
     */
    synchronized ArrayList<Message> listEntries(long aSportID) {

        return itemTable.getMessagesBySender(aSportID);
    }

    /*
     * スポーツ設定を保存
     */
    synchronized boolean saveSettings(SedentaryState aData) {

        return settingTable.saveInfo(aData);
    }

    /*
     * 指定時刻のジョブを取得
     */
    synchronized ArrayList<Message> listEntriesBetween(long aStartTime, long aEndTime) {

        return itemTable.getConversation(aStartTime, aEndTime);
    }

    /*
     * 進行状況表示リスナを設定
     */
    synchronized void setProgress(int aStartProg, int aEndProg, StatusListener aListener) {

        // collectFiles and cleanFiles read the range once at their start. A change made while they
        // run affects only the listener.
        this.progressStart = aStartProg;
        this.progressEnd = aEndProg;
        this.progressListener = aListener;
    }

    /*
     * 全ダイエットプロファイル変更履歴を取得
     */
    synchronized ArrayList<TrainingPlan> getAllSnapshots() {

        return snapshotDataTable.getAllRecords();
    }

    /*
     * 体重記録を登録
     */
    synchronized boolean insertRecord(WeightRecord aTarget) {

        return summaryTable.replaceRecord(aTarget);
    }

    /*
     * 指定時刻範囲のジョブを取得
     */
    synchronized ArrayList<Message> listBetween(long aStartTime, long aEndTime, long aAnrSerial, long aAnrType) {

        return itemTable.getMessagesInRange(aStartTime, aEndTime, aAnrSerial, aAnrType);
    }

    /*
     * ジョブを更新
     */
    synchronized boolean updateEntry(long aRowKey, CacheItem aRec) {

        return jobTable.update(aRowKey, aRec);
    }

    /*
     * 指定条件のBlobデータ一覧を取得
     */
    synchronized ArrayList<BlobTable.BlobRecord> getSummaries(long aStartTime, long aEndTime, long aLastTime) {

        return bundleTable.queryByTypeAndDateRange(aStartTime, aEndTime, aLastTime);
    }

    /*
     * ダイエットプログラムを挿入
     */
    synchronized boolean insertTag(TrainingPlan.PlanDay aArg) {

        return rowTable.updateDay(aArg);
    }

    /*
     * 指定categoryの指定時刻範囲タイムレンジを取得
     */
    synchronized ArrayList<TimeRange> getByType(int aKind, long aStartTime, long aEndTime) {

        return reportTable.findByType(aKind, aStartTime, aEndTime);
    }

    /*
     * ダイアリーを更新
     */
    synchronized boolean updateFile(long aProfileRowKey, DayRecord aProfileData) {

        return fileTable.update(aProfileRowKey, aProfileData);
    }

    /*
     * 指定ダイアリーの機能券を取得
     */
    synchronized SyncConfig getDetail(long aDiaryRowKey) {

        return tagTable.findByDiaryId(aDiaryRowKey);
    }

    /*
     * ダイエットプロファイル変更履歴を更新
     */
    synchronized boolean updateSnapshot(long aProfileRowKey, TrainingPlan aProfileData) {

        return snapshotDataTable.updateRecord(aProfileRowKey, aProfileData);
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

        return snapshotDataTable.saveDayDataList(aData);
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

        return snapshotDataTable.replaceRecord(aSportID, aData);
    }

    /*
     * 指定category、時刻範囲のレンジの合計サイズを返す
     */
    synchronized long sumByType(int aKind, long aStartTime, long aEndTime) {

        return groupTable.sumByType(aKind, aStartTime, aEndTime);
    }

    /*
     * ダイエットプロファイル変更履歴をまとめて更新
     */
    synchronized boolean updateAll(ArrayList<TrainingPlan.ProfileUpdate> aData) {

        return snapshotDataTable.saveWeekDataList(aData);
    }

    /*
     * セッションレンジの総サイズを返す
     */
    synchronized long totalCount() {

        return groupTable.totalSize();
    }

    /*
     * スポーツ記録を更新
     */
    protected synchronized boolean updateRecord(WorkoutSummary2 aData, long aDbKey) {

        return recordTable.update(aData, aDbKey);
    }

    /*
     * 指定イベント時刻範囲のライフログを取得
     */
    synchronized ArrayList<DevEvent> getBetween(long aStartTime, long aEndTime) {

        return albumTable.queryEvents(aStartTime, aEndTime);
    }

    /*
     * ダイアリーID指定で、そのダイアリーの付属情報ファイルをすべて取得
     */
    protected synchronized ArrayList<HistoryEntry> getLinks(long aDiaryID) {

        return linkTable.readDevices(aDiaryID);
    }

    /*
     * データ登録日付を指定してダイアリーを取得
     */
    protected synchronized DayRecord getFileOrNull(long aDate) {

        return fileTable.findByDate(aDate);
    }

    /*
     * 指定時刻範囲のダイアリーを取得
     */
    protected synchronized ArrayList<DayRecord> getFilesBetween(long aStartTime, long aEndTime, long aGroupMode) {

        return fileTable.findInRange(aStartTime, aEndTime, aGroupMode);
    }

    /*
     * 開始日付と終了日付で指定したダイアリーを返す
     */
    synchronized ArrayList<DayRecord> listFiles(long aStartDate, long aEndDate) {

        return fileTable.findByDateRange(aStartDate, aEndDate);
    }

    /*
     * ダイアリー数を返す
     */
    synchronized long getFileCount() {

        return fileTable.count();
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

        return fileTable.totalSize();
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

        return statusTable.queryByReadFlag(aStatus);
    }

    /*
     * ライフログを登録
     */
    synchronized boolean insertItem(DevEvent aHistory) {

        return albumTable.insertEvent(aHistory);
    }

    /*
     * イベント時刻を時刻範囲を指定して取得
     */
    protected synchronized ArrayList<EventRecord> getStatuses(long aStartTime, long aEndTime) {

        return statusTable.queryBetweenTimes(aStartTime, aEndTime);
    }

    /*
     * ダイアリー付属情報を登録
     */
    synchronized boolean insertJob(long aDiaryID, HistoryEntry aList) {

        return linkTable.insertDevice(aDiaryID, aList);
    }

    /*
     * 指定IDのBlobデータを取得
     */
    synchronized BlobTable.BlobRecord getBlob(long aBlobRowKey) {

        return bundleTable.findById(aBlobRowKey);
    }

    /*
     * イベント時刻を登録
     */
    synchronized long insertStatus(EventRecord aHistory) {

        long id = statusTable.insertRecord(aHistory);
        // The generated key is written back into the record, so the caller's object refers to its
        // new row.
        aHistory.setDbKey(id);

        return id;
    }

    /*
     * 指定フラグのスポーツルート詳細を取得
     */
    protected synchronized ArrayList<WorkoutSample> getFlags(long aID, int aInitStatus) {

        return entryTable.getPointsByChart(aID, aInitStatus);
    }

    /*
     * ジョブを登録
     */
    synchronized long insertEntry(Message aSport) {

        return itemTable.insertMessage(aSport);
    }

    /*
     * スポーツIDに関連づいたスポーツ設定サマリを取得
     */
    protected synchronized HistorySettings getSettingFor(long aID) {

        return sessionTable.findBySportId(aID);
    }

    /*
     * スポーツ自動計測記録を登録
     */
    synchronized boolean insertEntries(long aID, ArrayList<Group> aData) {

        return statTable.saveLapsForWorkout(aID, aData);
    }

    /*
     * 指定スポーツIDのタグを取得
     */
    synchronized ArrayList<HeartRateSample> getTags(long aID) {

        return blobTable.findByWorkoutId(aID);
    }

    /*
     * スポーツ記録に紐付くタグを登録
     */
    synchronized boolean insertTags(long aID, ArrayList<HeartRateSample> aTags) {

        return blobTable.saveWorkout(aID, aTags);
    }

    /*
     * 指定時刻範囲のタグを取得
     */
    synchronized ArrayList<HeartRateSample> getTagsBetween(long aStartTime, long aEndTime) {

        return blobTable.findByTimeRange(aStartTime, aEndTime);
    }

    /*
     * アルバムを登録
     */
    synchronized boolean insertAlbums(long aID, ArrayList<SportWaypoint> aData) {

        return snapshotTable.insertWaypointsForWorkout(aID, aData);
    }

    /*
     * 最初のダイアリーを返す
     */
    synchronized DayRecord getFirstFile() {

        return fileTable.findFirst();
    }

    /*
     * 登録されている進行状況表示リスナを削除
     */
    synchronized void clearListener() {

        // Running exports and restores check the listener for null before every report, so this
        // may be called while they run.
        progressListener = null;
    }

    /*
     * 指定受信時刻範囲のダイアリーを取得
     */
    synchronized DayRecord getFileBetween(long aStartTime, long aEndTime) {

        return fileTable.findOneBetween(aStartTime, aEndTime);
    }

    /*
     * 指定ダイアリーのサイズを取得
     */
    synchronized long getFileSize(long aDiaryID) {

        return fileTable.getSize(aDiaryID);
    }

    /*
     * 保存されている最新のダイエットプロファイル変更履歴を取得
     */
    synchronized TrainingPlan getLatestSnapshot() {

        return snapshotDataTable.getLatestRecord();
    }

    /*
     * ダイエットプロファイル変更履歴を保存
     */
    synchronized long insertSnapshot(TrainingPlan aProfile) {

        return snapshotDataTable.insertRecord(aProfile);
    }

    /*
     * 指定IDのダイエットプロファイル変更履歴を取得
     */
    synchronized TrainingPlan getSnapshot(int aProfileID) {

        return snapshotDataTable.getRecordByStatus(aProfileID);
    }

    /*
     * スポーツ記録の件数を取得
     */
    protected synchronized long getCount(long aSportID, int aDistance) {

        return recordTable.count(aSportID, aDistance);
    }

    /*
     * 指定スポーツIDの記録を取得
     */
    protected synchronized WorkoutSummary2 getRecordFor(long aAnrID) {

        return recordTable.getRecordFor(aAnrID);
    }

    /*
     * スポーツIDからジョブを削除
     */
    synchronized void removeEntries(long aSportID) {

        itemTable.deleteBySender(aSportID);
    }

    /*
     * スポーツ設定を取得
     */
    synchronized SedentaryState getSettings() {

        return settingTable.getInfo();
    }

    /*
     * ジョブを削除
     */
    synchronized void removeStatus(long aStatusID) {

        itemTable.deleteByReceiver(aStatusID);
    }

    /*
     * 指定ダイエットプロファイル変更履歴を取得
     */
    synchronized TrainingPlan getSnapshotAt(long aRowKey) {

        return snapshotDataTable.getRecordById(aRowKey);
    }

    /*
     * 指定category, 時刻範囲のBlobデータを削除
     */
    synchronized boolean removeBlobs(long aStartTime, long aEndTime, long aDataType) {

        return bundleTable.deleteByTypeAndDateRange(aStartTime, aEndTime, aDataType);
    }

    /*
     * ダイエットプロファイル変更履歴の件数を取得
     */
    synchronized long getSnapshotCount() {

        return snapshotDataTable.getEarliestCreateTime();
    }

    /*
     * BLOBデータを削除
     */
    synchronized boolean deleteBlob(long aBlobRowKey) {

        return bundleTable.deleteById(aBlobRowKey);
    }

    /*
     * 指定時刻のダイエットプロファイル変更履歴を取得
     */
    synchronized TrainingPlan.DayData getSnapshotByTime(long aTime) {

        return snapshotDataTable.getDayDataById(aTime);
    }

    /*
     * 指定IDのジョブを削除
     */
    synchronized void removeJobs(long aID) {

        itemTable.deleteById(aID);
    }

    /*
     * ダイエットプロファイル変更履歴の総量を取得
     */
    synchronized long getTotal() {

        return snapshotDataTable.getLatestCreateTime();
    }

    /*
     * スポーツルート詳細を削除
     */
    synchronized boolean deleteTags(long aID) {

        return entryTable.deleteByWorkout(aID);
    }

    /*
     * 指定スポーツIDのアルバムを取得
     */
    protected synchronized ArrayList<SportWaypoint> getAlbums(long aSportID) {

        return snapshotTable.readWaypoints(aSportID);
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
    synchronized WeightRecord getMedia(long aID) {

        return summaryTable.findRecord(aID);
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
    synchronized long getMediaCount() {

        return summaryTable.queryEarliestTime();
    }

    /*
     * 指定時刻範囲のライフログを削除
     */
    synchronized boolean deleteRange(long aStartTime, long aEndTime) {

        return albumTable.deleteEventsBetween(aStartTime, aEndTime);
    }

    /*
     * IDを指定してスポーツ記録を取得
     */
    synchronized WorkoutSummary2 getRecordByKey(long aID) {

        return recordTable.getRecordByKey(aID);
    }

    /*
     * ダイアリーを一括でリムーブ
     */
    synchronized boolean removeAll(ArrayList<DayRecord> aDiaryList) {

        // Stops at the first failed removal and leaves the earlier diaries removed. An empty list
        // returns true. Because removeFile always returns true, the loop runs through the whole
        // list.
        int max = aDiaryList.size();
        for (int i = 0; i < max; ++i) {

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

        return jobTable.findBySportId(aID);
    }

    /*
     * ダイアリーを一件リムーブ
     */
    synchronized boolean removeFile(long aDate) {

        // まずダイアリーを削除
        fileTable.delete(aDate);

        // ダイアリーファイル付属情報をすべて削除
        linkTable.deleteForDiary(aDate);

        // 対応するtagをすべて削除
        tagTable.deleteDiary(aDate);

        // All three deletes use the same key. Their results are not checked, and true is always
        // returned.
        return true;
    }

    /*
     * 指定IDのジョブのフラグを合成して取得
     */
    synchronized long sumFlags(long aID) {

        // The getSize values are combined with bitwise OR, not added: sizes 1, 4 and 5 give 5. No
        // rows gives 0. getEntriesFor takes the same lock again, which Java monitors allow.
        long total = 0;

        ArrayList<CacheItem> allRecords = getEntriesFor(aID);
        int max = allRecords.size();

        for (int i = 0; i < max; ++i) {
            total |= allRecords.get(i).getSize();
        }

        return total;
    }

    /*
     * IDを指定して、単一イベント時刻を削除
     */
    protected synchronized boolean removeSetting(long aStatusID) {

        return statusTable.deleteById(aStatusID);
    }

    /*
     * 指定IDのスポーツ記録のサイズを取得
     */
    synchronized long getRecordSize(long aDbKey) {

        return recordTable.getSize(aDbKey);
    }

    /*
     * ダイエットプロファイル変更履歴を削除
     */
    synchronized void removeSnapshot(long aID) {

        snapshotDataTable.deleteRecord(aID);
    }

    /*
     * 指定時刻範囲のスポーツ記録を返す
     */
    protected synchronized ArrayList<WorkoutSummary2> getRecordsRange(long aStartTime, long aEndTime) {

        return recordTable.findInRange(aStartTime, aEndTime);
    }

    synchronized DayRecord getFileById(long aDiaryID) {
        return fileTable.findById(aDiaryID);
    }

    synchronized DayRecord getLastFile() {
        return fileTable.findLast();
    }

    synchronized long sumReports(int aKind, long aStartTime, long aEndTime) {
        return reportTable.sumByType(aKind, aStartTime, aEndTime);
    }

    synchronized long getGroupStart() {
        return groupTable.firstTime();
    }
}
