package googlefit;

/** The outcome of checking the Google Fit account. */
public interface AuthCallback {
    void onSuccess();

    void onFailure();
}
