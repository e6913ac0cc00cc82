/*
 * Keeps device entries (diary id, device type, Bluetooth address, alias) in the SQLite table
 * DeviceInfo, each linked to a diary record, and moves them to and from one XML backup file. All
 * methods work on the database handle given to the constructor, and the onCreate and onDrop hooks
 * define the table and its DiaryID index. Export collects each diary's rows through readDevices
 * and writes them as a DOM tree to DeviceInfo.xml. Import parses that file, accepts it only when
 * Version matches, remaps each diary id against the supplied diaries, then inserts every row in
 * one transaction. insertDevice adds a single entry and first removes any entry with the same
 * diary and address.
 */
package app.training;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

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

class DeviceInfoTable extends TableHelper {
    /**
     * These names are the XML element and attribute names of the backup format, and importFile
     * reads the same names, so renaming one stops older files from importing.
     */
    private final String idAttribute = "id";
    private final String diaryIdTag = "dirary_id";
    private final String deviceTypeTag = "device_type";
    private final String btAddressTag = "bt_address";
    private final String aliasTag = "alias";
    private final String logTag = DeviceInfoTable.class.getSimpleName();
    private final String fileName = "DeviceInfo.xml";
    private final String entryTag = "Device";
    private final String rootTag = "DeviceInfo";
    private final String versionTag = "Version";
    /**
     * Written into every export, and importFile rejects any file whose Version text differs from
     * it.
     */
    private final String versionValue = "1";
    private SQLiteDatabase database;

    DeviceInfoTable(SQLiteDatabase sqLiteDatabase) {
        this.database = sqLiteDatabase;
    }

    /**
     * Used only by importFile; returns false only for an empty list, otherwise true after the
     * transaction commits.
     */
    private boolean insertDevices(ArrayList<HistoryEntry> deviceList) {
        if (deviceList.size() == 0) {
            return false;
        } else {
            SQLiteStatement statement = this.database.compileStatement("INSERT INTO DeviceInfo (DiaryID, DeviceType, BTAddress, AliasName) VALUES (?, ?, ?, ?);");
            // All rows go in one transaction: if any execute throws, endTransaction runs without
            // the success mark, so every row of the batch is rolled back and the exception
            // propagates.
            this.database.beginTransaction();
            try {
                Iterator iterator = deviceList.iterator();
                while (true) {
                    // 判断是否还有下一个元素
                    if (!iterator.hasNext()) {
                        break;
                    }
                    HistoryEntry device = (HistoryEntry) iterator.next();
                    // The compiled statement is reused for every row, so the previous row's
                    // bindings are cleared first.
                    statement.clearBindings();
                    statement.bindLong(1, device.getDiaryId());
                    statement.bindLong(2, device.getDeviceType());
                    // bindString throws IllegalArgumentException on null, so an entry without
                    // address or alias aborts and rolls back the whole batch.
                    statement.bindString(3, device.getBtAddress());
                    statement.bindString(4, device.getAliasName());
                    statement.execute();
                }
                // Must come before endTransaction in the finally block, which commits only when
                // this mark was set.
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
                statement.close();
            }
            return true;
        }
    }

    /**
     * Reads by fixed positions 1 to 4, skipping _id at 0; this matches the column order in
     * onCreateTable because readDevices queries every column, so reordering the columns breaks
     * this mapping.
     */
    private HistoryEntry readDevice(Cursor cursor) {
        HistoryEntry deviceInfo = new HistoryEntry();
        deviceInfo.setDiaryId(cursor.getLong(1));
        deviceInfo.setDeviceType(cursor.getLong(2));
        deviceInfo.setBtAddress(cursor.getString(3));
        deviceInfo.setAliasName(cursor.getString(4));
        return deviceInfo;
    }

    private void deleteDevice(long diaryId, String deviceAddress) {
        // The diary id is pasted into the clause as a number and the address is bound as an
        // argument; String.valueOf turns a null address into the text "null", which matches no SQL
        // NULL column.
        this.database.delete("DeviceInfo", "DiaryID=" + diaryId + " AND BTAddress=?", new String[]{String.valueOf(deviceAddress)});
    }

    private boolean deviceExists(long diaryId, String deviceAddress) {
        // Counts the matching rows; any count above zero means the pair is present.
        return DatabaseUtils.queryNumEntries(this.database, "DeviceInfo", "DiaryID=" + diaryId + " AND BTAddress=?", new String[]{String.valueOf(deviceAddress)}) != 0L;
    }

