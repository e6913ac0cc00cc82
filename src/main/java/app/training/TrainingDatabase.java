/*
 * Stores training plans in one SQLite table and keeps their per-day and per-week child rows in two
 * companion tables, keyed by the plan row's _id. insertRecord, replaceRecord and deleteRecord
 * write the plan row and both child tables together, but only getRecordById and getRecordsBetween
 * reload the child lists; the other getters return the plan columns alone. Plans can also be
 * exported to and imported from one XML file whose tag names come from the key fields, so export
 * and import must agree on them. cursorToRecord depends on the column order fixed by createTable.
 */
package app.training;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import logging.Logger;
import util.NetworkUtils;

class TrainingDatabase extends TableHelper {
	/**
	 * Export always writes this name, and isXmlFile matches against it ignoring case.
	 */
	private final String fileName = "TrainingInfo.xml";
	/**
	 * Also used as the root element name of the exported XML.
	 */
	private final String tableName = "TrainingInfo";

	/**
	 * Export writes versionValue under this tag, while importXml compares the text against its own
	 * literal "1", so the two must be changed together.
	 */
	private final String versionKey = "Version";
	private final String trainingTag = "training";
	private final String versionValue = "1";
	private final String idKey = "id";
	/**
	 * The tag names from here down are shared by exportXml and importXml; renaming one makes
	 * importXml fail on files written under the old name.
	 */
	private final String createDateKey = "create_date";
	private final String nameKey = "name";
	private final String goalKey = "goal";
	private final String levelKey = "level";
	private final String hardDayKey = "hard_day";
	private final String statusKey = "status";
	private final String dayDataListKey = "daydatalist";
	private final String weekDataListKey = "weekdatalist";
	private final String trainingEndTimeKey = "training_end_time";
	private final String completeTimeDurationKey = "complete_time_duration";
	private final String completeDistanceKey = "complete_distance";
	private final String weightDiffKey = "weight_diff";
	private final String totalCountKey = "total_count";
	private final String finishCountKey = "finish_count";
	private final String bgnYearKey = "bgn_year";
	private final String bgnMonthKey = "bgn_month";
	private final String bgnDayKey = "bgn_day";
	private final String endYearKey = "end_year";
	private final String endMonthKey = "end_month";
	private final String endDayKey = "end_day";

	private final String logTag = TrainingDatabase.class.getSimpleName();

	private SQLiteDatabase database;
	/**
	 * Child stores hold rows keyed by a plan's _id and share this database handle, so their writes
	 * go through the same connection as the plan table.
	 */
	private TrainingDayTable dayDataStore;
	private WeekDataTable weekDataStore;

	TrainingDatabase(SQLiteDatabase database) {
		this.database = database;
		this.dayDataStore = new TrainingDayTable(this.database);
		this.weekDataStore = new WeekDataTable(this.database);
	}

	/**
	 * Maps a row fetched with all columns to a plan by position: 0 is _id, 1 CreateTime, 2
	 * TrainingName, and 3 to 18 follow createTable's order through EndDay. A column added to or
	 * moved in createTable must be matched here. Day and week lists are not loaded here.
	 */
	private TrainingPlan cursorToRecord(Cursor cursor) {
		TrainingPlan record = new TrainingPlan();
		record.setBasicInfo(cursor.getLong(0), cursor.getString(2), cursor.getInt(3),
		cursor.getInt(4));
		record.setCreateTime(cursor.getLong(1));
		record.setHardDay(cursor.getInt(5));
		record.setStatus(cursor.getInt(6));
		record.setTrainingEndTime(cursor.getLong(7));
		record.setCompleteTimeDuration(cursor.getLong(8));
		record.setCompleteDistance(cursor.getLong( 9));
		record.setWeightDiff(cursor.getInt(10));
		record.setTotalCount(cursor.getInt(11));
		record.setFinishCount(cursor.getInt(12));
		record.setBgnYear(cursor.getInt(13));
		record.setBgnMonth(cursor.getInt(14));
		record.setBgnDay(cursor.getInt(15));
		record.setEndYear(cursor.getInt(16));
		record.setEndMonth(cursor.getInt(17));
		record.setEndDay(cursor.getInt(18));
		return record;
	}

