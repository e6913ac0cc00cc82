package sns;

/**
 * What is posted to a network: a title, a description, the user's message and a link.
 */
public class SnsContent {

    private static String defaultIconUrl;

    protected String title;
    protected String description;
    protected String message;
    protected String url;

    public static void setDefaultIconUrl(String url) {
        defaultIconUrl = url;
    }

    /** The image a post shows when it has none of its own. */
    public static String getDefaultIconUrl() {
        return defaultIconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
