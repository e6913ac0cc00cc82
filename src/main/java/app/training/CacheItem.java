/*
 * Plain holder for a cached entry's name, size, path and timestamp, each set separately. Name and
 * path read as an empty string while unset, and CacheManager.sumFlags ORs the sizes of a sport
 * ID's items, so size may carry bit flags.
 */
package app.training;

public class CacheItem {

    private String name;
    private long size;
    private String path;
    private long timestamp;

    public String getName() {
        return name != null ? name : "";
    }

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path != null ? path : "";
    }

    protected long getTimestamp() {
        return timestamp;
    }

    public void setName(String aName) {
        this.name = aName;
    }

    public void setSize(long aSize) {
        this.size = aSize;
    }

    public void setPath(String aPath) {
        this.path = aPath;
    }

    protected void setTimestamp(long aDbKey) {
        this.timestamp = aDbKey;
    }

    /** For a device kept with a workout: its Bluetooth address, kept as the item's path. */
    public String getAddress() {
        return getPath();
    }
}
