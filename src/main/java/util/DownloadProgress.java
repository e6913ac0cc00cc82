package util;

/** How far a download or a transfer to the band has got: current of total units. */
public class DownloadProgress {

    private long current;
    private long total;

    public DownloadProgress() {
    }

    public DownloadProgress(long current, long total) {
        this.current = current;
        this.total = total;
    }

    public long getCurrent() {
        return current;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    /** Percent done, 0 to 100; 0 while the total is unknown. */
    public float getProgress() {
        return total > 0 ? current * 100f / total : 0f;
    }
}