    /**
     * Keeps at most one row per diary and address by deleting an existing match before inserting;
     * returns true when insert gives a row id, since insert returns -1 on failure.
     */
    boolean insertDevice(long diaryId, HistoryEntry deviceInfo) {
        if (deviceExists(diaryId, deviceInfo.getBtAddress())) {
            deleteDevice(diaryId, deviceInfo.getBtAddress());
        }

        ContentValues values = new ContentValues();
        values.put("DiaryID", diaryId);
        values.put("DeviceType", deviceInfo.getDeviceType());
        values.put("BTAddress", deviceInfo.getBtAddress());
        values.put("AliasName", deviceInfo.getAliasName());
        long id = database.insert("DeviceInfo", null, values); // 第二个参数是空值的key
        return id != -1L;
    }

    protected void onCreateIndex(SQLiteDatabase db) {
        // The index on DiaryID serves every per-diary lookup here: readDevices, deviceExists,
        // deleteDevice and deleteForDiary.
        String indexSql = "CREATE INDEX " + "DeviceInfo" + "_INDEX ON " + "DeviceInfo" + " (DiaryID);";
        db.execSQL(indexSql);
    }

    protected void onCreateTable(SQLiteDatabase db) {
        // Column order sets the cursor positions read in readDevice: _id 0, DiaryID 1, DeviceType
        // 2, BTAddress 3, AliasName 4.
        String tableSql = "create table " + "DeviceInfo" + "(_id integer primary key autoincrement, DiaryID integer, DeviceType integer, BTAddress text, AliasName text);";
        db.execSQL(tableSql);
    }

