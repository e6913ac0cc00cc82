package com.branotix.ilib.service;

/**
 * The workout engine's view of the stored sport types: 0 outdoor running/walking, 1 indoor
 * running/walking, 2 outdoor other (custom), 3 indoor other (custom), 4 cycling, 5 hiking,
 * 6 mountain biking, 7 skating, 8 gym, 9 yoga.
 */
class SportType {
    /** Running or walking, outdoors or indoors: steps and stride make the distance. */
    static boolean isRunning(int sportType) {
        return sportType == 0 || sportType == 1;
    }

    static boolean isIndoor(int sportType) {
        return sportType == 1 || sportType == 3 || sportType == 8 || sportType == 9;
    }

    /** The two "other" types, which carry the user's own name. */
    static boolean isCustom(int sportType) {
        return sportType == 2 || sportType == 3;
    }

    /** Bit 2 of the engine's data flags: GPS fixes came in. */
    static boolean hasGps(long dataFlags) {
        return (dataFlags & 2L) != 0L;
    }
}