	/**
	 * The index on CreateTime can serve the ORDER BY CreateTime and BETWEEN queries that every
	 * getter except getRecordById runs.
	 */
	protected void createIndexes(SQLiteDatabase db) {
		db.execSQL("CREATE INDEX " + this.tableName + "_INDEX" + " ON "
		+ this.tableName + " (CreateTime);");
	}

	/**
	 * Column order here is the positional order cursorToRecord reads; the autoincrement _id
	 * supplies the key that child rows are stored under.
	 */
	protected void createTable(SQLiteDatabase db) {
		db.execSQL("create table " + this.tableName + "("
		+ "_id integer primary key autoincrement, " + "CreateTime" + " integer, "
		+ "TrainingName" + " text, " + "SportGoal" + " integer, " + "StrengthLevel"
		+ " integer, " + "HardDay" + " integer, " + "TrainingStatus" + " integer, "
		+ "TrainingEndTime" + " integer, " + "CompleteTimeDuration" + " integer, "
		+ "CompleteDistance" + " integer, " + "WeightDiff" + " integer, "
		+ "TotalCount" + " integer, " + "FinishedCount" + " integer, " + "BgnYear"
		+ " integer, " + "BgnMonth" + " integer, " + "BgnDay" + " integer, "
		+ "EndYear" + " integer, " + "EndMonth" + " integer, " + "EndDay" + " integer);");
	}

	/**
	 * Writes every plan field except the id, which SQLite assigns; the returned row id then
	 * becomes the key for the day and week rows.
	 */
	long insertRecord(TrainingPlan record) {
		ContentValues contentValues = new ContentValues();
		// Keys must match the column names in createTable exactly, e.g. FinishedCount receives
		// getFinishCount.
		contentValues.put("CreateTime", Long.valueOf(record.getCreateTime()));
		contentValues.put("TrainingName", record.getName());
		contentValues.put("SportGoal", Integer.valueOf(record.getGoal()));
		contentValues.put("StrengthLevel", Integer.valueOf(record.getLevel()));
		contentValues.put("HardDay", Integer.valueOf(record.getHardDay()));
		contentValues.put("TrainingStatus", Integer.valueOf(record.getStatus()));
		contentValues.put("TrainingEndTime", Long.valueOf(record.getTrainingEndTime()));
		contentValues.put("CompleteTimeDuration", Long.valueOf(record.getCompleteTimeDuration()));
		contentValues.put("CompleteDistance", Long.valueOf(record.getCompleteDistance()));
		contentValues.put("WeightDiff", Integer.valueOf(record.getWeightDiff()));
		contentValues.put("TotalCount", Integer.valueOf(record.getTotalCount()));
		contentValues.put("FinishedCount", Integer.valueOf(record.getFinishCount()));
		contentValues.put("BgnYear", Integer.valueOf(record.getBgnYear()));
		contentValues.put("BgnMonth", Integer.valueOf(record.getBgnMonth()));
		contentValues.put("BgnDay", Integer.valueOf(record.getBgnDay()));
		contentValues.put("EndYear", Integer.valueOf(record.getEndYear()));
		contentValues.put("EndMonth", Integer.valueOf(record.getEndMonth()));
		contentValues.put("EndDay", Integer.valueOf(record.getEndDay()));
		long rowId = this.database.insert(this.tableName, null, contentValues);
		// SQLiteDatabase.insert returns -1 on failure; the child inserts are skipped then, so
		// nothing is stored under that id, and the caller receives -1.
		if (rowId == -1) {
			return rowId;
		}
		this.dayDataStore.insertDays(rowId, record.getDayDataList());
		this.weekDataStore.insertWeeks(rowId, record.getWeekDataList());
		return rowId;
	}

