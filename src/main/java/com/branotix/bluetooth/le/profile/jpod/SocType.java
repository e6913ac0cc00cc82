/*
 * Chooses the SoC type from a service UUID; a null or unparseable UUID falls back to DEFAULT.
 */
package com.branotix.bluetooth.le.profile.jpod;

import ble.BleUuids;

import java.util.UUID;

public enum SocType {
    SOC_CSR,
    SOC_NRF;

    public static final SocType DEFAULT = SocType.SOC_NRF;

    public static SocType fromUuid(UUID uuid) {
        if (uuid != null) {
            int segment = BleUuids.parseUuidSegment(uuid.toString(), 2);
            if (segment != -1) {
                // Bit 0x1000 is ignored, so a value and that value plus 0x1000 map alike; the
                // listed values give SOC_CSR and all others SOC_NRF.
                segment &= ~0x1000;
                if ((segment != 0) && (segment != 48) && (segment != 98) && (segment != 102) && (segment != 112) && (segment != 114) && (segment != 119) && (segment != 375)) {
                    return SocType.SOC_NRF;
                }

                return SocType.SOC_CSR;
            }
        }

        return SocType.DEFAULT;
    }
}
