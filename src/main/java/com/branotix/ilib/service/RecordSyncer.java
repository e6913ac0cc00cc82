/*
 * Copies local health records from their device storage types into paired upload (server) types in
 * a HealthStore, then hands the upload records out one at a time. nextRecord first runs syncNetDb,
 * which picks a time span and calls syncRange. syncRange rebuilds step, calorie and distance
 * windows with the nested record block classes, writes JSON records for sleep, diary, graph info,
 * workout, weight and settings, and packs device records into chunks through syncDevice. The
 * caller then walks the server types in array order, and each call deletes the record handed out
 * before it. Packed chunks share one block layout, built by appendBlock and read by the getBlock
 * helpers. The parallel type arrays and successCount are static state shared by every call.
 */
package com.branotix.ilib.service;

import android.content.Context;

import app.fitness.AppSettings;
import app.fitness.UserProfile;
import logging.Logger;
import sync.SyncItem;
import app.training.BlobTable;
import app.training.DataManager;
import app.training.DayRecord;
import app.training.EventRecord;
import app.training.HealthStore;
import app.training.HeartRateSample;
import app.training.SyncConfig;
import app.training.TimeRange;
import app.training.WorkoutSummary2;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class RecordSyncer {
    private static final String TAG;
    /**
     * DEVICE_TYPES, SERVER_TYPES and BATCH_SIZES are parallel arrays: index i pairs a device
     * storage type with its upload type and its batch size. Each server type equals its device
     * type plus 3840, e.g. 12 and 3852. getCounterpart, getRecordLimit and syncRange all rely on
     * the shared index, so the three arrays must be edited together.
     */
    private static final int[] DEVICE_TYPES;
    private static final int[] SERVER_TYPES;
    /**
     * Number of device records syncDevice packs into one upload chunk. Every entry is at least 1,
     * so packing is on for every device type, e.g. 10 HRM records or 20 location records per
     * chunk.
     */
    private static final int[] BATCH_SIZES;
    /**
     * Counts records handed out by the current nextRecord walk. It is zeroed when a walk starts
     * with a null prev and raised once for each returned record. Being static, it is shared by
     * every caller.
     */
    static int successCount;
    /**
     * getTableFor copies these into category: serverSlot for 3841, 3848, 3853 and 3854, and
     * defaultSlot for every other type.
     */
    private static int defaultSlot;
    private static int serverSlot;
    /**
     * Stored record returned by nextRecord. The next call deletes it by its exact dateTime and
     * recordType before moving on.
     */
    public BlobTable.BlobRecord record = null;
    /**
     * Slot chosen by getTableFor for the record's server type; with the initial slot values shown
     * this is 0 or 1.
     */
    public int category = 0;
    public String note = "";

    static {
        TAG = "v";
        DEVICE_TYPES = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 14};
        SERVER_TYPES = new int[]{3841, 3842, 3843, 3844, 3845, 3846, 3847, 3848, 3849, 3850, 3852, 3853, 3854};
        BATCH_SIZES = new int[]{10, 8, 3, 8, 1, 1, 1, 20, 1, 1, 1, 1, 1};
        successCount = 0;
        defaultSlot = 0;
        serverSlot = 1;
    }

    /**
     * Returns the next upload record, so callers loop, passing each result back as prev until null
     * comes back. A first call with a null prev and a non-null list stores the latest item time as
     * the last sync time (-1 for an empty list), then runs syncNetDb with the current epoch
     * second. The walk starts at SERVER_TYPES[0] and moves through the array in order. It ends
     * with null once the last type has no record left. Each returned record gets its category from
     * getTableFor.
     */
    public static RecordSyncer nextRecord(Context context, HealthStore store, RecordSyncer prev, ArrayList<SyncItem> unsyncLocalData) {
        UserProfile.load(context);
        if (prev == null && unsyncLocalData != null) {
            AppSettings settings = AppSettings.getInstance(context);
            long maxSyncTime = -1L;
            // Example: items at times 500, 900 and 700 give maxSyncTime 900; an empty list leaves
            // it at -1.
            if (unsyncLocalData.size() != 0) {
                int sz = unsyncLocalData.size();
                for (int id = 0; id < sz; id++) {
                    long time = unsyncLocalData.get(id).time;
                    if (maxSyncTime < time) {
                        maxSyncTime = time;
                    }
                }
            }
            // Written before syncNetDb, which derives its start from getLastSyncTime minus 300.
            // When syncNetDb reaches syncRange, the stored value is replaced by syncRange's
            // result.
            settings.setLastSyncTime(maxSyncTime);
            syncNetDb(context, store, settings, System.currentTimeMillis() / 1000L);
        }
        int curTp;
        if (prev == null) {
            successCount = 0;
            // A fresh walk starts at the first server type, 3841. A continued walk resumes at the
            // type of the record just handed out, so all records of one type are drained before
            // the next type is tried.
            curTp = SERVER_TYPES[0];
        } else {
            curTp = (int) prev.record.recordType;
        }
        boolean prevRemoved;
        // With a previous record, the walk goes on only when removeBlobs reports true for its
        // exact time and type. Otherwise null is returned.
        if (prev != null) {
            BlobTable.BlobRecord blobRecord = prev.record;
            long prevTm = blobRecord.dateTime;
            prevRemoved = store.removeBlobs(prevTm, prevTm, blobRecord.recordType);
        } else {
            // With no previous record there is nothing to delete, so the search always runs.
            prevRemoved = true;
        }
        RecordSyncer result = null;
        if (prevRemoved) {
            // cnt - 1 is the last index; reaching it without a match ends the walk.
            int cnt = SERVER_TYPES.length;
            BlobTable.BlobRecord rt = null;
            int idx = 0;
            // A found record with blocks is returned when its packed span ends after the first
            // unsynced item of the same type. Otherwise removeBlobs is called on its time and
            // the search repeats for the same type.
            while (rt == null) {
                // Asks the store for one remaining record of curTp; null means none is left and
                // the type advances.
                rt = store.findSample(curTp);
                if (rt == null) {
                    // advance to the next server type
                    int last;
                    // idx is not reset between passes: after a match, curTp becomes
                    // SERVER_TYPES[idx + 1], so the next pass resumes one step later. A curTp that
                    // is the last type, or is not in SERVER_TYPES at all, runs idx up to cnt - 1
                    // and returns null. Example: curTp 3852 at index 10 becomes 3853; if 3854
                    // later has no record, idx stops at 12 and the walk ends.
                    while (true) {
                        last = cnt - 1;
                        if (idx >= last) {
                            break;
                        }
                        if (SERVER_TYPES[idx] == curTp) {
                            curTp = SERVER_TYPES[idx + 1];
                            break;
                        }
                        idx++;
                    }
                    if (idx == last) {
                        return null;
                    }
                    // rt is still null here, so the outer loop repeats findSample on the new type.
                    continue;
                }
                // A null blob, or one shorter than two bytes, reads as a count of 0. That skips
                // the span check and the record is discarded below.
                short blockCnt = getBlockCount(rt.blob);
                if (blockCnt > 0) {
                    // Span end = first block time plus one grid interval per block. Example: type
                    // 3841, first block at 10000, 10 blocks: 10000 + 240 * 10 = 12400. Types with
                    // interval 0 use just the first block time.
                    long foreValid = getBlockTime(rt.blob, 0) + getInterval(curTp) * blockCnt;
                    long baseForeValid = 0L;
                    // baseForeValid stays 0 when the list is null or holds no item of curTp, so
                    // any record whose span end is positive is returned.
                    if (unsyncLocalData != null) {
                        int itemCount = unsyncLocalData.size();
                        for (int itemIdx = 0; itemIdx < itemCount; itemIdx++) {
                            SyncItem item = unsyncLocalData.get(itemIdx);
                            if (item.type == curTp) {
                                baseForeValid = item.time;
                                break;
                            }
                        }
                    }
                    // continue leaves rt non-null, which ends the while loop and returns this
                    // record. With an unsynced item at 12000, the span end of 12400 above
                    // qualifies.
                    if (foreValid > baseForeValid) {
                        continue;
                    }
                }
                // A record that is not returned is deleted before findSample is asked again for
                // the same type, so the search moves past it.
                long rtTime = rt.dateTime;
                store.removeBlobs(rtTime, rtTime, rt.recordType);
                rt = null;
            }
            result = new RecordSyncer();
            result.record = rt;
            result.category = getTableFor(curTp);
            result.note = "";
            successCount++;
        }
        return result;
    }

    /**
     * Version byte stamped into serialized blocks: 1 on a little-endian platform, 17 (0x10 added)
     * when the native byte order is big-endian. syncNetDb logs the low nibble and the high-nibble
     * flag separately.
     */
    private static byte encodeVersion() {
        return isBigEndian() ? (byte) 17 : (byte) 1;
    }

    private static boolean isBigEndian() {
        return ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Refreshes the upload copies of local data for a span ending near recentRecordTm, and returns
     * at once when sync is disabled in settings. With recentRecordTm 0 it only logs the encoder
     * state and, when the diary start time is non-negative, replaces the stored settings record.
     * Otherwise it picks a start from the last sync time, calls syncRange, and stores syncRange's
     * result as the new last sync time.
     */
    public static void syncNetDb(Context context, HealthStore store, AppSettings settings, long recentRecordTm) {
        UserProfile profile = context != null ? UserProfile.load(context) : null;
        if (!settings.isSyncEnabled()) {
            return;
        }
        if (recentRecordTm == 0L) {
            long diaryStartTime = settings.getDiaryStartTime();
            Logger.logFormat(TAG, "[I-CAREU](life_uid=%s) ... CASE-A: SETTING UI update configure...", profile != null ? profile.uid : "...");
            Logger.logFormat(TAG, "    ## LIFE ENCODE_VER: %d, BIG_ENDIAN:%s ##", Integer.valueOf(15 & encodeVersion()), (encodeVersion() & 240) != 0 ? "T" : "F");
            Logger.logFormat(TAG, ">>> COPY NEW DATA TO NET DB (lastRecordTime:%d) >>>", Long.valueOf(recentRecordTm));
            // A negative diary start time marks the diary as off, and it also skips the settings
            // rewrite below.
            if (diaryStartTime < 0L) {
                Logger.log(TAG, "    --- PrivacyDiary DISABLE ---");
            } else {
                Date diaryStartTm = new Date(1000 * diaryStartTime);
                long y = diaryStartTm.getYear() + 1900;
                long mo = diaryStartTm.getMonth() + 1;
                long d = diaryStartTm.getDate();
                Logger.logFormat(TAG, "    --- PrivacyDiary ENABLE: %d/%d/%d %d:%d:%d ---", Long.valueOf(y), Long.valueOf(mo), Long.valueOf(d), Integer.valueOf(diaryStartTm.getHours()), Integer.valueOf(diaryStartTm.getMinutes()), Integer.valueOf(diaryStartTm.getSeconds()));
            }
            if (diaryStartTime >= 0L) {
                AppSettings.SettingsRecord sr = settings.getSettingsRecord();
                long srTime = sr.time;
                // Deletes whatever is stored at exactly this time and type, then saves the current
                // settings bytes in its place.
                store.removeBlobs(srTime, srTime, sr.type);
                boolean setOk = store.saveBlob(sr.time, sr.type, sr.data, true);
                Date tmTemp = new Date(1000 * sr.time);
                long y = tmTemp.getYear() + 1900;
                long mo = tmTemp.getMonth() + 1;
                long d = tmTemp.getDate();
                Logger.logFormat(TAG, "        NETDB_SETTING --> DB(%s)", getTypeName((int) sr.type));
                Logger.logFormat(TAG, "        time:%d/%d/%d %d:%d:%d, len:%d, DB_RET:%s", Long.valueOf(y), Long.valueOf(mo), Long.valueOf(d), Integer.valueOf(tmTemp.getHours()), Integer.valueOf(tmTemp.getMinutes()), Integer.valueOf(tmTemp.getSeconds()), Integer.valueOf(sr.data.length), setOk ? "T" : "F");
            }
            Logger.log(TAG, "<<< COPY NEW DATA TO NET DB <<<");
            Logger.log(TAG, " ");
            return;
        }
        // The 300-second margin re-covers the tail of the previous sync; endTm likewise reaches
        // 300 seconds past recentRecordTm.
        long fromDateTimeInSec = settings.getLastSyncTime() - 300L;
        // Lower bound: 172800 s back when lastSyncTime minus 300 is not positive, else 1209600 s,
        // plus one. Example: recentRecordTm 2000000 and lastSyncTime 0 give from = -300 and min =
        // 1827201, and the later of the two, 1827201, is used. With lastSyncTime 1990000, from =
        // 1989700 wins over 790401.
        long minDateTimeInSec = recentRecordTm - (fromDateTimeInSec <= 0L ? 172800L : 1209600L) + 1L;
        // syncRange returns the largest last-range start seen for steps, calories or distance, or
        // 0 when there were none. A run without such data therefore resets the last sync time, and
        // the next run uses the shorter window.
        settings.setLastSyncTime(syncRange(context, store, settings, fromDateTimeInSec < minDateTimeInSec ? minDateTimeInSec : fromDateTimeInSec, recentRecordTm + 300L));
    }

    /**
     * Decodes stored nibble-packed samples of androidType between beginTm and endTm into a list of
     * SortableRecord. The query start is pulled back to the start of the grid window holding
     * beginTm, because a stored record is keyed by its window start; leading samples earlier than
     * beginTm are trimmed afterwards. Type 1 blobs are single nibble records. Any other type is
     * read as a packed chunk whose blocks are each a nibble record with its own time.
     */
    public static ArrayList<SortableRecord> readSampleList(HealthStore store, int androidType, long beginTm, long endTm) {
        long properRecordTm = getProperRecordTime(androidType, beginTm, endTm, getTimeOffset(androidType, beginTm), true);
        ArrayList<SortableRecord> sampleEntries = new ArrayList<>();
        NibbleRecordBlock nibbleBlock = new NibbleRecordBlock();
        ArrayList<BlobTable.BlobRecord> ownersBlobs = store.queryTotals(properRecordTm, endTm, androidType);
        int size = ownersBlobs.size();
        long latestTimeStamp = 0L;
        boolean hasUnsortedData = false;
        for (int j = 0; j < size; j++) {
            BlobTable.BlobRecord owirT = ownersBlobs.get(j);
            byte[] blob = owirT.blob;
            if (blob != null) {
                long dateTime = owirT.dateTime;
                // Two records in a row with the same dateTime mean samples may interleave, so the
                // list is sorted at the end. A first record at time 0 also matches the initial
                // value and triggers the sort.
                if (dateTime == latestTimeStamp) {
                    hasUnsortedData = true;
                }
                if (androidType == 1) {
                    // reset comes before each parse because parse only overwrites as many data
                    // bytes as the blob holds. Bytes left from a longer earlier block would
                    // otherwise decode as extra samples.
                    nibbleBlock.reset();
                    nibbleBlock.parse(dateTime, owirT.blob);
                    nibbleBlock.toSamples(sampleEntries);
                } else {
                    short blockCnt = getBlockCount(blob);
                    for (int idx = 0; idx < blockCnt; idx++) {
                        long tempTime = getBlockTime(owirT.blob, idx);
                        byte[] tempData = getBlockData(owirT.blob, idx);
                        nibbleBlock.reset();
                        nibbleBlock.parse(tempTime, tempData);
                        nibbleBlock.toSamples(sampleEntries);
                    }
                }
                latestTimeStamp = dateTime;
            }
        }
        // Trims from the front only, stopping at the first sample at or after beginTm; this runs
        // before the optional sort.
        while (!sampleEntries.isEmpty() && sampleEntries.get(0).time < beginTm) {
            sampleEntries.remove(0);
        }
        if (hasUnsortedData) {
            SortableRecord.sortByTime(sampleEntries);
        }
        return sampleEntries;
    }

    /**
     * Same walk and trimming as readSampleList, but produces HeartRateSample objects carrying the
     * decoded value.
     */
    public static ArrayList<HeartRateSample> readSampleEntries(HealthStore store, int androidType, long beginTm, long endTm) {
        long properRecordTm = getProperRecordTime(androidType, beginTm, endTm, getTimeOffset(androidType, beginTm), true);
        ArrayList<HeartRateSample> sampleEntries = new ArrayList<>();
        NibbleRecordBlock nibbleBlock = new NibbleRecordBlock();
        ArrayList<BlobTable.BlobRecord> ownersBlobs = store.queryTotals(properRecordTm, endTm, androidType);
        int size = ownersBlobs.size();
        long latestTimeStamp = 0L;
        boolean hasUnsortedData = false;
        for (int j = 0; j < size; j++) {
            BlobTable.BlobRecord owirT = ownersBlobs.get(j);
            byte[] blob = owirT.blob;
            if (blob != null) {
                long dateTime = owirT.dateTime;
                if (dateTime == latestTimeStamp) {
                    hasUnsortedData = true;
                }
                if (androidType == 1) {
                    nibbleBlock.reset();
                    nibbleBlock.parse(dateTime, owirT.blob);
                    nibbleBlock.toEntries(sampleEntries);
                } else {
                    short blockCnt = getBlockCount(blob);
                    for (int idx = 0; idx < blockCnt; idx++) {
                        long tempTime = getBlockTime(owirT.blob, idx);
                        byte[] tempData = getBlockData(owirT.blob, idx);
                        nibbleBlock.reset();
                        nibbleBlock.parse(tempTime, tempData);
                        nibbleBlock.toEntries(sampleEntries);
                    }
                }
                latestTimeStamp = dateTime;
            }
        }
        while (!sampleEntries.isEmpty() && sampleEntries.get(0).getTime() < beginTm) {
            sampleEntries.remove(0);
        }
        if (hasUnsortedData) {
            HeartRateSample.sortByTime(sampleEntries);
        }
        return sampleEntries;
    }

    /**
     * Calls removeBlobs for every server type and returns true only when all report true. Every
     * type is called even after a false. beginTm is overwritten each pass, so each type's
     * alignment starts from the previous type's result.
     */
    public static boolean commitAll(HealthStore store, long beginTm, long endTm) {
        boolean found = true;
        for (int i = 0; i < SERVER_TYPES.length; i++) {
            int increment = getTimeOffset(SERVER_TYPES[i], beginTm);
            // Example: beginTm 1000 for 3841 gives offset 1000 % 240 = 40 and a new begin of 960.
            // For 3842, 960 % 14400 = 960, so the begin drops to 0, and later grid types stay at
            // 0. Types without a grid keep the begin unchanged.
            beginTm = getProperRecordTime(SERVER_TYPES[i], beginTm, endTm, increment, true);
            boolean ok = store.removeBlobs(beginTm, endTm, SERVER_TYPES[i]);
            found = found && ok;
        }
        return found;
    }

    // Layout: 2-byte block count, then per block a 10-byte header (8-byte time, 2-byte length), then the block data.
    private static byte[] appendBlock(byte[] origin, long newTime, byte[] newSrc) {
        // A null origin counts as an empty chunk, and so does any origin whose count reads as 0;
        // its bytes are not carried over.
        short blOrgCnt = origin == null ? 0 : getBlockCount(origin);
        byte[] newDest;
        if (blOrgCnt == 0) {
            // First block: 2 count bytes plus one 10-byte header, with the data starting at offset
            // 12.
            newDest = new byte[newSrc.length + 12];
            for (int i = 0; i < newSrc.length; i++) {
                newDest[12 + i] = newSrc[i];
            }
        } else {
            // Example: a chunk with one 5-byte block is 2 + 10 + 5 = 17 bytes; appending 3 bytes
            // makes 30. Bytes 0..11 are copied as they are, old data 12..16 moves to 22..26 to
            // open a header slot at 12..21, and the new data lands at 27..29.
            newDest = new byte[origin.length + 10 + newSrc.length];
            int headerLen = blOrgCnt * 10 + 2;
            for (int i = 0; i < headerLen; i++) {
                newDest[i] = origin[i];
            }
            for (int i = headerLen; i < origin.length; i++) {
                newDest[i + 10] = origin[i];
            }
            for (int i = 0; i < newSrc.length; i++) {
                newDest[origin.length + 10 + i] = newSrc[i];
            }
        }
        // Headers are written after the data is in place; the new header's index equals the old
        // block count.
        writeBlockCount(newDest, (short) (blOrgCnt + 1));
        writeBlockTime(newDest, blOrgCnt, newTime);
        writeBlockLength(newDest, blOrgCnt, (short) newSrc.length);
        return newDest;
    }

    // Reads a big-endian value and sign-extends it.
    private static long readBigEndian(int bytesLen, byte[] src, int offset) {
        // Returns 0 for a null or too-short source, which callers read as zero blocks or time 0.
        if (src != null && src.length >= offset + bytesLen) {
            // sign masks the value's top bit and every bit above it: for 2 bytes, -128 shifted
            // left by 8 is -32768, whose low 16 bits are 0x8000 and whose higher bits are all set.
            long sign = -128L;
            for (int i = 1; i < bytesLen; i++) {
                sign <<= 8;
            }
            long tmp = 0L;
            for (int i = 0; i < bytesLen; i++) {
                tmp = tmp << 8 | src[offset + i] & 0xff;
            }
            // Example: bytes FF FE read as 65534; the top bit is set, so OR-ing the mask yields
            // -2. Bytes 00 05 stay 5.
            return (tmp & sign) != 0L ? tmp | sign : tmp;
        }
        return 0L;
    }

    /**
     * Maps a server type to the value stored in category. Types other than the four listed, device
     * types included, fall to defaultSlot.
     */
    private static int getTableFor(int recordType) {
        switch (recordType) {
            case 3841:
            case 3848:
            case 3853:
            case 3854:
                return serverSlot;
            default:
                return defaultSlot;
        }
    }

    /**
     * Label used only in log lines; types it does not know get a fixed fallback string.
     */
    private static String getTypeName(int recordType) {
        switch (recordType) {
            case 1:
                return "DEVICE_HRM";
            case 2:
                return "DEVICE_STEP";
            case 3:
                return "DEVICE_CAL";
            case 4:
                return "DEVICE_DIST";
            case 5:
                return "DEVICE_SLEEP";
            case 6:
                return "DEVICE_DIARYINFO";
            case 7:
                return "DEVICE_SETTING";
            case 8:
                return "DEVICE_LOC";
            case 9:
                return "DEVICE_GRAPHINFO";
            case 10:
                return "DEVICE_WORKOUT";
            case 12:
                return "DEVICE_WEIGHT";
            case 13:
                return "DEVICE_EVTLOG_SLEEP";
            case 14:
                return "DEVICE_EVTLOG_SPORT";
            case 3841:
                return "SERVER_HRM";
            case 3842:
                return "SERVER_STEP";
            case 3843:
                return "SERVER_CAL";
            case 3844:
                return "SERVER_DIST";
            case 3845:
                return "SERVER_SLEEP";
            case 3846:
                return "SERVER_DIARYINFO";
            case 3847:
                return "SERVER_SETTING";
            case 3848:
                return "SERVER_LOC";
            case 3849:
                return "SERVER_GRAPHINFO";
            case 3850:
                return "SERVER_WORKOUT";
            case 3852:
                return "SERVER_WEIGHT";
            case 3853:
                return "SERVER_EVTLOG_SLEEP";
            case 3854:
                return "SERVER_EVTLOG_SPORT";
            default:
                return "DB_TYPE: unknow";
        }
    }

    /**
     * Batch size for a device type, taken from the same index in BATCH_SIZES. Server types and any
     * other value get 0, which makes syncDevice unpack instead of pack.
     */
    private static int getRecordLimit(int recordType) {
        for (int matchIdx = 0; matchIdx < DEVICE_TYPES.length; matchIdx++) {
            if (recordType == DEVICE_TYPES[matchIdx]) {
                return BATCH_SIZES[matchIdx];
            }
        }
        return 0;
    }

    /**
     * Copies block tarIdx out of a packed chunk. The data area starts after the count and all
     * headers (count * 10 + 2), and the block sits after the data of every earlier block. Example:
     * three blocks with lengths 4, 6 and 5: block 2 starts at 32 + 4 + 6 = 42. Returns null for a
     * null chunk or an index at or past the count.
     */
    private static byte[] getBlockData(byte[] blockToBeRead, int tarIdx) {
        byte[] dest = null;
        if (blockToBeRead == null) {
            return null;
        }
        short blockCount = getBlockCount(blockToBeRead);
        if (tarIdx < blockCount) {
            short tarDataBlockSize = getBlockLength(blockToBeRead, tarIdx);
            dest = new byte[tarDataBlockSize];
            short lengthOfDataBLock = 0;
            for (int blockIdx = 0; blockIdx < tarIdx; blockIdx++) {
                lengthOfDataBLock += getBlockLength(blockToBeRead, blockIdx);
            }
            int dataOffset = blockCount * 10 + 2 + lengthOfDataBLock;
            for (int j = 0; j < tarDataBlockSize; j++) {
                dest[j] = blockToBeRead[dataOffset + j];
            }
        }
        return dest;
    }

    /**
     * Header i starts at i * 10 + 2, and its length field follows the 8-byte time.
     */
    private static short getBlockLength(byte[] blockToBeRead, int tarIdx) {
        return (short) readBigEndian(2, blockToBeRead, tarIdx * 10 + 2 + 8);
    }

    private static long getBlockTime(byte[] blockToBeRead, int tarIdx) {
        return readBigEndian(8, blockToBeRead, tarIdx * 10 + 2);
    }

    private static short getBlockCount(byte[] blockToBeRead) {
        return (short) readBigEndian(2, blockToBeRead, 0);
    }

    /**
     * Distance of rtdt past the start of its grid window. HRM types use 240-second windows, step,
     * calorie and distance types use 14400, and diary-info and graph-info types use local
     * midnight, computed with Date in the default time zone. Other types have no grid and get 0.
     * Example: rtdt 30000 for type 2 gives 30000 % 14400 = 1200.
     */
    private static int getTimeOffset(int recordType, long rtdt) {
        switch (recordType) {
            case 1:
            case 3841:
                return (int) (rtdt % 240L);
            case 2:
            case 3:
            case 4:
            case 3842:
            case 3843:
            case 3844:
                return (int) (rtdt % 14400L);
            case 6:
            case 9:
            case 3846:
            case 3849: {
                Date base = new Date(rtdt * 1000L);
                return (base.getHours() * 3600) + (base.getMinutes() * 60) + base.getSeconds();
            }
            default:
                return 0;
        }
    }

    /**
     * Returns beginTm minus timeOffset, floored at 0, which is the start of the window holding
     * beginTm. debug only controls logging; endTm appears only in the log line and may be 0.
     */
    private static long getProperRecordTime(int recordType, long beginTm, long endTm, int timeOffset, boolean debug) {
        if (debug) {
            Date bd = new Date(1000 * beginTm);
            long y_bgn = bd.getYear() + 1900;
            long mo_bgn = bd.getMonth() + 1;
            long d_bgn = bd.getDate();
            if (endTm > 0L) {
                Date ld = new Date(1000 * endTm);
                long y_end = ld.getYear() + 1900;
                long mo_end = ld.getMonth() + 1;
                long d_end = ld.getDate();
                Logger.logFormat(TAG, "--> _getProperRecordTm() FM DB(%s) ... from: %d/%d/%d %d:%d:%d ~ %d/%d/%d %d:%d:%d", getTypeName(recordType), Long.valueOf(y_bgn), Long.valueOf(mo_bgn), Long.valueOf(d_bgn), Integer.valueOf(bd.getHours()), Integer.valueOf(bd.getMinutes()), Integer.valueOf(bd.getSeconds()), Long.valueOf(y_end), Long.valueOf(mo_end), Long.valueOf(d_end), Integer.valueOf(ld.getHours()), Integer.valueOf(ld.getMinutes()), Integer.valueOf(ld.getSeconds()));
            } else {
                Logger.logFormat(TAG, "--> _getProperRecordTm() FM DB(%s) ... from: %d/%d/%d %d:%d:%d", getTypeName(recordType), Long.valueOf(y_bgn), Long.valueOf(mo_bgn), Long.valueOf(d_bgn), Integer.valueOf(bd.getHours()), Integer.valueOf(bd.getMinutes()), Integer.valueOf(bd.getSeconds()));
            }
        }
        // Example: beginTm 30000 with offset 1200 gives 28800. An offset larger than beginTm would
        // give a negative start, which becomes 0.
        long beginTime = beginTm - timeOffset;
        if (beginTime <= 0L) {
            beginTime = 0L;
        }
        if (debug && beginTm != beginTime) {
            Date dd = new Date(1000 * beginTime);
            long y = dd.getYear() + 1900;
            long mo = dd.getMonth() + 1;
            long d = dd.getDate();
            Logger.logFormat(TAG, "    --> change bgn time to: %d/%d/%d %d:%d:%d (offset:%d sec.)", Long.valueOf(y), Long.valueOf(mo), Long.valueOf(d), Integer.valueOf(dd.getHours()), Integer.valueOf(dd.getMinutes()), Integer.valueOf(dd.getSeconds()), Integer.valueOf(timeOffset));
        }
        return beginTime;
    }

    /**
     * Length of one grid window, matching the moduli in getTimeOffset. nextRecord multiplies it by
     * a chunk's block count to estimate where the chunk's data ends.
     */
    private static long getInterval(int recordType) {
        switch (recordType) {
            case 1:
            case 3841:
                return 240L;
            case 2:
            case 3:
            case 4:
            case 3842:
            case 3843:
            case 3844:
                return 14400L;
            default:
                return 0L;
        }
    }

    /**
     * Maps a device type to its server type or a server type back to its device type, using the
     * shared index; returns -1 for a type in neither array.
     */
    private static int getCounterpart(int type) {
        for (int idx = 0; idx < DEVICE_TYPES.length; idx++) {
            if (type == DEVICE_TYPES[idx]) {
                return SERVER_TYPES[idx];
            }
        }
        for (int idx = 0; idx < SERVER_TYPES.length; idx++) {
            if (type == SERVER_TYPES[idx]) {
                return DEVICE_TYPES[idx];
            }
        }
        return -1;
    }

    /**
     * Writes the low bytesLen bytes of src, most significant first, and drops the higher bytes. A
     * null or too-small dest is left untouched. Example: 300 in 2 bytes becomes 01 2C.
     */
    private static void writeBigEndian(long src, int bytesLen, byte[] dest, int offset) {
        if (dest == null || dest.length < offset + bytesLen) {
            return;
        }
        long tmp = src;
        for (int i = bytesLen - 1; i >= 0; i--) {
            dest[offset + i] = (byte) (255L & tmp);
            tmp >>= 8;
        }
    }

    private static void writeBlockLength(byte[] data, int idx, short blockSize) {
        writeBigEndian(blockSize, 2, data, idx * 10 + 2 + 8);
    }

    private static void writeBlockTime(byte[] data, int idx, long time) {
        writeBigEndian(time, 8, data, idx * 10 + 2);
    }

    private static void writeBlockCount(byte[] data, short blockCnt) {
        writeBigEndian(blockCnt, 2, data, 0);
    }

    /**
     * Rebuilds upload records for each of the 13 type pairs between beginTm and endTm. Each type
     * has its own earliest start: the diary start for most, the location start for 3848, and 0 for
     * the two event-log types; a negative start skips the type. Step, calorie and distance data
     * are first rebuilt into device blocks from ActivityTracker ranges, then packed with
     * syncDevice. Diary, graph and workout data become per-day or per-item JSON device records
     * before packing. Device copies of these six types and of the event logs are deleted
     * afterwards.
     */
    private static long syncRange(Context context, HealthStore store, AppSettings settings, long beginTm, long endTm) {
        long latestSyncTime = 0L;
        for (int idx = 0; idx < DEVICE_TYPES.length; idx++) {
            long startTm;
            switch (SERVER_TYPES[idx]) {
                case 3841:
                case 3842:
                case 3843:
                case 3844:
                case 3845:
                case 3846:
                case 3847:
                case 3849:
                case 3850:
                case 3852:
                    startTm = settings.getDiaryStartTime();
                    break;
                case 3848:
                    startTm = settings.getLocationStartTime();
                    break;
                case 3853:
                case 3854:
                    startTm = 0L;
                    break;
                default:
                    startTm = -1L;
                    break;
            }
            if (startTm >= 0L) {
                Date tmTemp = new Date(1000 * startTm);
                // A positive start is moved back to local midnight of its day, so whole days are
                // synced; a start of 0 stays 0.
                if (startTm > 0L) {
                    startTm -= (long) ((tmTemp.getHours() * 3600) + (tmTemp.getMinutes() * 60) + tmTemp.getSeconds());
                }
                // Sleep and workout start one further day, 86400 seconds, earlier.
                if (SERVER_TYPES[idx] == 3845 || SERVER_TYPES[idx] == 3850) {
                    startTm -= 86400L;
                }
                // The later of beginTm and the type's own start wins, so nothing before the diary
                // or location start is synced.
                if (beginTm >= startTm) {
                    startTm = beginTm;
                }
                switch (SERVER_TYPES[idx]) {
                    case 3841:
                        // Heart-rate records get no rebuild; they are packed straight from device
                        // type 1 into 3841 chunks of 10.
                        syncDevice(store, DEVICE_TYPES[idx], startTm, endTm, 0L);
                        break;
                    case 3842: {
                        int timeOffset = getTimeOffset(DEVICE_TYPES[idx], startTm);
                        long properRecordTm = getProperRecordTime(DEVICE_TYPES[idx], startTm, endTm, timeOffset, true);
                        // Each range carries a sample time in getStart and its value in getEnd,
                        // and the add call below uses them that way.
                        ArrayList<TimeRange> unrangeList = ActivityTracker.getRecords(store, 104, properRecordTm, endTm);
                        // Device step blocks up to endTm are deleted first, so the lookup inside
                        // add has nothing older in that span to merge into the rebuilt windows.
                        store.removeBlobs(0L, endTm, DEVICE_TYPES[idx]);
                        int atSize = unrangeList.size();
                        ShortRecordBlock blk = new ShortRecordBlock();
                        for (int loop = 0; loop < atSize; loop++) {
                            TimeRange at = unrangeList.get(loop);
                            long tr_begin = at.getStart();
                            long tr_value = at.getEnd();
                            blk.add(store, DEVICE_TYPES[idx], tr_begin, (int) tr_value);
                        }
                        // flush writes the last open window; add only saves a window when the next
                        // sample falls in a different one.
                        blk.flush(store, DEVICE_TYPES[idx]);
                        // Packs the rebuilt blocks into 3842 chunks of 8, after which the device
                        // copies are deleted again.
                        syncDevice(store, DEVICE_TYPES[idx], properRecordTm, endTm, 0L);
                        store.removeBlobs(0L, endTm, DEVICE_TYPES[idx]);
                        if (atSize > 0) {
                            // Takes the last range's start, which is the latest one only when the
                            // ranges come in time order.
                            long lastStart = unrangeList.get(atSize - 1).getStart();
                            if (latestSyncTime < lastStart) {
                                latestSyncTime = lastStart;
                            }
                        }
                        break;
                    }
                    case 3843: {
                        Date devTm = new Date(1000 * startTm);
                        // Calorie ranges are fetched from local midnight of startTm, not from the
                        // grid start used for steps and distance; inside add, each value still
                        // lands in its 14400-second window.
                        long properRecordTm = startTm - ((devTm.getHours() * 3600) + (devTm.getMinutes() * 60) + devTm.getSeconds());
                        ArrayList<TimeRange> unrangeList = ActivityTracker.getRecords(store, 105, properRecordTm, endTm);
                        store.removeBlobs(0L, endTm, DEVICE_TYPES[idx]);
                        int atSize = unrangeList.size();
                        ByteRecordBlock blk = new ByteRecordBlock();
                        for (int loop = 0; loop < atSize; loop++) {
                            TimeRange at = unrangeList.get(loop);
                            long tr_begin = at.getStart();
                            long tr_value = at.getEnd();
                            blk.add(store, DEVICE_TYPES[idx], tr_begin, (int) tr_value);
                        }
                        blk.flush(store, DEVICE_TYPES[idx]);
                        syncDevice(store, DEVICE_TYPES[idx], properRecordTm, endTm, 0L);
                        store.removeBlobs(0L, endTm, DEVICE_TYPES[idx]);
                        if (atSize > 0) {
                            long lastStart = unrangeList.get(atSize - 1).getStart();
                            if (latestSyncTime < lastStart) {
                                latestSyncTime = lastStart;
                            }
                        }
                        break;
                    }
                    case 3844: {
                        int timeOffset = getTimeOffset(DEVICE_TYPES[idx], startTm);
                        long properRecordTm = getProperRecordTime(DEVICE_TYPES[idx], startTm, endTm, timeOffset, true);
                        ArrayList<TimeRange> unrangeList = ActivityTracker.getRecords(store, 109, properRecordTm, endTm);
                        store.removeBlobs(0L, endTm, DEVICE_TYPES[idx]);
                        int atSize = unrangeList.size();
                        WideRecordBlock blk = new WideRecordBlock();
                        for (int loop = 0; loop < atSize; loop++) {
                            TimeRange at = unrangeList.get(loop);
                            long tr_begin = at.getStart();
                            long tr_value = at.getEnd();
                            blk.add(store, DEVICE_TYPES[idx], tr_begin, (int) tr_value);
                        }
                        blk.flush(store, DEVICE_TYPES[idx]);
                        syncDevice(store, DEVICE_TYPES[idx], properRecordTm, endTm, 0L);
                        store.removeBlobs(0L, endTm, DEVICE_TYPES[idx]);
                        if (atSize > 0) {
                            long lastStart = unrangeList.get(atSize - 1).getStart();
                            if (latestSyncTime < lastStart) {
                                latestSyncTime = lastStart;
                            }
                        }
                        break;
                    }
                    case 3845: {
                        // The sleep record starts at the earlier of startTm and the time of that
                        // day's diary record, when one exists.
                        DayRecord curDayRecord = ActivityTracker.findDiaryForDay(store, startTm);
                        long sleepBeginTm;
                        if (curDayRecord != null) {
                            sleepBeginTm = curDayRecord.getRecordTime();
                            if (startTm <= sleepBeginTm) {
                                sleepBeginTm = startTm;
                            }
                        } else {
                            sleepBeginTm = startTm;
                        }
                        ArrayList<TimeRange> analyzeSleepData = ActivityTracker.getRecords(store, 107, sleepBeginTm, endTm);
                        int atSize = analyzeSleepData.size();
                        // Holds OS, COUNT and one TIME_i/TYPE_i pair per range; a JSON error while
                        // adding a pair is ignored, and that pair is left out.
                        JSONObject sleep_obj = new JSONObject();
                        try {
                            sleep_obj.put("OS", "Android");
                            sleep_obj.put("COUNT", atSize);
                        } catch (Exception e) {
                        }
                        for (int loop = 0; loop < atSize; loop++) {
                            TimeRange at = analyzeSleepData.get(loop);
                            long tr_begin = at.getStart();
                            long tr_end = at.getEnd();
                            try {
                                sleep_obj.put(String.format("TIME_%d", Integer.valueOf(loop)), tr_begin);
                                sleep_obj.put(String.format("TYPE_%d", Integer.valueOf(loop)), tr_end);
                            } catch (Exception e) {
                            }
                            Date tempD = new Date(1000 * tr_begin);
                            long y = tempD.getYear() + 1900;
                            long mo = tempD.getMonth() + 1;
                            long d = tempD.getDate();
                            Logger.logFormat(TAG, "        DEVDB_SLEEP --> WR to DB(%s) ... time:%d/%d/%d %d:%d:%d type:%d", getTypeName(SERVER_TYPES[idx]), Long.valueOf(y), Long.valueOf(mo), Long.valueOf(d), Integer.valueOf(tempD.getHours()), Integer.valueOf(tempD.getMinutes()), Integer.valueOf(tempD.getSeconds()), Long.valueOf(tr_end));
                        }
                        String sleepJson = sleep_obj.toString();
                        byte[] oriDat = sleepJson.getBytes();
                        Logger.log(TAG, "    ======= DUMP_SLEEP =======");
                        ActivityTracker.printSleepRecords(analyzeSleepData);
                        Logger.log(TAG, "    ======= DUMP_SLEEP =======");
                        // Saved straight under the server type, keyed by sleepBeginTm, with no
                        // device copy and no packing.
                        boolean setOk = store.saveBlob(sleepBeginTm, SERVER_TYPES[idx], oriDat, true);
                        Date tmSaved = new Date(1000 * sleepBeginTm);
                        long y = tmSaved.getYear() + 1900;
                        long mo = tmSaved.getMonth() + 1;
                        long d = tmSaved.getDate();
                        Logger.logFormat(TAG, "        NETDB_SLEEP --> DB(%s)", getTypeName(SERVER_TYPES[idx]));
                        Logger.logFormat(TAG, "        time:%d/%d/%d %d:%d:%d, len:%d, DB_RET:%s", Long.valueOf(y), Long.valueOf(mo), Long.valueOf(d), Integer.valueOf(tmSaved.getHours()), Integer.valueOf(tmSaved.getMinutes()), Integer.valueOf(tmSaved.getSeconds()), Integer.valueOf(oriDat.length), setOk ? "T" : "F");
                        Logger.logFormat(TAG, "        data: %s", sleepJson);
                        break;
                    }
                    case 3846: {
                        // Each diary with status 1 in the range becomes one device record at its
                        // local day start.
                        ArrayList<DayRecord> index_list = ActivityTracker.findDiariesByStatus(store, startTm, endTm, 1L);
                        store.removeBlobs(0L, endTm, DEVICE_TYPES[idx]);
                        int syncStateListSz = index_list.size();
                        for (int rec = 0; rec < syncStateListSz; rec++) {
                            DayRecord dayRecord = index_list.get(rec);
                            long dayTime = dayRecord.getDayTime();
                            Date dd = new Date(1000 * dayTime);
                            long dayStart = dayTime - ((dd.getHours() * 3600) + (dd.getMinutes() * 60) + dd.getSeconds());
                            // Covers the whole local day, from dayStart to dayStart + 86399.
                            long dayEnd = 86400L + dayStart - 1L;
                            long steps = ActivityTracker.sumRecords(store, dayStart, dayEnd, 104);
                            long calories = ActivityTracker.sumRecords(store, dayStart, dayEnd, 105);
                            // The distance sum is divided by 100 before it is stored.
                            long distance = ActivityTracker.sumRecords(store, dayStart, dayEnd, 109) / 100L;
                            dayRecord.setSteps(steps);
                            dayRecord.setCalories(calories);
                            dayRecord.setDistance(distance);
                            dayRecord.refresh(context);
                            byte[] oriDat = DayRecord.toJson(context, dayRecord).getBytes();
                            boolean setOk = store.saveBlob(dayStart, DEVICE_TYPES[idx], oriDat, true);
                            Date tmSaved = new Date(1000 * dayStart);
                            long y = tmSaved.getYear() + 1900;
                            long mo = tmSaved.getMonth() + 1;
                            long d = tmSaved.getDate();
                            Logger.logFormat(TAG, "        DEVDB_DIARYINFO --> DB(%s)", getTypeName(DEVICE_TYPES[idx]));
                            Logger.logFormat(TAG, "        time:%d/%d/%d %d:%d:%d, len:%d, DB_RET:%s", Long.valueOf(y), Long.valueOf(mo), Long.valueOf(d), Integer.valueOf(tmSaved.getHours()), Integer.valueOf(tmSaved.getMinutes()), Integer.valueOf(tmSaved.getSeconds()), Integer.valueOf(oriDat.length), setOk ? "T" : "F");
                        }
                        // With a batch size of 1, each device diary record becomes its own 3846
                        // chunk; the returned count is the number of device records read.
                        int packCount = syncDevice(store, DEVICE_TYPES[idx], startTm, endTm, 0L);
                        if (packCount != 0) {
                            Logger.log(TAG, "    ======= PACK DIARY =======");
                            Logger.logFormat(TAG, "    NETDB_DIARY DATA COUNT:%d", Integer.valueOf(packCount));
                            Logger.log(TAG, "    ==========================");
                        }
                        store.removeBlobs(0L, endTm, DEVICE_TYPES[idx]);
                        Logger.log(TAG, ">>> TRACE_DIARYINFO >>>");
                        ArrayList<BlobTable.BlobRecord> dataList = store.queryTotals(0L, endTm, SERVER_TYPES[idx]);
                        int listSz = dataList.size();
                        Date tmStart = new Date(0L);
                        long y = tmStart.getYear() + 1900;
                        long mo = tmStart.getMonth() + 1;
                        long d = tmStart.getDate();
                        Date tmEnd = new Date(1000 * endTm);
                        long y_end = tmEnd.getYear() + 1900;
                        long mo_end = tmEnd.getMonth() + 1;
                        long d_end = tmEnd.getDate();
                        Logger.logFormat(TAG, "        NETDB_DIARYINFO (count:%d) FM DB(%s) ... %d/%d/%d %d:%d:%d~%d/%d/%d %d:%d:%d", Integer.valueOf(listSz), getTypeName(SERVER_TYPES[idx]), Long.valueOf(y), Long.valueOf(mo), Long.valueOf(d), Integer.valueOf(tmStart.getHours()), Integer.valueOf(tmStart.getMinutes()), Integer.valueOf(tmStart.getSeconds()), Long.valueOf(y_end), Long.valueOf(mo_end), Long.valueOf(d_end), Integer.valueOf(tmEnd.getHours()), Integer.valueOf(tmEnd.getMinutes()), Integer.valueOf(tmEnd.getSeconds()));
                        for (int rec = 0; rec < listSz; rec++) {
                            byte[] diaryData = dataList.get(rec).blob;
                            if (diaryData != null) {
                                short diaryBlkCnt = getBlockCount(diaryData);
                                for (int blk = 0; blk < diaryBlkCnt; blk++) {
                                    String strDiaryInfo = new String(getBlockData(diaryData, blk));
                                    DayRecord.parseFrom(new DayRecord(), strDiaryInfo);
                                }
                            }
                        }
                        Logger.log(TAG, "<<< TRACE_DIARYINFO <<<");
                        break;
                    }
                    case 3847: {
                        AppSettings.SettingsRecord syncState = settings.getSettingsRecord();
                        // Only server settings records inside startTm..endTm are deleted before
                        // the current settings record is saved at its own time and type.
                        store.removeBlobs(startTm, endTm, SERVER_TYPES[idx]);
                        boolean setOk = store.saveBlob(syncState.time, syncState.type, syncState.data, true);
                        Date tmSaved = new Date(1000 * syncState.time);
                        long y = tmSaved.getYear() + 1900;
                        long mo = tmSaved.getMonth() + 1;
                        long d = tmSaved.getDate();
                        Logger.logFormat(TAG, "        NETDB_SETTING --> DB(%s)", getTypeName((int) syncState.type));
                        Logger.logFormat(TAG, "        time:%d/%d/%d %d:%d:%d, len:%d, DB_RET:%s", Long.valueOf(y), Long.valueOf(mo), Long.valueOf(d), Integer.valueOf(tmSaved.getHours()), Integer.valueOf(tmSaved.getMinutes()), Integer.valueOf(tmSaved.getSeconds()), Integer.valueOf(syncState.data.length), setOk ? "T" : "F");
                        break;
                    }
                    case 3848: {
                        // Location records are packed 20 per chunk into 3848, and their device
                        // copies are kept.
                        int key_val_list_loc = syncDevice(store, 8, startTm, endTm, 0L);
                        if (key_val_list_loc != 0) {
                            Logger.log(TAG, "    ====== NETDB_LOC ======");
                            Logger.logFormat(TAG, "    NETDB_LOC DATA COUNT:%d", Integer.valueOf(key_val_list_loc));
                            Logger.log(TAG, "    =======================");
                        }
                        break;
                    }
                    case 3849: {
                        ArrayList<DayRecord> index_list = ActivityTracker.findDiariesByStatus(store, startTm, endTm, 1L);
                        store.removeBlobs(0L, endTm, DEVICE_TYPES[idx]);
                        int syncStateListSz = index_list.size();
                        for (int rec = 0; rec < syncStateListSz; rec++) {
                            DayRecord mDayRecd = index_list.get(rec);
                            // A diary whose item id has no SyncConfig produces no record.
                            SyncConfig mDayConf = store.findItem(mDayRecd.getItemId());
                            if (mDayConf != null) {
                                long mDayTime = mDayRecd.getDayTime();
                                Date cd = new Date(1000 * mDayTime);
                                long mDayStart = mDayTime - ((cd.getHours() * 3600) + (cd.getMinutes() * 60) + cd.getSeconds());
                                byte[] transData = SyncConfig.toJson(context, mDayConf).getBytes();
                                boolean ret = store.saveBlob(mDayStart, DEVICE_TYPES[idx], transData, true);
                                Date tmSaved = new Date(1000 * mDayStart);
                                long y = tmSaved.getYear() + 1900;
                                long mo = tmSaved.getMonth() + 1;
                                long d = tmSaved.getDate();
                                Logger.logFormat(TAG, "        DEVDB_CHARTEXINFO --> DB(%s)", getTypeName(DEVICE_TYPES[idx]));
                                Logger.logFormat(TAG, "        time:%d/%d/%d %d:%d:%d, len:%d, DB_RET:%s", Long.valueOf(y), Long.valueOf(mo), Long.valueOf(d), Integer.valueOf(tmSaved.getHours()), Integer.valueOf(tmSaved.getMinutes()), Integer.valueOf(tmSaved.getSeconds()), Integer.valueOf(transData.length), ret ? "T" : "F");
                            }
                        }
                        Logger.log(TAG, ">>> TRACE_GRAPHINFO >>>");
                        ArrayList<BlobTable.BlobRecord> dataList = store.queryTotals(0L, endTm, DEVICE_TYPES[idx]);
                        int listSz = dataList.size();
                        Date tmStart = new Date(0L);
                        long y = tmStart.getYear() + 1900;
                        long mo = tmStart.getMonth() + 1;
                        long d = tmStart.getDate();
                        Date tmEnd = new Date(1000 * endTm);
                        long y_end = tmEnd.getYear() + 1900;
                        long mo_end = tmEnd.getMonth() + 1;
                        long d_end = tmEnd.getDate();
                        Logger.logFormat(TAG, "        NETDB_CHARTEXINFO (count:%d) FM DB(%s) ... %d/%d/%d %d:%d:%d~%d/%d/%d %d:%d:%d", Integer.valueOf(listSz), getTypeName(DEVICE_TYPES[idx]), Long.valueOf(y), Long.valueOf(mo), Long.valueOf(d), Integer.valueOf(tmStart.getHours()), Integer.valueOf(tmStart.getMinutes()), Integer.valueOf(tmStart.getSeconds()), Long.valueOf(y_end), Long.valueOf(mo_end), Long.valueOf(d_end), Integer.valueOf(tmEnd.getHours()), Integer.valueOf(tmEnd.getMinutes()), Integer.valueOf(tmEnd.getSeconds()));
                        for (int rec = 0; rec < listSz; rec++) {
                            byte[] diaryData = dataList.get(rec).blob;
                            if (diaryData != null) {
                                String strDiaryInfo = new String(diaryData);
                                SyncConfig.fromJson(new SyncConfig(), strDiaryInfo);
                            }
                        }
                        Logger.log(TAG, "<<< TRACE_GRAPHINFO <<<");
                        int packCount = syncDevice(store, DEVICE_TYPES[idx], startTm, endTm, 0L);
                        if (packCount != 0) {
                            Logger.log(TAG, "    ======== PACK GRAPHINFO ======");
                            Logger.logFormat(TAG, "    NETDB_GRAPHINFO DATA COUNT:%d", Integer.valueOf(packCount));
                            Logger.log(TAG, "    ==============================");
                        }
                        store.removeBlobs(0L, endTm, DEVICE_TYPES[idx]);
                        break;
                    }
                    case 3850: {
                        // Workout summaries in the range with status 1L; each is saved at its own
                        // time after anything stored at exactly that time is deleted.
                        ArrayList<WorkoutSummary2> index_list = store.listRangeSummaries(startTm, endTm, 1L);
                        store.removeBlobs(0L, endTm, DEVICE_TYPES[idx]);
                        int mWntSz = index_list.size();
                        for (int rec = 0; rec < mWntSz; rec++) {
                            WorkoutSummary2 mWorkoutRecd = index_list.get(rec);
                            long mWnTime = mWorkoutRecd.getTime();
                            byte[] transData = WorkoutSummary2.toJson(context, mWorkoutRecd).getBytes();
                            store.removeBlobs(mWnTime, mWnTime, DEVICE_TYPES[idx]);
                            boolean ret = store.saveBlob(mWnTime, DEVICE_TYPES[idx], transData, true);
                            Date tmSaved = new Date(1000 * mWnTime);
                            long y = tmSaved.getYear() + 1900;
                            long mo = tmSaved.getMonth() + 1;
                            long d = tmSaved.getDate();
                            Logger.logFormat(TAG, "        DEVDB_WORKOUTINFO --> DB(%s)", getTypeName(DEVICE_TYPES[idx]));
                            Logger.logFormat(TAG, "        time:%d/%d/%d %d:%d:%d, len:%d, DB_RET:%s", Long.valueOf(y), Long.valueOf(mo), Long.valueOf(d), Integer.valueOf(tmSaved.getHours()), Integer.valueOf(tmSaved.getMinutes()), Integer.valueOf(tmSaved.getSeconds()), Integer.valueOf(transData.length), ret ? "T" : "F");
                        }
                        Logger.log(TAG, ">>> TRACE_WORKOUTINFO >>>");
                        ArrayList<BlobTable.BlobRecord> dataList = store.queryTotals(0L, endTm, DEVICE_TYPES[idx]);
                        int listSz = dataList.size();
                        Date tmStart = new Date(0L);
                        long y = tmStart.getYear() + 1900;
                        long mo = tmStart.getMonth() + 1;
                        long d = tmStart.getDate();
                        Date tmEnd = new Date(1000 * endTm);
                        long y_end = tmEnd.getYear() + 1900;
                        long mo_end = tmEnd.getMonth() + 1;
                        long d_end = tmEnd.getDate();
                        Logger.logFormat(TAG, "        NETDB_WORKOUTINFO (count:%d) FM DB(%s) ... %d/%d/%d %d:%d:%d~%d/%d/%d %d:%d:%d", Integer.valueOf(listSz), getTypeName(DEVICE_TYPES[idx]), Long.valueOf(y), Long.valueOf(mo), Long.valueOf(d), Integer.valueOf(tmStart.getHours()), Integer.valueOf(tmStart.getMinutes()), Integer.valueOf(tmStart.getSeconds()), Long.valueOf(y_end), Long.valueOf(mo_end), Long.valueOf(d_end), Integer.valueOf(tmEnd.getHours()), Integer.valueOf(tmEnd.getMinutes()), Integer.valueOf(tmEnd.getSeconds()));
                        for (int rec = 0; rec < listSz; rec++) {
                            byte[] diaryData = dataList.get(rec).blob;
                            if (diaryData != null) {
                                String strDiaryInfo = new String(diaryData);
                                WorkoutSummary2.parseJson(new WorkoutSummary2(), strDiaryInfo);
                            }
                        }
                        Logger.log(TAG, "<<< TRACE_WORKOUTINFO <<<");
                        int packCount = syncDevice(store, DEVICE_TYPES[idx], startTm, endTm, 0L);
                        if (packCount != 0) {
                            Logger.log(TAG, "    ======== PACK WORKOUT ======");
                            Logger.logFormat(TAG, "    NETDB_WORKOUT DATA COUNT:%d", Integer.valueOf(packCount));
                            Logger.log(TAG, "    ============================");
                        }
                        store.removeBlobs(0L, endTm, DEVICE_TYPES[idx]);
                        break;
                    }
                    case 3852: {
                        // Weight data is a single JSON document rebuilt on each sync. It is saved
                        // at time 0 after every weight upload up to endTm is deleted.
                        String weightJson = new DataManager(null).buildWeightJson();
                        byte[] oriDat = weightJson.getBytes();
                        store.removeBlobs(0L, endTm, SERVER_TYPES[idx]);
                        boolean setOk = store.saveBlob(0L, SERVER_TYPES[idx], oriDat, true);
                        Date tmStart = new Date(0L);
                        long y = tmStart.getYear() + 1900;
                        long mo = tmStart.getMonth() + 1;
                        long d = tmStart.getDate();
                        Logger.logFormat(TAG, "weightToString() ... %s", weightJson);
                        Logger.logFormat(TAG, "        NETDB_WEIGHT --> DB(%s)", getTypeName(SERVER_TYPES[idx]));
                        Logger.logFormat(TAG, "        time:%d/%d/%d %d:%d:%d, len:%d, DB_RET:%s", Long.valueOf(y), Long.valueOf(mo), Long.valueOf(d), Integer.valueOf(tmStart.getHours()), Integer.valueOf(tmStart.getMinutes()), Integer.valueOf(tmStart.getSeconds()), Integer.valueOf(oriDat.length), setOk ? "T" : "F");
                        break;
                    }
                    case 3853:
                    case 3854: {
                        // Event logs are read from device type 13 or 14 starting at time 0,
                        // whatever startTm is.
                        ArrayList<BlobTable.BlobRecord> dataList = store.queryTotals(0L, endTm, DEVICE_TYPES[idx]);
                        int listSz = dataList.size();
                        Logger.log(TAG, ">>> NETDB_EVTLOG_HEALTH >>>");
                        Date tmStart = new Date(0L);
                        long y = tmStart.getYear() + 1900;
                        long mo = tmStart.getMonth() + 1;
                        long d = tmStart.getDate();
                        Date tmEnd = new Date(1000 * endTm);
                        long y_end = tmEnd.getYear() + 1900;
                        long mo_end = tmEnd.getMonth() + 1;
                        long d_end = tmEnd.getDate();
                        Logger.logFormat(TAG, "        move to NETDB_EVTLOG_HEALTH (count:%d) FM DB(%s) ... %d/%d/%d %d:%d:%d~%d/%d/%d %d:%d:%d", Integer.valueOf(listSz), getTypeName(SERVER_TYPES[idx]), Long.valueOf(y), Long.valueOf(mo), Long.valueOf(d), Integer.valueOf(tmStart.getHours()), Integer.valueOf(tmStart.getMinutes()), Integer.valueOf(tmStart.getSeconds()), Long.valueOf(y_end), Long.valueOf(mo_end), Long.valueOf(d_end), Integer.valueOf(tmEnd.getHours()), Integer.valueOf(tmEnd.getMinutes()), Integer.valueOf(tmEnd.getSeconds()));
                        for (int rec = 0; rec < listSz; rec++) {
                            BlobTable.BlobRecord temp_rc = dataList.get(rec);
                            if (temp_rc.blob != null) {
                                Date tmEvt_log = new Date(1000 * temp_rc.dateTime);
                                long y_evt_log = tmEvt_log.getYear() + 1900;
                                long mo_evt_log = tmEvt_log.getMonth() + 1;
                                long d_evt_log = tmEvt_log.getDate();
                                String f_obj_evt_log = new String(temp_rc.blob);
                                // parsing only feeds the trace log; the record is copied either way
                                try {
                                    JSONObject obj_evt_log = new JSONObject(f_obj_evt_log);
                                    int evtLogCnt = obj_evt_log.optInt("evt_count");
                                    for (int x = 0; x < evtLogCnt; x++) {
                                        String key_evt = String.format("evt_%d", Integer.valueOf(x));
                                        String key_usr_evt = String.format("usr_%d", Integer.valueOf(x));
                                        String key_care_evt = String.format("care_%d", Integer.valueOf(x));
                                        String t_evt = obj_evt_log.optString(key_evt);
                                        long t_usrId = obj_evt_log.optLong(key_usr_evt);
                                        long t_careId = obj_evt_log.optLong(key_care_evt);
                                        EventRecord evtData = new EventRecord();
                                        evtData.fromJson(t_evt);
                                        evtData.setLongValue(t_usrId);
                                        Logger.logFormat(TAG, "    %s (usr_id:%d)(care_id:%d)", key_evt, Long.valueOf(t_usrId), Long.valueOf(t_careId));
                                        Logger.logFormat(TAG, "    %d/%d/%d %d:%d:%d - eventData ...= %s", Long.valueOf(y_evt_log), Long.valueOf(mo_evt_log), Long.valueOf(d_evt_log), Integer.valueOf(tmEvt_log.getHours()), Integer.valueOf(tmEvt_log.getMinutes()), Integer.valueOf(tmEvt_log.getSeconds()), evtData.toJson());
                                    }
                                } catch (Exception e) {
                                }
                                // Copies the record unchanged under the server type at its
                                // original time, passing false as the last argument where the
                                // other saves pass true.
                                store.saveBlob(temp_rc.dateTime, SERVER_TYPES[idx], temp_rc.blob, false);
                            }
                        }
                        store.removeBlobs(0L, endTm, DEVICE_TYPES[idx]);
                        Logger.log(TAG, "<<< NETDB_EVTLOG_HEALTH <<<");
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return latestSyncTime;
    }

    /**
     * Copies records of androidType, found between the grid start of beginTm and endTm, into its
     * counterpart type, and returns how many records the query returned, null blobs included.
     * Types with a batch size are packed with appendBlock into chunks keyed by the first block's
     * time. Other types, which here means server types, are split back into single blocks, keeping
     * those at or after upperBoundTm. Source records are not deleted.
     */
    public static int syncDevice(HealthStore store, int androidType, long beginTm, long endTm, long upperBoundTm) {
        int uploadType = getCounterpart(androidType);
        int recordCnt = getRecordLimit(androidType);
        boolean packing = recordCnt != 0;
        ArrayList<BlobTable.BlobRecord> ownersBlobs = store.queryTotals(getProperRecordTime(androidType, beginTm, endTm, getTimeOffset(androidType, beginTm), true), endTm, androidType);
        int size = ownersBlobs.size();
        byte[] chunkData = null;
        int cnt = 0;
        for (int j = 0; j < size; j++) {
            BlobTable.BlobRecord record = ownersBlobs.get(j);
            byte[] blob = record.blob;
            if (blob != null) {
                if (packing) {
                    // pack several records into one upload chunk
                    chunkData = appendBlock(chunkData, record.dateTime, blob);
                    cnt++;
                    // Example: batch size 10 and 23 records give two chunks of 10 inside the loop
                    // and a last chunk of 3 after it.
                    if (cnt >= recordCnt) {
                        long chunkTime = getBlockTime(chunkData, 0);
                        getBlockCount(chunkData);
                        store.saveBlob(chunkTime, uploadType, chunkData, true);
                        chunkData = null;
                        cnt = 0;
                    }
                } else {
                    // split a packed record into its blocks
                    short blockCnt = getBlockCount(blob);
                    for (int idx = 0; idx < blockCnt; idx++) {
                        long blockTime = getBlockTime(record.blob, idx);
                        byte[] blockData = getBlockData(record.blob, idx);
                        // Blocks earlier than upperBoundTm are dropped; the callers shown pass 0.
                        if (blockTime >= upperBoundTm) {
                            store.saveBlob(blockTime, uploadType, blockData, true);
                        }
                    }
                }
            }
        }
        // Saves the partly filled chunk left when the record count is not a multiple of the batch
        // size.
        if (packing && chunkData != null) {
            long chunkTime = getBlockTime(chunkData, 0);
            getBlockCount(chunkData);
            store.saveBlob(chunkTime, uploadType, chunkData, true);
        }
        return size;
    }

    /**
     * One grid window of samples stored as deltas: a first sample (offset baseMinute, value
     * lastValue), then 4-bit deltas for the following offsets, two per byte, up to 240 of them.
     * parse and serialize convert to and from the stored blob, add fills blocks window by window,
     * and flush saves them. A lastValue of 255 marks an empty block, and 0xFF data bytes are
     * unused slots.
     */
    public static class NibbleRecordBlock {
        /**
         * Window start that sample offsets are added to; 0 means there is no window and flush
         * saves nothing.
         */
        public long time;
        public int baseMinute;
        public int lastValue;
        /**
         * Running value after the last written delta; the next delta is taken relative to it.
         */
        private int prevValue;
        /**
         * Byte k holds offsets baseMinute + 2k + 1 in its low nibble and baseMinute + 2k + 2 in
         * its high nibble.
         */
        public byte[] data = new byte[120];

        public NibbleRecordBlock() {
            reset();
        }

        // Stores the change from the previous value as a nibble; returns true when the change does not fit.
        private boolean putNibble(int minute, int value) {
            // Nothing is stored into an empty block or before its first sample, and both cases
            // report no overflow.
            if (this.lastValue == 255 || minute < this.baseMinute) {
                return false;
            }
            // A repeat at the first offset averages into the first value (70 then 80 gives 75) and
            // resets the running value to it.
            if (minute == this.baseMinute) {
                if (value != 0) {
                    this.lastValue = (this.lastValue + value) / 2;
                    this.prevValue = this.lastValue;
                }
                return false;
            }
            int diff = minute - this.baseMinute;
            boolean lowNibble = diff % 2 != 0;
            int offset = (diff - 1) / 2;
            // 15 marks a slot with no sample; a value of 0 writes it without moving the running
            // value.
            int nibble = 15;
            if (value != 0) {
                int difflevel = value - this.prevValue;
                if ((difflevel < 0 ? difflevel * (-1) : difflevel) > 7) {
                    return true;
                }
                // Deltas -7..7 map to nibbles 0..14. Example: running value 72 and new value 75
                // give delta 3 and nibble 10.
                nibble = difflevel + 7;
                this.prevValue = value;
            }
            // Odd distances use the low nibble and even ones the high nibble. Example: distance 3
            // writes the low nibble of byte 1 and keeps its high nibble.
            if (lowNibble) {
                this.data[offset] = (byte) ((nibble & 15) | (this.data[offset] & 240));
            } else {
                this.data[offset] = (byte) ((this.data[offset] & 15) | ((nibble & 15) << 4));
            }
            return false;
        }

        /**
         * Counts data bytes up to the last one that is not 0xFF; a block whose bytes are all 0xFF
         * gives 0.
         */
        private int usedLength() {
            int gap = 0;
            int idx = 119;
            while (idx >= 0 && this.data[idx] == -1) {
                gap++;
                idx--;
            }
            return 120 - gap;
        }

        /**
         * Loads a stored blob for the window at timestamp. Data bytes past the blob's end keep
         * their old values, so callers reset the block or use a fresh one first. Sizes outside
         * 2..124 are rejected and the block is left unchanged.
         */
        private boolean parse(long timestamp, byte[] src) {
            int readIdx;
            int sz = src.length;
            if (sz < 2 || sz > 124) {
                return false;
            }
            this.time = timestamp;
            // A first byte of 241 or more marks the 4-byte header serialize writes (its -3 reads
            // as 253): marker, version, base, first value. Smaller first bytes mean a 2-byte
            // header of base and first value.
            boolean isNewVersion = (src[0] & 255) >= 241;
            if (isNewVersion) {
                byte byte_version = src[1];
                this.baseMinute = src[2] & 255;
                this.lastValue = src[3] & 255;
                readIdx = 4;
            } else {
                this.baseMinute = src[0] & 255;
                this.lastValue = src[1] & 255;
                readIdx = 2;
            }
            // prevValue starts at the first value and every non-15 nibble's delta is replayed, so
            // it ends at the last stored value and later putNibble calls continue the chain.
            this.prevValue = this.lastValue;
            for (int j = 0; j < sz - readIdx; j++) {
                this.data[j] = isNewVersion ? src[j + 4] : src[readIdx + j];
                if (this.data[j] != -1) {
                    int lowNibble = this.data[j] & 15;
                    if (lowNibble != 15) {
                        this.prevValue += lowNibble - 7;
                    }
                    int highNibble = (this.data[j] & 240) >> 4;
                    if (highNibble != 15) {
                        this.prevValue += highNibble - 7;
                    }
                }
            }
            return true;
        }

        /**
         * Writes the header (marker -3, encodeVersion, base, first value), then the used data
         * bytes; returns null for an empty block, so flush skips it.
         */
        private byte[] serialize() {
            if (this.lastValue == 255) {
                return null;
            }
            int dataLen = usedLength();
            byte[] dest = new byte[dataLen + 2 + 2];
            dest[0] = -3;
            dest[1] = RecordSyncer.encodeVersion();
            dest[2] = (byte) (this.baseMinute & 255);
            dest[3] = (byte) (this.lastValue & 255);
            for (int j = 0; j < dataLen; j++) {
                dest[4 + j] = this.data[j];
            }
            return dest;
        }

        /**
         * Expands the block into type-1004 SortableRecords, with the value in duration and the
         * time at window start plus offset. Example: base 10, first value 70, data byte 0xA8 give
         * 70 at time + 10; low nibble 8 gives 71 at time + 11; high nibble 10 gives 74 at time +
         * 12. A 0xFF byte emits nothing but still advances two offsets, and the walk stops at
         * usedLength.
         */
        private boolean toSamples(ArrayList<SortableRecord> destList) {
            if (this.lastValue == 255) {
                return false;
            }
            SortableRecord sampleRecord = new SortableRecord();
            sampleRecord.time = this.time + ((long) this.baseMinute);
            sampleRecord.type = 1004;
            sampleRecord.duration = this.lastValue;
            destList.add(sampleRecord);
            int baseData = this.lastValue;
            int cnt = usedLength();
            int offset = this.baseMinute + 1;
            for (int idx = 0; idx < cnt; idx++) {
                if (this.data[idx] == -1) {
                    offset += 2;
                } else {
                    int lowNibble = this.data[idx] & 15;
                    if (lowNibble != 15) {
                        baseData += lowNibble - 7;
                        SortableRecord lowSample = new SortableRecord();
                        lowSample.time = this.time + ((long) offset);
                        lowSample.type = 1004;
                        lowSample.duration = baseData;
                        destList.add(lowSample);
                    }
                    int highOffset = offset + 1;
                    int highNibble = (this.data[idx] & 240) >> 4;
                    if (highNibble != 15) {
                        baseData += highNibble - 7;
                        SortableRecord highSample = new SortableRecord();
                        highSample.time = this.time + ((long) highOffset);
                        highSample.type = 1004;
                        highSample.duration = baseData;
                        destList.add(highSample);
                    }
                    offset = highOffset + 1;
                }
            }
            return true;
        }

        /**
         * Same decoding as toSamples, producing HeartRateSample objects with the value set
         * directly.
         */
        private boolean toEntries(ArrayList<HeartRateSample> destList) {
            if (this.lastValue == 255) {
                return false;
            }
            HeartRateSample sampleRecord = new HeartRateSample();
            sampleRecord.setTime(this.time + ((long) this.baseMinute));
            sampleRecord.setValue(this.lastValue);
            destList.add(sampleRecord);
            int baseData = this.lastValue;
            int cnt = usedLength();
            int offset = this.baseMinute + 1;
            for (int idx = 0; idx < cnt; idx++) {
                if (this.data[idx] == -1) {
                    offset += 2;
                } else {
                    int lowNibble = this.data[idx] & 15;
                    if (lowNibble != 15) {
                        baseData += lowNibble - 7;
                        HeartRateSample lowSample = new HeartRateSample();
                        lowSample.setTime(this.time + ((long) offset));
                        lowSample.setValue(baseData);
                        destList.add(lowSample);
                    }
                    int highOffset = offset + 1;
                    int highNibble = (this.data[idx] & 240) >> 4;
                    if (highNibble != 15) {
                        baseData += highNibble - 7;
                        HeartRateSample highSample = new HeartRateSample();
                        highSample.setTime(this.time + ((long) highOffset));
                        highSample.setValue(baseData);
                        destList.add(highSample);
                    }
                    offset = highOffset + 1;
                }
            }
            return true;
        }

        /**
         * Adds one sample at an absolute time. A sample in a different window flushes and clears
         * the current block. A fresh block first loads the stored record at that window start with
         * the largest base offset, or else starts a new block with this sample as its base. If the
         * delta from the running value exceeds 7, the current block is saved and a new block at
         * the same window start begins with this sample.
         */
        public void add(HealthStore store, int recordType, long time, int intervalData) {
            int timeOffset = RecordSyncer.getTimeOffset(recordType, time);
            // endTm 0 and debug false keep getProperRecordTime from logging.
            long newTm = RecordSyncer.getProperRecordTime(recordType, time, 0L, timeOffset, false);
            if (newTm != this.time) {
                flush(store, recordType);
                reset();
            }
            if (this.time == 0L) {
                ArrayList<BlobTable.BlobRecord> rt12blist = store.queryTotals(newTm, newTm, recordType);
                int cnt = rt12blist.size();
                NibbleRecordBlock recentMatchRecord = null;
                long maxRefDatTm = -1L;
                for (int li = 0; li < cnt; li++) {
                    BlobTable.BlobRecord rt = rt12blist.get(li);
                    if (rt.blob != null) {
                        recentMatchRecord = new NibbleRecordBlock();
                        recentMatchRecord.parse(newTm, rt.blob);
                        // On a tie the later stored record wins, because >= lets it replace the
                        // one copied before.
                        if (recentMatchRecord.baseMinute >= maxRefDatTm) {
                            maxRefDatTm = recentMatchRecord.baseMinute;
                            copyFrom(recentMatchRecord);
                        }
                    }
                }
                // recentMatchRecord is null only when no stored record had a blob. set then
                // ignores a value of 0, which leaves the block empty and drops the sample.
                if (recentMatchRecord == null) {
                    set(newTm, timeOffset, intervalData);
                }
            }
            // putNibble returns true only for a delta beyond plus or minus 7.
            if (putNibble(timeOffset, intervalData)) {
                flush(store, recordType);
                set(newTm, timeOffset, intervalData);
                putNibble(timeOffset, intervalData);
            }
        }

        /**
         * Deep copy that includes prevValue, so deltas continue from the loaded record.
         */
        public void copyFrom(NibbleRecordBlock ref) {
            this.time = ref.time;
            this.baseMinute = ref.baseMinute;
            this.lastValue = ref.lastValue;
            for (int i = 0; i < 120; i++) {
                this.data[i] = ref.data[i];
            }
            this.prevValue = ref.prevValue;
        }

        /**
         * Empties the block: time 0, base 0, lastValue 255, and every data byte 0xFF.
         */
        public void reset() {
            set(0L, 0, 255);
        }

        /**
         * A lastValue of 0 is ignored entirely, so a zero sample never starts a block.
         */
        public void set(long time, int baseMinute, int lastValue) {
            if (lastValue == 0) {
                return;
            }
            this.time = time;
            this.baseMinute = baseMinute;
            this.lastValue = lastValue;
            for (int i = 0; i < 120; i++) {
                this.data[i] = -1;
            }
            this.prevValue = lastValue;
        }

        public void flush(HealthStore store, int recordType) {
            byte[] blobData;
            // Nothing is saved for a block without a window (time 0) or without a first sample.
            if (this.time != 0L && (blobData = serialize()) != null) {
                store.saveBlob(this.time, recordType, blobData, true);
            }
        }
    }

    /**
     * One grid window of totals keyed by offset / 60, giving keys 0..239 for a 14400 window. Each
     * entry is 3 bytes: a key byte and a 2-byte big-endian value, so 720 bytes hold 240 entries.
     * The first entry accumulates repeats of its own key; later samples are appended as new
     * entries.
     */
    public static class ShortRecordBlock {
        public long time;
        /**
         * Number of 3-byte entries in data.
         */
        public int count;
        public byte[] data = new byte[720];

        public ShortRecordBlock() {
            reset();
        }

        private boolean putEntry(int minute, int value) {
            // Example: offset 3725 gives key 62.
            int minuteKey = minute / 60;
            // Keys below the first entry's key are dropped. getFirstKey is 0 for an empty block,
            // so nothing is dropped then.
            if (minuteKey < getFirstKey()) {
                return false;
            }
            // Zero values at the first key are ignored; otherwise the first entry is created or
            // its value is increased.
            if (minuteKey == getFirstKey()) {
                if (value == 0) {
                    return false;
                }
                if (this.count == 0) {
                    this.data[0] = (byte) (minuteKey & 255);
                    RecordSyncer.writeBigEndian(value, 2, this.data, 1);
                    this.count = 1;
                } else {
                    long prev = RecordSyncer.readBigEndian(2, this.data, 1);
                    RecordSyncer.writeBigEndian(prev + value, 2, this.data, 1);
                }
                return false;
            }
            // Any larger key is appended without a check of earlier entries, so one key can appear
            // more than once. Every path returns false, so the overflow branch in add does not
            // run.
            int offset = this.count * 3;
            this.data[offset] = (byte) (minuteKey & 255);
            RecordSyncer.writeBigEndian(value, 2, this.data, offset + 1);
            this.count++;
            return false;
        }

        /**
         * Format: a version byte (ignored), a count byte, then count * 3 entry bytes; sizes
         * outside 2..722 are rejected.
         */
        private boolean parse(long timestamp, byte[] src) {
            int sz = src.length;
            if (sz < 2 || sz > 722) {
                return false;
            }
            this.time = timestamp;
            byte version = src[0];
            this.count = src[1] & 255;
            for (int i = 2; i < src.length; i++) {
                this.data[i - 2] = src[i];
            }
            return true;
        }

        /**
         * Returns null for an empty block, so flush saves nothing; the one-byte count fits the
         * 240-entry limit.
         */
        private byte[] serialize() {
            if (this.count == 0) {
                return null;
            }
            int dstLen = this.count * 3;
            int destLen = dstLen + 1 + 1;
            byte[] dest = new byte[destLen];
            dest[0] = RecordSyncer.encodeVersion();
            dest[1] = (byte) (this.count & 255);
            for (int i = 2; i < destLen; i++) {
                dest[i] = this.data[i - 2];
            }
            return dest;
        }

        /**
         * Zero values are skipped before any window change, so they never flush or load a block.
         * The rest follows NibbleRecordBlock.add, picking the stored record with the largest first
         * key.
         */
        public void add(HealthStore store, int recordType, long time, int intervalData) {
            if (intervalData == 0) {
                return;
            }
            int timeOffset = RecordSyncer.getTimeOffset(recordType, time);
            long newTm = RecordSyncer.getProperRecordTime(recordType, time, 0L, timeOffset, false);
            if (newTm != this.time) {
                flush(store, recordType);
                reset();
            }
            if (this.time == 0L) {
                ArrayList<BlobTable.BlobRecord> rt12blist = store.queryTotals(newTm, newTm, recordType);
                int cnt = rt12blist.size();
                ShortRecordBlock recentMatchRecord = null;
                long maxRefDatKey = -1L;
                for (int li = 0; li < cnt; li++) {
                    BlobTable.BlobRecord rt = rt12blist.get(li);
                    if (rt.blob != null) {
                        recentMatchRecord = new ShortRecordBlock();
                        recentMatchRecord.parse(newTm, rt.blob);
                        if (recentMatchRecord.getFirstKey() >= maxRefDatKey) {
                            maxRefDatKey = recentMatchRecord.getFirstKey();
                            copyFrom(recentMatchRecord);
                        }
                    }
                }
                if (recentMatchRecord == null) {
                    clear(newTm);
                }
            }
            if (putEntry(timeOffset, intervalData)) {
                flush(store, recordType);
                clear(newTm);
                putEntry(timeOffset, intervalData);
            }
        }

        public void copyFrom(ShortRecordBlock ref) {
            this.time = ref.time;
            this.count = ref.count;
            for (int i = 0; i < 720; i++) {
                this.data[i] = ref.data[i];
            }
        }

        /**
         * Key of the first entry, which is the lowest key putEntry accepts; 0 when the block is
         * empty.
         */
        public int getFirstKey() {
            if (this.count > 0) {
                return this.data[0] & 255;
            }
            return 0;
        }

        public void reset() {
            clear(0L);
        }

        /**
         * Zeroes count and data and sets the window start; reset passes 0, which flush treats as
         * no window.
         */
        public void clear(long time) {
            this.time = time;
            this.count = 0;
            for (int i = 0; i < 720; i++) {
                this.data[i] = 0;
            }
        }

        public void flush(HealthStore store, int recordType) {
            byte[] blobData;
            if (this.time != 0L && (blobData = serialize()) != null) {
                store.saveBlob(this.time, recordType, blobData, true);
            }
        }
    }

    /**
     * Same scheme as ShortRecordBlock but with 3-byte values and 4-byte entries, so 960 bytes hold
     * 240 entries; syncRange uses it for distance.
     */
    public static class WideRecordBlock {
        public long time;
        public int count;
        public byte[] data = new byte[960];

        public WideRecordBlock() {
            reset();
        }

        /**
         * Example: offset 7210 gives key 120; a new entry goes at byte count * 4.
         */
        private boolean putEntry(int minute, int value) {
            int minuteKey = minute / 60;
            if (minuteKey < getFirstKey()) {
                return false;
            }
            if (minuteKey == getFirstKey()) {
                if (value == 0) {
                    return false;
                }
                if (this.count == 0) {
                    this.data[0] = (byte) (minuteKey & 255);
                    RecordSyncer.writeBigEndian(value, 3, this.data, 1);
                    this.count = 1;
                } else {
                    long prev = RecordSyncer.readBigEndian(3, this.data, 1);
                    RecordSyncer.writeBigEndian(prev + value, 3, this.data, 1);
                }
                return false;
            }
            int offset = this.count * 4;
            this.data[offset] = (byte) (minuteKey & 255);
            RecordSyncer.writeBigEndian(value, 3, this.data, offset + 1);
            this.count++;
            return false;
        }

        /**
         * Format: a version byte (ignored), a count byte, then count * 4 entry bytes; sizes
         * outside 2..962 are rejected. Every call logs the blob length.
         */
        private boolean parse(long timestamp, byte[] src) {
            int sz = src.length;
            Logger.logFormat(RecordSyncer.TAG, "--> transDBFmtToInterData (DB rec. len:%d)", Integer.valueOf(sz));
            if (sz < 2 || sz > 962) {
                return false;
            }
            this.time = timestamp;
            byte version = src[0];
            this.count = src[1] & 255;
            for (int i = 2; i < src.length; i++) {
                this.data[i - 2] = src[i];
            }
            return true;
        }

        private byte[] serialize() {
            if (this.count == 0) {
                return null;
            }
            int dstLen = this.count * 4;
            int destLen = dstLen + 1 + 1;
            byte[] dest = new byte[destLen];
            dest[0] = RecordSyncer.encodeVersion();
            dest[1] = (byte) (this.count & 255);
            for (int i = 2; i < destLen; i++) {
                dest[i] = this.data[i - 2];
            }
            return dest;
        }

        /**
         * Skips zero values and picks the stored record with the largest first key, like
         * ShortRecordBlock.add.
         */
        public void add(HealthStore store, int recordType, long time, int intervalData) {
            if (intervalData == 0) {
                return;
            }
            int timeOffset = RecordSyncer.getTimeOffset(recordType, time);
            long newTm = RecordSyncer.getProperRecordTime(recordType, time, 0L, timeOffset, false);
            if (newTm != this.time) {
                flush(store, recordType);
                reset();
            }
            if (this.time == 0L) {
                ArrayList<BlobTable.BlobRecord> rt12blist = store.queryTotals(newTm, newTm, recordType);
                int cnt = rt12blist.size();
                WideRecordBlock recentMatchRecord = null;
                long maxRefDatKey = -1L;
                for (int li = 0; li < cnt; li++) {
                    BlobTable.BlobRecord rt = rt12blist.get(li);
                    if (rt.blob != null) {
                        recentMatchRecord = new WideRecordBlock();
                        recentMatchRecord.parse(newTm, rt.blob);
                        if (recentMatchRecord.getFirstKey() >= maxRefDatKey) {
                            maxRefDatKey = recentMatchRecord.getFirstKey();
                            copyFrom(recentMatchRecord);
                        }
                    }
                }
                if (recentMatchRecord == null) {
                    clear(newTm);
                }
            }
            if (putEntry(timeOffset, intervalData)) {
                flush(store, recordType);
                clear(newTm);
                putEntry(timeOffset, intervalData);
            }
        }

        public void copyFrom(WideRecordBlock ref) {
            this.time = ref.time;
            this.count = ref.count;
            for (int i = 0; i < 960; i++) {
                this.data[i] = ref.data[i];
            }
        }

        public int getFirstKey() {
            if (this.count > 0) {
                return this.data[0] & 255;
            }
            return 0;
        }

        public void reset() {
            clear(0L);
        }

        public void clear(long time) {
            this.time = time;
            this.count = 0;
            for (int i = 0; i < 960; i++) {
                this.data[i] = 0;
            }
        }

        public void flush(HealthStore store, int recordType) {
            byte[] blobData;
            if (this.time != 0L && (blobData = serialize()) != null) {
                store.saveBlob(this.time, recordType, blobData, true);
            }
        }
    }

    /**
     * One grid window of 240 fixed 2-byte big-endian slots, where slot = offset / 60 and each slot
     * is a running sum. Every slot is kept, so serialize always writes 482 bytes. syncRange uses
     * it for calories. flag holds time % 60 of the sample that started a new block.
     */
    public static class ByteRecordBlock {
        public long time;
        public byte flag;
        public byte[] data = new byte[480];

        public ByteRecordBlock() {
            reset();
        }

        private boolean putValue(int minute, int value) {
            int minuteKey = minute / 60;
            // Example: offset 3725 gives slot 62 at bytes 124..125; adding 30 to a slot holding 50
            // leaves 80. The method always returns false.
            int offset = minuteKey * 2;
            long prev = RecordSyncer.readBigEndian(2, this.data, offset);
            RecordSyncer.writeBigEndian(prev + value, 2, this.data, offset);
            return false;
        }

        /**
         * Format: a version byte (ignored), the flag byte, then the slot bytes; sizes outside
         * 2..482 are rejected.
         */
        private boolean parse(long timestamp, byte[] src) {
            int sz = src.length;
            if (sz < 2 || sz > 482) {
                return false;
            }
            this.time = timestamp;
            byte version = src[0];
            int len = src.length;
            if (len > 0) {
                this.flag = src[1];
                for (int i = 2; i < len; i++) {
                    this.data[i - 2] = src[i];
                }
            }
            return true;
        }

        private byte[] serialize() {
            byte[] dest = new byte[482];
            dest[0] = RecordSyncer.encodeVersion();
            dest[1] = this.flag;
            for (int i = 2; i < 482; i++) {
                dest[i] = this.data[i - 2];
            }
            return dest;
        }

        /**
         * Unlike the entry blocks, zero values are not skipped, and the last stored record with a
         * blob is loaded without any key comparison.
         */
        public void add(HealthStore store, int recordType, long time, int intervalData) {
            int timeOffset = RecordSyncer.getTimeOffset(recordType, time);
            long newTm = RecordSyncer.getProperRecordTime(recordType, time, 0L, timeOffset, false);
            if (newTm != this.time) {
                flush(store, recordType);
                reset();
            }
            if (this.time == 0L) {
                ArrayList<BlobTable.BlobRecord> rt12blist = store.queryTotals(newTm, newTm, recordType);
                int cnt = rt12blist.size();
                ByteRecordBlock recentMatchRecord = null;
                for (int li = 0; li < cnt; li++) {
                    BlobTable.BlobRecord rt = rt12blist.get(li);
                    if (rt.blob != null) {
                        recentMatchRecord = new ByteRecordBlock();
                        recentMatchRecord.parse(newTm, rt.blob);
                        copyFrom(recentMatchRecord);
                    }
                }
                if (recentMatchRecord == null) {
                    set(newTm, (byte) (time % 60));
                }
            }
            if (putValue(timeOffset, intervalData)) {
                flush(store, recordType);
                set(newTm, (byte) (time % 60));
                putValue(timeOffset, intervalData);
            }
        }

        public void copyFrom(ByteRecordBlock ref) {
            this.time = ref.time;
            this.flag = ref.flag;
            for (int i = 0; i < 480; i++) {
                this.data[i] = ref.data[i];
            }
        }

        public void reset() {
            set(0L, (byte) 0);
        }

        /**
         * Sets the window and flag and zeroes every slot; reset passes time 0, which flush treats
         * as no window.
         */
        public void set(long time, byte flag) {
            this.time = time;
            this.flag = flag;
            for (int i = 0; i < 480; i++) {
                this.data[i] = 0;
            }
        }

        public void flush(HealthStore store, int recordType) {
            byte[] blobData;
            // serialize never returns null, so a block with a window is always saved, even when
            // every slot is 0.
            if (this.time != 0L && (blobData = serialize()) != null) {
                store.saveBlob(this.time, recordType, blobData, true);
            }
        }
    }
}
