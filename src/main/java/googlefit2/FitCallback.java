package googlefit2;

/** Told when a session sync fails. */
public interface FitCallback {
    void onFailed();
}
