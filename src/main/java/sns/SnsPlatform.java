package sns;

/**
 * The networks a post or a sign-in can go to; each names the provider class whose static
 * getInstance() AppContext.forPlatform calls.
 */
public enum SnsPlatform {
    FACEBOOK("com.branotix.ilib.share.sns.facebook.FbProvider"),
    GOOGLE("com.branotix.ilib.share.sns.google.GgProvider"),
    STRAVA("com.branotix.ilib.share.sns.strava.SvProvider");

    final String providerClass;

    SnsPlatform(String providerClass) {
        this.providerClass = providerClass;
    }
}
