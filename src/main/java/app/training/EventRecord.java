/*
 * Holds one logged event (key, time, type, a long value, a text value and a read flag) and
 * converts it to and from JSON text and bytes. toBytes goes through toJson and parseBytes goes
 * through fromJson, so the byte form is the JSON string in the platform default charset. toJson
 * always writes data as a one-element array, while fromJson also accepts data as an object holding
 * a dictionary. The read flag is used only for the database and never appears in the JSON.
 */
package app.training;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventRecord {

    /**
     JSON form: db_key: <key from db>; time: <timestamp>; type: <event type>; data: [{string: text; long: number}]
     */
    private long dbKey = -1;
    private long time;
    private long type;
    private long longValue;
    private String textValue;

    /**
     * Defaults to 0 and is set from the ReadFlag column when a record is read from the database.
     */
    private long readFlag;

    /**
     * Default state: key -1, time 0, type and long value -1, and empty text.
     */
    public EventRecord() {
        time = 0;
        type = -1;
        longValue = -1;
        textValue = "";
    }

    /**
     * The int event type is widened into the long type field.
     */
    public EventRecord(long timeStamp, int eventType) {
        time = timeStamp;
        type = eventType;
        longValue = -1;
        textValue = "";
    }

    public EventRecord(long timeStamp, int eventType, long longValueIn) {
        time = timeStamp;
        type = eventType;
        longValue = longValueIn;
        textValue = "";
    }

    public EventRecord(long timeStamp, int eventType, String textValueIn) {
        time = timeStamp;
        type = eventType;
        longValue = -1;
        textValue = textValueIn;
    }

    /**
     * Returns false for null or empty input and for any failure while decoding or in fromJson,
     * because exceptions are swallowed; bytes are decoded with the platform default charset, as
     * toBytes encodes them.
     */
    public boolean parseBytes(byte[] bData) {
        boolean bDataOK = false;
        try {
            if ((bData != null) && (bData.length > 0)) {
                String sJson = new String(bData);

                if (fromJson(sJson))
                    bDataOK = true;
            }
        } catch (Exception e) {

        }

        return bDataOK;
    }

    /**
     * Returns true once db_key, time and type have parsed, even if data is missing or malformed.
     * If one of those three is missing or not numeric, it returns false, but the fields parsed
     * before it keep their new values.
     */
    public boolean fromJson(String sJSON) {
        boolean isSetOK = false;

        try {
            JSONObject jsonObject;
            JSONArray dataArray;
            JSONObject firstValue;

            jsonObject = new JSONObject(sJSON);

            dbKey = jsonObject.getLong("db_key");
            time = jsonObject.getLong("time");
            type = jsonObject.getInt("type");

            isSetOK = true;

            // "data" is either an array of {string, long} or an object holding a dictionary
            try {
                // If data is an object, getJSONArray throws before the reset below and leaves both
                // values to the next block. With an empty array the reset runs and
                // getJSONObject(0) then throws, leaving empty text and a long of 0.
                dataArray = jsonObject.getJSONArray("data");
                textValue = "";
                longValue = 0;
                if (dataArray != null) {
                    firstValue = dataArray.getJSONObject(0);

                    textValue = firstValue.getString("string");
                    longValue = firstValue.getLong("long");
                }
            } catch (Exception ex) {

            }

            try {
                // If data is an array, getJSONObject throws before the reset, so the array values
                // survive. For an object, the dictionary is kept as its JSON text:
                // {"dictionary":{"a":1},"long":5} gives text {"a":1} and long 5. With no data key,
                // both blocks throw and the earlier values stay.
                firstValue = jsonObject.getJSONObject("data");
                textValue = "";
                longValue = 0;
                if (firstValue != null) {
                    textValue = firstValue.getJSONObject("dictionary").toString();
                    longValue = firstValue.getLong("long");
                }
            } catch (Exception ex) {

            }

        } catch (Exception e) {

        }

        return isSetOK;
    }

    /**
     * Always writes data in the array form with one string and long entry, never the dictionary
     * form, and leaves out the read flag; returns empty text if building the JSON throws.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("db_key", dbKey);
            jsonObject.put("time", time);
            jsonObject.put("type", type);
            JSONArray dataArray = new JSONArray();
            JSONObject firstValue = new JSONObject();
            firstValue.put("string", textValue);
            firstValue.put("long", longValue);
            dataArray.put(firstValue);
            jsonObject.put("data", dataArray);

            return jsonObject.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null rather than an empty array when toJson yields empty text.
     */
    public byte[] toBytes() {
        byte[] bData = null;
        String sJson = toJson();

        if ((sJson != null) && (sJson.length() > 0)) {
            bData = sJson.getBytes();
        }
        return bData;
    }

    /**
     * The range is inclusive: 110 and 114 give true, 109 and 115 give false.
     */
    public boolean isTypeInRange() {
        if ((type >= 110) && (type <= 114)) {
            return true;
        } else {
            return false;
        }
    }


    public long getDbKey() {
        return dbKey;
    }

    public void setDbKey(long dbKey) {
        this.dbKey = dbKey;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    public long getLongValue() {
        return longValue;
    }

    public void setLongValue(long longValue) {
        this.longValue = longValue;
    }


    public long getReadFlag() {
        return readFlag;
    }

    public void setReadFlag(long readFlag) {
        this.readFlag = readFlag;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }
}
