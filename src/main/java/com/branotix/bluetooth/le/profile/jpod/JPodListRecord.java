/*
 * Parses a type 7 record into up to twelve items, each an address with a flags word, and exposes
 * them read-only. Entries are read in ten-byte steps from byte 2. The list ends early at an
 * all-zero entry that follows a positive size, or at an all-ones entry. Item is an inner class, so
 * getResolvedAddress can use the owning record's clock conversion.
 */
package com.branotix.bluetooth.le.profile.jpod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class JPodListRecord extends JPodRecord {

    public class Item {
        public long address;
        public int flags;
        
        Item(long address, long flags) {
            this.address = address;
            this.flags = (int) flags;
        }
        
        public final long getResolvedAddress() {
            return JPodListRecord.this.convertClock(address);
        }
        
        /**
         * Splits flags at the highest occupied byte boundary. With any bit above 23 set it keeps
         * the top byte; else with bits 16 to 23 set it keeps bits 16 and up; else it keeps bits 8
         * to 15. For 0x00123456 this gives 0x00120000, and for 0x1234 it gives 0x1200.
         */
        public int getHighBits() {
            if ((flags & ~0xffffff) != 0)
                return flags & ~0xffffff;
            else if ((flags & ~0xffff) != 0)
                return flags & ~0xffff;
            else
                return (flags & 0xff00);
        }
        
        /**
         * Companion to getHighBits: 0x00123456 yields 0x3456 and 0x12345678 yields 0x345678. When
         * nothing above bit 15 is set, the full low 16 bits are returned, so 0x1234 yields 0x1234.
         */
        public int getLowBits() {
            if ((flags & ~0xffffff) != 0)
                return flags & 0xffffff;
            else if ((flags & ~0xffff) != 0)
                return flags & 0xffff;
            else
                return flags & 0xffff;
        }
    }
    
    private List<Item> items = new ArrayList<Item>(12);
    
    JPodListRecord(HeadInfo head) {
        super(head);
    }
    
    static JPodListRecord parse(HeadInfo head, byte[] payload) {
        
        if (head == null 
            || head.getType() != 7
            || payload == null
            || payload.length < 8)
            return null;
        
        JPodListRecord record = new JPodListRecord(head);
        int start = 2;
        int length = 128 - 2;
        
        // The caller's array is passed to copyPayload before it is replaced by the padded copy
        // below.
        record.copyPayload(payload, start, length);
                
        // Padding to 128 bytes covers the twelfth entry, which ends at byte 121; missing bytes
        // read as zero.
        if (payload.length < 128)
            payload = Arrays.copyOf(payload, 128);

        long prevSize = -1;
        int offset = 2;
        
        for (int t = 0; t < 12; ++t, offset += 10) {
            long size = readWideTimestamp(payload, offset);
            long flags = readTimestamp(payload, offset + 6);
            
            // prevSize starts at -1, so a leading all-zero entry is kept as an item rather than
            // ending the list.
            if (size == 0 && flags == 0 && prevSize > 0)
                break;
            else if (size == 0xFFFFFFFFFFFFL && flags == 0xFFFFFFFFL)
                break;
            
            long address = size;
            // On the NRF chip type the raw size is multiplied by the shared tick scale and
            // truncated to a whole number.
            if (AbstractJPodProfile.chipType == SocType.SOC_NRF)
                address = (long) (size * SyncState.tickScale);
            
            Item item = record.new Item(address, flags);
            record.items.add(item);
            
            prevSize = size;
        }
        
        return record;
    }
    
    @Override
    public boolean isInvalid() {
        // A record whose first entry is the all-ones terminator has no items and counts as
        // invalid.
        return items.isEmpty();
    }
    
    public List<Item> getItems() {
        return Collections.unmodifiableList(items);
    }
    
    @Override
    public String toString() {
        return "{" + super.toString() + ", items=" + items.size() + "}";
    }
}
