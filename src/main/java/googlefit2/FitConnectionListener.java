package googlefit2;

/**
 * Google Fit's connection: onSignInResult(11) when sign-in did not complete; onConnectionResult(5)
 * when connected with the permissions, 8 when the permissions were refused.
 */
public interface FitConnectionListener {
    void onSignInResult(int status);

    void onConnectionResult(int status);
}
