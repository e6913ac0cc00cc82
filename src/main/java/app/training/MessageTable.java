/*
 * Maps Message objects to rows of the FitPalsMsgInfo SQLite table and back, using the database
 * handle passed in at construction. Inserts turn a Message into column values. The query methods
 * filter by sender, receiver, read flag or date range, sort by date ascending and turn every
 * cursor row into a Message through readMessage. The create, index and drop methods take their own
 * database argument, and readMessage depends on the column order set up in createTable.
 */
package app.training;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;

class MessageTable extends TableHelper
{
    private final String fileName = "FitPalsMsgInfo.xml"; 
    private final String tableName = "FitPalsMsgInfo";
	
	private SQLiteDatabase db;
	
	private final String versionKey = "Version";
    private final String messageTagKey = "Message";
	private final String versionValue = "1";
	
    private final String idKey = "id";
    private final String dateKey = "date";
    private final String senderKey = "sender_id";
    private final String receiverKey = "receiver_id";
    private final String messageKey = "message";
    private final String readKey = "read";
    private final String TAG = MessageTable.class.getSimpleName();

	MessageTable(SQLiteDatabase db)
	{
		super();
		this.db = db;
	}
	
	/**
	 * Reads by position, not by name: the queries select all columns, so indexes 0 to 5 follow
	 * createTable's order _id, _date, SenderID, ReceiverID, Message, Read. Any stored Read value
	 * other than 1 gives an unread message.
	 */
	private Message readMessage(Cursor c)
	{
		Message m = new Message();

		m.setId(c.getLong(0));
		m.setDate(c.getLong(1));
		m.setSenderId(c.getLong(2));
		m.setReceiverId(c.getLong(3));
		m.setText(c.getString(4));
		if (c.getInt(5) == 1)
		{
			m.setRead(true);
		} else
		{
			m.setRead(false);
		}

		return m;
	}
	
	private ArrayList<Message> queryMessages(int read, long sourceSenderId, long sourceReceiverId, long start, long end)
	{
		SQLiteQueryBuilder q = new SQLiteQueryBuilder();
		q.setTables("FitPalsMsgInfo");
		// Every condition must hold, and BETWEEN includes both ends, so start 100 and end 200
		// match rows dated 100, 150 and 200.
		q.appendWhere("Read" + "=" + read
			+ " AND " + "SenderID" + "=" + sourceSenderId
			+ " AND " + "ReceiverID" + "=" + sourceReceiverId
			+ " AND ( " + "_date" + " BETWEEN " + start + " AND " + end + " )");

		ArrayList<Message> list = new ArrayList<Message>();

		String sortOrder = "_date ASC" ;
		Cursor c = q.query(db, null, null, null, null, null, sortOrder);

		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		c.moveToFirst();
		Message m;
		while (c.isAfterLast() == false)
		{
			m = readMessage(c);
			list.add(m);
			
			c.moveToNext();
		}
		c.close();

		return list;
	}
	
	long insertMessage(Message m)
	{
		// The flag is stored as 1 or 0, the same values readMessage tests for.
		int read = 0;
        if (m.isRead())
            read = 1;

        ContentValues values = new ContentValues();    
        values.put("_date", m.getDate());
        values.put("SenderID", m.getSenderId());
        values.put("ReceiverID", m.getReceiverId());
        values.put("Message", m.getText());
        values.put("Read", read);

        long rowNo = db.insert("FitPalsMsgInfo", null, values);
        // SQLiteDatabase.insert reports failure as -1; it is mapped to 0 here, so callers test for
        // 0 to detect a message that was not stored.
        if (rowNo == -1)
            return 0;
		
		return rowNo;
	}

	/**
	 * Adds one single-column index for each column, other than the primary key, that the queries
	 * and deletes filter or sort on.
	 */
	protected void createIndexes(SQLiteDatabase db)
	{
		db.execSQL("CREATE INDEX FitPalsMsgInfo_INDEX_SENDER_ID ON FitPalsMsgInfo (SenderID);");
        db.execSQL("CREATE INDEX FitPalsMsgInfo_INDEX_RECEIVER_ID ON FitPalsMsgInfo (ReceiverID);");
        db.execSQL("CREATE INDEX FitPalsMsgInfo_INDEX_DATETIME ON FitPalsMsgInfo (_date);");
        db.execSQL("CREATE INDEX FitPalsMsgInfo_INDEX_READ ON FitPalsMsgInfo (Read);");	
	}
    
    protected void createTable(SQLiteDatabase db)
	{
		db.execSQL("create table FitPalsMsgInfo(_id integer primary key autoincrement, _date integer, SenderID integer, ReceiverID integer, Message text, Read integer);");
	}

	void deleteByReceiver(long receiverId)
	{
		db.delete("FitPalsMsgInfo", 
            "ReceiverID" + "=" + receiverId,
            null);
	}
	
	void deleteBySender(long senderId)
	{
		db.delete("FitPalsMsgInfo", 
                "SenderID" + "=" + senderId,
                null);
	}
	
	void deleteById(long dbId)
	{
		db.delete("FitPalsMsgInfo", 
            "_id" + "=" + dbId,
            null);
	}
	
	protected void dropTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS FitPalsMsgInfo");
	}
	
	/**
	 * Returns every message from this sender to any receiver, read or not, oldest first.
	 */
	ArrayList<Message> getMessagesBySender(long sourceSenderId)
	{
		SQLiteQueryBuilder q = new SQLiteQueryBuilder();
		q.setTables("FitPalsMsgInfo");
		q.appendWhere("SenderID" + "="+sourceSenderId);

		ArrayList<Message> list = new ArrayList<Message>();

		String sortOrder = "_date ASC" ;
		Cursor c = q.query(db, null, null, null, null, null, sortOrder);

		c.moveToFirst();
		Message m;
		while (c.isAfterLast() == false)
		{
			m = readMessage(c);
			list.add(m);

			c.moveToNext();
		}
		c.close();

		return list;
	}
	
	/**
	 * Covers one direction only: messages from sourceSenderId to sourceReceiverId, without the
	 * replies, oldest first.
	 */
	ArrayList<Message> getConversation(long sourceSenderId, long sourceReceiverId)
	{
		SQLiteQueryBuilder q = new SQLiteQueryBuilder();
		q.setTables("FitPalsMsgInfo");
		q.appendWhere("SenderID" + "=" + sourceSenderId
			+ " AND " + "ReceiverID" + "=" + sourceReceiverId);

		ArrayList<Message> list = new ArrayList<Message>();

		String sortOrder = "_date ASC" ;
		Cursor c = q.query(db, null, null, null, null, null, sortOrder);

		c.moveToFirst();
		Message m;
		while (c.isAfterLast() == false)
		{
			m = readMessage(c);
			list.add(m);

			c.moveToNext();
		}
		c.close();

		return list;
	}
	
	/**
	 * Passes 0 as the read flag, so only unread messages from this sender to this receiver, dated
	 * from start to end inclusive, are returned.
	 */
	ArrayList<Message> getMessagesInRange(long sourceSenderId, long sourceReceiverId, long start, long end)
	{
		return queryMessages(0, sourceSenderId, sourceReceiverId, start, end);
    }
}
