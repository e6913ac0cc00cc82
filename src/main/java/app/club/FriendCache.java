/*
 * Keeps the friend list as one JSON string in the default shared preferences under a single key,
 * shaped as {"ver": n, "friend": [{"data": "..."}]} where each data string is FriendItem's own
 * serialized form. Callers use the static load, save, removeFriend and clearAll methods, each of
 * which reads or writes preferences directly. Every load builds a new instance, so two instances
 * do not see each other's changes until one is saved and the other reloaded.
 */
package app.club;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.fitness.UserProfile;
import com.branotix.fenvazo.ui.pals.FriendItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendCache
{
    /**
     * Read from and written back as "ver"; stays 1 when nothing is stored.
     */
    private int version = 1;
    private ArrayList<FriendItem> friends = new ArrayList<FriendItem>();

    public FriendCache(){
    }
    public FriendCache(List<FriendItem> list)
    {
        // Copies the element references into this cache's own list, so later adds or removes on
        // the given list do not change it.
        for(int i = 0; i < list.size(); ++i) {
            friends.add(list.get(i));
        }
    }
    /*--------------------------------------------*/
    private void loadFromPreferences(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonString =  settings.getString("MA_KEY_FITNESS_PALS_FRIEND_CACHE", "");

        // An empty string means nothing was saved, leaving an empty list with version 1.
        if(jsonString.length() > 0) {
            parseFriends(jsonString);
        }
    }
    /*--------------------------------------------*/
    private boolean parseFriends(String jsonString)
    {
        try {
            // Clears the list first so a reparse does not append to old entries.
            while (friends.size() > 0){
                friends.remove(0);
            }

            JSONObject jsonRoot = new JSONObject(jsonString);
            version = jsonRoot.getInt("ver");
            JSONArray members = jsonRoot.getJSONArray("friend");

            for(int i = 0; i < members.length(); ++i) {
                JSONObject item = members.getJSONObject(i);
                String dataString = item.getString("data");
                FriendItem friend = FriendItem.parse(dataString);
                friends.add(friend);
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }
    /*--------------------------------------------*/
    public static FriendCache load(Context context)
    {
        // Never returns null; a missing or broken value gives an empty or partly filled cache.
        FriendCache cache = new FriendCache();
        cache.loadFromPreferences(context);

        return cache;
    }
    /*------------------------------------------------------*/
    public static void removeFriend(Context context, long friendId)
    {
        FriendCache friendCache = load(context);

        if(friendCache != null) {
            // Writes back only when an entry was actually removed.
            if(friendCache.removeFriendFromList(friendId)) {
                save(context, friendCache);
            }
        }
    }
    /*------------------------------------------------------*/
    private boolean removeFriendFromList(long memberId) {
        FriendItem item = findFriendById(memberId);
        if(item != null) {
            // Removes only the first entry whose uid matches.
            friends.remove(item);
            return true;
        }

        return false;
    }
    /*------------------------------------------------------*/
    public static void clearAll(Context context)
    {
        final FriendCache cache = FriendCache.load(context);
        for(int i = 0; i < cache.size(); ++i) {
            // Each friend's anchor slot is at 100 plus its uid, so uid 7 resets slot 107; after
            // that an empty cache overwrites the stored list.
            UserProfile.Anchor.reset(context,
                    100 + (int)cache.getFriend(i).uid);
        }

        save(context, new FriendCache());
    }
    /*------------------------------------------------------*/
    private String toJsonString()
    {
        JSONObject jsonRoot = new JSONObject();
        try {
            jsonRoot.put("ver", version);

            JSONArray friendList = new JSONArray();
            for(int i = 0; i < friends.size(); ++i) {
                FriendItem item = friends.get(i);
                JSONObject member = new JSONObject();
                member.put("data", item.toDataString());
                friendList.put(member);
            }

            jsonRoot.put("friend", friendList);
        }
        catch(Exception e){
            // A serialization error yields an empty string, which the next load treats as an empty
            // cache.
            return "";
        }

        return jsonRoot.toString();
    }
    /*------------------------------------------------------*/
    public static void save(Context context, FriendCache friendCache)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so a load right after sees the new value.
        settings.edit().putString("MA_KEY_FITNESS_PALS_FRIEND_CACHE", friendCache.toString()).commit();
    }
    /*------------------------------------------------------*/
    @Override
    public String toString()
    {
        return toJsonString();
    }
    /*------------------------------------------------------*/
    public FriendItem findFriendByName(String name)
    {
        // Only entries with account type 2 are compared, case-insensitively, and the first match
        // wins.
        if(friends != null && friends.size() > 0) {
            for (int i = 0; i < friends.size(); ++i) {
                FriendItem item = friends.get(i);
                // type 2 marks a friend entry
                if (item.accountType == 2)
                {
                    if(item.name.equalsIgnoreCase(name))
                    {
                        return item;
                    }
                }
            }
        }

        return null;
    }
    /*------------------------------------------------------*/
    public FriendItem findFriendById(long id)
    {
        if(friends != null && friends.size() > 0) {
            for (int i = 0; i < friends.size(); ++i) {
                FriendItem item = friends.get(i);
                if (item.uid == id)
                {
                    return item;
                }
            }
        }

        return null;
    }
    /*------------------------------------------------------*/
    public FriendItem findFriendByStringId(String idNum)
    {
        // Long.valueOf throws NumberFormatException for null or non-numeric input.
        return findFriendById(Long.valueOf(idNum));
    }
    /*------------------------------------------------------*/
    public int size()
    {
        return friends.size();
    }
    /*------------------------------------------------------*/
    public FriendItem getFriend(int index)
    {
        // Out-of-range indexes return null instead of throwing.
        if(index >= 0 && index < friends.size()) {
            return friends.get(index);
        }

        return null;
    }
}
