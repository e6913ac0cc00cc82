package com.branotix.bluetooth.le.profile.commands;

/**
 * The band's workout dashboard on newer firmware: up to eight slots, each a value with its format
 * (kind: how the band draws it, id: the screen item, unit), and the screen shown first.
 * SensorService.setDashboardConfig sends it.
 */
public class DashboardConfig {
    public static final int SLOTS = 8;

    public static class Format {
        public int kind;
        public int id;
        public int unit;
    }

    public static class Item {
        public final Format format = new Format();
        public int value;
    }

    public final Item[] items = new Item[SLOTS];
    private int defaultScreen;

    public DashboardConfig() {
        for (int i = 0; i < SLOTS; i++) {
            items[i] = new Item();
        }
    }

    public void setDefaultScreen(int screen) {
        defaultScreen = screen;
    }

    public int getDefaultScreen() {
        return defaultScreen;
    }
}
