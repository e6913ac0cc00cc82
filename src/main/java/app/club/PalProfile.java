/*
 * Display model for one pal: identity, gender, activity totals, rank order, unread message count
 * and an optional avatar bitmap.
 */
package app.club;

import android.graphics.Bitmap;

public class PalProfile
{
    public String  uid;
    public String  name;
    public int     gender;
    public long    steps;
    public long    calories;
    public long    distance;
    public long    order;
    public int     unreadMsg;
    public Bitmap  avatar;

    /**
     * Defaults use gender -1 and empty strings, with no avatar.
     */
    public PalProfile() {
        uid = "";
        name = "";
        gender = -1;
        steps = 0;
        calories = 0;
        distance = 0;
        order= 0;
        unreadMsg = 0;
        avatar = null;
    }

    /**
     * Stores the numeric uid as text and sets order to 999 until a caller gives a rank.
     */
    public PalProfile(long uid, String name, int gender, long steps, long calories, long distance, int unReadMsg) {
        avatar = null;
        this.uid = String.valueOf(uid);
        this.name = name;
        this.gender = gender;
        this.steps = steps;
        this.calories = calories;
        this.distance = distance;
        this.order = 999;
        this.unreadMsg = unReadMsg;
    }

    /**
     * Copies a leaderboard entry, taking its sortOrder as order and starting with no unread
     * messages; userId 42 becomes uid "42".
     */
    public static PalProfile fromEntry(UserStats entry) {
        PalProfile profile;
        profile = new PalProfile(entry.userId, entry.userName, entry.gender,
                                 entry.steps, entry.calories, entry.distance,
                                 0);
        profile.order = entry.sortOrder;
        return profile;
    }

    @Override
    public String toString() {
        String s = "";
        s += "uid=" + uid;
        s += " name=" + name;
        s += " gender=" + gender;
        s += " steps=" + steps;
        s += " calories=" + calories;
        s += " distance=" + distance;
        s += " order=" + order;
        s += " unReadMsg=" + unreadMsg;
        s += "\n";

        return s;
    }
}
