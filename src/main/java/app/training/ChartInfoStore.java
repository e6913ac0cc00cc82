/*
 * Keeps one extra chart-settings row per diary in the ChartExInfo SQLite table and moves those
 * rows to and from a single XML file. saveRecord replaces a diary's row by deleting any existing
 * one and inserting a new one. findByDiaryId maps a row back into a SyncConfig through
 * readRecord's fixed column positions. exportToXml gathers rows through findByDiaryId and writes
 * them with the DOM transformer, while importFromXml parses that layout, checks the Version text,
 * remaps each diary id through findRecordIdByExtraId and stores the entries through saveAll and
 * saveRecord. createTable must run before createIndex, since the index is built on the table's
 * DiaryID column.
 */
package app.training;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import util.NetworkUtils;

class ChartInfoStore extends TableHelper {
    private final String tag = ChartInfoStore.class.getSimpleName();

    private SQLiteDatabase database;

    /**
     * Name of the single file exportToXml writes; isTargetFile matches it without regard to case.
     */
    private final String fileName = "ChartExInfo.xml";
    private final String tableName = "ChartExInfo";

    private final String versionTag  = "Version";       // 버전
    private final String extraInfoTag = "ExtraInfo";    // 다이어리 보충 정보
    /**
     * Written as the Version text on export, and importFromXml rejects any file whose Version text
     * is missing or differs.
     */
    private final String versionValue = "1";
    private final String idAttribute = "id";
    /**
     * Tag names are spelled as they stand and must match between exportToXml and importFromXml,
     * since the import looks children up by these exact names.
     */
    private final String diaryIdTag = "dirary_id";
    private final String maxHistDataCountTag = "max_hist_data_count";
    private final String histCountTimeTag = "hist_count_time";
    private final String intervalTimeTag = "interval_time";
    private final String rawTimeBoundTag = "raw_time_bound";

    ChartInfoStore(SQLiteDatabase database) {
        this.database = database;
    }

    protected boolean isTargetFile(File file) {
        return (file.getName().equalsIgnoreCase(fileName));
    }

    protected void createTable(SQLiteDatabase database) {
        String sql = "create table " +
                tableName + "(" +
                "_id integer primary key autoincrement, " +
                "DiaryID integer, " +
                "HistDataCount integer, " +
                "HistCountT integer, " +
                "IntervalT integer, " +
                "RawTBound integer" +
                ");";
        database.execSQL( sql );
    }

    protected void createIndex(SQLiteDatabase database) {
        database.execSQL("CREATE INDEX ChartExInfo_INDEX ON ChartExInfo (DiaryID);");
    }

