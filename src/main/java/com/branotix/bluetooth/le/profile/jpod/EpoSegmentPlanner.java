package com.branotix.bluetooth.le.profile.jpod;

import app.location.gps.ZoneDataReader;
import app.location.gps.ZoneOffsetLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * Places new EPO segments in the band's EPO area: SEGMENT_COUNT 4 KB pages from 0xB000 up to the
 * settings at 0x1B000, one 6-hour segment a page. The new segments go in order from the first
 * expired page on, wrapping round to the first page.
 */
class EpoSegmentPlanner {
    static final int SEGMENT_COUNT = 16;
    static final int FIRST_ADDRESS = 0xB000;
    ZoneOffsetLookup.TimeConverter timeConverter;

    List<PacketBuffer> planUpdate(int address, List<?> segments) {
        List<PacketBuffer> plan = new ArrayList<>();
        int slot = (address - FIRST_ADDRESS) / 4096;
        for (int i = 0; i < segments.size(); i++) {
            byte[] data = ((ZoneDataReader.ZoneRecord) segments.get(i)).data;
            int at = FIRST_ADDRESS + ((slot + i) % SEGMENT_COUNT) * 4096;
            plan.add(new PacketBuffer(at, data.length, i, data, 0, data.length));
        }
        return plan;
    }
}
