/*
 * Holds one person of the friends screens and converts it between the server's JSON person object,
 * the signed-in profile, a rank entry and a Parcel. JSON text is the common format: toJsonObject
 * writes every field under the server's keys, fromJson reads them back with defaults, the copy
 * constructor round-trips through it, and the Parcel carries the same text. Missing keys keep the
 * field defaults, and an object without "uid" reads as null.
 */
package com.branotix.fenvazo.ui.pals;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import app.fitness.UserProfile;

/**
 * A person of the friends screens (the user, a friend, a team member), read from the server's
 * person object {uid, user_name, user_gender, user_icon_url, alias, intro, region, blog_url, ...}
 * and kept in caches as JSON text.
 */
public class FriendItem implements Parcelable {

    public long uid;
    public String name = "";
    /** 0 female, 1 male, -1 unknown. */
    public int gender = -1;
    public String iconUrl = "";
    /** Bit 2: a sticker of the person is stored locally. */
    public int flags;
    public int sharingPermission = -1;
    /** 2 Facebook, 3 Google, 4 quick account. */
    public int accountType;
    public String appUserId = "";
    public String alias = "";
    public String intro = "";
    public String region = "";
    public String blogUrl = "";
    public String language = "";
    public String note = "";
    /** A quick account's generated account name and password. */
    public String value1 = "";
    public String value2 = "";

    public FriendItem() {
    }

    /**
     * Copies by writing other to JSON and reading it back; a null other leaves every field at its
     * default.
     */
    public FriendItem(FriendItem other) {
        this();
        if (other != null) {
            copy(fromJson(other.toJson()), this);
        }
    }

    /**
     * A null from leaves to unchanged; every field is copied, so a new field must be added here as
     * well as in fromJson and toJsonObject.
     */
    private static void copy(FriendItem from, FriendItem to) {
        if (from == null) {
            return;
        }
        to.uid = from.uid;
        to.name = from.name;
        to.gender = from.gender;
        to.iconUrl = from.iconUrl;
        to.flags = from.flags;
        to.sharingPermission = from.sharingPermission;
        to.accountType = from.accountType;
        to.appUserId = from.appUserId;
        to.alias = from.alias;
        to.intro = from.intro;
        to.region = from.region;
        to.blogUrl = from.blogUrl;
        to.language = from.language;
        to.note = from.note;
        to.value1 = from.value1;
        to.value2 = from.value2;
    }

    /** The alias when there is one, else the name. */
    public String getDisplayName() {
        return alias != null && alias.length() > 0 ? alias : name;
    }

    public static FriendItem fromJson(JSONObject json) {
        // A person is recognized by the "uid" key alone; without it the whole object is rejected,
        // while every other key falls back to a default.
        if (json == null || !json.has("uid")) {
            return null;
        }
        FriendItem item = new FriendItem();
        item.uid = json.optLong("uid");
        item.name = json.optString("user_name", "");
        item.gender = json.optInt("user_gender", -1);
        // The icon falls back to "thumb_url" when "user_icon_url" is absent, and to "" when both
        // are; for example {uid:5, thumb_url:"t"} gives iconUrl "t".
        item.iconUrl = json.optString("user_icon_url", json.optString("thumb_url", ""));
        // Flags and account type default to 0 here, unlike gender and sharing permission, which
        // default to -1.
        item.flags = json.optInt("flags");
        item.sharingPermission = json.optInt("sharing_permission", -1);
        item.accountType = json.optInt("account_type");
        item.appUserId = json.optString("app_user_id", "");
        item.alias = json.optString("alias", "");
        item.intro = json.optString("intro", "");
        item.region = json.optString("region", "");
        item.blogUrl = json.optString("blog_url", "");
        item.language = json.optString("app_lng", "");
        item.note = json.optString("note", "");
        item.value1 = json.optString("value1", "");
        item.value2 = json.optString("value2", "");
        return item;
    }

    /** Null for text that is not a person object. */
    public static FriendItem fromJson(String text) {
        // Null or empty text, malformed JSON and JSON without "uid" all give null, so callers must
        // check the result.
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            return fromJson(new JSONObject(text));
        } catch (JSONException e) {
            return null;
        }
    }

    public static FriendItem fromString(String text) {
        return fromJson(text);
    }

    public static FriendItem parse(String text) {
        return fromJson(text);
    }

    /**
     * Only uid, name and icon are set. Long.parseLong throws NumberFormatException when the rank's
     * uid is not a decimal number.
     */
    public static FriendItem fromRankInfo(QSportClubRankInfo rank) {
        FriendItem item = new FriendItem();
        item.uid = Long.parseLong(rank.uid);
        item.name = rank.name;
        item.iconUrl = rank.iconUrl;
        return item;
    }

    /** The signed-in user as a person. */
    public static FriendItem fromUserProfile(Context context, UserProfile user) {
        FriendItem item = new FriendItem();
        // A missing or non-numeric profile uid becomes 0 instead of failing.
        try {
            item.uid = Long.parseLong(user.uid);
        } catch (NumberFormatException | NullPointerException e) {
            item.uid = 0;
        }
        // Null strings become "" so that toJsonObject still writes the key; JSONObject.put with a
        // null value removes the key.
        item.name = user.name != null ? user.name : "";
        item.gender = user.gender;
        item.iconUrl = user.picUrl != null ? user.picUrl : "";
        item.sharingPermission = user.sharingPermission;
        item.accountType = user.accountType;
        item.appUserId = user.thirdPartyId != null ? user.thirdPartyId : "";
        item.alias = user.nickname != null ? user.nickname : "";
        item.intro = user.whatsup != null ? user.whatsup : "";
        item.region = user.region != null ? user.region : "";
        item.blogUrl = user.personalUrl != null ? user.personalUrl : "";
        // Sets the sticker bit (value 2) on flags, which start at 0 for the new item; language,
        // note, value1 and value2 stay "".
        if (PalsHelper.hasSticker(context, item.uid)) {
            item.flags |= 2;
        }
        return item;
    }

    public static FriendItem fromProfile(Context context, UserProfile user) {
        return fromUserProfile(context, user);
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // Writes every field, so fromJson(toJson()) restores the same values.
            json.put("uid", uid).put("user_name", name).put("user_gender", gender).put("user_icon_url", iconUrl)
                    .put("flags", flags).put("sharing_permission", sharingPermission).put("account_type", accountType)
                    .put("app_user_id", appUserId).put("alias", alias).put("intro", intro).put("region", region)
                    .put("blog_url", blogUrl).put("app_lng", language).put("note", note)
                    .put("value1", value1).put("value2", value2);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String toJson() {
        return toJsonObject().toString();
    }

    public String toJsonString() {
        return toJson();
    }

    public String toDataString() {
        return toJson();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel carries only the JSON text, so toJsonObject and fromJson must keep the same
        // keys for a person to survive parcelling.
        out.writeString(toJson());
    }

    public static final Creator<FriendItem> CREATOR = new Creator<FriendItem>() {
        @Override
        public FriendItem createFromParcel(Parcel in) {
            return fromJson(in.readString());
        }

        @Override
        public FriendItem[] newArray(int size) {
            return new FriendItem[size];
        }
    };
}
