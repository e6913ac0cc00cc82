package sns;

import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * A person of a network: the signed-in user or a friend. gender is 1 male, 0 female, -1 unknown;
 * source tells which list or request gave it.
 */
public class SnsPerson {

    /** Size in pixels asked for profile photos; 0 or 1 means the default. */
    public static int photoWidth;
    public static int photoHeight;

    public String id;
    public String name;
    public int gender;
    public int source;
    public Bitmap photo;
    public String email;
    public String locale;
    public String country;

    public SnsPerson(String id, int source) {
        this(id, null, -1, source);
    }

    public SnsPerson(String id, String name, int gender, int source) {
        this.id = id;
        this.name = name;
        this.gender = gender;
        this.source = source;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(id);
    }

    @Override
    public String toString() {
        return "{id=" + id + ", name=" + name + ", gender=" + gender + ", source=" + source
                + ", email=" + email + ", photo=" + (photo != null) + "}";
    }
}
