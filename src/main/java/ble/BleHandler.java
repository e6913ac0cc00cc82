/*
 * Wraps an Android Handler that passes messages to a Callback on one of three loopers: the main
 * looper, the constructing thread's looper, or a looper on a newly started thread. For
 * WORKER_THREAD the handler is created asynchronously, so every access goes through getHandler.
 * getHandler spins for up to 3500 ms for the handler to appear and may still return null. quit
 * drops pending messages and stops the worker looper.
 */
package ble;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import logging.Logger;
import util.NetworkUtils;

public class BleHandler {
    private static final String TAG = "c";
    private final Callback callback;
    private volatile Handler handler;
    public final ThreadMode threadMode;

    public enum ThreadMode {
        MAIN_THREAD, WORKER_THREAD, CONTEXT_THREAD;
        public static final ThreadMode DEFAULT = ThreadMode.CONTEXT_THREAD;
    }

    public interface Callback extends Handler.Callback {
    }

    public BleHandler(ThreadMode threadMode, Callback callback) {
        this.threadMode = threadMode;
        this.callback = callback;
        createHandler();
    }

    private void createHandler() {
        if (threadMode == ThreadMode.MAIN_THREAD) {
            handler = new Handler(Looper.getMainLooper(), callback);
        } else if (threadMode == ThreadMode.CONTEXT_THREAD) {
            // Looper.myLooper() is null on a thread without a looper, so CONTEXT_THREAD needs the
            // constructing thread to have prepared one.
            handler = new Handler(Looper.myLooper(), callback);
        } else {
            new Thread() {
                public void run() {
                    Looper.prepare();
                    // handler is volatile, so this write from the new thread becomes visible to
                    // waitForHandler on the caller's thread.
                    handler = new Handler(Looper.myLooper(), callback);
                    Looper.loop();
                }
            }.start();
        }
    }

    // Busy-waits until the worker thread has created its handler or the timeout passes.
    private void waitForHandler(long timeout) {
        if (threadMode == ThreadMode.WORKER_THREAD) {
            long started = SystemClock.elapsedRealtime();
            // Loops without sleeping, so a caller can burn CPU for up to the full timeout.
            while (handler == null) {
                long elapsed = SystemClock.elapsedRealtime() - started;
                if (elapsed > timeout) {
                    return;
                }
            }
        }
    }

    public void removeCallbacks() {
        final Handler handler = getHandler();
        if (handler == null) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
    }

    public Handler getHandler() {
        waitForHandler(3500);
        if (handler == null) {
            Logger.warn(TAG, "[BleHandler] getHandler() is null");
        }
        return handler;
    }

    public void sendMessage(int what, int arg1, int arg2, Object output, int delayMs) {
        // When the handler never appeared, a null handler is passed on to NetworkUtils.
        NetworkUtils.sendMessage(getHandler(), what, arg1, arg2, output, delayMs);
    }

    public void quit() {
        final Handler handler = getHandler();
        if (handler == null) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        // Only the worker thread's looper is owned here; the main and context loopers belong to
        // other threads and are left running.
        if (threadMode == ThreadMode.WORKER_THREAD) {
            handler.getLooper().quitSafely();
        }
    }
}
