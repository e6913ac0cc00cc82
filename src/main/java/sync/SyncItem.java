package sync;

/** A record type not yet synced and the time from which it is unsynced. */
public class SyncItem {
    public long type;
    public long time;
}
