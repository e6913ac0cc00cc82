/*
 * Renders the home dashboard's step bar and measures how full it is drawn. The test clears cached
 * static storage and saves a device, an 8000-step goal and preferences for the main screen. It
 * stores today's record with 2000 steps and registers binders for the services MainActivity binds
 * to, then launches the activity. The bar's drawable is drawn into a 400x40 bitmap. Pixels on the
 * middle row are counted when they match a fill colour sampled from the bar's resource.
 */
package app.heartrate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.LocService;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.TTSService;
import com.branotix.ilib.service.SensorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import app.fitness.AppSettings;
import app.fitness.StorageHelper;
import app.training.DayRecord;
import app.training.HealthStore;
import ble.BleUuids;

/** The step bar of the home dashboard, filled as far as today's steps reach the goal. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressDrawableTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** SensorService keeps the settings of this test's application for the whole process. */
    @After
    public void forgetTheSettingsCache() {
        StorageHelper.instance = null;
    }

    @Test
    public void theStepBarIsFilledToTheShareOfTheGoal() throws Exception {
        // These static fields are set to null through reflection, dropping any store kept from an
        // earlier test in this process.
        for (String[] f : new String[][] { { "app.training.HealthStore", "dataManager" }, { "app.training.DataManager", "database" } }) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        AppSettings settings = AppSettings.getInstance(app);
        settings.saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, "00:18:8C:50:00:24", "Wristband"));
        settings.setGoalSteps(8000);
        // This is the flag RemindHrDialogTest sets by ticking "don't remind me again", so the
        // battery reminder stays hidden here.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MA_KEY_REMINDER_MSG_SDK_26", true)
                .putString("setting_style", "0").commit();
        Calendar today = Calendar.getInstance();
        DayRecord day = new DayRecord();
        day.setYear(today.get(Calendar.YEAR));
        day.setMonth(today.get(Calendar.MONTH) + 1);
        day.setDay(today.get(Calendar.DAY_OF_MONTH));
        // The record's date is local midnight of today in epoch seconds, so it falls on the day
        // the dashboard shows.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        day.setDate(today.getTimeInMillis() / 1000);
        day.setStatus(1);
        day.setSteps(2000);
        new HealthStore(app).saveItem(day);
        // Each service is created and its onBind binder registered for its intent, so bindService
        // calls from MainActivity connect to it.
        for (Class<? extends Service> type : java.util.Arrays.asList(SensorService.class, TTSService.class, LocService.class)) {
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    Robolectric.buildService(type, intent).create().get().onBind(intent));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of looper time let delayed loads and posts on the dashboard finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Fragment dashboard = main.getSupportFragmentManager().findFragmentById(2131231196);
        Fragment bar = dashboard.getChildFragmentManager().findFragmentById(R.id.stepbar_fragment_id);
        Drawable drawable = ((ImageView) bar.getView().findViewById(R.id.imgSleepProgressBarView)).getDrawable();
        // The drawable is drawn at a fixed 400x40 size, so the expected fill can be worked out in
        // pixels.
        Bitmap drawn = Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 400, 40);
        drawable.draw(new Canvas(drawn));
        // The fill colour is taken from the bar's bitmap at (12,12) and compared exactly with each
        // drawn pixel.
        int fill = BitmapFactory.decodeResource(main.getResources(), R.drawable.sleep_progress_bar).getPixel(12, 12);
        // Row 20 is the middle row of the drawn bar. Here 2000 of 8000 steps times 400 pixels
        // gives 100, and the int arguments go to the double overload of assertEquals with a
        // tolerance of 2.
        int filled = 0;
        for (int x = 0; x < 400; x++) {
            if (drawn.getPixel(x, 20) == fill) filled++;
        }
        // 2,000 of 8,000 steps: a quarter of the bar
        assertEquals(100, filled, 2);
    }
}
