/*
 * Points WeatherFetcher at a local WeatherServer through the weather URL preference. It gives the
 * server a condition code for three coordinates, then checks the icon number each fetch reports.
 * The helper starts a fetch and turns the asynchronous listener callbacks into a plain return
 * value by polling the main looper.
 */
package app.fitness;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherFetcherTest {

    /** Fetches through the weather_url setting; returns the icon number, or -1 on failure. */
    private static int fetch(double lat, double lon) throws Exception {
        // Integer.MIN_VALUE marks "no answer yet", which keeps it apart from -1 (failure) and from
        // every icon number.
        final int[] result = { Integer.MIN_VALUE };
        WeatherFetcher fetcher = WeatherFetcher.forLocation(lat, lon);
        fetcher.addListener(new WeatherFetcher.WeatherListener() {
            public void onSuccess(int condition) {
                result[0] = condition;
            }

            public void onFailure() {
                result[0] = -1;
            }
        });
        // The listener has to be added before refresh, or an early callback could be missed.
        fetcher.refresh();
        // The loop runs at most 500 rounds of 10 ms, about 5 seconds. Each round idles the main
        // looper so that callbacks posted there can run. With no answer at all, MIN_VALUE is
        // returned.
        for (int i = 0; i < 500 && result[0] == Integer.MIN_VALUE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void fetchesTheConditionOfAPlaceAndMapsItToItsIcon() throws Exception {
        WeatherServer server = new WeatherServer();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(WeatherFetcher.PREF_WEATHER_URL, server.start(0)).commit();
        try {
            // Code 501 at this point is expected to come back as icon 6. Likewise 803 should give
            // 14 and 602 should give 19.
            server.setCondition(25.03, 121.56, 501);
            server.setCondition(48.86, 2.35, 803);
            server.setCondition(60.17, 24.94, 602);
            assertEquals("rain", 6, fetch(25.03, 121.56));
            assertEquals("broken clouds", 14, fetch(48.86, 2.35));
            assertEquals("heavy snow has its own icon", 19, fetch(60.17, 24.94));
            // No condition was set for this point, so the server has no answer and the listener's
            // onFailure yields -1.
            assertEquals("unknown place fails", -1, fetch(0.5, 0.5));
        } finally {
            server.stop();
        }
    }
}
