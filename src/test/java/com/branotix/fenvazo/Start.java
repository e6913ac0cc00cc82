package com.branotix.fenvazo;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.fitness.AppSettings;
import app.fitness.StorageHelper;
import band.StandInBand;
import speech.StandInSpeech;
import ble.BleEnvironment;
import ble.BleUuids;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The start: runs the app under Robolectric as Android would. Robolectric has already created the
 * manifest's Application (iLifeApp); this resolves the launcher activity from the manifest, starts
 * it, follows every activity it starts in turn (on a fresh install, the pairing wizard), and saves
 * a PNG of each screen under target/screens/, printing what it opened.
 * <p>
 * -Dstart.pair=1 starts a fresh install with the stand-in band in range and taps through the pairing
 * wizard to the dashboard. -Dstart.entry=N taps row N of the main screen's drawer, as a finger would (the drawer's list
 * item click, then the drawer closing), and shows the screen it opens.
 * <p>
 * The phone has a speech engine (stubs/speech); what it said is printed at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = StandInSpeech.class)
public class Start {
    private int shots;
    /** The stand-in band in range on a fresh install (-Dstart.pair), else null. */
    private StandInBand band;
    private Activity launcher;

    @Test
    public void start() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        System.out.println("start: application " + app.getClass().getName());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        String launcher = found.get(0).activityInfo.name;
        launch.setClassName(app, launcher);

