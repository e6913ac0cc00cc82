/*
 * Lets callers use one HandlerThread interface whether or not a real thread is wanted. With
 * threaded true, every call defers to HandlerThread. With it false, start() calls run() on the
 * caller's thread, which records that thread's id and calls onLooperPrepared() directly. In that
 * mode getLooper() returns the main looper, quit() returns false and joinThread() returns at once.
 */
package com.branotix.ilib.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

/**
 * A HandlerThread that can also run inline on the main looper when not threaded.
 */
class CompatHandlerThread extends HandlerThread {
    Handler handler;
    boolean started;
    final boolean threaded;
    int threadId;

    CompatHandlerThread(String name, boolean threaded) {
        super(name);
        this.threadId = -1;
        this.threaded = threaded;
    }

    /**
     * Blocks until handler is non-null or isRunning() turns false. Nothing in this class assigns
     * handler, so the code that sets it must notify this monitor. An interrupt only re-enters the
     * wait.
     */
    public Handler awaitHandler() {
        if (!isRunning()) {
            return null;
        }
        synchronized (this) {
            while (isRunning() && this.handler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return this.handler;
    }

    public boolean isRunning() {
        return this.threaded ? super.isAlive() : this.started;
    }

    public void joinThread() throws InterruptedException {
        if (this.threaded) {
            join();
        }
    }

    @Override
    public Looper getLooper() {
        return this.threaded ? super.getLooper() : Looper.getMainLooper();
    }

    @Override
    public int getThreadId() {
        return this.threadId;
    }

    @Override
    public boolean quit() {
        return this.threaded && super.quit();
    }

    @Override
    public void run() {
        this.threadId = Process.myTid();
        if (this.threaded) {
            super.run();
        } else {
            onLooperPrepared();
        }
    }

    @Override
    public void start() {
        this.started = true;
        if (this.threaded) {
            super.start();
        } else {
            run();
        }
    }
}
