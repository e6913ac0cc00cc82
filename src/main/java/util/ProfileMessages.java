package util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of listeners of one kind; each event is posted as a message to every listener's handler
 * (the main looper's unless one is given), where handleMessage turns it back into the call.
 */
public abstract class ProfileMessages<T> {

    /**
     * Two values carried in one message's obj, and the numbers of a band command (count: a retry
     * count, a timeout or an on/off; flags; extra).
     */
    public static class ProfileValue {
        public final Object first;
        public final Object second;
        public int count;
        public int flags;
        public int extra;

        public ProfileValue(Object first, Object second) {
            this.first = first;
            this.second = second;
        }
    }

    private final List<Target> targets = new CopyOnWriteArrayList<>();

    private class Target extends Handler {
        final T listener;

        Target(T listener, Looper looper) {
            super(looper);
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            ProfileMessages.this.handleMessage(listener, msg);
        }
    }

    public void addListener(T listener) {
        addListener(listener, null);
    }

    /** A listener already added is not added twice. */
    public void addListener(T listener, Handler handler) {
        if (listener == null || find(listener) != null) {
            return;
        }
        targets.add(new Target(listener, handler != null ? handler.getLooper() : Looper.getMainLooper()));
    }

    public void removeListener(T listener) {
        Target target = find(listener);
        if (target != null) {
            targets.remove(target);
            target.removeCallbacksAndMessages(null);
        }
    }

    public void clear() {
        for (Target target : targets) {
            target.removeCallbacksAndMessages(null);
        }
        targets.clear();
    }

    public int size() {
        return targets.size();
    }

    private Target find(T listener) {
        for (Target target : targets) {
            if (target.listener == listener) {
                return target;
            }
        }
        return null;
    }

    protected void sendMessage(int what, int arg1, int arg2, Object obj) {
        for (Target target : targets) {
            target.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        }
    }

    protected abstract boolean handleMessage(T listener, Message msg);
}
