/*
 * Serializable record of one state span: start and end times, a count, a total, and four short
 * tags named kind, mode, state and flag. Every field is private and is written through its setter,
 * which the constructor uses to zero each one.
 */
package com.branotix.ilib.service;

import java.io.Serializable;

class StateRecord implements Serializable {
    private int count;
    private long endTime;
    private short flag;
    private short kind;
    private short mode;
    private long startTime;
    private short state;
    private int total;

    public StateRecord() {
        setStartTime(0L);
        setEndTime(0L);
        setCount(0);
        setKind((short) 0);
        setTotal(0);
        setMode((short) 0);
        setState((short) 0);
        setFlag((short) 0);
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setFlag(short flag) {
        this.flag = flag;
    }

    public void setKind(short kind) {
        this.kind = kind;
    }

    public void setMode(short mode) {
        this.mode = mode;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setState(short state) {
        this.state = state;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
