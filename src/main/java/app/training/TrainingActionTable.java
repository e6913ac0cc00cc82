/*
 * Stores the list of actions for a training item in a SQLite table and converts such lists to and
 * from XML elements. insertActions writes a whole list in one transaction, keyed by the item id,
 * and queryByItemId reads it back. readAction maps cursor columns by position, so the column order
 * in createTable and in the insert statement must stay in step. buildXml writes one actionitem
 * element per action, with each field as a text child, and parseXml reads those same tag names
 * back into new action objects. Both XML methods share the tag constants, so renaming a tag
 * changes the output and what is accepted.
 */
package app.training;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import util.NetworkUtils;

class TrainingActionTable extends TableHelper {
    private static final String className = TrainingActionTable.class.getSimpleName();

    /**
     * Name of the element written and searched for each action; the constants below name its field
     * children.
     */
    private static final String actionTag = "actionitem";
    /**
     * buildXml writes the action's position under this tag, but parseXml never reads it.
     */
    private static final String orderTag = "order";
    private static final String typeTag = "type";
    private static final String isAndTag = "isand";
    private static final String condition0Tag = "condition_0";
    private static final String condition1Tag = "condition_1";
    private static final String condition2Tag = "condition_2";
    private static final String condition3Tag = "condition_3";
    private static final String condition4Tag = "condition_4";
    private static final String condition5Tag = "condition_5";
    private static final String condition6Tag = "condition_6";
    private static final String condition7Tag = "condition_7";
    private static final String boundTypeTag = "bound_type";
    private static final String boundUpperTag = "bound_upper";
    private static final String boundLowerTag = "bound_lower";
    private static final String loopCountTag = "loop_count";
    private static final String loopIndexTag = "loop_index";
    private static final String trainingStyleTag = "training_style";
    private static final String trainingDegreeTag = "training_degree";

    /**
     * Handle used by the insert, delete and query methods; the schema methods use their own
     * parameter.
     */
    private SQLiteDatabase db;

