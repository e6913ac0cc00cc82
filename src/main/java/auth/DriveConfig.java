/*
 * Holds one Drive client registration: the redirect URI, client id and secret, and the scopes it
 * asks for. The constructor refuses a null or empty client id, so any built instance has one. The
 * token calls read the id, secret and redirect URI from it.
 */
package auth;

import exceptions.DriveException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Drive client registration: redirect URI, client id and secret, and the scopes it asks.
 */
public class DriveConfig {

    public enum DriveScope {
        DRIVE("https://www.googleapis.com/auth/drive.file"),
        APP_FOLDER("https://www.googleapis.com/auth/drive.appdata");

        private final String value;

        DriveScope(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final String redirectUri;
    private final String clientId;
    private final String clientSecret;
    private final List<DriveScope> scopes;

    /**
     * A null or empty client id throws INVALID_TOKEN. The redirect URI and secret are not checked,
     * and a null scopes list throws NullPointerException when it is copied.
     */
    public DriveConfig(String redirectUri, String clientId, String clientSecret, List<DriveScope> scopes) throws DriveException {
        if (clientId == null || clientId.isEmpty()) {
            throw new DriveException(DriveException.INVALID_TOKEN, "No Drive client id");
        }
        this.redirectUri = redirectUri;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // The list is copied, so later changes to the caller's list do not reach this config.
        this.scopes = new ArrayList<>(scopes);
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public List<DriveScope> getScopes() {
        return scopes;
    }
}
