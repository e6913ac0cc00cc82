/*
 * Drives FitnessPalsSettingsActivity for a signed-in e-mail account against a per-test PalServer.
 * Setup creates Ann on the server, marks the terms as agreed and stores a local profile with her
 * id, account type 1, e-mail and Base64-encoded password. Each test opens the screen through
 * open(), acts on its views or dialogs and idles the main looper so dialogs and started activities
 * appear. It then checks the local profile and the server, often by signing in again through
 * login(). The photo tests answer the camera, crop and gallery intents themselves, writing the
 * files those apps would produce.
 */
package com.branotix.fenvazo.ui.pals;

import static com.branotix.fenvazo.ui.pals.LoginFragmentTest.enter;
import static com.branotix.fenvazo.ui.pals.LoginFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.TextView;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.DialogThirdPartyAuthorize;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.NetworkInit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

import app.fitness.UserProfile;
import app.util.AppUtils2;
import palserver.PalServer;

/**
 * The friends settings screen (FitnessPalsSettingsActivity) of a signed-in e-mail account, against
 * the server replacement: name, sharing and password changes reach the server, a photo taken and
 * cropped becomes the picture, a third party allowed on its request is listed and refused again,
 * sign-out and account deletion end the session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FitnessPalsSettingsFragmentTest {

    private final PalServer server = new PalServer();
    private Context context;
    /**
     * Ann's server user id, taken from the token the bind leaves current.
     */
    private long uid;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0))
                .putBoolean("MA_AGREE_TERM_OF_USED", true).commit();
        NetAccessToken.setCurrent(null);
        // The reply is awaited by sendSync; the callback does nothing.
        ApiClient.bindThirdParty("ann@example.org", "secret", "Ann", GenderCode.FEMALE, r -> { }).sendSync();
        uid = NetAccessToken.getCurrent().getUserId();
        UserProfile me = new UserProfile();
        me.uid = String.valueOf(uid);
        me.name = "Ann";
        me.accountType = 1;
        me.email = "ann@example.org";
        // Stored Base64-encoded, the same form the password test compares against after the
        // change.
        me.password = AppUtils2.encodeBase64("secret");
        UserProfile.saveProfile(context, me);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds, starts and resumes a new FitnessPalsSettingsActivity and returns the fragment in its
     * club_container; each call makes a new activity.
     */
    private FitnessPalsSettingsFragment open() {
        FitnessPalsSettingsActivity activity = Robolectric.buildActivity(FitnessPalsSettingsActivity.class).setup().get();
        return (FitnessPalsSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.club_container);
    }

    /**
     * Signs in from scratch: clears the current token, logs Ann in with the given password and
     * returns the whole response, error included, so tests can check what the server now accepts.
     */
    private ApiResponse login(String password) {
        NetAccessToken.setCurrent(null);
        return ApiClient.login("ann@example.org", password, null).sendSync();
    }

    @Test
    public void nameSharingAndPasswordReachTheServer() throws Exception {
        FitnessPalsSettingsFragment settings = open();
        // The name counts as saved once the stored profile shows it.
        enter(settings, R.id.nameTextView, "Annie");
        waitFor(() -> "Annie".equals(UserProfile.load(context).name));

        int before = UserProfile.load(context).sharingPermission;
        // The button is expected to flip bit 8 of sharingPermission: from 0 the wait expects 8,
        // from 12 it expects 4.
        settings.getView().findViewById(R.id.optionEightButton).performClick();
        waitFor(() -> UserProfile.load(context).sharingPermission == (before ^ 8));

        // the new password first, then again; both hidden
        settings.getView().findViewById(R.id.secondaryActionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The new-password field must be its parent's first child, so it comes before the
        // confirmation field.
        assertEquals(R.id.new_password, ((ViewGroup) ask.findViewById(R.id.new_password).getParent()).getChildAt(0).getId());
        for (int field : new int[]{R.id.new_password, R.id.confirm_password}) {
            EditText input = ask.findViewById(field);
            assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);
            input.setText("n3wSecret");
        }
        // After confirming, the stored profile must hold the new password in Base64 form.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> AppUtils2.encodeBase64("n3wSecret").equals(UserProfile.load(context).password));

        // The old password must now fail with error code 2, and the new one must succeed and
        // return the name and sharing value changed above.
        assertEquals(2, login("secret").getError().code);
        ApiResponse reply = login("n3wSecret");
        assertNull(reply.getError());
        assertEquals("Annie", reply.getJson().getString("user_name"));
        assertEquals(before ^ 8, reply.getJson().getJSONObject("settings").getInt("sharing_permission"));
    }

    @Test
    public void signOutEndsTheSession() throws Exception {
        FitnessPalsSettingsFragment settings = open();
        // On this screen the view with id changePasswordButton is the one that signs out; the test
        // waits until the activity finishes.
        settings.getView().findViewById(R.id.changePasswordButton).performClick();
        waitFor(() -> settings.requireActivity().isFinishing());
        assertNull(NetAccessToken.getCurrent());
        assertFalse(UserProfile.load(context).isLoggedIn());
        // The default passed is true, so this only passes if sign-out stored false for the flag.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("MA_AGREE_TERM_OF_USED", true));
        // Sign-out leaves the account on the server: the old password still logs in.
        assertNull(login("secret").getError());
    }

    @Test
    public void deleteAccountAfterConfirming() throws Exception {
        FitnessPalsSettingsFragment settings = open();
        settings.getView().findViewById(R.id.deleteAccountButton).performClick();
        // Lets the confirmation dialog appear before its positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> settings.requireActivity().isFinishing());
        assertNull(NetAccessToken.getCurrent());
        // The server no longer knows the e-mail, and a login with it fails with error code 3.
        assertNull(server.uidOf("ann@example.org"));
        assertEquals(3, login("secret").getError().code);
    }

    /** Writes a small photo where the camera or the crop app is asked to put it (the shared temp folder). */
    private void writePhoto(Intent request) throws Exception {
        // The target comes from the intent's "output" extra; its first path segment must be temp,
        // and the file is written into the app's private temp directory under the Uri's last
        // segment.
        Uri target = request.getParcelableExtra("output");
        assertEquals("temp", target.getPathSegments().get(0));
        // A 64x64 solid red bitmap, saved as JPEG at quality 90, gives the app a real image to
        // read.
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(new File(context.getDir("temp", 0), target.getLastPathSegment()))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void aPhotoTakenAndCroppedBecomesThePicture() throws Exception {
        // FileProvider keeps the folders of the first app it served: an earlier test's, not this one's
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The camera permission is granted beforehand, since the capture intent is read right
        // after the choice.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        FitnessPalsSettingsFragment settings = open();
        settings.getView().findViewById(R.id.stickerImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Entry 0 of the picture dialog leads to the camera; the next test uses entry 1 for the
        // gallery.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity screen = shadowOf(settings.requireActivity());
        // Takes the intent the fragment started for a result, so receiveResult below answers that
        // same request.
        ShadowActivity.IntentForResult camera = screen.getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
        writePhoto(camera.intent);
        // The result carries no data Intent; the photo exists only as the file written above.
        screen.receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A successful capture starts the crop app, which is answered the same way.
        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        writePhoto(crop.intent);
        screen.receiveResult(crop.intent, Activity.RESULT_OK, null);

        // The upload is done once the stored picture URL is non-empty; the server must report the
        // same URL at login and serve bytes from it.
        waitFor(() -> !UserProfile.load(context).picUrl.isEmpty());
        String url = UserProfile.load(context).picUrl;
        assertEquals(url, login("secret").getJson().getString("user_icon_url"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    @Test
    public void aGalleryPhotoWithoutAFilePathGoesToTheCropStep() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // a photo app that names its pictures but keeps no file path for them
        ShadowContentResolver.registerProviderInternal("com.example.photos", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                MatrixCursor photos = new MatrixCursor(new String[]{"_display_name"});
                photos.addRow(new Object[]{"beach.jpg"});
                return photos;
            }
            @Override public String getType(Uri uri) { return "image/jpeg"; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String where, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        // The image-reading permission is granted beforehand, since the PICK intent is read right
        // after the choice.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        FitnessPalsSettingsFragment settings = open();
        settings.getView().findViewById(R.id.stickerImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity screen = shadowOf(settings.requireActivity());
        ShadowActivity.IntentForResult gallery = screen.getNextStartedActivityForResult();
        assertEquals("android.intent.action.PICK", gallery.intent.getAction());
        Uri photo = Uri.parse("content://com.example.photos/pictures/1");
        // The picked photo comes back as the data Uri of the result.
        screen.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(photo));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop request must carry that content Uri itself, because no file path can be read
        // for it.
        assertEquals(photo, crop.intent.getData());
    }

    @Test
    public void aThirdPartyAllowedOnItsRequestIsListedAndRefusedAgain() throws Exception {
        // Registers third party 77, named Coach app, for Ann on the server.
        server.addThirdParty(uid, 77, "Coach app");
        // the app's request, as the push opens it
        UserProfile.PushMessage2 request = new UserProfile.PushMessage2(System.currentTimeMillis() / 1000, "0",
                String.valueOf(uid), "Coach app", "", 0, "", "BUTTON_ACTION_OPEN_AUTH_DLG");
        request.thirdId = "77";
        request.thirdName = "Coach app";
        // The dialog activity receives the message's full JSON as its "message" extra.
        DialogThirdPartyAuthorize ask = Robolectric.buildActivity(DialogThirdPartyAuthorize.class,
                new Intent().putExtra("message", request.toFullJsonString())).setup().get();
        // Pressing button1 allows the request, so the server status for the app must become 1.
        ask.findViewById(R.id.button1).performClick();
        waitFor(() -> authorized() == 1);

        FitnessPalsSettingsFragment settings = open();
        settings.getView().findViewById(R.id.thirdPartyButton).performClick();
        // The intent the button started is replayed into a new ThirdPartySettingsActivity, because
        // the started activity does not open by itself in the test.
        Intent next = shadowOf(settings.requireActivity()).getNextStartedActivity();
        ThirdPartySettingsActivity apps = Robolectric.buildActivity(ThirdPartySettingsActivity.class, next).setup().get();
        AuthorizationListFragment list = TeamEditFragmentTest.find(apps.getSupportFragmentManager().getFragments(),
                AuthorizationListFragment.class);
        // Waits until the list has loaded its one entry, which must be Coach app with its box
        // checked.
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1);
        View row = list.getListAdapter().getView(0, null, list.getListView());
        assertEquals("Coach app", ((TextView) row.findViewById(R.id.friendNameLabel)).getText().toString());
        CheckBox allowed = row.findViewById(R.id.authorizeChkBox);
        assertTrue(allowed.isChecked());
        // Unchecking the box refuses the app, which the server must report as status 0.
        allowed.performClick();
        waitFor(() -> authorized() == 0);
    }

    /** The status the server keeps for the third party 77: 1 allowed. */
    private int authorized() {
        // Reads authorize.data[0].status from the server's reply; with one third party registered,
        // entry 0 is 77.
        return ApiClient.requestAuthorizeList(null).sendSync().getJson().optJSONObject("authorize")
                .optJSONArray("data").optJSONObject(0).optInt("status");
    }
}
