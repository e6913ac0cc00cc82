package core;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the phone awake while the band works with it: a reference-counted partial wake lock.
 * open and close hold it around a record download, begin and end around a firmware upload (the
 * upload's hold lapses after the time given), tick holds it for the work of one sync alarm and
 * cancel drops that hold again.
 */
public class BandWakeLock {
    private static final String TAG = "fenvazo:band";
    /** An open session lapses after this long even if close is never called. */
    private static final long SESSION_LIMIT = 10 * 60 * 1000L;
    private static final long TICK_LIMIT = 10 * 1000L;

    private PowerManager.WakeLock lock;
    private int sessions;
    private int ticks;
    private boolean uploading;

    public BandWakeLock(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        lock.setReferenceCounted(true);
    }

    public synchronized void open() {
        sessions++;
        lock.acquire(SESSION_LIMIT);
    }

    public synchronized void close() {
        if (sessions > 0) {
            sessions--;
            release(1);
        }
    }

    public synchronized void begin(long limit) {
        if (!uploading) {
            uploading = true;
            lock.acquire(limit);
        }
    }

    /** Ends the upload's hold; all also drops every other hold. */
    public synchronized void end(boolean all) {
        if (uploading) {
            uploading = false;
            release(1);
        }
        if (all) {
            release(sessions + ticks);
            sessions = ticks = 0;
        }
    }

    public synchronized void tick() {
        ticks++;
        lock.acquire(TICK_LIMIT);
    }

    public synchronized void cancel() {
        release(ticks);
        ticks = 0;
    }

    public synchronized void dispose() {
        end(true);
    }

    // A timed hold may have lapsed already; releasing more than is held is ignored.
    private void release(int count) {
        for (int i = 0; i < count && lock.isHeld(); i++) {
            try {
                lock.release();
            } catch (RuntimeException e) {
                return;
            }
        }
    }
}