    protected void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS "+ tableName);
    }

    // 다이어리 관련 하위 레코드를 제거합니다.
    boolean deleteDiary(long diary_id) {
        // Returns true only when exactly one row was removed. Zero rows, or several rows for the
        // same diary, give false even though any matching rows are gone.
        return database.delete(tableName, "DiaryID=" + diary_id, null) == 1;
    }

    SyncConfig findByDiaryId(long diaryId) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables( tableName );
        // The id is concatenated into the WHERE clause as a number, so no selection arguments are
        // needed.
        builder.appendWhere( "DiaryID=" + diaryId );

        Cursor cursor = builder.query( database, null, null, null, null, null, null);
        // On an empty cursor, moveToFirst leaves it after the last row, which is how a missing
        // diary yields null. When there are several rows, only the first is read.
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }

        SyncConfig syncConfig = readRecord(cursor);
        cursor.close();
        return syncConfig;
    }


    boolean saveRecord(long diary_id, SyncConfig syncConfig) {
        // Deleting first keeps at most one row per diary through this path, so findByDiaryId reads
        // the newest values.
        if (hasDiaryId(diary_id)) {
            deleteByDiaryId(diary_id);
        }

        ContentValues values = new ContentValues();
        values.put( "DiaryID", diary_id );
        values.put( "HistDataCount", syncConfig.getMaxCount() );
        values.put( "HistCountT", syncConfig.getCount() );
        values.put( "IntervalT", syncConfig.getInterval() );
        values.put( "RawTBound" , syncConfig.getBound() );

        // SQLiteDatabase.insert returns the new row id, or -1 on failure, so the result reports
        // only the insert and not the earlier delete.
        return database.insert( tableName, null, values ) != -1;
    }

    /**
     * Diary ids without a stored row are skipped. One file is returned unless writing it failed,
     * and with no matching rows it holds only the Version element.
     */
    ArrayList<File> exportToXml(ArrayList<Long> id_list, File path) {
        ArrayList<SyncConfig> infoList = new ArrayList<>();
        for (Long id : id_list) {
            SyncConfig info = findByDiaryId( id );
            if (info == null) {
                continue;
            }
            infoList.add( info );
        }

        ArrayList<File> target_files = new ArrayList<>();

        File file = new File(path, fileName);

        DocumentBuilder builder;
        Document doc;
        Transformer transformer;

        // Counter for the id attribute, numbered from 0 in export order and unrelated to the diary
        // id. For example, diary ids [5, 9, 12] with rows only for 5 and 12 give ExtraInfo id="0"
        // holding dirary_id 5 and id="1" holding 12.
        int id = 0;

        try {
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = builder.newDocument();

            // The root element is named after the table and holds one Version child followed by
            // one ExtraInfo per collected row.
            Element chartInfos = doc.createElement(tableName);
            doc.appendChild(chartInfos);

            Element version = doc.createElement(versionTag);
            version.appendChild(doc.createTextNode(versionValue));
            chartInfos.appendChild(version);

            Element extraInfo = null;
            Attr idAttr = null;
            Element dirary_id = null;
            Element max_hist_data_count = null;
            Element hist_count_time = null;
            Element interval_time = null;
            Element raw_time_bound = null;
            for (SyncConfig info : infoList) {
                extraInfo = doc.createElement(extraInfoTag);
                idAttr = doc.createAttribute(idAttribute);
                idAttr.setValue( String.valueOf(id++) );
                extraInfo.setAttributeNode( idAttr );

                dirary_id = doc.createElement(diaryIdTag);
                // info.getId() is the DiaryID column read back by readRecord, so the exported
                // value is the local diary id that importFromXml later remaps.
                dirary_id.appendChild(doc.createTextNode( Long.toString(info.getId())) );
                extraInfo.appendChild( dirary_id );

                max_hist_data_count = doc.createElement(maxHistDataCountTag);
                max_hist_data_count.appendChild(doc.createTextNode( Integer.toString(info.getMaxCount()) ));
                extraInfo.appendChild( max_hist_data_count );

                hist_count_time = doc.createElement(histCountTimeTag);
                hist_count_time.appendChild(doc.createTextNode( Short.toString(info.getCount()) ));
                extraInfo.appendChild( hist_count_time );

                interval_time = doc.createElement(intervalTimeTag);
                interval_time.appendChild(doc.createTextNode( Short.toString(info.getInterval())) );
                extraInfo.appendChild( interval_time );

                raw_time_bound = doc.createElement(rawTimeBoundTag);
                raw_time_bound.appendChild(doc.createTextNode( Long.toString(info.getBound())) );
                extraInfo.appendChild( raw_time_bound );

                chartInfos.appendChild( extraInfo );
            }

            transformer = TransformerFactory.newInstance().newTransformer();
            // FileOutputStream truncates an existing file of the same name, and try-with-resources
            // closes the stream even when transform throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                transformer.transform(new DOMSource(doc), new StreamResult(out) );
            }
        } catch (ParserConfigurationException | IOException | TransformerException e) {
            e.printStackTrace();
            // Any failure while building or writing returns the empty list, so the file is not
            // reported to the caller.
            return target_files;
        }

        target_files.add( file );
        return target_files;
    }

    boolean importFromXml(File from_file, ArrayList<DayRecord> day_record_list) {
        ArrayList<SyncConfig> extraInfoList = new ArrayList<>();

        DocumentBuilder builder;
        Document doc;

        try {
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = builder.parse(from_file);

            Element chartInfos = doc.getDocumentElement();
            // The Version text must equal versionValue. A null result or any other value rejects
            // the file before any entries are read.
            String version = NetworkUtils.getChildText(chartInfos, versionTag);
            if (version == null || !version.equals(versionValue)) {
                return false;
            }

            // getElementsByTagName matches ExtraInfo elements at any depth below the root, in
            // document order.
            NodeList extraInfoNodeList = chartInfos.getElementsByTagName(extraInfoTag);

            if (extraInfoNodeList != null && extraInfoNodeList.getLength() > 0) {
                for (int i = 0; i < extraInfoNodeList.getLength(); i++) {
                    Element extraInfo = (Element) extraInfoNodeList.item(i);

                    String dirary_id = NetworkUtils.getChildText(extraInfo, diaryIdTag);
                    String max_hist_data_count = NetworkUtils.getChildText(extraInfo,  maxHistDataCountTag);
                    String hist_count_time = NetworkUtils.getChildText(extraInfo, histCountTimeTag);
                    String interval_time = NetworkUtils.getChildText(extraInfo, intervalTimeTag);
                    String raw_time_bound = NetworkUtils.getChildText(extraInfo, rawTimeBoundTag);

                    SyncConfig info = new SyncConfig();
                    // A missing child leaves the SyncConfig default for that field. Text that is
                    // not a decimal number makes the parse throw NumberFormatException, which
                    // rejects the file.
                    if (dirary_id != null) info.setId(Long.parseLong(dirary_id, 10));
                    if (max_hist_data_count != null) info.setMaxCount(Integer.parseInt(max_hist_data_count, 10));
                    if (hist_count_time != null) info.setCount(Short.parseShort(hist_count_time, 10));
                    if (interval_time != null) info.setInterval(Short.parseShort(interval_time, 10));
                    if (raw_time_bound != null) info.setBound(Long.parseLong(raw_time_bound, 10));

                    extraInfoList.add(info);
                }
            }

        } catch (ParserConfigurationException | SAXException | IOException e) {
            // These errors are printed and not returned here. The collected entries decide the
            // result, so a failed parse with no entries returns false below.
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }

        if (extraInfoList.size() == 0) {
            return false;
        }

        for (SyncConfig info : extraInfoList) {
            // A result of 0 leaves the entry with the diary id read from the file; any other
            // result replaces it before saving.
            final long diaryId = findRecordIdByExtraId(info.getId(), day_record_list);
            if (diaryId == 0) {
                continue;
            }
            info.setId(diaryId);
        }

        // Each entry replaces any stored row with the same diary id. The method returns true once
        // entries were parsed, whatever the individual saveRecord results.
        saveAll( extraInfoList );
        return true;
    }

    private void saveAll(ArrayList<SyncConfig> configList) {
        for (SyncConfig info : configList) {
            saveRecord( info.getId(), info );
        }
    }

    private SyncConfig readRecord(Cursor cursor) {
        // Column positions follow createTable's order under a null projection: 0 is _id, 1
        // DiaryID, 2 HistDataCount, 3 HistCountT, 4 IntervalT, 5 RawTBound.
        SyncConfig info = new SyncConfig();

        info.setId( cursor.getLong(1) );
        info.setMaxCount( cursor.getInt(2) );
        info.setCount( cursor.getShort(3) );
        info.setInterval( cursor.getShort(4) );
        info.setBound( cursor.getLong(5) );

        return info;
    }

    private boolean hasDiaryId(long diary_id) {
        // queryNumEntries counts the matching rows, so any count above zero means the diary
        // already has a row.
        return DatabaseUtils.queryNumEntries(database, tableName, "DiaryID=" + diary_id) != 0;
    }

    private void deleteByDiaryId(long diary_id) {
        database.delete( tableName, "DiaryID=" + diary_id, null );
    }
}
