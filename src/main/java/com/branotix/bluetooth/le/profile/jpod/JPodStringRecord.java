/*
 * Parses a type 3 record into a UTF-8 string read from byte 8 up to the first zero byte or at most
 * 120 bytes.
 */
package com.branotix.bluetooth.le.profile.jpod;

import ble.BtUtils;

public class JPodStringRecord extends JPodRecord {
    private String text;
    
    JPodStringRecord(HeadInfo head) {
        super(head);
    }
    
    static JPodStringRecord parse(HeadInfo head, byte[] payload) {
        
        if (head == null 
            || head.getType() != 3
            || payload == null
            || payload.length < 8)
            return null;
        
        JPodStringRecord record = new JPodStringRecord(head);
        
        int capacity = Math.min(payload.length - 8, 120);
        int length = 0;
        int end = 8 + capacity;
        
        // The scan stops at a zero byte or at capacity. A 20-byte payload holding ABC with a zero
        // at byte 11 gives capacity 12 and length 3. A payload of exactly 8 bytes gives an empty
        // string.
        for (int i = 8; i < end && payload[i] != 0; ++i)
            length++;
        
        record.text = BtUtils.readUtf8String(payload, 8, length);
        
        return record;
    }
    
    @Override
    public String toString() {
        return "{" + super.toString() + ", str=\"" + text + "\"}";
    }
}