        String entry = System.getProperty("start.entry", "");
        if (!entry.isEmpty()) pairedPhone(app);
        else if (!System.getProperty("start.pair", "").isEmpty()) bandInRange(app);
        bindableServices(app);
        Activity main = open(launch);
        if (!entry.isEmpty() && main instanceof FragmentActivity) {
            tapDrawerEntry((FragmentActivity) main, Integer.parseInt(entry));
        }
        System.out.println("start: the phone said " + StandInSpeech.spoken());
    }

    /**
     * A later start, as a drawer entry needs it: the phone's Bluetooth LE on, and the stand-in band
     * paired as the pairing wizard leaves it, so the launcher goes straight to the main screen.
     */
    static void pairedPhone(Application app) {
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleEnvironment.initialize(app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION);
        StandInBand band = new StandInBand("Wristband HR", "00:18:8C:50:00:01", 80);
        band.install();
        StorageHelper.getInstance(app).setTargetDevice(
            new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, band.address, band.name));
        System.out.println("start: a later start: " + band.name + " paired at " + band.address);
    }

    /**
     * A fresh install on a phone with Bluetooth LE and location on, the server replacement in reach
     * and the stand-in band in range, not yet paired: the wizard is tapped through (pairInWizard).
     */
    private void bandInRange(Application app) throws Exception {
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleEnvironment.initialize(app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Shadows.shadowOf(app.getSystemService(android.location.LocationManager.class)).setLocationEnabled(true);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(com.branotix.ilib.net.v2.NetworkInit.PREF_SERVER_URL, new palserver.PalServer().start(0)).commit();
        band = new StandInBand("Wristband HR", "00:18:8C:50:00:07", 90);
        band.install();
        System.out.println("start: a fresh install, " + band.name + " in range at " + band.address);
    }

    /**
     * Taps through the pairing wizard as a finger would, only on buttons shown: Next, else the
     * step's own button (Yes, Finish); on the scan, the band found; on the profile, its rows while
     * Next isn't offered. Saves each step it reaches.
     */
    private void pairInWizard(Activity wizard) throws Exception {
        String last = "";
        boolean connecting = false;
        int waited = 0;
        for (int i = 0; i < 60 && !wizard.isFinishing(); i++) {
            Fragment f = ((FragmentActivity) wizard).getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(com.branotix.fenvazo.R.id.wizard_container);
            String step = f.getClass().getSimpleName();
            if (!step.equals(last)) {
                System.out.println("start: wizard step " + step);
                shot(wizard);
                last = step;
            }
            ListView found = wizard.findViewById(com.branotix.fenvazo.R.id.id_device_list);
            View tap = null;
            for (int id : new int[] {com.branotix.fenvazo.R.id.wizard_next, com.branotix.fenvazo.R.id.setupwizard_secondary_button1,
                    com.branotix.fenvazo.R.id.setupwizard_primary_button0}) {
                View b = wizard.findViewById(id);
                if (tap == null && b.isShown() && b.isEnabled()) tap = b;
            }
            if (step.equals("WizardStep_UserInfo") && tap == null) {
                fillProfile(wizard);
            } else if (step.equals("WizardStep_Scan") && connecting) {
                // connected after a few seconds, the band's live values confirm it
                if (++waited > 3) band.notifyLive(0, 0, 1200, 50, 0, 255);
            } else if (step.equals("WizardStep_Scan") && found.getAdapter() != null && found.getAdapter().getCount() > 0) {
                System.out.println("start: tap the band found");
                found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
                connecting = true;
            } else if (step.equals("WizardStep_Scan")) {
                band.advertise();
            } else if (tap != null) {
                System.out.println("start: tap " + ((android.widget.TextView) tap).getText());
                tap.performClick();
            }
            for (int t = 0; t < 10; t++) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(5);
            }
        }
    }

    /**
     * Fills the wizard's profile as a new user does, each row through its own dialog: a name, a
     * birthday, a gender, then the height and weight the pickers offer.
     */
    private void fillProfile(Activity wizard) throws Exception {
        android.preference.PreferenceFragment form =
            (android.preference.PreferenceFragment) wizard.getFragmentManager().findFragmentByTag("UserSettings");
        ListView list = form.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String key = ((android.preference.Preference) list.getAdapter().getItem(i)).getKey();
            System.out.println("start: tap " + key);
            list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (key.equals("setting_profile_name")) {
                ((android.preference.EditTextPreference) form.findPreference(key)).getEditText().setText("Ann");
            } else if (key.equals("setting_profile_age")) {
                ((android.app.DatePickerDialog) dialog).updateDate(1990, 4, 15);
            }
            if (key.equals("setting_profile_gender")) {
                Shadows.shadowOf(dialog).clickOnItem(1);
            } else {
                dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /**
     * Lets the app bind its own services as Android would: each service of the manifest is created
     * and its binder handed to whoever binds it (Robolectric binds nothing by itself).
     */
    @SuppressWarnings("unchecked")
    static void bindableServices(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null) return;
        for (ServiceInfo service : info.services) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.name);
                Intent intent = new Intent(app, type);
                IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
                if (binder != null) {
                    Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, type), binder);
                }
            } catch (Exception | LinkageError e) {
                System.out.println("start: service " + service.name + " not bindable: " + e);
            }
        }
    }

    /** Starts the activity the intent names, shows it, then opens whatever it started. */
    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("start: " + intent.getComponent().getClassName()
                + " is not in the build (pom.xml's exclusion list; README, Files left out)", e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        if (launcher == null) launcher = activity;
        settle(activity);
        shot(activity);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        while (next != null) {
            if (next.getComponent() != null && !activity.isFinishing()) {
                Activity opened = open(next);
                if (band != null && opened.getClass().getSimpleName().equals("SetupWizardActivity")) {
                    // the launcher started it (activities started share one queue)
                    pairInWizard(opened);
                    Shadows.shadowOf(launcher).receiveResult(next, Shadows.shadowOf(opened).getResultCode(), null);
                    settle(launcher);
                    shot(launcher);
                }
            } else if (next.getComponent() == null) {
                System.out.println("start: " + type.getSimpleName() + " sent " + next);
            }
            next = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** Taps drawer row N: the row's click, as the list gives it, then the drawer closing. */
    private void tapDrawerEntry(FragmentActivity activity, int row) throws Exception {
        View rowView = tapDrawerRow(activity, row);
        TextView label = rowView instanceof TextView ? (TextView) rowView : find(rowView, TextView.class);
        System.out.println("start: tapped drawer row " + row + (label != null ? " \"" + label.getText() + "\"" : ""));
        shot(activity);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("start: the drawer entry sent " + next);
            if (next.getComponent() != null) open(next);
        }
        if (activity.isFinishing()) System.out.println("start: " + activity.getClass().getSimpleName() + " finished");
    }

    /**
     * Opens the drawer (its entry list beside the screen's container), taps row N as the list gives
     * it, and lets the drawer close; returns the row's view.
     */
    static View tapDrawerRow(FragmentActivity activity, int row) {
        DrawerLayout drawer = find(activity.getWindow().getDecorView(), DrawerLayout.class);
        ListView list = find(drawer.getChildAt(1), ListView.class);
        drawer.openDrawer(drawer.getChildAt(1), false);
        settle(activity);
        View rowView = list.getAdapter().getView(row, null, list);
        list.performItemClick(rowView, row, list.getAdapter().getItemId(row));
        settle(activity);
        return rowView;
    }

    /**
     * Lets two seconds pass as the display would: a frame drawn every 16 ms (the drawer slides
     * and its listeners fire from the frames' scroll steps).
     */
    static void settle(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
            Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 125; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** Saves the activity's window as target/screens/NN-Activity[-Fragment].png and prints it. */
    private void shot(Activity activity) throws Exception {
        String what = activity.getClass().getSimpleName();
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) what += "-" + f.getClass().getSimpleName();
            }
        }
        View v = activity.getWindow().getDecorView();
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", ++shots, what));
        if (v.getWidth() > 0 && v.getHeight() > 0) {
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            try (FileOutputStream o = new FileOutputStream(png)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        }
        System.out.println("start: opened " + what + (activity.isFinishing() ? " (finished)" : "") + " -> " + png);
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
