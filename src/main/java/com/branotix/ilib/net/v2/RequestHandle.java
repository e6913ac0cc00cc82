package com.branotix.ilib.net.v2;

/** A started request: cancelling it keeps its callback from running. */
public class RequestHandle {

    volatile boolean cancelled;
    volatile Thread thread;

    public void cancel(boolean interrupt) {
        cancelled = true;
        Thread t = thread;
        if (interrupt && t != null) {
            t.interrupt();
        }
    }

    public void abort(boolean interrupt) {
        cancel(interrupt);
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
