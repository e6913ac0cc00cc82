package model;

import exceptions.DriveException;

/**
 * Drive access: the bearer token, the token that renews it and when it expires (ms).
 */
public class Credential {

    public interface Callback {
        void onSuccess(Credential credential);

        void onError(DriveException error);
    }

    public String accessToken;
    public String refreshToken;
    public long expiresAt;

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
