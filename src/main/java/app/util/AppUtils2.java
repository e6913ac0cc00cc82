/*
 * Static helpers for an Android fitness app that works with BLE devices. A connected device's UUID
 * maps to a type code or a resource-array index, and that result picks device names, drawables and
 * feature flags. Settings come from AppSettings and the application component: getDeviceType reads
 * the former, while getDeviceIndex and the name helpers fall back to the latter. The class also
 * has date-range and date-format helpers, bitmap decoding, rotation and scaling, unit conversions,
 * permission requests and a single ongoing status notification. Everything is stateless except a
 * cached Typeface.
 */
package app.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MenuItem;

import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ble.BleUuids;

import app.fitness.AppSettings;
import app.fitness.NotificationItem;
import logging.Logger;
import display.DisplayUtils;

import com.branotix.bluetooth.le.profile.jpod.JPodProfile;
import com.branotix.bluetooth.le.profile.commands.DeviceProfile;
import com.branotix.ilib.service.WorkoutTracker;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.iLifeApp;
import com.branotix.fenvazo.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class AppUtils2 {
    /**
     * Created on the first getTypeface call and reused for the life of the process.
     */
    private static Typeface typeface;
    private static String TAG = "p";

    /**
     * Heart-rate zone bounds, built from the stored level. getRangeBounds reads values as
     * ascending bounds and needs at least six entries.
     */
    public static class ThresholdTable {
        /**
         * Zone bounds returned by WorkoutTracker.getZoneBounds for the stored level. Index i is
         * the upper edge of zone i and the lower edge of zone i+1.
         */
        public ArrayList<Integer> values;
        /**
         * Holds the stored level, not the size of values. getRangeBounds multiplies it by 1.5 to
         * cap the top zone.
         */
        public int count;

        public ThresholdTable(Context context) {
            count = AppSettings.getInstance(context).getLevel();
            values = WorkoutTracker.getZoneBounds(count);
        }
    }

    /**
     * The font asset is loaded once through whichever context arrives first. Later calls return
     * the cached instance and ignore their context.
     */
    public static Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/AlteHaasGroteskRegular.ttf");
        }

        return typeface;
    }

    /**
     * Resource strings are written with one device's display name. This swaps in the name of the
     * device actually selected.
     */
    public static String getLocalizedString(Context context, int resourceID) {
        String value = context.getString(resourceID);
        return replaceDeviceName(context, value);
    }

    /**
     * Replaces every occurrence of the VENDOR_SERVICE_ALIAS2 device name with the selected
     * device's name. If no device is selected, or that alias device is selected, the text is
     * returned unchanged.
     */
    public static String replaceDeviceName(Context context, String value) {
        UUID deviceUuid = getDeviceUuid(context);
        if (deviceUuid != null && !BleUuids.VENDOR_SERVICE_ALIAS2.equals(deviceUuid)) {
            String alias = getDeviceNameFor(context, BleUuids.VENDOR_SERVICE_ALIAS2);
            value = value.replace(alias, getDeviceNameFor(context, deviceUuid));
        }
        return value;
    }

    /**
     * Returns an empty string, not null, when the application component holds no device.
     */
    public static String getDeviceName(Context context) {
        UUID deviceUuid = getDeviceUuid(context);
        return deviceUuid != null ? getDeviceNameFor(context, deviceUuid) : "";
    }

    /**
     * Passing sensor=true gives every UUID its own slot in the name array, so paired models get
     * distinct names.
     */
    public static String getDeviceNameFor(Context context, UUID deviceUuid) {
        String packageId = context.getPackageName();
        int resourceId = R.array.device_names;
        // Packages whose id ends in "action.ilife" use a separate name array, indexed the same
        // way.
        if (packageId.endsWith("action.ilife")) {
            resourceId = R.array.sharpmat_device_names;
        }
        String name = getStringForDevice(context, resourceId, deviceUuid, true);
        // A missing array or entry becomes an empty string, so replaceDeviceName never passes null
        // to String.replace.
        return name != null ? name : "";
    }

    /**
     * Text that fails to decode as Base64 is returned as it was given, so plain strings pass
     * through unchanged.
     */
    public static String decodeBase64(String encoded) {
        String decoded;

        try {
            byte data[] = Base64.decode(encoded, Base64.DEFAULT);
            decoded = null;
            try {
                decoded = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException ee) {
                ee.printStackTrace();
            }
        } catch (Exception ex) {
            decoded = encoded;
        }
        return decoded;
    }

    public static String formatDateTime(Date date) {
        String day = "";

        // The condition never holds, so an empty string is always returned.
        if (date != null && false) {
            day = String.format("%02d/%02d/%02d-%02d:%02d:%02d", date.getYear() + 1900,  date.getMonth() + 1, date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
        }

        return day;
    }

    /**
     * Locales "rtw" and "rcn" get the month abbreviation directly followed by the day and the
     * jalali suffix string. Every other locale gets month abbreviation, a space, then the day. %tb
     * uses the default locale's month names.
     */
    public static String formatDateShort(Context context, Date date) {
        String day;
        String locale = context.getString(R.string.settings_locale);
        if (locale.equalsIgnoreCase("rtw") || locale.equalsIgnoreCase("rcn")) {
            // Date.getDate is the day of the month, 1 to 31, not a full date.
            day = String.format("%tb%d%s", date, date.getDate(), context.getString(R.string.jalali));
        } else {
            day = String.format("%tb %d", date, date.getDate());
        }
        return day;
    }

    /**
     * Same locale split as formatDateShort, with the year first. Date.getYear counts from 1900,
     * hence the +1900.
     */
    public static String formatDateLong(Context context, Date date) {
        String day;
        String locale = context.getString(R.string.settings_locale);
        if (locale.equalsIgnoreCase("rtw") || locale.equalsIgnoreCase("rcn")) {
            day = String.format("%d %tb%d%s", date.getYear() + 1900, date, date.getDate(), context.getString(R.string.jalali));
        } else {
            day = String.format("%d %tb %d", date.getYear() + 1900, date, date.getDate());
        }
        return day;
    }

    /**
     * The non-special branch uses SimpleDateFormat with the default locale: weekday, abbreviated
     * month, day and year. The special branch puts the weekday name last.
     */
    public static String formatDateFull(Context context, Date date) {
        String day;
        String locale = context.getString(R.string.settings_locale);
        if (locale.equalsIgnoreCase("rtw") || locale.equalsIgnoreCase("rcn")) {
            SimpleDateFormat sd = new SimpleDateFormat("E");
            String dayName = sd.format(date);
            day = String.format("%d, %tb%d%s, %s", date.getYear() + 1900, date, date.getDate(), context.getString(R.string.jalali), dayName);
        } else {
            SimpleDateFormat sdFull = new SimpleDateFormat("E, MMM d, y");
            day = sdFull.format(date);
        }
        return day;
    }

    /**
     * inSampleSize shrinks the decode by that factor in each dimension. For example, 2 on a
     * 400x400 resource gives a 200x200 bitmap. Values of 1 or less decode at full size.
     */
    public static Drawable loadSampledDrawable(Context context, int resourceId, int sampleSize) {
        Resources res = context.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPurgeable = true;
        return new BitmapDrawable(res, BitmapFactory.decodeResource(res, resourceId, options));
    }

    /**
     * An index of -1 takes the device's own entry from arrayId. Any other index treats that entry
     * as a nested array and takes its element at index. Returns null when no resource id is found.
     */
    public static Drawable loadDrawable(Context context, int arrayId, UUID deviceUuid, int index, boolean sensor, int sampleSize) {
        int resourceId = -1;
        if (index == -1) {
            resourceId = getResourceIdForDevice(context, arrayId, deviceUuid, sensor);
        } else {
            resourceId = getResourceIdAt(context, arrayId, deviceUuid, sensor, index);
        }

        return resourceId != -1 ? loadSampledDrawable(context, resourceId, sampleSize) : null;
    }

    public static Drawable loadDrawableDefault(Context context, int arrayId, UUID deviceUuid, boolean sensor, int sampleSize) {
        return loadDrawable(context, arrayId, deviceUuid, -1, sensor, sampleSize);
    }

    /**
     * Width and height are scaled separately to exactly maxWidth by maxHeight, so aspect ratio is
     * not kept. A 200x100 source with 96x96 targets is scaled by 0.48 and 0.96.
     */
    public static Drawable getScaledDrawable(Context context, int id, int maxWidth, int maxHeight) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        int origWidth = bitmap.getWidth();
        int origHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float)maxWidth / origWidth, (float)maxHeight / origHeight);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, origWidth, origHeight, matrix, true);
        return new BitmapDrawable(scaledBitmap);
    }

    /**
     * Stretches to the exact size given, with filtering off.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        return Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, false);
    }

    /**
     * Draws a rounded rectangle as a mask. SRC_IN then keeps only the source pixels inside it, and
     * a 5px translucent outline goes on top. Everything outside the rounded corners stays fully
     * transparent.
     */
    public static Bitmap roundCorners(Bitmap scaleBitmapImage, float roundPixelSize) {
        int targetWidth = scaleBitmapImage.getWidth();
        int targetHeight = scaleBitmapImage.getHeight();
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, targetWidth, targetHeight);
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // Clears the new bitmap to transparent, so the corners outside the mask carry no colour.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPixelSize, roundPixelSize, paint);
        // The mask must be drawn before this mode is set. SRC_IN draws the bitmap only where the
        // mask already has alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaleBitmapImage, rect, rect, paint);
        // The border is drawn after the bitmap in normal mode, so it lies over the image edge.
        paint.setColor(0x7f202020);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5.0f);
        canvas.drawRoundRect(rectF, roundPixelSize, roundPixelSize, paint);
        return targetBitmap;
    }

    /**
     * Maps the UUID stored in AppSettings to a device type code. No stored device, an unknown
     * UUID and VENDOR_SERVICE_ALIAS2 all give 0, so callers cannot tell them apart.
     */
    public static int getDeviceType(Context context) {
        // Reads the device from AppSettings. The name and index helpers read the application
        // component's device instead.
        AppSettings.DeviceInfo deviceInfo = AppSettings.getInstance(context).getDeviceInfo();
        if (deviceInfo != null) {
            UUID deviceUuid = deviceInfo.uuid;
            if (BleUuids.VENDOR_SERVICE_ALIAS2.equals(deviceUuid)) {
                return 0;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X62.equals(deviceUuid)) {
                return 0x01;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1062.equals(deviceUuid)) {
                return 0x02;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X66.equals(deviceUuid)) {
                return 0x04;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1066.equals(deviceUuid)) {
                return 0x03;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X70.equals(deviceUuid)) {
                return 0x05;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X72.equals(deviceUuid)) {
                return 0x06;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1072.equals(deviceUuid)) {
                return 0x07;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X77.equals(deviceUuid)) {
                return 0x06;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1077.equals(deviceUuid)) {
                return 0x09;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1068.equals(deviceUuid)) {
                return 0x0b;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X68.equals(deviceUuid)) {
                return 0x0a;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1177.equals(deviceUuid)) {
                return 0x0c;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1069.equals(deviceUuid)) {
                return 0x0d;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1080.equals(deviceUuid)) {
                return 0x0e;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1082.equals(deviceUuid)) {
                return 0x0f;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X3082.equals(deviceUuid)) {
                return 0x10;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1090.equals(deviceUuid)) {
                return 0x11;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X3090.equals(deviceUuid)) {
                return 0x12;
            }
        }
        return 0;
    }

    /**
     * Expects AppSettings to hold device info, because deviceInfo.uuid is read without a check. A
     * missing firmware version is passed to DeviceProfile as an empty string.
     */
    public static boolean isSupportedDevice(Context context) {
        AppSettings settings = AppSettings.getInstance(context);
        AppSettings.DeviceInfo deviceInfo = settings.getDeviceInfo();
        AppSettings.FirmwareInfo firmwareInfo = settings.getFirmwareInfo();
        String version = (firmwareInfo != null && firmwareInfo.version != null) ? firmwareInfo.version : "";
        return DeviceProfile.isSupported(deviceInfo.uuid, version);
    }

    /**
     * True for type codes 2, 3, 7, 9, 11 through 18 and 14. Code 0 is false, which covers no
     * device and unknown UUIDs.
     */
    public static boolean hasFeatureSetA(Context context) {
        int type = getDeviceType(context);
        return type == 0x0e || type == 0x07 || type == 0x09 || type == 0x0c || type == 0x02 || type == 0x03 || type == 0x0b || type == 0x0d || type == 0x0f || type == 0x10 || type == 0x11 || type == 0x12;
    }

    /**
     * Includes code 0, so a missing or unrecognised device counts as having this feature set.
     */
    public static boolean hasFeatureSetB(Context context) {
        int type = getDeviceType(context);
        return type == 0x0 || type == 0x1 || type == 0x2 || type == 0x5 || type == 0x6 || type == 0x7 || type == 0x9;
    }

    /**
     * Each comparison calls getDeviceType again, and so reads AppSettings again. True for codes 11
     * and 13 to 18.
     */
    public static boolean hasFeatureSetC(Context context) {
        return 11 == getDeviceType(context) ||
                13 == getDeviceType(context) ||
                14 == getDeviceType(context) ||
                15 == getDeviceType(context) ||
                16 == getDeviceType(context) ||
                17 == getDeviceType(context) ||
                18 == getDeviceType(context);
    }

    /**
     * A superset of hasFeatureSetC that also covers codes 3, 4 and 10.
     */
    public static boolean hasFeatureSetD(Context context) {
        int type = getDeviceType(context);
        return type == 4 || type == 3 || type == 10 || type == 11 || type == 13 || type == 14 || type == 15 || type == 16 || type == 17 || type == 18;
    }

    public static int getStoredLevel(Context context) {
        return AppSettings.getInstance(context).getLevel();
    }

    /**
     * Returns AppSettings.getAppStyle under this name.
     */
    public static int getUnitSetting(Context context) {
        return AppSettings.getInstance(context).getAppStyle();
    }

    /**
     * Two-level lookup. The device's entry in arrayId must itself be an array resource, and its
     * element at index is returned. If the first lookup gives -1, obtainTypedArray fails and the
     * catch returns -1.
     */
    public static int getResourceIdAt(Context context, int arrayId, UUID deviceUuid, boolean sensor, int index) {
        int resourceId = getResourceIdForDevice(context, arrayId, deviceUuid, sensor);
        if (index != -1) {
            TypedArray ta = null;
            try {
                ta = context.getResources().obtainTypedArray(resourceId);
                resourceId = ta.getResourceId(index, -1);
            } catch (Exception ex) {
                resourceId = -1;
            } finally {
                // TypedArrays are pooled and must be recycled on both the success and the failure
                // path.
                if (ta != null) {
                    ta.recycle();
                }
            }
        }
        return resourceId;
    }

    public static int getResourceId(Context context, int arrayId, UUID deviceUuid) {
        return getResourceIdForDevice(context, arrayId, deviceUuid, false);
    }

    /**
     * Indexes arrayId by getDeviceIndex. Slot 0 is the default for unknown devices, so the array
     * needs a row for every index the chosen mode can return.
     */
    public static int getResourceIdForDevice(Context context, int arrayId, UUID deviceUuid, boolean sensor) {
        int index = getDeviceIndex(context, deviceUuid, sensor);
        int resourceId = -1;
        TypedArray ta = null;
        try {
            ta = context.getResources().obtainTypedArray(arrayId);
            // Gives -1 when the slot holds no resource reference.
            resourceId = ta.getResourceId(index, -1);
        } catch (Exception ex) {
            resourceId = -1;
        } finally {
            if (ta != null) {
                ta.recycle();
            }
        }
        return resourceId;
    }

    /**
     * Null means the array resource does not exist. Other failures are not caught here.
     */
    public static String getStringForDevice(Context context, int arrayId, UUID deviceUuid, boolean sensor) {
        int index = getDeviceIndex(context, deviceUuid, sensor);
        String value = null;
        TypedArray ta = null;
        try {
            ta = context.getResources().obtainTypedArray(arrayId);
            value = ta.getString(index);
        } catch (Resources.NotFoundException nfe) {
            value = null;
        } finally {
            if (ta != null) {
                ta.recycle();
            }
        }
        return value;
    }

    /**
     * Unknown or null UUIDs give index 0. With sensor=true, each UUID gets its own index from 1 to
     * 19. Otherwise paired UUIDs share one index from 1 to 10. For example,
     * VENDOR_CHARACTERISTIC_0X1062 gives 7 with sensor and 1 without.
     */
    public static int getDeviceIndex(Context context, UUID deviceUuid, boolean sensor) {
        // With no UUID given, this falls back to the UUID held by the app component, not the one
        // in AppSettings.
        if (deviceUuid == null) {
            deviceUuid = getDeviceUuid(context);
        }

        int index = 0;
        if (sensor) {
            if (BleUuids.VENDOR_CHARACTERISTIC_0X62.equals(deviceUuid)) {
                index = 1;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X66.equals(deviceUuid)) {
                index = 2;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X68.equals(deviceUuid)) {
                index = 3;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X70.equals(deviceUuid)) {
                index = 4;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X72.equals(deviceUuid)) {
                index = 5;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X77.equals(deviceUuid)) {
                index = 6;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1062.equals(deviceUuid)) {
                index = 7;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1066.equals(deviceUuid)) {
                index = 8;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1068.equals(deviceUuid)) {
                index = 9;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1070.equals(deviceUuid)) {
                index = 10;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1072.equals(deviceUuid)) {
                index = 11;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1077.equals(deviceUuid)) {
                index = 12;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1177.equals(deviceUuid)) {
                index = 13;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1069.equals(deviceUuid)) {
                index = 14;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1080.equals(deviceUuid)) {
                index = 15;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1082.equals(deviceUuid)) {
                index = 16;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X3082.equals(deviceUuid)) {
                index = 17;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1090.equals(deviceUuid)) {
                index = 18;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X3090.equals(deviceUuid)) {
                index = 19;
            }
        } else {
            // In this mode, each pair of related UUIDs collapses onto one slot, so arrays used
            // here need only 11 rows.
            if (BleUuids.VENDOR_CHARACTERISTIC_0X62.equals(deviceUuid) || BleUuids.VENDOR_CHARACTERISTIC_0X1062.equals(deviceUuid)) {
                index = 1;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X66.equals(deviceUuid) || BleUuids.VENDOR_CHARACTERISTIC_0X1066.equals(deviceUuid)) {
                index = 2;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X68.equals(deviceUuid) || BleUuids.VENDOR_CHARACTERISTIC_0X1068.equals(deviceUuid)) {
                index = 3;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X70.equals(deviceUuid) || BleUuids.VENDOR_CHARACTERISTIC_0X1070.equals(deviceUuid)) {
                index = 4;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X72.equals(deviceUuid) || BleUuids.VENDOR_CHARACTERISTIC_0X1072.equals(deviceUuid)) {
                index = 5;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X77.equals(deviceUuid) || BleUuids.VENDOR_CHARACTERISTIC_0X1077.equals(deviceUuid) || BleUuids.VENDOR_CHARACTERISTIC_0X1177.equals(deviceUuid)) {
                index = 6;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1069.equals(deviceUuid)) {
                index = 7;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1080.equals(deviceUuid)) {
                index = 8;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1082.equals(deviceUuid) || BleUuids.VENDOR_CHARACTERISTIC_0X3082.equals(deviceUuid)) {
                index = 9;
            } else if (BleUuids.VENDOR_CHARACTERISTIC_0X1090.equals(deviceUuid) || BleUuids.VENDOR_CHARACTERISTIC_0X3090.equals(deviceUuid)) {
                index = 10;
            }
        }
        return index;
    }

    /**
     * Returns null when the application component has no device. The context's application must be
     * an iLifeApp, or the cast fails.
     */
    static UUID getDeviceUuid(Context context) {
        AppSettings.DeviceInfo device = ((iLifeApp)context.getApplicationContext()).getAppComponent().getDeviceInfo();
        return device != null ? device.uuid : null;
    }

    /**
     * Returns the week's first instant and the last whole second before the next week starts.
     * clear() resets time fields to midnight, and the start weekday follows the Calendar's
     * first-day-of-week setting.
     */
    public static Date[] getWeekRange(int weekOfYear, int year) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Calendar.WEEK_OF_YEAR, weekOfYear);
        cal.set(Calendar.YEAR, year);
        Date[] range = new Date[2];
        range[0] = cal.getTime(); // Week start
        cal.add(Calendar.DATE, 7); // Week end
        Date weekEnd = cal.getTime();

        // Dividing by 1000 truncates to whole seconds before 1 is subtracted. An end of midnight
        // on day 8 becomes 23:59:59 on day 7.
        long sec = weekEnd.getTime() / 1000 - 1;
        range[1] = new Date(sec * 1000);
        return range;
    }

    /**
     * month is 0-based, as in Calendar.MONTH, so 0 is January. Adding one month before subtracting
     * a second handles 28 to 31 day months and leap years.
     */
    public static Date[] getMonthRange(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        Date[] range = new Date[2];
        range[0] = cal.getTime(); // Month start
        cal.add(Calendar.MONTH, 1); // Month end
        Date monthEnd = cal.getTime();

        long sec = monthEnd.getTime() / 1000 - 1;
        range[1] = new Date(sec * 1000);
        return range;
    }

    public static int getAltIconRes() {
        return R.drawable.logo_alt;
    }

    public static int getSmallIconRes() {
        return R.drawable.logo_small_new;
    }

    public static ThresholdTable newThresholdTable(Context context) {
        return new ThresholdTable(context);
    }

    /**
     * zone 0 or less gives 0 to values[0]. Zones 1 to 5 give values[zone-1] to values[zone]. Above
     * 5, the range runs from values[5] to count*1.5, capped at 270. With count 160 the top cap is
     * 240. With count 200 it is 300, clamped to 270.
     */
    public static int[] getRangeBounds (int zone, Context context){
        int[] rangeBounds = new int[2];
        ThresholdTable thresholdTable = newThresholdTable(context);
        if (zone <= 0) {
            rangeBounds[0] = 0;
            rangeBounds[1] = thresholdTable.values.get(0);
        } else if (zone >= 1 && zone <= 5) {
            rangeBounds[0] = thresholdTable.values.get(zone - 1);
            rangeBounds[1] = thresholdTable.values.get(zone);
        } else {
            rangeBounds[0] = thresholdTable.values.get(5);
            // The cast truncates, so a count of 161 gives 241, not 241.5.
            int upperBound = (int) (thresholdTable.count * 1.5);
            rangeBounds[1] = upperBound > 270 ? 270 : upperBound;
        }
        return rangeBounds;
    }

    /**
     * Posts one ongoing notification under a fixed id, so each call replaces the previous text
     * rather than stacking. Tapping it starts MainActivity with the launcher action and category.
     */
    public static void showNotification(Context context, String text) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(getSmallIconRes())
                .setOngoing(true)
                .setWhen(0)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));

        final int version = Build.VERSION.SDK_INT;
        builder.setColor(Color.parseColor("#0163BC"));
        builder.setContentText(text);

        // This Notification object is posted only on versions below NOTIFICATION_CHANNEL_VERSION.
        // There, the foreground-service flag set on the next line applies.
        Notification notification = builder.getNotification();
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O, a notification needs a channel. The channel is created, or updated, on
        // every call before posting.
        if (version >= NOTIFICATION_CHANNEL_VERSION) {
            String CHANNEL_ID = "CHANNEL_ID_SYSTEM";
            builder.setChannelId(CHANNEL_ID);
            CharSequence name = context.getString(2131558507);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // The channel description is replaced with the current text on each call.
            mChannel.setDescription(text);
            mChannel.setVibrationPattern( new long[] { 0 } );
            mChannel.enableVibration(true);
            mChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(mChannel);
            // builder.build() makes a new Notification, so the flag added to the earlier object is
            // not carried over in this branch.
            mNotificationManager.notify(ILIFE_NOTIFICATION_ID, builder.build());
        } else {
            mNotificationManager.notify(ILIFE_NOTIFICATION_ID, notification);
        }
    }

    /**
     * Walks the stored notification entries in order and returns the enabled state of the first
     * one whose type equals messageType. If none of the MessageDefaultCount entries match, it
     * returns false.
     */
    public static boolean isNotificationEnabled(Context context, int messageType) {
        final int[] defaultStates = NotificationItem.getDefaultStates();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final NotificationItem[] items = new NotificationItem[MessageDefaultCount];
        for (int i = 0; i < MessageDefaultCount; ++i) {
            String key = "MA_KEY_NOTIFICATIONS_LIST_SETTING" + i;

            // Each stored entry is a string parsed by NotificationItem. An empty or missing value
            // falls back to the built-in default state for that slot.
            String item = sharedPref.getString(key, "");
            if (item.length() > 0) {
                items[i] = new NotificationItem(item);
            } else {
                // Any default state of 1 or more counts as enabled.
                items[i] = new NotificationItem(i, defaultStates[i] >= 1 ? 1 : 0);
                if (items[i].type == 9) {
                    items[i].packages.add(context.getPackageName());
                }
            }

            if (items[i].type == messageType) {
                // Returns at the first match, so later slots are not built or read.
                return items[i].enabled == 1 ? true : false;
            }
        }

        return false;
    }

    /**
     * Returns one intent per matching activity, each pinned to its component so it opens that
     * activity directly. Entries from the "com.branotix.fenvazo" package are left out.
     */
    public static ArrayList<Intent> queryExternalActivities(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        ArrayList<Intent> launchIntents = new ArrayList<>();
        for (ResolveInfo ri : activities) {
            String packageName = ri.activityInfo.packageName;
            if (packageName.equals("com.branotix.fenvazo")) {
                continue;
            }

            // Create new intent
            Intent launch = new Intent(intent);
            launch.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            launchIntents.add(launch);
        }

        return launchIntents;
    }

    /**
     * Returns false for a null context or a package the PackageManager cannot find.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        if (context == null) {
            return false;
        }

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_SIGNATURES);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void vibrate(Context context, long milliseconds) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(milliseconds);
    }

    /**
     * Returns true only when a request was actually issued: API 23+, a non-empty permission name,
     * and the permission not yet granted. The result arrives later in the activity's permission
     * callback under the given request code.
     */
    public static boolean requestPermission(String permission, Activity activity, int request) {
        if (activity == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permission != null && permission.length() > 0) {
                if (PermissionChecker.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(
                            new String[]{permission}, request);
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * Collects only the permissions still missing for enabled notification types. Type 0 needs the
     * call-related permissions and type 2 needs SMS. All of them go in one request, and the method
     * returns true only when that request is made.
     */
    public static boolean requestPhonePermissions(Activity activity, int request) {
        if (activity == null) {
            return false;
        }

        ArrayList<String> phonePermissions = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isNotificationEnabled(activity, 0)) {
                // READ_CALL_LOG is requested only from Android P.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (PermissionChecker.checkSelfPermission(activity, android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                        phonePermissions.add(android.Manifest.permission.READ_CALL_LOG);
                    }
                }

                if (PermissionChecker.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    phonePermissions.add(android.Manifest.permission.READ_PHONE_STATE);
                }

                if (PermissionChecker.checkSelfPermission(activity, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    phonePermissions.add(android.Manifest.permission.READ_CONTACTS);
                }

                if (PermissionChecker.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    phonePermissions.add(android.Manifest.permission.CALL_PHONE);
                }
            }

            if (isNotificationEnabled(activity, 2) &&
                    PermissionChecker.checkSelfPermission(activity, android.Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                phonePermissions.add(android.Manifest.permission.RECEIVE_SMS);
            }

            if (phonePermissions.size() > 0) {
                String[] params = new String[phonePermissions.size()];
                for (int i = 0; i < phonePermissions.size(); i++) {
                    params[i] = phonePermissions.get(i);
                }
                activity.requestPermissions(
                        params, request);

                return true;
            }
        }

        return false;
    }

    /**
     * Unlike requestPermission, this does not check whether the permissions are already granted.
     * Any non-empty array on API 23+ is requested.
     */
    public static boolean requestPermissions(String[] permissions, Activity activity, int request) {
        if (activity == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissions != null && permissions.length > 0) {
                activity.requestPermissions(permissions, request);
                return true;
            }
        }

        return false;
    }

    /**
     * The icon is scaled to a 96dp square. A null item is skipped, and then no bitmap is decoded.
     */
    public static void setMenuIconScaled(Context context, MenuItem item, int drawableId) {
        float dp = DisplayUtils.dpToPx( 96, context);
        if (item != null) {
            item.setIcon(getScaledDrawable(context, drawableId, (int)dp, (int)dp));
        }
    }

    /**
     * Takes the integer ratio of the decoded bounds to the requested size, keeping the smaller
     * ratio so neither side drops below the request. A 4000x3000 image with a 1000x1000 request
     * gives min(3, 4) = 3. Zero request sizes throw ArithmeticException.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqHeight, int reqWidth) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        return Math.min(height / reqHeight, width / reqWidth);
    }

    /**
     * Two passes: the first reads only the bounds into options, and the second decodes pixels with
     * the sample size derived from them. Note the height-then-width order expected by
     * calculateInSampleSize.
     */
    public static Bitmap decodeSampledBitmap(String imagePath, int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inSampleSize = calculateInSampleSize(options, height, width);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Any existing file is deleted first, then the bitmap is written at quality 100. Any exception
     * is logged and gives false.
     */
    public static boolean saveBitmapAsJpeg(String imagePath, Bitmap bitmap) {
        try {
            File file = new File(imagePath);
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream out = new FileOutputStream(imagePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();
            out.close();
        } catch (Exception e) {
            Logger.error(TAG, "Exception -> saveBmpToJpgFile");
            return false;
        }

        return true;
    }

    /**
     * Only the three pure rotation codes map to degrees. Flipped or transverse orientations, and
     * unknown values, give 0.
     */
    public static int exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * If EXIF cannot be read, the image is decoded without rotation. Either way the result is
     * stretched to exactly reqWidth by reqHeight, so a 90-degree rotation will have its aspect
     * changed by that final scale.
     */
    public static Bitmap decodeRotatedBitmap(String imagePath, int reqWidth, int reqHeight) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Bitmap bm = decodeSampledBitmap(imagePath, reqWidth, reqHeight);

        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            int rotationAngle = exifOrientationToDegrees(orientation);

            Matrix matrix = new Matrix();
            if (orientation != 0f) {
                matrix.preRotate(rotationAngle);
            }
            // Rotation comes before the final scale, so the target size applies to the rotated
            // image.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            return Bitmap.createScaledBitmap(rotatedBitmap, reqWidth, reqHeight, true);
        } else {
            return Bitmap.createScaledBitmap(bm, reqWidth, reqHeight, true);
        }
    }

    /**
     * Example: 10 kg gives about 22.05 lb.
     */
    public static float kgToPounds(float kgUnit) {
        return kgUnit * 2.2046225f;
    }

    public static float cmToInches(float cmUnit) {
        return cmUnit * .393701f;
    }

    public static double kmToMiles(double kmUnit) {
        return kmUnit * .621371;
    }

    /**
     * The product is truncated toward zero, so 3 miles becomes 4 km, from 4.83.
     */
    public static long milesToKm(long miles) {
        return (long)(miles * 1.609344);
    }

    public static double milesToKm(double miles) {
        return miles * 1.609344;
    }

    /**
     * Truncates, so 100 m becomes 328 ft.
     */
    public static long metersToFeet(long meters) {
        return (long) (meters * 3.28084);
    }

    public static float kmToMilesFloat(float kmUnit) {
        return kmUnit * .621371f;
    }

    /** A pace in seconds a kilometre as seconds a mile, truncated. */
    public static long paceKmToMile(long secondsPerKm) {
        return (long) (secondsPerKm * 1.609344);
    }

    public static boolean isMetricUnit(Context context) {
        return AppSettings.getInstance(context).isMetric();
    }

    /**
     * Destroys the loader only if one exists under that id in the activity's support
     * LoaderManager.
     */
    public static void destroyLoader(FragmentActivity activity, int id) {
        LoaderManager mLoaderManager = activity.getSupportLoaderManager();
        Loader loader = mLoaderManager.getLoader(id);

        if (loader != null) {
            mLoaderManager.destroyLoader(id);
        }
    }

    /**
     * With Base64.DEFAULT, the output wraps lines and ends with a newline. Decoding with
     * decodeBase64 still gives back the original text.
     */
    public static String encodeBase64(String value) {
        byte[] data = null;
        try {
            data = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ee) {
            ee.printStackTrace();
        }

        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * Types 10 and 11 return true only when JPodProfile.compareVersions rates the stored firmware
     * above the fixed version string. Types 13 to 18 always return true, and all others return
     * false.
     */
    public static boolean needsLegacyUpdate(Context context) {
        if (11 == getDeviceType(context) || 10 == getDeviceType(context)) {
            AppSettings.FirmwareInfo firmwareInfo = AppSettings.getInstance(context).getFirmwareInfo();
            if (firmwareInfo != null) {
                if (JPodProfile.compareVersions(firmwareInfo.version, "2.0.1708.23P") > 0) {
                    return true;
                }
            }
        } else if (13 == getDeviceType(context) || 14 == getDeviceType(context)
                || 15 == getDeviceType(context) || 16 == getDeviceType(context)
                || 17 == getDeviceType(context) || 18 == getDeviceType(context)) {
            return true;
        }

        return false;
    }

    /**
     * Type 11 and type 13 each compare the stored firmware against their own fixed version string.
     * Types 14 to 18 always return true, and a missing firmware record gives false.
     */
    public static boolean needsFirmwareUpdate(Context context) {
        if (11 == getDeviceType(context)) {
            AppSettings.FirmwareInfo firmwareInfo = AppSettings.getInstance(context).getFirmwareInfo();
            if (firmwareInfo != null && JPodProfile.compareVersions(firmwareInfo.version, "3.3.1812.01P") > 0) {
                return true;
            }
        } else if (13 == getDeviceType(context)) {
            AppSettings.FirmwareInfo firmwareInfo = AppSettings.getInstance(context).getFirmwareInfo();
            if (firmwareInfo != null && JPodProfile.compareVersions(firmwareInfo.version, "1.0.1812.01P") > 0) {
                return true;
            }
        } else if (14 == getDeviceType(context) || 15 == getDeviceType(context)
                || 16 == getDeviceType(context) || 17 == getDeviceType(context)
                || 18 == getDeviceType(context)) {
            return true;
        }
        return false;
    }

    /**
     * month is 1-based here, because it feeds the MM pattern. Returns null if parsing fails.
     */
    public static Date buildUtcDate(int year, int month, int date, int hours, int minutes, int seconds) {
        String sDate = String.format("%04d-%d-%dT%02d:%02d:%02dZ", year, month, date, hours, minutes, seconds);

        final String DATE_FORMAT_1 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_1);
        Date dutc = null;

        try {
            dutc = sdf.parse(sDate);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return dutc;
    }

    /**
     * Both arguments are seconds since the epoch, not milliseconds. Day, month and year are
     * compared in the default time zone.
     */
    public static boolean isSameDay(long t1, long t2) {
        final Date workoutDate = new Date(t1 * 1000);
        final Date todayDate = new Date(t2 * 1000);

        return workoutDate.getDate() == todayDate.getDate() &&
                    workoutDate.getMonth() == todayDate.getMonth() &&
                    workoutDate.getYear() == todayDate.getYear();
    }

    /**
     * Device types 15 to 18. isExtendedTypeBoxed checks the same set but returns a Boolean.
     */
    public static boolean isExtendedTypeStrict(Context context) {
        int type = getDeviceType(context);
        return  type == ILIFE_INDEX_15 ||
                type == ILIFE_INDEX_17 ||
                type == ILIFE_INDEX_16 ||
                type == ILIFE_INDEX_18;
    }

    /**
     * Maps 0, 25, 50 and 75 to steps 0 to 3. Any other value, such as 100 or 30, becomes step 4.
     */
    public static int toStepIndex(int loadTarget) {
        return loadTarget == 0 ? 0 :
                loadTarget == 25 ? 1 :
                        loadTarget == 50 ? 2 :
                                loadTarget == 75 ? 3 : 4;
    }

    public static Boolean isExtendedTypeBoxed(Context context) {
        int type = getDeviceType(context);
        return (type == ILIFE_INDEX_15 || type == ILIFE_INDEX_17 ||
                type == ILIFE_INDEX_16 || type == ILIFE_INDEX_18) ? true : false;
    }

    /**
     * The one id used by showNotification, so each post replaces the last.
     */
    private final static int ILIFE_NOTIFICATION_ID = 2607;
    private static final int NOTIFICATION_CHANNEL_VERSION = Build.VERSION_CODES.O;
    /**
     * The number of notification slots that isNotificationEnabled reads.
     * NotificationItem.getDefaultStates must return at least this many entries.
     */
    private static final int MessageDefaultCount = 11;

    // Device types
    private static final int ILIFE_INDEX_15 = 15;
    private static final int ILIFE_INDEX_16 = 16;
    private static final int ILIFE_INDEX_17 = 17;
    private static final int ILIFE_INDEX_18 = 18;
}
