package app.club;

/** A row of the sport options list: its title, icon and the id handed to the listener. */
public class SportOption {

    public static final int OPTION_PALS_LIST = 0;
    public static final int OPTION_PALS_HOST = 1;
    /** The option the list offers: the pals list. */
    public static final int DEFAULT_VALUE = OPTION_PALS_LIST;

    public final String title;
    public final int iconRes;
    public final int id;

    public SportOption(String title, int iconRes, int id) {
        this.title = title;
        this.iconRes = iconRes;
        this.id = id;
    }
}
