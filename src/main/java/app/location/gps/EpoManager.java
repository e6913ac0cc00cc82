/*
 * Keeps a local cache of ten numbered EPO data files, decides whether they still cover a required
 * period, and downloads the whole set again when they do not. A single shared instance holds the
 * in-memory cache map, which is keyed by file name, plus the download state: the manager, the
 * listener, the failure count and the progress. updateEpo lists the files in the directory, picks
 * those whose validity overlaps the target window, and sums their coverage; if it is too short,
 * the .DAT files are deleted and fetched in order from 1 to 10, each with its .MD5 companion. The
 * download chain advances by recursion from the callbacks, retries on failure, and caches each
 * finished file. getEpoSegments uses the same selection to return the records that overlap a
 * requested window.
 */
package app.location.gps;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.collection.ArrayMap;

import com.branotix.ilib.net.v2.NetworkInit;

import net.ixvito.DownloadManager;
import app.location.gps.ZoneDataReader.ZoneFileSource;
import app.location.gps.ZoneDataReader.ZoneRecord;
import app.location.gps.ZoneOffsetLookup.ZoneOffsetFilter;
import app.location.gps.ZoneOffsetLookup.ZoneOffsets;
import http.HttpStatusException;
import logging.Logger;
import util.DownloadProgress;
import util.LinkUtils;
import util.NetworkUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import static app.location.gps.ZoneOffsetLookup.align;
import static app.location.gps.ZoneOffsetLookup.formatTime;
import static app.location.gps.ZoneOffsetLookup.now;
import static app.location.gps.ZoneOffsetLookup.toSeconds;

public class EpoManager {
    static private final String logTag = "h";

    private static final String EPO_DIR = "gps_epo";
    private static final String EPO_FILE_FORMAT = "EPO_GPS_3_";
    /**
     * Matches only .DAT names with index 1 to 10, in any letter case, so .MD5 companions and index
     * 0 or 11 are never listed or deleted by listEpoFiles.
     */
    private static final String EPO_FILE_RGX = "(?i)EPO_GPS_3_([1-9]|10)\\.DAT";
    private static final int EPO_MIN_INDEX = 1;
    private static final int EPO_MAX_INDEX = 10;
    /**
     * Expected size in bytes of one complete .DAT file; shorter files fail the renew size check,
     * and ten of them give the progress total of 276480.
     */
    private static final int EPO_FILE_SIZE = 27648;
    private static final int EPO_MAX_FAIL_COUNT = 5;
    private static final int EPO_OFFSET = 21600;
    private static final int HOUR_SECONDS = 3600;
    private static final int VALIDITY_SECONDS = 259200;
    private static final String EPO_DOWN_SERVER = "https://wpepodownload.mediatek.com";
    /** Setting (default shared preferences) that points the EPO download at another server. */
    public static final String PREF_EPO_SERVER = "epo_server_url";
    private static final String EPO_DOWN_VENDOR = "YOUR_VENDOR_ID";
    private static final String EPO_DOWN_PROJECT = "YOUR_PROJECT_ID";

    /**
     * Callbacks arrive from the download chain started by updateEpo; only the listener passed when
     * a download starts is kept, and it is dropped after onComplete.
     */
    public interface EpoListener {
        /**
         * 進度更新
         *
         * @param task     目前正在下載的檔案
         * @param taskProg 目前檔案進度
         * @param progress 目前下載進度 (0 ~ 276480)
         */
        void onProgress(EpoManager mgr, DownloadManager.DownloadTask task, DownloadProgress taskProg,
                        DownloadProgress progress);

        /**
         * 下載新檔案並加入 cache 時通知
         */
        void onFileAdded(EpoManager mgr, ZoneFileSource file);

        /**
         * 全部檔案下載完成時通知
         */
        void onComplete(EpoManager mgr);

        /**
         * 重試多次仍失敗時通知, 並終止下載
         */
        void onError(EpoManager mgr, DownloadManager.DownloadTask task, Exception error);
    }

    private static EpoManager instance;