    boolean deleteForDiary(long diaryId) {
        String where = "DiaryID=" + diaryId;
        // delete returns the number of removed rows, so a diary with no devices yields false.
        int rows = this.database.delete("DeviceInfo", where, null);
        boolean result;
        // True when at least one row was deleted.
        if (rows > 0) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    protected void onDropTable(SQLiteDatabase db) {
        // 移除表格
        String dropSql = "DROP TABLE IF EXISTS " + "DeviceInfo";
        db.execSQL(dropSql);
    }

    /**
     * Gathers devices for the given diary ids in list order and writes them all into one file,
     * overwriting any earlier file of that name; returns a list holding that file, or an empty
     * list when building or writing the XML fails.
     */
    ArrayList<File> exportFiles(ArrayList<Long> diaryIds, File directory) {
        ArrayList<HistoryEntry> deviceList = new ArrayList<>();
        Iterator iter = diaryIds.iterator();
        while (true) {
            // 判断是否还有下一个元素
            if (!iter.hasNext()) {
                break;
            }

            Long diaryId = (Long) iter.next();
            ArrayList<HistoryEntry> linkDeviceList = this.readDevices(diaryId);
            if (linkDeviceList != null) {
                deviceList.addAll(linkDeviceList);
            }
        }

        // The file is added to the list even when no devices exist, in which case only Version is
        // written, but not when writing failed.
        ArrayList<File> fileList = new ArrayList<>();
        String backupFilename = this.fileName;
        File f = new File(directory, backupFilename);
        DocumentBuilderFactory dbf = null;
        try {
            DocumentBuilder db = null;
            dbf = DocumentBuilderFactory.newInstance();
            db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();
            Element root = doc.createElement(this.rootTag);
            doc.appendChild(root);
            Element version = doc.createElement(this.versionTag);
            version.appendChild(doc.createTextNode(this.versionValue));
            root.appendChild(version);
            // The id attribute counts across all diaries from 0: two diaries with two and one
            // devices give ids 0, 1 and 2. importFile does not read it.
            long deviceId = 0L;
            Iterator iterator = deviceList.iterator();

            while (iterator.hasNext()) {
                HistoryEntry deviceInfo = (HistoryEntry) iterator.next();
                Element device = doc.createElement(this.entryTag);
                Attr id = doc.createAttribute(this.idAttribute);
                id.setValue(String.valueOf(deviceId));
                device.setAttributeNode(id);
                ++deviceId;
                Element devideDiaryId = doc.createElement(this.diaryIdTag);
                // The stored local diary id is written as is; importFile maps it back through the
                // supplied diary list.
                devideDiaryId.appendChild(doc.createTextNode(Long.toString(deviceInfo.getDiaryId())));
                device.appendChild(devideDiaryId);
                Element deviceType = doc.createElement(this.deviceTypeTag);
                deviceType.appendChild(doc.createTextNode(Long.toString(deviceInfo.getDeviceType())));
                device.appendChild(deviceType);
                Element deviceAddress = doc.createElement(this.btAddressTag);
                deviceAddress.appendChild(doc.createTextNode(deviceInfo.getBtAddress()));
                device.appendChild(deviceAddress);
                Element deviceAlias = doc.createElement(this.aliasTag);
                deviceAlias.appendChild(doc.createTextNode(deviceInfo.getAliasName()));
                device.appendChild(deviceAlias);
                root.appendChild(device);
            }

            TransformerFactory transformerfactory = TransformerFactory.newInstance();
            Transformer transformer = transformerfactory.newTransformer();
            // try-with-resources closes the stream even when transform throws; a partly written
            // file then stays on disk but is not returned.
            try (OutputStream out = new FileOutputStream(f)) {
                DOMSource dSource = new DOMSource(doc);
                StreamResult sResult = new StreamResult(out);
                transformer.transform(dSource, sResult);
            }
        } catch (ParserConfigurationException | IOException | TransformerException e) {
            e.printStackTrace();
            return fileList;
        }
        fileList.add(f);

        return fileList;
    }

    /**
     * Returns false when the file cannot be parsed, the Version text is absent or different, no
     * Device element exists, or any diary id or device type is not a base-10 long; parsing of all
     * entries ends before any insert, so a bad number leaves the table untouched.
     */
    boolean importFile(File file, ArrayList<DayRecord> diaryList) {
        boolean result = true;
        ArrayList<HistoryEntry> deviceList = new ArrayList<>();
        Document doc = null;
        try {
            DocumentBuilderFactory dbf = null;
            DocumentBuilder db = null;
            dbf = DocumentBuilderFactory.newInstance();
            db = dbf.newDocumentBuilder();
            doc = db.parse(file);
        } catch (ParserConfigurationException | IOException | SAXException e) {
            // A parse or I/O failure leaves doc null, which leads to false below.
            e.printStackTrace();
        }

        if (doc != null) {
            Element root = doc.getDocumentElement();
            // A null result is treated as a missing Version and rejects the file.
            String versionValue = NetworkUtils.getChildText(root, this.versionTag);
            if (versionValue != null && versionValue.equals(this.versionValue)) {
                // getElementsByTagName walks all descendants in document order, so Device elements
                // nested at any depth are read.
                NodeList deviceNodes = root.getElementsByTagName(this.entryTag);
                int deviceId;
                if (deviceNodes != null && deviceNodes.getLength() > 0) {
                    deviceId = 0;
                    while (true) {
                        if (deviceId >= deviceNodes.getLength()) {
                            break;
                        }
                        Element device = (Element) deviceNodes.item(deviceId);
                        String diaryId = NetworkUtils.getChildText(device, this.diaryIdTag);
                        String deviceType = NetworkUtils.getChildText(device, this.deviceTypeTag);
                        String deviceAddress = NetworkUtils.getChildText(device, this.btAddressTag);
                        String deviceAlias = NetworkUtils.getChildText(device, this.aliasTag);

                        HistoryEntry deviceInfo = new HistoryEntry();
                        // A missing element leaves that field as the new HistoryEntry holds it.
                        try {
                            if (diaryId != null) {
                                // Base-10 parse: "42" gives 42, while "4x" throws
                                // NumberFormatException and the method returns false at once.
                                deviceInfo.setDiaryId(Long.parseLong(diaryId, 10));
                            }

                            if (deviceType != null) {
                                deviceInfo.setDeviceType(Long.parseLong(deviceType, 10));
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            return false;
                        }

                        if (deviceAddress != null) {
                            deviceInfo.setBtAddress(deviceAddress);
                        }

                        if (deviceAlias != null) {
                            deviceInfo.setAliasName(deviceAlias);
                        }

                        deviceList.add(deviceInfo);

                        ++deviceId;
                    }
                }

                if (deviceList.size() == 0) {
                    result = false;
                } else {
                    Iterator diaryIter = deviceList.iterator();

                    while (diaryIter.hasNext()) {
                        HistoryEntry devideTemp = (HistoryEntry) diaryIter.next();
                        // findRecordIdByExtraId looks up a replacement id from the exported id and
                        // diaryList; a result of 0 keeps the exported id.
                        long diaryId = this.findRecordIdByExtraId(devideTemp.getDiaryId(), diaryList);
                        if (diaryId != 0L) {
                            devideTemp.setDiaryId(diaryId);
                        }
                    }

                    // With a non-empty list insertDevices returns true or throws, so true here
                    // means the batch committed.
                    result = this.insertDevices(deviceList);
                }

                return result;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    protected boolean isBackupFile(File file) {
        // Exact case-insensitive name match: "deviceinfo.XML" counts as a backup file,
        // "DeviceInfo(1).xml" does not.
        return file.getName().equalsIgnoreCase(this.fileName);
    }

    /**
     * Returns every row of the diary in storage order, no ORDER BY; with no rows moveToFirst
     * leaves the cursor after the last row, so the loop is skipped and an empty list is returned.
     */
    protected ArrayList<HistoryEntry> readDevices(long activityId) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("DeviceInfo");
        queryBuilder.appendWhere("DiaryID=" + activityId);
        ArrayList<HistoryEntry> deviceList = new ArrayList<>();
        Cursor cursor = queryBuilder.query(database, null, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            deviceList.add(this.readDevice(cursor));
            cursor.moveToNext();
        }
        // 关闭游标释放内存
        cursor.close();
        return deviceList;
    }
}
