/*
 * Tests the screen that builds a shareable picture of a workout. Each test saves a workout and
 * opens the activity with its start time as workout_id. The first test picks two statistics
 * through list dialogs and triggers the fragment's save item directly. It then checks that a
 * chooser wrapping ACTION_SEND carries a provider URI to a 1024×1024 file the fragment wrote. The
 * second test hands the fragment a gallery result on a device where started activities must
 * resolve, and checks that the photo is shown. Before each test, FileProvider's static cache is
 * emptied by reflection so each test's provider paths are resolved afresh.
 */
package com.branotix.fenvazo.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import com.branotix.fenvazo.R;

import app.history.WorkoutShareFragment;

/** The share picture, opened as the workout screen's share menu opens it (extra workout_id). */
@RunWith(RobolectricTestRunner.class)
public class WorkoutShareActivityTest {
    private static final long START = WorkoutDetailsActivityTest.START;
    private Context context;

    @Before
    public void freshInstall() throws Exception {
        WorkoutDetailsActivityTest.dropStore();
        context = RuntimeEnvironment.getApplication();
        // FileProvider keeps the folders of the first app it served: an earlier test's, not this one's
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Clicks the button, idles so its dialog is shown, then clicks the list item at the zero-based
     * row (row is also passed as the id). It idles again so the choice reaches the screen.
     */
    private static void pick(WorkoutShareActivity a, int button, int row) {
        a.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pictureWithTwoChosenStatisticsGoesToActionSend() throws Exception {
        WorkoutDetailsActivityTest.saveWorkout(context, START, 0);
        Intent intent = new Intent(context, WorkoutShareActivity.class).putExtra("workout_id", START);
        WorkoutShareActivity a = Robolectric.buildActivity(WorkoutShareActivity.class, intent).setup().get();
        // Gives the screen a second of looper time to load the workout before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the title, white on the dark action bar
        TextView title = (TextView) a.getActionBar().getCustomView();
        assertEquals("Share image", title.getText().toString());
        assertEquals(android.graphics.Color.WHITE, title.getCurrentTextColor());

        // left: pace, right: steps (the statistics menu lists duration, distance, pace, steps, laps)
        pick(a, R.id.resetButton, 2);
        pick(a, R.id.saveButton, 3);
        assertEquals("Pace", ((TextView) a.findViewById(R.id.leftLabel)).getText().toString());
        assertEquals("5:44", ((TextView) a.findViewById(R.id.leftStatistics)).getText().toString());
        assertEquals("Steps", ((TextView) a.findViewById(R.id.rightLabel)).getText().toString());

        // OK in the action bar: the route map's snapshot with the two statistics is shared
        a.getSupportFragmentManager().getFragments().get(0).onOptionsItemSelected(new RoboMenuItem(R.id.action_save_item_tag));
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivity pops the first intent the activity started, which must be the
        // chooser.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.branotix.fenvazo.provider", picture.getAuthority());
        // the picture handed over is the file the screen wrote
        Field path = WorkoutShareFragment.class.getDeclaredField("photoPath");
        path.setAccessible(true);
        File file = new File((String) path.get(a.getSupportFragmentManager().getFragments().get(0)));
        // The provider URI must end in the same file name that the fragment recorded.
        assertEquals(file.getName(), picture.getLastPathSegment());
        Bitmap b = BitmapFactory.decodeFile(file.getPath());
        assertNotNull(b);
        // Decoding the file proves a readable image of exactly 1024 by 1024 pixels was written.
        assertEquals(1024, b.getWidth());
        assertEquals(1024, b.getHeight());
    }

    @Test
    public void galleryPhotoOnAPhoneWithoutCropAppIsUsedUncropped() throws Exception {
        WorkoutDetailsActivityTest.saveWorkout(context, START, 0);
        Intent intent = new Intent(context, WorkoutShareActivity.class).putExtra("workout_id", START);
        WorkoutShareActivity a = Robolectric.buildActivity(WorkoutShareActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Before any photo is chosen, this layout is present but invisible.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.nonmetricLayout).getVisibility());

        // a red photo chosen in the gallery, on a phone with no crop app
        shadowOf(a.getApplication()).checkActivities(true);
        File chosen = new File(context.getCacheDir(), "chosen.png");
        // A 64×48 image filled with red and written as PNG. PNG is lossless, so every pixel
        // decodes back to exactly Color.RED.
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(chosen)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers request code 303 with RESULT_OK and the file's URI as data, as a gallery pick
        // would return it.
        a.getSupportFragmentManager().getFragments().get(0)
                .onActivityResult(303, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));

        // the photo shows in place of the map, as a crop's result would
        assertEquals(View.VISIBLE, a.findViewById(R.id.nonmetricLayout).getVisibility());
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.resultImage)).getDrawable()).getBitmap();
        // getPixel throws outside the bitmap, so reading (512, 512) also requires the shown bitmap
        // to be at least 513 pixels on each side, far larger than the 64×48 source.
        assertEquals(Color.RED, shown.getPixel(512, 512));
    }
}