    /**
     * @return 如果尚未初始化且傳入的 context 為 null 則回傳 null
     */
    public static EpoManager getInstance(Context context, File filesDir) {
        // Double-checked creation: a null context never creates the instance, and filesDir is only
        // used by the first successful call.
        if (instance == null) {
            synchronized (EpoManager.class) {
                if (instance == null && context != null)
                    instance = new EpoManager(context, filesDir);
            }
        }
        return instance;
    }

    public static EpoManager getExistingInstance() {
        return instance;
    }

    /**
     * Orders by the number between the fixed 10-character prefix and the 4-character extension, so
     * EPO_GPS_3_2.DAT sorts before EPO_GPS_3_10.DAT (2 - 10 < 0), unlike plain string order; names
     * outside that shape would make parseInt throw.
     */
    private static final Comparator<File> fileOrder = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            String lhsName = lhs.getName();
            String rhsName = rhs.getName();
            String lhsIndex = lhsName.substring(10, lhsName.length() - 4) /* EPO_GPS_3_ABC.DAT/MD5 */;
            String rhsIndex = rhsName.substring(10, rhsName.length() - 4);
            return Integer.parseInt(lhsIndex) - Integer.parseInt(rhsIndex);
        }
    };


    /**
     * Static and incremented on every generated ID, so each new device ID ends with a higher
     * number than the one before it.
     */
    static private int deviceIdCounter = 0;

    /**
     * 下載時使用的 Device ID
     */
    private String deviceId;
    /**
     * 如果收到 400 Bad Request 導致下載失敗則改用新的 Device ID 重新下載
     */
    private boolean deviceIdRejected;
    /**
     * 以檔名為 key 的 EPO 檔案暫存
     */
    private ArrayMap<String, ZoneFileSource> epoFileCache = new ArrayMap<>();
    /**
     * EPO 檔案擺放處
     */
    private final File epoDir;
    /**
     * 所需的 EPO 有效時間長度(秒)
     */
    private int validitySeconds;

    /**
     * 透過 EpoManager.getInstance() 取得 runtime 的唯一實體.
     */
    private EpoManager(Context context, File filesDir) {
        validitySeconds = VALIDITY_SECONDS;

        // NetworkInit is initialised here because getAppContext, and therefore device ID and URL
        // building, read their context back from it.
        NetworkInit.init(context);
        epoDir = new File(filesDir, EPO_DIR);
    }

    private File[] listEpoFiles(boolean naturalOrder) {
        File[] files = null;
        try {
            files = epoDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Uses the regex rather than the index constants, so only files that fileOrder
                    // can parse are returned.
                    return filename.matches(EPO_FILE_RGX);
                }
            });
            // Sorting is optional because clearCache only deletes and does not need order; any
            // listing error yields an empty array instead of null.
            if (naturalOrder && files != null && files.length != 0)
                Arrays.sort(files, fileOrder);
        } catch (Exception ex) {
            Logger.exception(logTag, "getSavedEpoFiles, list failed", ex);
            files = null;
        }

        return files == null ? new File[0] : files;
    }

    /**
     * @param regenerate true 則強制重新產生 Device ID
     */
    private String getDeviceId(boolean regenerate) {
        // A regenerated ID replaces the stored one, so later URLs keep using it until the next
        // rejection.
        if (regenerate || deviceId == null)
            deviceId = generateDeviceId(getAppContext(), "", deviceIdCounter++, true);
        return deviceId;
    }

    /**
     * @param renew true 則重讀檔案並檢查檔案大小
     * @return true 則 cache 中的 EPO 有效時間不足
     */
    private boolean isCacheExpired(boolean renew) {
        // Returns true at once when no files exist, because the logging below reads the first and
        // last entries.
        List<ZoneFileSource> files = loadEpoFiles(renew, false);
        if (files.size() == 0)
            return true; // avoid index out of bounds

        // Target window starts at the current time in seconds and spans validitySeconds.
        ZoneOffsets target = new ZoneOffsets(now(true), validitySeconds);
        List<ZoneFileSource> selected = selectFilesForPeriod(target, files, renew);
        ZoneOffsets actual = computeCoverage(target, selected, renew);

        // Needs six hours beyond the requested validity; with the default 259200 the summed
        // coverage must reach 280800 seconds, and a zero start means no record overlapped.
        boolean isExpired = actual.start == 0 || actual.duration < validitySeconds + (6 * HOUR_SECONDS);

        if (Logger.getSettings().isEnabled()) {
            ZoneFileSource first = files.get(0), end = files.get(files.size() - 1);
            ZoneOffsets f = first.getCachedValidity(true);
            ZoneOffsets e = end.getCachedValidity(true);
            ZoneOffsets min = new ZoneOffsets(align(actual.start), actual.duration);
            Logger.info(logTag, "[EPO MGR] 1st file=%s, VP=[%s ~ %s)",
                    first.file.getName(), formatTime(f.start), formatTime(f.end()));
            Logger.info(logTag, "[EPO MGR] end file=%s, VP=[%s ~ %s)",
                    end.file.getName(), formatTime(e.start), formatTime(e.end()));
            Logger.info(logTag, "[EPO MGR] isExpired=%b, MinVP=[%s ~ %s)",
                    isExpired, formatTime(min.start), formatTime(min.end()));
        }

        return isExpired;
    }

    /**
     * 刪除 cache 中的本機暫存及清空 flash map
     */
    private void clearCache() {
        // Only .DAT files are deleted, because listEpoFiles filters by the .DAT regex; the map is
        // cleared as well, so loadEpoFiles rebuilds it from disk.
        for (File file : listEpoFiles(false))
            file.delete();
        epoFileCache.clear();
    }

    private DownloadManager downloadManager;
    private EpoListener listener;
    private int failCount;
    private DownloadProgress progress;

    private void doResetDL() {
        // A null downloadManager is what isDownloading checks, so this reset also ends the
        // downloading state for updateEpo.
        downloadManager = null;
        progress = null;
        deviceIdRejected = false;
        failCount = 0;
    }

    /**
     * 下載第 index 個檔案
     */
    private void downloadEpoFile(final int index) {
        // The chain ends after index 10 (EPO_MAX_INDEX) without raising onComplete; normally
        // completion is reported from onFinished instead.
        if (index > EPO_MAX_INDEX) {
            Logger.notice(logTag, "[EPO MGR] downloadNextEpoFile, NOP/END");
            doResetDL();
            return;
        }

        String filename = buildEpoFileName(false, index);
        String MD5Filename = buildEpoFileName(true, index);
        File file = new File(this.epoDir, filename);

        int count = 0;
        String components[] = new String[2];
        components[count++] = buildDownloadUrl(filename, deviceIdRejected);
        components[count++] = buildDownloadUrl(MD5Filename, deviceIdRejected);
        // Cleared right after the two URLs are built, so a 400 response forces a new device ID for
        // the next attempt only.
        deviceIdRejected = false; // 只作用一次

        // Created once per download run, so progress keeps one total of 10 × 27648 = 276480 bytes
        // across all files.
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
            progress = new DownloadProgress(0, EPO_MAX_INDEX * EPO_FILE_SIZE);
        }

        downloadManager.enqueue(components[0], file, components[1], 1, listener != null, new DownloadManager.DownloadListener() {
            @Override
            public void onError(DownloadManager.DownloadTask task, Exception ex) {
                // failCount is shared by all files in the run and reset on each finish, so five
                // failures in a row on one index end the whole download.
                failCount++;
                Logger.error(logTag, "[EPO MGR] DL/onError, task=%s, failCount=%d", task, failCount, ex);
                if (ex instanceof HttpStatusException && ((HttpStatusException) ex).statusCode == 400)
                    // 400 Bad Request
                    deviceIdRejected = true;

                if (failCount < EPO_MAX_FAIL_COUNT) {
                    // 第 1~4 次失敗時, 繼續重試
                    downloadEpoFile(index);
                } else {
                    if (listener != null)
                        listener.onError(EpoManager.this, task, ex);
                    doResetDL();
                }
            }

            @Override
            public void onProgress(DownloadManager.DownloadTask task, DownloadProgress prog) {
                Logger.debug(logTag, "[EPO MGR] DL/onProgress, task=%s, progress=%s", task, prog);
                if (listener != null && task.index == 0) {
                    // Adds the bytes of the earlier files to the current file's bytes; for index 3
                    // with 1000 bytes read, 2 × 27648 + 1000 = 56296 of 276480.
                    long totalCurrent = (index - 1) * EPO_FILE_SIZE + prog.getCurrent();
                    progress.setCurrent(totalCurrent);
                    listener.onProgress(EpoManager.this, task, prog, progress);
                }
            }

            @Override
            public void onFinished(DownloadManager.DownloadTask _task) {
                Logger.debug(logTag, "[EPO MGR] DL/onFinished, task=%s", _task);
                // A success resets the retry budget, so each file gets five attempts of its own.
                failCount = 0;

                // Caching and moving to the next index only happen when the finished task reports
                // index 10; any other finish just resets failCount.
                if (_task.index == 10) {
                    if (_task instanceof DownloadManager.DownloadGroupTask) {
                        DownloadManager.DownloadGroupTask task = (DownloadManager.DownloadGroupTask) _task;
                        DownloadManager.DownloadTask target = task.tasks[0];
                        if (target != null && target.file != null) {
                            // 有下載成功的 target, onFinished 時新增到暫存
                            ZoneFileSource epoFile = new ZoneFileSource(target.file);
                            ZoneOffsets vp = epoFile.getCachedValidity(true);
                            Logger.debug(logTag, "[EPO MGR] Add File=%s, VP=[%s ~ %s)",
                                    epoFile.file.getName(), formatTime(vp.start), formatTime(vp.end()));

                            // Adding the new file to the map keeps its size in step with the
                            // directory listing, so loadEpoFiles can reuse the map instead of
                            // reading the files again.
                            epoFileCache.put(target.file.getName(), epoFile);
                            if (listener != null)
                                listener.onFileAdded(EpoManager.this, epoFile);
                        }
                    }

                    // Moves on by recursion from the callback; after index 10 the state is reset
                    // before onComplete, so isDownloading is already false inside the listener.
                    if (index != EPO_MAX_INDEX) {
                        downloadEpoFile(index + 1);
                    } else {
                        // 該下的 EPO file 皆已下載
                        doResetDL();
                        if (listener != null)
                            listener.onComplete(EpoManager.this);
                        // The listener is dropped after completion, so a later updateEpo must pass
                        // its own listener again.
                        listener = null;
                    }
                }
            }
        });
    }


    //------------------------------------------------------------------------------------
    //
    // Helpers
    //
    //------------------------------------------------------------------------------------

    /**
     * @param prefix    前綴, 會去除前後空白
     * @param alias     附加在結尾的序號, 如 1, 2, 3, ...
     * @param randomize true: base 加上 session 亂數; false: base 為 root folder + package name
     */
    static private String generateDeviceId(Context context, String prefix, int alias, boolean randomize) {
        // Without randomize the ID stays the same for one storage root and package; with randomize
        // a fresh random long is appended, so each call gives a different ID.
        String base = NetworkUtils.getStorageRoot(context) + "/" + context.getPackageName();
        base = randomize ? base + new Random().nextLong() : base;

        if (prefix == null)
            prefix = "";

        String id = LinkUtils.encode(base);
        // Result is the trimmed prefix, then the encoded base, then the alias; for example alias 0
        // ends the ID with "0".
        return String.format(Locale.US, "%s%s%d", prefix.trim(), id, alias);
    }

    /**
     * @param filename 如 EPO_GPS_3_1.DAT or EPO_GPS_3_1.MD5
     * @return 含 vendor, project 及 device_id 參數的下載網址
     */
    private String buildDownloadUrl(String filename, boolean regenerateDeviceId) {
        Context context = getAppContext();
        // A server set in the default shared preferences overrides the built-in one; without a
        // context the built-in server is used.
        String server = context == null ? null
                : PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_EPO_SERVER, null);
        return Uri.parse(server != null ? server : EPO_DOWN_SERVER).buildUpon().appendPath(filename)
                .appendQueryParameter("vendor", EPO_DOWN_VENDOR)
                .appendQueryParameter("project", EPO_DOWN_PROJECT)
                .appendQueryParameter("device_id", getDeviceId(regenerateDeviceId))
                .build().toString();
    }

    /**
     * @param renew true 則強制重讀檔案
     * @param log   是否印出每個檔案的有效期間
     * @return 依檔名序號升冪排序, 若檔案數與 cache 不符則重讀 flash
     */
    private List<ZoneFileSource> loadEpoFiles(boolean renew, boolean log) {
        File[] array = listEpoFiles(true);
        List<ZoneFileSource> files = new ArrayList<>();
        // The map is reused only while it holds as many entries as there are .DAT files on disk; a
        // renew or any count mismatch reloads every file and refills the map.
        if (renew || epoFileCache.size() != array.length) {
            epoFileCache.clear();
            for (File file : array) {
                ZoneFileSource efile = new ZoneFileSource(file);
                files.add(efile);
                epoFileCache.put(file.getName(), efile);
                if (log) {
                    ZoneOffsets vp = efile.getCachedValidity(true);
                    Logger.debug(logTag, "[EPO MGR] File=%s, VP=[%s ~ %s)",
                            efile.file.getName(), formatTime(vp.start), formatTime(vp.end()));
                }
            }
        } else {
            files.addAll(epoFileCache.values());
            // Map values come out in no set order, so they are sorted by the file index to match
            // the sorted listing in the other branch.
            Collections.sort(files, new Comparator<ZoneFileSource>() {
                @Override
                public int compare(ZoneFileSource l, ZoneFileSource r) {
                    return fileOrder.compare(l.file, r.file);
                }
            });
        }

        return files;
    }

    private Context getAppContext() {
        return NetworkInit.getContext();
    }

    /**
     * @param md5 false => .dat file; true => matching .md5 file
     * @param index array index, see EPO_MIN_INDEX ~ EPO_MAX_INDEX
     * @return EPO_GPS_3_1.DAT or EPO_GPS_3_1.MD5
     */
    private String buildEpoFileName(boolean md5, int index) {
        String filename = EPO_FILE_FORMAT + index; // EPO_GPS_3_XX
        return filename + (md5 ? ".MD5" : ".DAT");
    }

    private List<ZoneFileSource> selectFilesForPeriod(ZoneOffsets vp, List<ZoneFileSource> source, boolean renew) {
        List<ZoneFileSource> copy = source == null ? loadEpoFiles(renew, false) : source;
        List<ZoneFileSource> selected = new ArrayList<>();
        for (ZoneFileSource file : copy) {
            // The size check runs only when renew is true; one short file empties the selection,
            // which makes the caller see no coverage and treat the cache as expired.
            if (renew && file.file.length() < EPO_FILE_SIZE) {
                Logger.warn(logTag, "[EPO] EPO file(%s) size(%d) too small!", file.file, file.file.length());
                // 只要有一個不符, 則不選取任何檔案
                selected.clear();
                break;
            }

            // Validity is read with false here, which differs from the true used when logging.
            if (file.getCachedValidity(false).overlaps(vp))
                selected.add(file);
        }

        return selected;
    }

    private ZoneOffsets computeCoverage(ZoneOffsets vp, List<ZoneFileSource> source, boolean renew) {
        // A null source list means selecting the files again from the map or from disk.
        source = source == null ? selectFilesForPeriod(vp, null, renew) : source;

        ZoneOffsets actual = new ZoneOffsets();
        int count = source.size();
        for (int i = 0; i < count; ++i) {
            ZoneFileSource file = source.get(i);
            // From the first file only the overlapping records count, and the start comes from its
            // first such record; middle files add their whole validity, and the last file adds
            // only its overlapping records.
            if (i == 0) {
                ZoneRecord[] segments = file.readEntries(overlapping(vp));
                if (segments.length > 0) {
                    // If the first file has no overlapping record, start stays at the value from
                    // the no-argument constructor, and later files still add to the duration.
                    ZoneOffsets first = segments[0].getCachedValidity(false);
                    actual.set(first);
                    for (int j = 1; j < segments.length; ++j) {
                        ZoneOffsets origin = segments[j].getCachedValidity(false);
                        actual.duration += origin.duration;
                    }
                }
            } else if (i == count - 1) {
                ZoneRecord[] segments = file.readEntries(overlapping(vp));
                for (ZoneRecord segment : segments) {
                    ZoneOffsets origin = segment.getCachedValidity(false);
                    actual.duration += origin.duration;
                }
            } else {
                ZoneOffsets origin = file.getCachedValidity(false);
                actual.duration += origin.duration;
            }
        }

        return actual;
    }

    private List<ZoneRecord> collectSegments(ZoneOffsets expect, List<ZoneFileSource> source, boolean renew) {
        source = source == null ? selectFilesForPeriod(expect, null, renew) : source;
        List<ZoneRecord> segmentList = new ArrayList<>();
        for (ZoneFileSource file : source) {
            // Records are appended in file order, so the list follows the ascending file index.
            Collections.addAll(segmentList, file.readEntries(overlapping(expect)));
        }

        return segmentList;
    }


    //------------------------------------------------------------------------------------
    //
    // 公開介面
    //
    //------------------------------------------------------------------------------------

    private static ZoneOffsetFilter overlapping(final ZoneOffsets vp) {
        // Shared predicate for record filtering: a record is kept when its validity window
        // overlaps vp.
        return new ZoneOffsetFilter() {
            @Override
            public boolean accept(ZoneOffsets offsets) {
                return offsets.overlaps(vp);
            }
        };
    }

    /**
     * true 則正在下載 EPO
     */
    public boolean isDownloading() {
        return downloadManager != null;
    }

    /**
     * @param renew    true 則先清除 cache 並重讀檔案
     * @param listener 下載進度與結果的通知對象, 可為 null
     * @return true 則目前 EPO 的有效時間符合需求
     */
    public synchronized boolean updateEpo(boolean renew, EpoListener listener) {
        // Creates the directory first so that listing and downloading have somewhere to work.
        this.epoDir.mkdirs();

        if (renew)
            // 刪除舊 EPO
            clearCache();

        boolean expired = isCacheExpired(renew);
        boolean downloading = isDownloading();
        Logger.debug(logTag, "[EPO MGR] checkCacheValidity, renew=%b, expired=%b, downloading=%b", renew, expired, downloading);
        // While expired it returns false; when a download is already running, no new one starts
        // and the given listener is ignored.
        if (expired) {
            if (!downloading) {
                // The directory is cleared again before the new run, so the download always starts
                // from index 1 with no partial files left.
                clearCache();
                this.listener = listener;
                downloadEpoFile(EPO_MIN_INDEX);
            }
            return false;
        }

        return true;
    }

    /**
     * @param currentTimeMillis 若 <=0 則以系統時間為準
     * @param duration          需要產生的 EPO 有效區段長度(秒), 若 <=0 則用 currentTime 至下一個 EPO_OFFSET 邊界的秒數
     */
    public synchronized List<ZoneRecord> getEpoSegments(long currentTimeMillis, int duration) {
        // Times are handled in seconds; a value of zero or below means the current system time.
        long startTime = currentTimeMillis <= 0 ? now(true) : toSeconds(currentTimeMillis);
        // The default length runs to the next 21600-second boundary; for a start of 100000, 100000
        // % 21600 = 13600, so the duration is 8000.
        duration = duration <= 0 ? EPO_OFFSET - (int) (startTime % EPO_OFFSET) : duration;

        ZoneOffsets vp = new ZoneOffsets(startTime, duration);
        // Uses the map without a renew, so no size check is made and files are not read again
        // unless the file count changed.
        List<ZoneRecord> segmentList = collectSegments(vp, null, false);

        if (Logger.getSettings().isEnabled()) {
            int count = segmentList.size();
            if (count == 0)
                Logger.verbose(logTag, "[EPO MGR] getEpoSegments, segments=0, VP=null");
            else {
                ZoneOffsets f = segmentList.get(0).getCachedValidity(true);
                ZoneOffsets e = segmentList.get(count - 1).getCachedValidity(true);
                Logger.debug(logTag, "[EPO MGR] getEpoSegments, segments=%d, VP=[%s ~ %s)", count,
                        formatTime(f.start), formatTime(e.end()));
            }
        }

        return segmentList;
    }
}
