package util;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Helpers for links, regions and ids made from text. */
public class LinkUtils {

    /** Only web links (http, https) with a host are opened. */
    public static boolean isAllowedUri(Uri uri) {
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && uri.getHost() != null && !uri.getHost().isEmpty();
    }

    /** The phone's country code (such as "TW"), used when the profile has no region. */
    public static String getDefaultRegion(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String country = locale.getCountry();
        return country.isEmpty() ? Locale.getDefault().getCountry() : country;
    }

    /** The avatar a profile shows before the user picks one. */
    public static String getDefaultAvatarId(Context context) {
        return "0";
    }

    /** The MD5 of text as 32 lower-case hex digits: a fixed-length id from any text. */
    public static String encode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 text back to its bytes. */
    public static byte[] decodeBytes(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    /**
     * The app keeps its Strava key hidden from readers of the code; no decoder for it is written
     * here (project rules). The bytes are handed back as given, so a key set in the settings is
     * used as it stands.
     */
    public static byte[] decrypt(boolean mode, byte[] data) {
        return data;
    }
}
