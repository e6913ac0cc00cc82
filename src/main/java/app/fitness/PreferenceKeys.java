package app.fitness;

/**
 * Names of the values the app keeps in the default SharedPreferences.
 */
public class PreferenceKeys {
    /** Set once the user has logged in for the first time. */
    public static final String KEY_FIRST_LOGIN = "KEY_FIRST_LOGIN";
    /** Set when the server refused the saved access token; the user has to log in again. */
    public static final String TOKEN_EXPIRED = "TOKEN_EXPIRED";
}
