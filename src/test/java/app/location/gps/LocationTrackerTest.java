/*
 * Feeds GPS fixes straight into LocationTracker.onLocationChanged through a time-based filter,
 * then advances the main looper's clock to check the no-fix timeout and that removeUpdates ends
 * it. The callbacks run on the main looper passed to setCallback. The counters are arrays so the
 * anonymous classes can change them.
 */
package app.location.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    /**
     * A GPS-provider fix at longitude 8.0 with the given latitude and time in milliseconds.
     */
    private static Location fix(double lat, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(8.0);
        l.setTime(time);
        return l;
    }

    @Test
    public void filtersFixesKeepsTheLastGpsFixAndTimesOutWithoutFixes() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled in the shadow manager before requestUpdates, which is asserted
        // to return true.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final List<Location> taken = new ArrayList<>();
        final int[] timeouts = {0};
        LocationTracker tracker = new LocationTracker(context);
        // Only fixes at least 1 s after the one taken before pass.
        tracker.setFilter(new LocationFilter() {
            @Override
            public boolean filter(Location from, Location to) {
                // from is the new fix and to the last fix taken; the first fix passes because to
                // is null. For example, 10500-10000=500 is dropped, and 11000-10000=1000 passes.
                return to == null || from.getTime() - to.getTime() >= 1000;
            }
        });
        tracker.setCallback(new LocationTracker.LocationCallback() {
            public void onGpsStatusChanged(int event, GnssStatusHolder holder) {
            }

            public void onTimeout() {
                timeouts[0]++;
            }

            public void onLocationChanged(Location location) {
                taken.add(location);
            }
        }, Looper.getMainLooper());
        // The last argument, 5000 ms, is the timeout the checks below rely on.
        assertTrue(tracker.requestUpdates(LocationManager.GPS_PROVIDER, 1000, 0, 5000));

        tracker.onLocationChanged(fix(47.0, 10_000));
        tracker.onLocationChanged(fix(47.1, 10_500)); // too soon: dropped
        tracker.onLocationChanged(fix(47.2, 11_000));
        assertEquals(2, taken.size());
        assertEquals(47.2, taken.get(1).getLatitude(), 0);

        // Each fix restarts the provider's timeout; 5 s without one fires it once.
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        // 4 s after the last fix is still under the 5 s timeout.
        assertEquals(0, timeouts[0]);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // 5.5 s without a fix: the timeout has fired exactly once.
        assertEquals(1, timeouts[0]);

        tracker.removeUpdates(LocationManager.GPS_PROVIDER);
        ShadowLooper.idleMainLooper(10000, TimeUnit.MILLISECONDS);
        // After removeUpdates, 10 s more fire no timeout.
        assertEquals(1, timeouts[0]);
    }
}
