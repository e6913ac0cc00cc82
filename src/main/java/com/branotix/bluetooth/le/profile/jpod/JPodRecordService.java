package com.branotix.bluetooth.le.profile.jpod;

import ble.DataCallback;

import java.util.List;

/**
 * Profile 1 of the band: downloads the stored records. The band keeps one record per 128-byte page
 * of region 3, numbered by a running id (the clock read's version); the page of id n is
 * n modulo the page count. A download reads every page after the stored head up to the band's
 * current id, parses each with JPodRecordParser and reports it (message 111), after the start
 * (110, with the count) and before the end (112). headInfo follows the last record read;
 * JPodServiceManager.refreshHead stores it under deviceId, so the next download starts after it.
 */
public class JPodRecordService extends AbstractJPodProfile {
    String deviceId;
    JPodRecord.HeadInfo headInfo;
    int recordFormat = 2;
    private boolean updating;
    private int nextId;
    private int endId;
    private int clockWaits;

    public JPodRecordService(JPodServiceManager manager) {
        super(1, manager);
    }

    public void setRecordFormat(int format) {
        recordFormat = format;
    }

    public boolean isAvailable() {
        return active && isReady();
    }

    public boolean isUpdating() {
        return updating;
    }

    /** Starts a download of the records stored since the last one. */
    public void requestRecords() {
        // The download runs up to the band's current id, which its clock read gives: a request
        // made right after the connect waits for the start-up reads, as long as a role switch may.
        if (!hasClock()) {
            if (clockWaits++ < 40)
                handler.postDelayed(this::requestRecords, 1000);
            return;
        }
        clockWaits = 0;
        JPodServiceManager host = getHost();
        deviceId = getBleDevice().getAddress();
        JPodRecord.HeadInfo head = host.storage.getHeadInfo(deviceId);
        headInfo = (head != null) ? head.clone() : null;
        endId = host.state.getVersion();
        nextId = (head != null && head.isValid()) ? head.id + 1 : 0;
        int pages = getPageCount();
        // Ids older than the pages can hold have been written over.
        if (pages > 0 && endId - nextId > pages)
            nextId = endId - pages;
        int count = Math.max(0, endId - nextId);
        updating = true;
        manager.sendMessage(110, count, 0, null);
        readNext();
    }

    private void readNext() {
        if (!updating)
            return;
        if (nextId >= endId || getPageCount() <= 0) {
            updating = false;
            manager.sendMessage(112, 0, 0, null);
            return;
        }
        final int id = nextId;
        readData(getPageAddress(id % getPageCount()), 128, id, new DataCallback() {
            @Override
            public void onReceive(byte[] data, Object owner, int status) {
                if (!updating)
                    return;
                if (status != 0 || data == null) {
                    updating = false;
                    manager.sendMessage(111, status != 0 ? status : 4, 0, null);
                    manager.sendMessage(112, 0, 0, null);
                    return;
                }
                JPodRecord record = JPodRecordParser.parse(id, data);
                if (record != null) {
                    headInfo = record.head;
                    if (getHost().filter.accept(getPageAddress(id % getPageCount()), record.getClockUs()))
                        manager.sendMessage(111, 0, 0, record);
                }
                nextId = id + 1;
                manager.sendMessage(11, nextId, endId, null);
                readNext();
            }
        });
    }

    /** Stops a download under way. */
    public void flush() {
        updating = false;
        handler.removeCallbacksAndMessages(null);
    }

    /** Adds to records each parsed record whose id is not there yet. */
    public void mergeRecords(List<JPodRecord> records, List<JPodRecord> parsed) {
        for (JPodRecord record : parsed) {
            boolean found = false;
            for (JPodRecord known : records) {
                if (known.getId() == record.getId()) {
                    found = true;
                    break;
                }
            }
            if (!found)
                records.add(record);
        }
    }
}
