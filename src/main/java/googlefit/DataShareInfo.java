/*
 * Holds one stored share record: a last-sync timestamp, an integer state and an address, built and
 * saved by GoogleFitManager from its preferences.
 */
package googlefit;

public class DataShareInfo {
    private long timestamp;
    private int type;
    private String address;

    public long getLastSyncTime() {
        return timestamp;
    }

    public int getState() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public void setLastSyncTime(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setState(int type) {
        this.type = type;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        // The address is left out of this text.
        return "\n\tlatestDataTimeInMillis:" + timestamp + "\n\tlatestDataType:" + type;
    }
}