	/**
	 * Child rows are removed before the plan row, each by the same id; nothing here reports how
	 * many rows were deleted.
	 */
	void deleteRecord(long id) {
		this.dayDataStore.deleteDays(id);
		this.weekDataStore.deleteWeeks(id);
		this.database.delete(this.tableName, "_id" + "=" + id, null);
	}

	/**
	 * Bounds are inclusive as in getRecordsBetween; full records, child lists included, are loaded
	 * only to obtain their ids, and each is then removed through deleteRecord.
	 */
	void deleteRecordsBetween(long startTime, long endTime) {
		for (TrainingPlan record : getRecordsBetween(startTime, endTime)) {
			deleteRecord(record.getId());
		}
	}

	/**
	 * IF EXISTS lets this run even when the table was never created.
	 */
	protected void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + this.tableName);
	}

	/**
	 * Writes every record whose CreateTime lies in [startTime, endTime] to TrainingInfo.xml in
	 * outputDir, overwriting a file of that name. With no records, the file holds only the root
	 * and the Version element. The returned list holds that one file, or none if writing failed.
	 */
	ArrayList<File> exportXml(long startTime, long endTime, File outputDir) {
		ArrayList<TrainingPlan> records = getRecordsBetween(startTime, endTime);
		ArrayList<File> result = new ArrayList<>();
		File outputFile = new File(outputDir, this.fileName);
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.newDocument();
			// The root tag reuses the table name, TrainingInfo.
			Element rootElement = doc.createElement(this.tableName);
			doc.appendChild(rootElement);
			Element versionElement = doc.createElement(this.versionKey);
			versionElement.appendChild(doc.createTextNode(this.versionValue));
			rootElement.appendChild(versionElement);
			// Counter for the id attribute: the first exported training gets id "0", the second
			// "1", and so on, independent of its _id. importXml does not read it back.
			int trainingIndex = 0;
			for (TrainingPlan record : records) {
				Element trainingElement = doc.createElement(this.trainingTag);
				Attr idAttr = doc.createAttribute(this.idKey);
				int nextIndex = trainingIndex + 1;
				idAttr.setValue(String.valueOf(trainingIndex));
				trainingElement.setAttributeNode(idAttr);
				Element createDateElement = doc.createElement(this.createDateKey);
				createDateElement.appendChild(doc.createTextNode(Long.toString(record.getCreateTime())));
				trainingElement.appendChild(createDateElement);
				Element nameElement = doc.createElement(this.nameKey);
				String name = record.getName();
				// A null name is written as an empty text node so the name element is always
				// present for import.
				if (name == null) {
					name = "";
				}
				nameElement.appendChild(doc.createTextNode(name));
				trainingElement.appendChild(nameElement);
				Element goalElement = doc.createElement(this.goalKey);
				// Int getters are widened to long here, which yields the same text
				// Integer.toString would.
				goalElement.appendChild(doc.createTextNode(Long.toString(record.getGoal())));
				trainingElement.appendChild(goalElement);
				Element levelElement = doc.createElement(this.levelKey);
				levelElement.appendChild(doc.createTextNode(Long.toString(record.getLevel())));
				trainingElement.appendChild(levelElement);
				Element hardDayElement = doc.createElement(this.hardDayKey);
				hardDayElement.appendChild(doc.createTextNode(Long.toString(record.getHardDay())));
				trainingElement.appendChild(hardDayElement);
				Element statusElement = doc.createElement(this.statusKey);
				statusElement.appendChild(doc.createTextNode(Long.toString(record.getStatus())));
				trainingElement.appendChild(statusElement);
				Element endTimeElement = doc.createElement(this.trainingEndTimeKey);
				endTimeElement.appendChild(doc.createTextNode(Long.toString(record.getTrainingEndTime())));
				trainingElement.appendChild(endTimeElement);
				Element durationElement = doc.createElement(this.completeTimeDurationKey);
				durationElement.appendChild(doc.createTextNode(Long.toString(record.getCompleteTimeDuration())));
				trainingElement.appendChild(durationElement);
				Element distanceElement = doc.createElement(this.completeDistanceKey);
				distanceElement.appendChild(doc.createTextNode(Long.toString(record.getCompleteDistance())));
				trainingElement.appendChild(distanceElement);
				Element weightDiffElement = doc.createElement(this.weightDiffKey);
				weightDiffElement.appendChild(doc.createTextNode(Integer.toString(record.getWeightDiff())));
				trainingElement.appendChild(weightDiffElement);
				Element totalCountElement = doc.createElement(this.totalCountKey);
				totalCountElement.appendChild(doc.createTextNode(Integer.toString(record.getTotalCount())));
				trainingElement.appendChild(totalCountElement);
				Element finishCountElement = doc.createElement(this.finishCountKey);
				finishCountElement.appendChild(doc.createTextNode(Integer.toString(record.getFinishCount())));
				trainingElement.appendChild(finishCountElement);
				Element bgnYearElement = doc.createElement(this.bgnYearKey);
				bgnYearElement.appendChild(doc.createTextNode(Integer.toString(record.getBgnYear())));
				trainingElement.appendChild(bgnYearElement);
				Element bgnMonthElement = doc.createElement(this.bgnMonthKey);
				bgnMonthElement.appendChild(doc.createTextNode(Integer.toString(record.getBgnMonth())));
				trainingElement.appendChild(bgnMonthElement);
				Element bgnDayElement = doc.createElement(this.bgnDayKey);
				bgnDayElement.appendChild(doc.createTextNode(Integer.toString(record.getBgnDay())));
				trainingElement.appendChild(bgnDayElement);
				Element endYearElement = doc.createElement(this.endYearKey);
				endYearElement.appendChild(doc.createTextNode(Integer.toString(record.getEndYear())));
				trainingElement.appendChild(endYearElement);
				Element endMonthElement = doc.createElement(this.endMonthKey);
				endMonthElement.appendChild(doc.createTextNode(Integer.toString(record.getEndMonth())));
				trainingElement.appendChild(endMonthElement);
				Element endDayElement = doc.createElement(this.endDayKey);
				endDayElement.appendChild(doc.createTextNode(Integer.toString(record.getEndDay())));
				trainingElement.appendChild(endDayElement);
				// The child lists come from getRecordsBetween, which fills both before this loop
				// runs.
				Element dayDataElement = doc.createElement(this.dayDataListKey);
				this.dayDataStore.exportDays(doc, dayDataElement, record.getDayDataList());
				trainingElement.appendChild(dayDataElement);
				Element weekDataElement = doc.createElement(this.weekDataListKey);
				this.weekDataStore.appendWeeksXml(doc, weekDataElement, record.getWeekDataList());
				trainingElement.appendChild(weekDataElement);
				rootElement.appendChild(trainingElement);
				trainingIndex = nextIndex;
			}
			// The default Transformer copies the DOM to the stream as is; try-with-resources
			// closes the file even when transform throws.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
				transformer.transform(new DOMSource(doc), new StreamResult(outputStream));
			}
		} catch (ParserConfigurationException | TransformerException | IOException e) {
			e.printStackTrace();
			return result;
		}
		result.add(outputFile);
		return result;
	}

	/**
	 * Returns false only when the Version check fails. Otherwise each training element becomes a
	 * new row with a fresh _id; no existing row is matched, so importing the same file twice adds
	 * its plans twice.
	 */
	boolean importXml(File inputFile) {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// External entities resolve to nothing, so an imported file cannot pull in other content
			dBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			Document doc = dBuilder.parse(inputFile);
			Element rootElement = doc.getDocumentElement();
			String versionString = NetworkUtils.getChildText(rootElement, this.versionKey);
			// The Version text must be exactly "1"; a null result or any other value returns
			// before any row is written.
			if (versionString == null || !versionString.equals("1")) {
				return false;
			}
			// getElementsByTagName searches all descendants in document order.
			NodeList trainingNodes = rootElement.getElementsByTagName(this.trainingTag);
			if (trainingNodes != null && trainingNodes.getLength() > 0) {
				for (int i = 0; i < trainingNodes.getLength(); i++) {
					// The cast holds because getElementsByTagName returns only element nodes.
					Element trainingElement = (Element) trainingNodes.item(i);
					String createDateStr = NetworkUtils.getChildText(trainingElement, this.createDateKey);
					String name = NetworkUtils.getChildText(trainingElement, this.nameKey);
					String goalStr = NetworkUtils.getChildText(trainingElement, this.goalKey);
					String levelStr = NetworkUtils.getChildText(trainingElement, this.levelKey);
					String hardDayStr = NetworkUtils.getChildText(trainingElement, this.hardDayKey);
					String statusStr = NetworkUtils.getChildText(trainingElement, this.statusKey);
					String endTimeStr = NetworkUtils.getChildText(trainingElement, this.trainingEndTimeKey);
					String durationStr = NetworkUtils.getChildText(trainingElement, this.completeTimeDurationKey);
					String distanceStr = NetworkUtils.getChildText(trainingElement, this.completeDistanceKey);
					String weightDiffStr = NetworkUtils.getChildText(trainingElement, this.weightDiffKey);
					String totalCountStr = NetworkUtils.getChildText(trainingElement, this.totalCountKey);
					String finishCountStr = NetworkUtils.getChildText(trainingElement, this.finishCountKey);
					String bgnYearStr = NetworkUtils.getChildText(trainingElement, this.bgnYearKey);
					String bgnMonthStr = NetworkUtils.getChildText(trainingElement, this.bgnMonthKey);
					String bgnDayStr = NetworkUtils.getChildText(trainingElement, this.bgnDayKey);
					String endYearStr = NetworkUtils.getChildText(trainingElement, this.endYearKey);
					String endMonthStr = NetworkUtils.getChildText(trainingElement, this.endMonthKey);
					String endDayStr = NetworkUtils.getChildText(trainingElement, this.endDayKey);
					TrainingPlan record = new TrainingPlan();
					// All fields are parsed before the insert, which gives the row its id. The day
					// and week lists are written later by replaceRecord.
					record.setBasicInfo(0L, name, Integer.parseInt(goalStr), Integer.parseInt(levelStr));
					record.setCreateTime(Long.parseLong(createDateStr));
					record.setHardDay(Integer.parseInt(hardDayStr));
					record.setStatus(Integer.parseInt(statusStr));
					record.setTrainingEndTime(Long.parseLong(endTimeStr));
					record.setCompleteTimeDuration(Long.parseLong(durationStr));
					record.setCompleteDistance(Long.parseLong(distanceStr));
					record.setWeightDiff(Integer.parseInt(weightDiffStr));
					record.setTotalCount(Integer.parseInt(totalCountStr));
					record.setFinishCount(Integer.parseInt(finishCountStr));
					record.setBgnYear(Integer.parseInt(bgnYearStr));
					record.setBgnMonth(Integer.parseInt(bgnMonthStr));
					record.setBgnDay(Integer.parseInt(bgnDayStr));
					record.setEndYear(Integer.parseInt(endYearStr));
					record.setEndMonth(Integer.parseInt(endMonthStr));
					record.setEndDay(Integer.parseInt(endDayStr));
					// The new row id becomes the plan key in the child entries that parseDays and
					// parseWeeksXml build.
					long newId = insertRecord(record);
					ArrayList<TrainingPlan.PlanDay> planEntries = this.dayDataStore.parseDays(trainingElement, this.dayDataListKey, newId);
					record.setDayDataList(planEntries);
					ArrayList<TrainingPlan.ProfileUpdate> weeks = this.weekDataStore.parseWeeksXml(trainingElement, this.weekDataListKey, newId);
					record.setWeekDataList(weeks);
					// replaceRecord rewrites the plan columns, clears whatever insertRecord wrote
					// to the child tables, then inserts the parsed lists.
					replaceRecord(newId, record);
				}
			}
		} catch (ParserConfigurationException | IOException | SAXException | NumberFormatException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Matches by file name only, ignoring case; the content is not checked.
	 */
	protected boolean isXmlFile(File file) {
		return file.getName().equalsIgnoreCase(this.fileName);
	}

	/**
	 * Returns plans oldest first, without child lists; an empty table yields an empty list.
	 */
	ArrayList<TrainingPlan> getAllRecords() {
		ArrayList<TrainingPlan> records = new ArrayList<>();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(this.tableName);
		Cursor cursor = builder.query(this.database, null, null, null, null, null,
		"CreateTime" + " ASC");
		// On an empty cursor moveToFirst leaves the position after the last row, so the loop
		// returns the empty list at once.
		cursor.moveToFirst();
		while (true) {
			if (cursor.isAfterLast()) {
				cursor.close();
				return records;
			}
			records.add(cursorToRecord(cursor));
			cursor.moveToNext();
		}
	}

	/**
	 * Newest plan by CreateTime, without child lists, or null for an empty table; among equal
	 * CreateTime values the row chosen is not defined.
	 */
	TrainingPlan getLatestRecord() {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(this.tableName);
		Cursor cursor = builder.query(this.database, null, null, null, null, null,
		"CreateTime" + " DESC");
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			return null;
		}
		TrainingPlan record = cursorToRecord(cursor);
		cursor.close();
		return record;
	}

	/**
	 * Newest plan whose TrainingStatus equals the argument, without child lists; null when none
	 * matches.
	 */
	TrainingPlan getRecordByStatus(int trainingStatus) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(this.tableName);
		builder.appendWhere("TrainingStatus" + " = " +
		trainingStatus);
		Cursor cursor = builder.query(this.database, null, null, null, null, null,
		"CreateTime" + " DESC");
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			return null;
		}
		TrainingPlan record = cursorToRecord(cursor);
		cursor.close();
		return record;
	}

	/**
	 * BETWEEN includes both bounds: with 100 and 200, rows at CreateTime 100 and 200 are both
	 * returned, and a startTime above endTime returns nothing. Each plan then gets its day and
	 * week lists, costing one child query per table per plan.
	 */
	ArrayList<TrainingPlan> getRecordsBetween(long startTime, long endTime) {
		ArrayList<TrainingPlan> records = new ArrayList<>();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(this.tableName);
		builder.appendWhere("CreateTime" + " BETWEEN " + startTime + " AND " + endTime);
		Cursor cursor = builder.query(this.database, null, null, null, null, null,
		"CreateTime" + " ASC");
		cursor.moveToFirst();
		while (true) {
			if (cursor.isAfterLast()) {
				cursor.close();
				return records;
			}
			TrainingPlan record = cursorToRecord(cursor);
			ArrayList<TrainingPlan.PlanDay> days = this.dayDataStore.getDays(record.getId());
			record.setDayDataList(days);
			ArrayList<TrainingPlan.ProfileUpdate> weeks = this.weekDataStore.loadWeeks(record.getId());
			record.setWeekDataList(weeks);
			records.add(record);
			cursor.moveToNext();
		}
	}

	/**
	 * getCount detects a missing id and yields null; a found plan also gets both child lists
	 * loaded.
	 */
	TrainingPlan getRecordById(long id) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(this.tableName);
		builder.appendWhere("_id" + " = " + id);
		Cursor cursor = builder.query(this.database, null, null, null, null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		TrainingPlan record = cursorToRecord(cursor);
		cursor.close();
		ArrayList<TrainingPlan.PlanDay> days = this.dayDataStore.getDays(id);
		record.setDayDataList(days);
		ArrayList<TrainingPlan.ProfileUpdate> weeks = this.weekDataStore.loadWeeks(id);
		record.setWeekDataList(weeks);
		return record;
	}

	/**
	 * Returns 0 for an empty table, the same value a stored CreateTime of 0 would give; the whole
	 * row is mapped only to read CreateTime.
	 */
	long getEarliestCreateTime() {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(this.tableName);
		Cursor cursor = builder.query(this.database, null, null, null, null, null,
		"CreateTime" + " ASC");
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			return 0;
		}
		TrainingPlan record = cursorToRecord(cursor);
		cursor.close();
		return record.getCreateTime();
	}

	TrainingPlan.DayData getDayDataById(long id) {
		return this.dayDataStore.getTrainingItem(id);
	}

	/**
	 * Same as getEarliestCreateTime with descending order; 0L when the table is empty.
	 */
	long getLatestCreateTime() {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(this.tableName);
		Cursor cursor = builder.query(this.database, null, null, null, null, null,
		"CreateTime" + " DESC");
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			return 0L;
		}
		TrainingPlan record = cursorToRecord(cursor);
		cursor.close();
		return record.getCreateTime();
	}

	/**
	 * Returns true whenever no SQLiteException is thrown, including when no row has that id; a
	 * thrown exception is logged and gives false.
	 */
	boolean renameRecord(long id, String name) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("TrainingName", name);
		try {
			this.database.update(this.tableName, contentValues, "_id" + "=" + id, null);
			return true;
		} catch (SQLiteException e) {
			Logger.handleSQLiteException(this.logTag, e);
			return false;
		}
	}

	/**
	 * Child rows are cleared and reinserted only after the plan update matched a row, so an
	 * unknown id changes nothing and returns false. The lists are replaced whole, not merged.
	 */
	boolean replaceRecord(long id, TrainingPlan record) {
		if (!updateRecord(id, record)) {
			return false;
		}
		this.dayDataStore.deleteDays(id);
		this.weekDataStore.deleteWeeks(id);
		this.dayDataStore.insertDays(id, record.getDayDataList());
		this.weekDataStore.insertWeeks(id, record.getWeekDataList());
		return true;
	}

	/**
	 * Passes the list straight to the day table; plan rows are not touched.
	 */
	boolean saveDayDataList(ArrayList<TrainingPlan.DayData> dayDataList) {
		return this.dayDataStore.saveItems(dayDataList);
	}

	/**
	 * Writes every plan column except _id and leaves the child tables alone. Returns false when no
	 * row has that id, or when SQLite throws, in which case the exception is logged.
	 */
	boolean updateRecord(long id, TrainingPlan record) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("CreateTime", Long.valueOf(record.getCreateTime()));
		contentValues.put("TrainingName", record.getName());
		contentValues.put("SportGoal", Integer.valueOf(record.getGoal()));
		contentValues.put("StrengthLevel", Integer.valueOf(record.getLevel()));
		contentValues.put("HardDay", Integer.valueOf(record.getHardDay()));
		contentValues.put("TrainingStatus", Integer.valueOf(record.getStatus()));
		contentValues.put("TrainingEndTime", Long.valueOf(record.getTrainingEndTime()));
		contentValues.put("CompleteTimeDuration", Long.valueOf(record.getCompleteTimeDuration()));
		contentValues.put("CompleteDistance", Long.valueOf(record.getCompleteDistance()));
		contentValues.put("WeightDiff", Integer.valueOf(record.getWeightDiff()));
		contentValues.put("TotalCount", Integer.valueOf(record.getTotalCount()));
		contentValues.put("FinishedCount", Integer.valueOf(record.getFinishCount()));
		contentValues.put("BgnYear", Integer.valueOf(record.getBgnYear()));
		contentValues.put("BgnMonth", Integer.valueOf(record.getBgnMonth()));
		contentValues.put("BgnDay", Integer.valueOf(record.getBgnDay()));
		contentValues.put("EndYear", Integer.valueOf(record.getEndYear()));
		contentValues.put("EndMonth", Integer.valueOf(record.getEndMonth()));
		contentValues.put("EndDay", Integer.valueOf(record.getEndDay()));
		try {
			return this.database.update(this.tableName, contentValues, "_id" + "=" + id, null) != 0;
		} catch (SQLiteException e) {
			Logger.handleSQLiteException(this.logTag, e);
			return false;
		}
	}

	/**
	 * Passes the list straight to the week table; plan rows are not touched.
	 */
	boolean saveWeekDataList(ArrayList<TrainingPlan.ProfileUpdate> weekDataList) {
		return this.weekDataStore.updateWeeks(weekDataList);
	}
}
