/*
 * Detects which Bluetooth LE stack can be used and keeps the result, plus an enabled flag, in
 * static state. setUp runs detection under the class lock and stores the result in stack. For apps
 * whose package name does not end in "action.ilife", it also replaces the name aliases in the
 * shared DeviceTypes catalog. isBluetoothReady reads the stored stack, so it reports false until
 * setUp or initialize has run.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import app.fitness.DeviceTypes;

public final class BleEnvironment {

    private static boolean enabled;

    public enum BleStack {
        /**
         * detectStack tries the constants in declaration order. UNKNOWN's empty class name makes
         * Class.forName throw, so UNKNOWN is only ever reached through the final return.
         */
        ANDROID43("android.bluetooth.BluetoothGatt"), UNKNOWN("");

        private final String className;

        public String getClassName() {
            return className;
        }

        BleStack(String className) {
            this.className = className;
        }
    }

    private BleEnvironment() {

    }

    /**
     * A null context skips the system feature check and counts ANDROID43 as available, and every
     * other stack counts as available.
     */
    private static boolean isStackAvailable(Context context, BleStack stack) {
        switch (stack) {
            case ANDROID43:
                return context == null || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        return true;
    }

    static BleStack stack;

    public static BleStack detectStack(Context context) {
        for (BleStack stack : BleStack.values()) {
            try {
                // A stub class carries this marker field; the real class makes the lookup throw.
                Class<?> clazz = Class.forName(stack.getClassName());
                try {
                    clazz.getDeclaredField("DUMMY_STUB_cLAss");
                    // The outer catch swallows this exception, so a stub class makes detection
                    // move on to the next stack.
                    throw new RuntimeException("<Stub>");
                } catch (final NoSuchFieldException expected) {}

                if (isStackAvailable(context, stack)) {
                    return stack;
                }
            } catch (Exception ignored) {
            }
        }
        return BleStack.UNKNOWN;
    }

    public static void initialize(Context context) {
        // Leaves the enabled flag false.
        setUp(context, false);
    }

    public static void setUp(Context context, boolean enabled) {
        synchronized (BleEnvironment.class) {
            BleEnvironment.stack = detectStack(context);
            BleEnvironment.enabled = enabled;
            // Apps other than the ilife one show these devices under generic names.
            if (!context.getPackageName().endsWith("action.ilife")) {
                DeviceTypes.DeviceCatalog catalog = DeviceTypes.catalog;
                // Clearing first drops any aliases put in by an earlier setUp before the three
                // generic names are added.
                catalog.nameAliases.clear();
                catalog.nameAliases.put("Q-Band", "Wristband");
                catalog.nameAliases.put("Wrist Band", "Wristband");
                catalog.nameAliases.put("Wristband HR2", "Wristband HR+");
            }
        }
    }

    public static boolean isBluetoothReady() {
        // stack stays null until setUp has run, so this is false before initialization.
        return hasAdapter() && stack != null && stack != BleStack.UNKNOWN;
    }

    public static boolean hasAdapter() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean getEnabled() {
        return enabled;
    }
}