    TrainingActionTable(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Maps one row by fixed position. Column 0 (_id) and column 1 (TrainingItemID) are skipped,
     * then ActionType at 2 through TrainingDegree at 18 follow the column order in createTable.
     */
    private TrainingPlan.TrainingAction readAction(Cursor cursor) {
        // TrainingAction is an inner class, so creating one needs an enclosing TrainingPlan
        // instance.
        TrainingPlan tp = new TrainingPlan();
        TrainingPlan.TrainingAction ta = tp.new TrainingAction();

        ta.actionType = cursor.getInt(2);
        // insertActions stores 1 or 0, and any positive value reads back as true.
        ta.isAnd = cursor.getInt(3) > 0;
        ta.conditions[0] = cursor.getInt(4);
        ta.conditions[1] = cursor.getInt(5);
        ta.conditions[2] = cursor.getInt(6);
        ta.conditions[3] = cursor.getInt(7);
        ta.conditions[4] = cursor.getInt(8);
        ta.conditions[5] = cursor.getInt(9);
        ta.conditions[6] = cursor.getInt(10);
        ta.conditions[7] = cursor.getInt(11);
        ta.boundType = cursor.getInt(12);
        // The two bounds are read as long; the other numeric fields are read as int.
        ta.boundUpper = cursor.getLong(13);
        ta.boundLower = cursor.getLong(14);
        ta.loopCount = cursor.getInt(15);
        ta.loopIndex = cursor.getInt(16);
        ta.trainingStyle = cursor.getInt(17);
        ta.trainingDegree = cursor.getInt(18);
        return ta;
    }

    /**
     * Returns false without touching the database for item id -1, a null list or an empty list;
     * otherwise it writes all actions in one transaction and returns true.
     */
    boolean insertActions(long itemId, java.util.ArrayList<TrainingPlan.TrainingAction> actions) {
        if (itemId == -1 || actions == null || actions.size() == 0) {
            return false;
        }

        // The 18 placeholders follow the column list: 1 is the item id, 2 the action type, 4 to 11
        // the eight conditions, and so on up to 18. The loop index goes into the column spelled
        // LootIndex, as in createTable.
        final String insertActionSql =
                "INSERT INTO "
                        + "TrainingAction (TrainingItemID, ActionType, IsAndOperation, Condition0, Condition1, Condition2, " +
                        "Condition3, Condition4, Condition5, Condition6, Condition7, BoundType, BoundUpper, BoundLower, " +
                        "LoopCount, LootIndex, TrainingStyle, TrainingDegree) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                        "?, ?, ?, ?, ?);";
        // Compiled once and rebound for each action, so the SQL is parsed a single time for the
        // whole list.
        SQLiteStatement stat = db.compileStatement(insertActionSql);

        // If any execute throws, setTransactionSuccessful is skipped, endTransaction rolls back
        // every row inserted so far, and the exception leaves the method. True is returned only
        // after all rows are committed.
        db.beginTransaction();
        try {
            for (TrainingPlan.TrainingAction ta : actions) {
                // Clears the previous action's values before binding the next one.
                stat.clearBindings();
                stat.bindLong(1, itemId);
                stat.bindLong(2, ta.actionType);
                // The boolean is stored as 1 or 0, which readAction reads back through a
                // greater-than-zero test.
                stat.bindLong(3, ta.isAnd ? 1 : 0);
                stat.bindLong(4, ta.conditions[0]);
                stat.bindLong(5, ta.conditions[1]);
                stat.bindLong(6, ta.conditions[2]);
                stat.bindLong(7, ta.conditions[3]);
                stat.bindLong(8, ta.conditions[4]);
                stat.bindLong(9, ta.conditions[5]);
                stat.bindLong(10, ta.conditions[6]);
                stat.bindLong(11, ta.conditions[7]);
                stat.bindLong(12, ta.boundType);
                stat.bindLong(13, ta.boundUpper);
                stat.bindLong(14, ta.boundLower);
                stat.bindLong(15, ta.loopCount);
                stat.bindLong(16, ta.loopIndex);
                stat.bindLong(17, ta.trainingStyle);
                stat.bindLong(18, ta.trainingDegree);

                stat.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Runs after the transaction ends, on success and on failure alike.
            stat.close();
        }

        return true;
    }

    /**
     * Removes every action stored for the item; the count of deleted rows is not returned, so an
     * unknown id passes without notice.
     */
    void deleteByItemId(long itemId) {
        db.delete("TrainingAction",
                "TrainingItemID=" + itemId,
                null);
    }

    /**
     * Returns the item's actions, or an empty list when it has none, because the loop never runs
     * on an empty cursor.
     */
    ArrayList<TrainingPlan.TrainingAction> queryByItemId(long itemId) {
        ArrayList<TrainingPlan.TrainingAction> actions = new ArrayList<>();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("TrainingAction");
        qb.appendWhere("TrainingItemID = " + itemId);
        // Every returned row has the same TrainingItemID, so this sort key does not rank the
        // actions among themselves.
        Cursor c = qb.query(
                db,
                null,
                null,
                null,
                null,
                null,
                "TrainingItemID ASC"
        );

        c.moveToFirst();
        TrainingPlan.TrainingAction ta;
        while (!c.isAfterLast()) {
            ta = readAction(c);
            actions.add(ta);
            c.moveToNext();
        }
        c.close();

        return actions;
    }

    /**
     * Appends one actionitem element per action to root, in list order, and returns that same
     * root; an empty list leaves root unchanged. Numbers are written as decimal text and isAnd as
     * true or false, the forms parseXml reads back.
     */
    Element buildXml(Document doc, Element root, ArrayList<TrainingPlan.TrainingAction> actions) {
        // Position counter written into each order element, starting at 0, so two actions get 0
        // and 1.
        long order = 0;

        for (TrainingPlan.TrainingAction action : actions) {
            Element itemTag = doc.createElement(actionTag);

            // The locals reuse the constant names, so the constants are reached through the class
            // name.
            Element orderTag = doc.createElement(TrainingActionTable.orderTag);
            orderTag.appendChild(doc.createTextNode(Long.toString(order++)));
            itemTag.appendChild(orderTag);
            Element typeTag = doc.createElement(TrainingActionTable.typeTag);
            typeTag.appendChild(doc.createTextNode(Long.toString(action.actionType)));
            itemTag.appendChild(typeTag);
            Element isAndTag = doc.createElement(TrainingActionTable.isAndTag);
            isAndTag.appendChild(doc.createTextNode(Boolean.toString(action.isAnd)));
            itemTag.appendChild(isAndTag);
            Element condition0Tag = doc.createElement(TrainingActionTable.condition0Tag);
            condition0Tag.appendChild(doc.createTextNode(Long.toString(action.conditions[0])));
            itemTag.appendChild(condition0Tag);
            Element condition1Tag = doc.createElement(TrainingActionTable.condition1Tag);
            condition1Tag.appendChild(doc.createTextNode(Long.toString(action.conditions[1])));
            itemTag.appendChild(condition1Tag);
            Element condition2Tag = doc.createElement(TrainingActionTable.condition2Tag);
            condition2Tag.appendChild(doc.createTextNode(Long.toString(action.conditions[2])));
            itemTag.appendChild(condition2Tag);
            Element condition3Tag = doc.createElement(TrainingActionTable.condition3Tag);
            condition3Tag.appendChild(doc.createTextNode(Long.toString(action.conditions[3])));
            itemTag.appendChild(condition3Tag);
            Element condition4Tag = doc.createElement(TrainingActionTable.condition4Tag);
            condition4Tag.appendChild(doc.createTextNode(Long.toString(action.conditions[4])));
            itemTag.appendChild(condition4Tag);
            Element condition5Tag = doc.createElement(TrainingActionTable.condition5Tag);
            condition5Tag.appendChild(doc.createTextNode(Long.toString(action.conditions[5])));
            itemTag.appendChild(condition5Tag);
            Element condition6Tag = doc.createElement(TrainingActionTable.condition6Tag);
            condition6Tag.appendChild(doc.createTextNode(Long.toString(action.conditions[6])));
            itemTag.appendChild(condition6Tag);
            Element condition7Tag = doc.createElement(TrainingActionTable.condition7Tag);
            condition7Tag.appendChild(doc.createTextNode(Long.toString(action.conditions[7])));
            itemTag.appendChild(condition7Tag);
            Element boundTypeTag = doc.createElement(TrainingActionTable.boundTypeTag);
            boundTypeTag.appendChild(doc.createTextNode(Long.toString(action.boundType)));
            itemTag.appendChild(boundTypeTag);
            Element boundUpperTag = doc.createElement(TrainingActionTable.boundUpperTag);
            boundUpperTag.appendChild(doc.createTextNode(Long.toString(action.boundUpper)));
            itemTag.appendChild(boundUpperTag);
            Element boundLowerTag = doc.createElement(TrainingActionTable.boundLowerTag);
            boundLowerTag.appendChild(doc.createTextNode(Long.toString(action.boundLower)));
            itemTag.appendChild(boundLowerTag);
            Element loopCountTag = doc.createElement(TrainingActionTable.loopCountTag);
            loopCountTag.appendChild(doc.createTextNode(Long.toString(action.loopCount)));
            itemTag.appendChild(loopCountTag);
            Element loopIndexTag = doc.createElement(TrainingActionTable.loopIndexTag);
            loopIndexTag.appendChild(doc.createTextNode(Long.toString(action.loopIndex)));
            itemTag.appendChild(loopIndexTag);
            Element trainingStyleTag = doc.createElement(TrainingActionTable.trainingStyleTag);
            trainingStyleTag.appendChild(doc.createTextNode(Long.toString(action.trainingStyle)));
            itemTag.appendChild(trainingStyleTag);
            Element trainingDegreeTag = doc.createElement(TrainingActionTable.trainingDegreeTag);
            trainingDegreeTag.appendChild(doc.createTextNode(Long.toString(action.trainingDegree)));
            itemTag.appendChild(trainingDegreeTag);

            // The action element is attached only after all of its field children are added.
            root.appendChild(itemTag);
        }

        return root;
    }

    /**
     * Builds one action per actionitem element, in document order; an element with no actionitem
     * descendants gives an empty list.
     */
    ArrayList<TrainingPlan.TrainingAction> parseXml(Element root) {
        ArrayList<TrainingPlan.TrainingAction> actions = new ArrayList<>();

        // getElementsByTagName searches all descendants, not only the direct children of root.
        NodeList actionNodeList = root.getElementsByTagName(actionTag);
        // One enclosing TrainingPlan serves every inner TrainingAction created in the loop.
        TrainingPlan tp = new TrainingPlan();
        if (actionNodeList != null && actionNodeList.getLength() > 0) {
            for (int j = 0; j < actionNodeList.getLength(); ++j) {
                // A tag-name lookup returns only element nodes, so the cast holds.
                Element actionElement = (Element) actionNodeList.item(j);

                // Each field is the text of the child element with the matching tag, the same
                // names buildXml writes.
                String type = NetworkUtils.getChildText(actionElement, typeTag);
                String isAnd = NetworkUtils.getChildText(actionElement, isAndTag);
                String condition0 = NetworkUtils.getChildText(actionElement, condition0Tag);
                String condition1 = NetworkUtils.getChildText(actionElement, condition1Tag);
                String condition2 = NetworkUtils.getChildText(actionElement, condition2Tag);
                String condition3 = NetworkUtils.getChildText(actionElement, condition3Tag);
                String condition4 = NetworkUtils.getChildText(actionElement, condition4Tag);
                String condition5 = NetworkUtils.getChildText(actionElement, condition5Tag);
                String condition6 = NetworkUtils.getChildText(actionElement, condition6Tag);
                String condition7 = NetworkUtils.getChildText(actionElement, condition7Tag);
                String boundType = NetworkUtils.getChildText(actionElement, boundTypeTag);
                String boundUpper = NetworkUtils.getChildText(actionElement, boundUpperTag);
                String boundLower = NetworkUtils.getChildText(actionElement, boundLowerTag);
                String loopCount = NetworkUtils.getChildText(actionElement, loopCountTag);
                String loopIndex = NetworkUtils.getChildText(actionElement, loopIndexTag);
                String trainingStyle = NetworkUtils.getChildText(actionElement, trainingStyleTag);
                String trainingDegree = NetworkUtils.getChildText(actionElement, trainingDegreeTag);

                TrainingPlan.TrainingAction action = tp.new TrainingAction();

                // Any value that is not a valid number, null included, makes the parse throw
                // NumberFormatException. That ends the whole call, so no partial list is returned.
                action.actionType = Integer.parseInt(type);
                // Boolean.parseBoolean gives true only for the text true in any letter case;
                // anything else, null included, gives false.
                action.isAnd = Boolean.parseBoolean(isAnd);
                action.conditions[0] = Long.parseLong(condition0);
                action.conditions[1] = Long.parseLong(condition1);
                action.conditions[2] = Long.parseLong(condition2);
                action.conditions[3] = Long.parseLong(condition3);
                action.conditions[4] = Long.parseLong(condition4);
                action.conditions[5] = Long.parseLong(condition5);
                action.conditions[6] = Long.parseLong(condition6);
                action.conditions[7] = Long.parseLong(condition7);
                action.boundType = Integer.parseInt(boundType);
                action.boundUpper = Long.parseLong(boundUpper);
                action.boundLower = Long.parseLong(boundLower);
                action.loopCount = Integer.parseInt(loopCount);
                action.loopIndex = Integer.parseInt(loopIndex);
                action.trainingStyle = Integer.parseInt(trainingStyle);
                action.trainingDegree = Integer.parseInt(trainingDegree);

                actions.add(action);
            }
        }

        return actions;
    }

    /**
     * This column order fixes the indexes read by readAction and must match the column list in
     * insertActions.
     */
    protected void createTable(SQLiteDatabase db) {
        final String createTableSql = "create table TrainingAction("
                + "_id integer primary key autoincrement, "
                + "TrainingItemID integer, "
                + "ActionType integer, "
                + "IsAndOperation integer, "
                + "Condition0 integer, "
                + "Condition1 integer, "
                + "Condition2 integer, "
                + "Condition3 integer, "
                + "Condition4 integer, "
                + "Condition5 integer, "
                + "Condition6 integer, "
                + "Condition7 integer, "
                + "BoundType integer, "
                + "BoundUpper integer, "
                + "BoundLower integer, "
                + "LoopCount integer, "
                + "LootIndex integer, "
                + "TrainingStyle integer, "
                + "TrainingDegree integer);";

        db.execSQL(createTableSql);
    }

    /**
     * The index on TrainingItemID serves the per-item query and delete; it must run after
     * createTable.
     */
    protected void createIndex(SQLiteDatabase db) {
        final String createIndexSql = "CREATE INDEX TrainingAction_INDEX ON TrainingAction (TrainingItemID);";
        db.execSQL(createIndexSql);
    }

    /**
     * IF EXISTS lets the drop succeed when the table is absent; SQLite removes its index along
     * with it.
     */
    protected void dropTable(SQLiteDatabase db) {
        final String dropTableSql = "DROP TABLE IF EXISTS TrainingAction";
        db.execSQL(dropTableSql);
    }
}
