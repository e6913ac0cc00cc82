package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.branotix.ilib.gcm.PushMessage;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.GenderTypes;
import com.branotix.ilib.service.EventLoggerService;
import com.branotix.ilib.service.RecordSyncer;
import com.branotix.fenvazo.iLifeApp;
import com.branotix.fenvazo.ui.MessageDialogActivity;
import com.branotix.fenvazo.ui.PushMessageReceiver2;

import app.club.ClubDataManager;
import app.club.FriendCache;
import app.club.Leaderboard;
import app.club.PalProfile;
import app.club.UserIconCache;
import app.fitness.AccountSync;
import app.fitness.AppSettings;
import app.fitness.UserProfile;
import app.fitness.UserSettings;
import logging.Logger;
import util.NetworkUtils;
import common.TimeTracker;
import app.training.EventRecord;
import app.training.HealthStore;
import app.training.Message;
import app.util.AppUtils2;
import app.util.PalsStatusReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PalsHelper {
    private static String TAG = "s";
    // Resource IDs indexed by code, -1 where unused.
    public static final int[] ICON_RES_IDS = new int[]{
            2131558691,
            2131558692,
            2131558820,
            2131558819,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            2131559822
    };

    /**
     * Get the default sticker for the user.
     *
     * @param context Context
     * @param gender  int
     * @return Bitmap
     */
    public static Bitmap defaultSticker(Context context, int gender) {
        // Gender 0 selects one drawable, and every other value, including -1, selects the other.
        // Corners are rounded using the bitmap's own width.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                (gender == 0 ? 2131165980 : 2131165981)
        );
        return AppUtils2.roundCorners(bitmap, bitmap.getWidth());
    }

    /**
     * Load the default sticker for the user with scaled.
     *
     * @param context Context
     * @param gender  int
     * @param width   width
     * @param height  height
     * @return Bitmap
     */
    public static Bitmap defaultStickerScaled(Context context, int gender, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                (gender == 0 ? 2131165980 : 2131165981)
        );
        bitmap = AppUtils2.scaleBitmap(bitmap, width, height);
        return AppUtils2.roundCorners(bitmap, width);
    }

    /**
     * Load the default team logo.
     *
     * @param context Context
     * @return Bitmap
     */
    public static Bitmap defaultTeamLogo(Context context) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), 2131165982);
        return AppUtils2.roundCorners(bitmap, bitmap.getWidth());
    }

    /**
     * Load a saved sticker bitmap by friend ID.
     *
     * @param context Context
     * @param fid     long
     * @param gender  int
     * @return Bitmap
     */
    public static Bitmap stickerBitmap(Context context, long fid, int gender) {
        return loadSticker(context, String.valueOf(fid), gender);
    }

    /**
     * Load the sticker bitmap with the scaled.
     *
     * @param context Context
     * @param fid     long
     * @param gender  int
     * @return Bitmap
     */
    public static Bitmap loadStickerScaled(Context context, long fid, int gender, int width, int height) {
        // read the persisted sticker if it exists
        String filePath = getSubDir(context, "photo_sticker", String.valueOf(fid)).getPath() + "/sticker.jpg";
        // Building this path also creates the per-id directory. The saved file is decoded sampled
        // to the requested size and scaled down only when it is still wider.
        if (new File(filePath).exists()) {
            Bitmap bitmap = AppUtils2.decodeSampledBitmap(filePath, width, height);
            // scale it.
            if (bitmap.getWidth() > width) {
                bitmap = AppUtils2.scaleBitmap(bitmap, width, height);
            }
            return AppUtils2.roundCorners(bitmap, width);
        }
        // The reserved ids -1 and -2 share one fixed drawable when they have no saved sticker. If
        // that decode throws, the gender default is used.
        if (fid == -1 || fid == -2) { // reserved sender ids
            try {
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), 2131165617);
                return AppUtils2.roundCorners(bm, bm.getWidth());
            } catch (Exception ex) {
            }
        }
        // if there's no sticker saved, then return the default one.
        return defaultStickerScaled(context, gender, width, height);
    }

    /**
     * Load the sticker bitmap.
     *
     * @param context Context
     * @param fid     fid
     * @return Bitmap
     */
    public static Bitmap loadSticker(Context context, String fid, int gender) {
        // read the persisted sticker if it exists
        String filePath = getSubDir(context, "photo_sticker", fid).getPath() + "/sticker.jpg";
        Bitmap bitmap = null;
        if (new File(filePath).exists()) {
            bitmap = BitmapFactory.decodeFile(filePath);
        }
        // A missing file and an undecodable file are treated alike. A non-numeric fid makes
        // Long.valueOf throw, which is caught and leads to the gender default.
        if (bitmap == null) {
            try {
                if (Long.valueOf(fid) == -1L || Long.valueOf(fid) == -2L) { // reserved sender ids
                    Bitmap bm = BitmapFactory.decodeResource(context.getResources(), 2131165617);
                    return AppUtils2.roundCorners(bm, bm.getWidth());
                }
            } catch (Exception ex) {
            }
            return defaultSticker(context, gender);
        }
        return AppUtils2.roundCorners(bitmap, bitmap.getWidth());
    }

    /**
     * Load the sticker bitmap with the scaled.
     *
     * @param context Context
     * @param fid     fid
     * @param gender  int
     * @return Bitmap
     */
    public static Bitmap loadStickerScaledById(Context context, String fid, int gender, int width, int height) {
        // fid must parse as a long; otherwise NumberFormatException reaches the caller.
        return loadStickerScaled(context, Long.valueOf(fid), gender, width, height);
    }

    /**
     * Determine if a team logo exists for a team.
     *
     * @param context Application context.
     * @param tid     Team ID
     * @return true if a team logo exists.
     */
    public static boolean hasTeamLogo(Context context, String tid) {
        // read the persisted logo if it exists
        String filePath = getSubDir(context, "team_logo", tid).getPath() + "/logo.jpg";
        // getSubDir creates the team directory even for this check, so checking a team without a
        // logo leaves an empty folder behind.
        if (new File(filePath).exists()) {
            return true;
        }
        return false;
    }

    /**
     * Check if a pals member has a saved sticker.
     *
     * @param context Context
     * @param fid     member ID
     * @return true if a sticker exists.
     */
    public static boolean hasSticker(Context context, long fid) {
        return hasStickerById(context, String.valueOf(fid));
    }

    /**
     * Check if a pals member has a saved sticker.
     *
     * @param context Context
     * @param fid     member ID
     * @return true if a sticker exists.
     */
    public static boolean hasStickerById(Context context, String fid) {
        // read the persisted sticker if it exists
        String filePath = getSubDir(context, "photo_sticker", fid).getPath() + "/sticker.jpg";
        // As with team logos, the check itself creates the member's sticker folder.
        if (new File(filePath).exists()) {
            return true;
        }
        return false;
    }

    /**
     * Broadcast an upload status.
     *
     * @param context    Context
     * @param actionCode status code.
     */
    public static void broadcastStatus(Context context, int actionCode) {
        Intent intent = new Intent();
        intent.setAction(PalsStatusReceiver.ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage keeps the broadcast inside this app. Here 0 follows a steps upload and 1 an
        // activity upload.
        intent.setPackage(context.getPackageName());
        Bundle b = new Bundle();
        b.putInt("status", actionCode);
        intent.putExtras(b);
        context.sendBroadcast(intent);
    }

    /**
     * Remove all pending message records from the sender of a message.
     *
     * @param context Context
     * @param msg PushMessage2
     */
    public static final void clearPendingMessages(Context context,
                                                  UserProfile.PushMessage2 msg) {
        EventRecord dbRecord;
        HealthStore hs = new HealthStore(context);
        // Each pass rescans the whole store. The loop ends only once findPendingMessage finds no
        // 302 record left from this sender.
        do {
            dbRecord = findPendingMessage(context, msg);
            if (dbRecord != null) {
                hs.hasRecord(dbRecord.getDbKey());
            }
        }
        while (dbRecord != null);
    }
    /**
     * Delete files recursively.
     *
     * @param fileOrDirectory File
     */
    private static void deleteRecursively(File fileOrDirectory) {
        // Children are deleted first because File.delete fails on a directory that still has
        // entries. Failed deletions are ignored.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);

        fileOrDirectory.delete();
    }

    /**
     * Delete a logo image of a team.
     *
     * @param context Context
     * @param tid Team ID
     * @return true if there's a logo and it has been deleted.
     */
    public static boolean deleteTeamLogo(Context context, long tid) {
        return deleteTeamLogoById(context, String.format("%d", tid));
    }

    /**
     * Delete a logo image of a team by ID.
     *
     * @param context Context
     * @param tid Team ID
     * @return true if there's a logo and it has been deleted.
     */
    public static boolean deleteTeamLogoById(Context context, String tid) {
        String filePath = getSubDir(context, "team_logo", tid).getPath() + "/logo.jpg";
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
            return true;
        }
        return false;
    }

    /**
     * Delete a saved sticker for a pal member.
     *
     * @param context Context
     * @param fid     long
     * @return true if a sticker exists and it has been deleted.
     */
    public static boolean deleteSticker(Context context, long fid) {
        if (hasSticker(context, fid) == false) return false;
        // read the persisted sticker if it exists
        String filePath = getSubDir(context, "photo_sticker", String.valueOf(fid)).getPath() + "/sticker.jpg";
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
            return true;
        }
        return false;
    }

    /**
     * Clear the cached achievement.
     *
     * @param context Context
     */
    private static void clearAchievementCache(Context context) {
        saveAchievementCache(context, null);
    }

    /**
     * Save the icon of a login source as a sticker.
     *
     * @param context Context
     * @param src     LoginSource
     */
    public static void saveSticker(Context context, UserProfile.LoginSource src) {
        // The icon is written at full size first, then reread capped at 256 x 256 with rotation
        // applied, and written over the same file. If the reread fails, the full-size copy stays.
        // Nothing is written when the source has no icon.
        File dir = getStickerDir(context, UserProfile.LoginSource.getSourceName(src.sourceId), src.label);
        if (src.icon != null) {
            String filePath = dir.getPath() + "/" + "sticker.jpg";
            // save the sticker to file first.
            AppUtils2.saveBitmapAsJpeg(filePath, src.icon);
            // reload the icon at a limited size.
            Bitmap bitmap = AppUtils2.decodeRotatedBitmap(filePath, 256, 256);
            if (bitmap != null) {
                // save the sticker again
                AppUtils2.saveBitmapAsJpeg(filePath, bitmap);
            }
        }
    }

    /**
     * Save the achievement cache.
     *
     * @param context Context
     * @param summary PalInfo, or null to clear the cache.
     */
    public static void saveAchievementCache(Context context, PalInfo summary) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // A null summary stores an empty string rather than removing the key. commit writes
        // synchronously on the calling thread.
        editor.putString("KEY_ACHIEVEMENT_CACHE", (summary != null) ? summary.toJson() : "");
        editor.commit();
    }

    /**
     * Write a stream to a file.
     *
     * @param stream   Input stream.
     * @param filePath Target file path.
     * @return true if success.
     */
    public static boolean writeStreamToFile(InputStream stream, String filePath) {
        // Copies the stream in 1024-byte chunks until it ends. A read or write failure returns
        // false and leaves whatever was already written in the file. Only a failure to open or
        // close the file prints a stack trace.
        try {
            File file = new File(filePath);
            OutputStream out = new FileOutputStream(file);
            boolean result = false;
            try {
                int read = 0;
                byte[] bytes = new byte[1024];
                // stream to file.
                while ((read = stream.read(bytes)) != -1) {
                    out.write(bytes, 0, read);
                }
                out.flush();
                result = true;
            } catch (Exception e1) {
            }
            out.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Save the bitmap as sticker.
     *
     * @param context       Context
     * @param stickerBitmap sticker bitmap.
     * @param key           member friend key.
     * @return the saved file path.
     */
    public static String saveStickerBitmap(Context context,
                                           Bitmap stickerBitmap,
                                           String key,
                                           boolean keepExisting) {
        // null is returned both when keepExisting finds a file and when the JPEG save fails, so a
        // null result does not tell the two apart. With keepExisting false an existing sticker is
        // overwritten.
        String filePath = getSubDir(context, "photo_sticker", key).getPath() + "/sticker.jpg";
        if (keepExisting) {
            if (new File(filePath).exists()) {
                return null;
            }
        }
        if (AppUtils2.saveBitmapAsJpeg(filePath, stickerBitmap)) return filePath;
        return null;
    }

    /**
     * Reset all local pals data.
     *
     * @param context Context
     */
    public static void resetPalsData(Context context) {
        // Every saved sticker and team logo under the pals directory is deleted before anything
        // else.
        deleteRecursively(getPalsDir(context));
        // The profile is loaded before resetProfile below, while its uid is still available for
        // clearing the store. A uid that is not a number skips only the store cleanup; the rest of
        // the reset still runs.
        UserProfile profile = UserProfile.load(context);
        if (profile.isLoggedIn()) {
            HealthStore hs = new HealthStore(context);
            try {
                long uid = Long.valueOf(profile.uid);
                hs.deleteMessagesBySender(uid);
                hs.deleteMessagesByReceiver(uid);
            } catch (Exception ex) {
            }
        }
        // reset the user profile
        UserProfile.resetProfile(context, true);
        // clear all friends list
        FriendCache.clearAll(context);
        // delete time anchors
        UserProfile.Anchor.resetAll(context);
        // delete Leaderboard cache.
        Leaderboard.clearSaved(context);
        // clear stored old messages.
        clearOldMessages(context);

        ClubDataManager.clearAll(context);
        // clear all the icon cache
        UserIconCache.clear(context);
        // clear achievement cache.
        clearAchievementCache(context);
        // reset upload time anchor
        UserProfile.resetUploadTime(context);
        // sync all records from the beginning up to now.
        RecordSyncer.commitAll(new HealthStore(context), 0, System.currentTimeMillis() / 1000);

        UserProfile.cancelTasks();
        // also reset the app settings
        UserSettings.clear(context);
        // log the reset event
        EventRecord save = new EventRecord();
        // Event type 99 is logged only after everything else has been cleared.
        save.setType(99L);
        EventLoggerService.logEvent(context, save);
    }

    /**
     * Save the bitmap as team logo.
     *
     * @param context       Context
     * @param teamLogoBitmap logo bitmap.
     * @param teamId        id.
     * @return the saved file path.
     */
    public static String saveTeamLogo(Context context,
                                      Bitmap teamLogoBitmap,
                                      long teamId,
                                      boolean keepExisting) {
        return saveTeamLogoById(context, teamLogoBitmap, String.valueOf(teamId), keepExisting);
    }

    /**
     * Clear all old message records from local database.
     *
     * @param context Context
     */
    public static void clearOldMessages(Context context) {
        HealthStore hs = new HealthStore(context);
        EventRecord record;
        ArrayList<EventRecord> int_records = hs.listAll();
        if (int_records != null) {
            for (int i = 0; i < int_records.size(); i++) {
                record = int_records.get(i);
                // remove message records of type 302 or 106
                if (record.getType() == 302L || record.getType() == 106L) {
                    hs.hasRecord(record.getDbKey());
                }
            }
        }
    }

    /**
     * Save the bitmap as team logo.
     *
     * @param context       Context
     * @param teamLogoBitmap logo bitmap.
     * @param teamId        id.
     * @return the saved file path.
     */
    public static String saveTeamLogoById(Context context,
                                          Bitmap teamLogoBitmap,
                                          String teamId,
                                          boolean keepExisting) {
        String filePath = getSubDir(context, "team_logo", teamId).getPath() + "/logo.jpg";
        if (keepExisting) {
            if (new File(filePath).exists()) {
                return null;
            }
        }
        if (AppUtils2.saveBitmapAsJpeg(filePath, teamLogoBitmap)) return filePath;
        return null;
    }

    /**
     * Remove all old messages from or to the friend.
     *
     * @param context Context
     * @param fid     the friend ID.
     */
    public static void removeFriendMessages(Context context, long fid) {
        HealthStore hs = new HealthStore(context);
        hs.deleteMessagesBySender(fid);
        hs.deleteMessagesByReceiver(fid);
        UserProfile user = UserProfile.load(context);
        // The friend id is passed to removeFriendMessagesFor as uid and the user's own uid as
        // myUid. user.uid must parse as a long.
        removeFriendMessagesFor(context, String.valueOf(fid), user.uid);
    }

    /**
     * Send a simple message from the current user to team members.
     *
     * @param context Context
     * @param msg     simple message
     * @param aType   message type.
     * @param icon    predefined message ID, or -1.
     */
    public static void sendMessageToTeam(Context context,
                                         String msg,
                                         int aType,
                                         int icon) {
        UserProfile profile = UserProfile.load(context);
        // Nothing is sent when logged out or when the friend cache is empty.
        if (!profile.isLoggedIn()) return;

        ArrayList<String> targetUids = new ArrayList<>();
        FriendCache fcache = FriendCache.load(context);
        for (int i = 0; i < fcache.size(); i++) {
            targetUids.add(String.valueOf(fcache.getFriend(i).uid));
        }
        if (targetUids.size() > 0)
        {
            UserProfile.PushMessage2 mm = new UserProfile.PushMessage2(System.currentTimeMillis() / 1000, profile.uid, targetUids,
                    profile.name, profile.picUrl, profile.gender,
                    msg, "BUTTON_ACTION_OPEN_MSG_ACT");
            mm.type = aType;
            // An icon of -1 leaves the message without a predefined id.
            if (icon != -1)
                mm.setPreDef(icon);
            SendMessageTask sendMessageTask = new SendMessageTask(context, null);
            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mm.toFullJsonString());
        }
    }

    /**
     * Remove team logo.
     *
     * @param context Context
     * @param teamId  the team ID.
     */
    public static void removeTeamLogo(Context context, long teamId) {
        deleteTeamLogo(context, teamId);
    }

    /**
     * Show a push notification.
     *
     * @param context Context
     */
    public static void showPushNotification(Context context, UserProfile.PushMessage2 msg) {
        try {
            // A fromUid that is not a number throws here, and the outer catch drops the
            // notification without any trace.
            long fromUid = Long.valueOf(msg.fromUid);
            Bitmap largeIcon;
            String notification_text;
            Notification notification;
            Notification.Builder builder;
            NotificationManager notificationManager;
            PendingIntent pendingIntent;
            Intent intent = null;
            // Senders -1 and -2 post under notification id 199 and every other sender under 198. A
            // new notification therefore replaces the previous one of its group instead of
            // stacking. cancelNotification clears only 198.
            if (fromUid == -1) {
                // open the message dialog when the notification is tapped
                intent = new Intent(context, MessageDialogActivity.class);
                intent.setAction("ACTION_OPEN_FROM_SERVER_MSG");
                Bundle extras = new Bundle();
                extras.putString("message", msg.toFullJsonString());
                intent.putExtras(extras);

                notification_text = String.format("%s : %s", msg.userName, msg.message);
                notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                builder = new Notification.Builder(context);
                // Every notification here uses request code 0. FLAG_CANCEL_CURRENT replaces the
                // earlier PendingIntent so a tap opens the newest message extras. Newer Android
                // releases require FLAG_IMMUTABLE or FLAG_MUTABLE.
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                largeIcon = PalsHelper.loadSticker(context, msg.fromUid, msg.userGender);
                int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
                // Low, medium and high density screens get a 96 px icon and xhigh screens get 128
                // px. Denser screens keep the size loadSticker returned.
                if (densityDpi == DisplayMetrics.DENSITY_MEDIUM || densityDpi == DisplayMetrics.DENSITY_HIGH
                        || densityDpi == DisplayMetrics.DENSITY_LOW) {
                    largeIcon = AppUtils2.scaleBitmap(largeIcon, 96, 96);
                } else if (densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                    largeIcon = AppUtils2.scaleBitmap(largeIcon, 128, 128);
                }
                AppUtils2.roundCorners(largeIcon, largeIcon.getWidth());

                builder.setContentIntent(pendingIntent)
                        .setSmallIcon(AppUtils2.getAltIconRes())
                        .setLargeIcon(largeIcon)
                        .setTicker(notification_text)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(msg.userName)
                        .setContentText(msg.message);
                int currentapiVersion = Build.VERSION.SDK_INT;
                if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP){
                    // Notification Color
                    builder.setColor(Color.parseColor("#0163BC"));
                }
                notification = builder.getNotification();
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                // From Android O a notification must name a channel. Creating a channel with an
                // existing id again only updates its name and description, so the channel reflects
                // the latest sender and message.
                if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
                    builder.setChannelId("CHANNEL_ID_PALS");
                    String channelId = "CHANNEL_ID_PALS";
                    NotificationChannel notiChannel = new NotificationChannel(channelId, msg.userName, NotificationManager.IMPORTANCE_DEFAULT);
                    notiChannel.setDescription(msg.message);
                    notiChannel.enableLights(true);
                    notiChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notiChannel);
                    // notify the message
                    notificationManager.notify(199, builder.build());
                }
                else {
                    notificationManager.notify(199, notification);
                }
            } else if (fromUid == -2) {
                // open the message dialog when the notification is tapped
                intent = new Intent(context, MessageDialogActivity.class);
                intent.setAction("ACTION_OPEN_FROM_SERVER_MSG");
                Bundle extras = new Bundle();
                extras.putString("message", msg.toFullJsonString());
                intent.putExtras(extras);

                notification_text = String.format("%s : %s", msg.userName, msg.message);
                notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                builder = new Notification.Builder(context);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                largeIcon = PalsHelper.loadSticker(context, msg.fromUid, msg.userGender);
                int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
                if (densityDpi == DisplayMetrics.DENSITY_MEDIUM || densityDpi == DisplayMetrics.DENSITY_HIGH
                        || densityDpi == DisplayMetrics.DENSITY_LOW) {
                    largeIcon = AppUtils2.scaleBitmap(largeIcon, 96, 96);
                } else if (densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                    largeIcon = AppUtils2.scaleBitmap(largeIcon, 128, 128);
                }
                AppUtils2.roundCorners(largeIcon, largeIcon.getWidth());

                // prefer the message title when it has one
                builder.setContentIntent(pendingIntent)
                        .setSmallIcon(AppUtils2.getAltIconRes())
                        .setLargeIcon(largeIcon)
                        .setTicker(notification_text)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(msg.title.length() > 0 ? msg.title : msg.userName)
                        .setContentText(msg.message);
                int currentapiVersion = Build.VERSION.SDK_INT;
                if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP){
                    // Notification Color
                    builder.setColor(Color.parseColor("#0163BC"));
                }
                notification = builder.getNotification();
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
                    builder.setChannelId("CHANNEL_ID_PALS");
                    String channelId = "CHANNEL_ID_PALS";
                    NotificationChannel notiChannel = new NotificationChannel(channelId,
                            msg.title.length() > 0 ? msg.title : msg.userName, NotificationManager.IMPORTANCE_DEFAULT);
                    notiChannel.setDescription(msg.message);
                    notiChannel.enableLights(true);
                    notiChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notiChannel);
                    // notify the message
                    notificationManager.notify(199, builder.build());
                }
                else {
                    notificationManager.notify(199, notification);
                }
            } else {
                // Team-management invites open the team page on its first tab, with the sender id.
                // Any other action opens the friend message screen with the full message JSON.
                if (msg.action.equalsIgnoreCase("BUTTON_ACTION_OPEN_TEAM_MANAGE_ACT")) {
                    intent = new Intent(context, QSportClubTeamManageActivity.class);
                    Bundle extras = new Bundle();
                    extras.putInt("def_page", 0);
                    extras.putString("fromUid", String.valueOf(fromUid));
                    intent.putExtras(extras);
                }
                else {
                    intent = new Intent(context, FriendMessageActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("message", msg.toFullJsonString());
                    intent.putExtras(extras);
                }

                notification_text = String.format("%s : %s", msg.userName, msg.message);
                notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                builder = new Notification.Builder(context);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                largeIcon = PalsHelper.loadSticker(context, msg.fromUid, msg.userGender);
                int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
                if (densityDpi == DisplayMetrics.DENSITY_MEDIUM || densityDpi == DisplayMetrics.DENSITY_HIGH
                        || densityDpi == DisplayMetrics.DENSITY_LOW) {
                    largeIcon = AppUtils2.scaleBitmap(largeIcon, 96, 96);
                } else if (densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                    largeIcon = AppUtils2.scaleBitmap(largeIcon, 128, 128);
                }
                AppUtils2.roundCorners(largeIcon, largeIcon.getWidth());

                builder.setContentIntent(pendingIntent)
                        .setSmallIcon(AppUtils2.getAltIconRes())
                        .setLargeIcon(largeIcon)
                        .setTicker(notification_text)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(msg.userName)
                        .setContentText(msg.message);
                int currentapiVersion = Build.VERSION.SDK_INT;
                if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP){
                    // Notification Color
                    builder.setColor(Color.parseColor("#0163BC"));
                }
                notification = builder.getNotification();
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
                    builder.setChannelId("CHANNEL_ID_PALS");
                    String channelId = "CHANNEL_ID_PALS";
                    NotificationChannel notiChannel = new NotificationChannel(channelId, msg.userName, NotificationManager.IMPORTANCE_DEFAULT);
                    notiChannel.setDescription(msg.message);
                    notiChannel.enableLights(true);
                    notiChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notiChannel);
                    // notify the message
                    notificationManager.notify(198, builder.build());
                }
                else {
                    notificationManager.notify(198, notification);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Translate a gender code to a number.
     *
     * @param context Context
     * @param gender  gender code.
     * @return int value.
     */
    public static int getGenderCode(Context context, int gender) {
        // Each known code maps to itself. Codes -1 and 2, and any code outside -1..2, fall back to
        // the app settings. The method therefore only ever returns 0 or 1: gender 2 with the
        // setting "Male" gives 1, and gender 5 with "female" gives 0.
        int[][] GENDER_LIST = new int[][]{
                {-1, -1},
                {0, 0},
                {1, 1},
                {2, 2}
        };
        int result = -1;
        for (int i = 0; i < GENDER_LIST.length; i++) {
            if (gender == GENDER_LIST[i][0]) {
                result = i;
                break;
            }
        }
        if (result == -1 || GENDER_LIST[result][1] == -1 || GENDER_LIST[result][1] == 2) {
            // fall back to the gender in the app settings
            AppSettings appSettings = AppSettings.getInstance(context);
            appSettings.getGender();
            String gender_name = appSettings.getGender();
            // Only "male", in any case, gives 1. Every other stored value gives 0.
            if (gender_name.equalsIgnoreCase("male")) {
                return 1;
            } else {
                return 0;
            }
        }
        return GENDER_LIST[result][1];
    }

    /**
     * Send message to members to notify them team management page for auth.
     *
     * @param context Context
     * @param uids    target UIDs.
     */
    public static void sendTeamManageNotice(Context context, long[] uids) {
        // A null array returns at once. An empty array builds no message.
        if (uids == null) return;
        UserProfile profile = UserProfile.load(context);

        ArrayList<String> targetUids = new ArrayList<>();
        for (int i = 0; i < uids.length; i++) {
            targetUids.add(String.valueOf(uids[i]));
        }
        String msg = context.getString(2131558929);
        if (targetUids.size() > 0) {
            UserProfile.PushMessage2 mm = new UserProfile.PushMessage2(System.currentTimeMillis() / 1000, profile.uid, targetUids,
                    profile.name, profile.picUrl, profile.gender,
                    msg, "BUTTON_ACTION_OPEN_TEAM_MANAGE_ACT");
            mm.type = UserProfile.PushMessage2.TYPE_AUTH;
            SendMessageTask sendMessageTask = new SendMessageTask(context, null);
            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mm.toFullJsonString());
        }
    }

    /**
     * Convert the gender to integer.
     *
     * @param gender GenderCode
     * @return int
     */
    public static int genderToInt(GenderTypes.GenderCode gender) {
        // FEMALE gives 0 and MALE gives 1. Any other value, including null, gives -1.
        return (gender == GenderTypes.GenderCode.FEMALE) ? 0 :
                ((gender == GenderTypes.GenderCode.MALE) ? 1 : -1);
    }

    /**
     * Compare the leader board entries, highest first.
     */
    public static final Comparator<PalProfile> TIME_DESC_COMPARATOR = new Comparator<PalProfile>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(PalProfile o2, PalProfile o1) {
            // The parameters are taken as (o2, o1), so the larger steps value sorts first.
            // Comparing an entry with 500 steps against one with 300 returns -1, which puts the
            // 500 entry ahead. Equal values return 0 and keep their existing order under a stable
            // sort.
            if (o1.steps < o2.steps) return -1;
            if (o1.steps == o2.steps) return 0;
            return 1;
        }
    };

    public static final Comparator<PalProfile> DISTANCE_DESC_COMPARATOR = new Comparator<PalProfile>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(PalProfile o2, PalProfile o1) {
            // Same reversed parameter order as the steps comparator, so the longer distance comes
            // first.
            if (o1.distance < o2.distance) return -1;
            if (o1.distance == o2.distance) return 0;
            return 1;
        }
    };

    public static final Comparator<PalProfile> CALORIES_DESC_COMPARATOR = new Comparator<PalProfile>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(PalProfile o2, PalProfile o1) {
            // Same reversed parameter order, so the higher calories value comes first.
            if (o1.calories < o2.calories) return -1;
            if (o1.calories == o2.calories) return 0;
            return 1;
        }
    };

    /**
     * Set flag to indicate whether the last active club is a qsport one.
     * @param context Context
     * @param val true if the last active club is a qsport one.
     */
    public static void setLastActiveQsportClub(Context context, boolean val) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("MA_KEY_LAST_ACTIVE_QSPORT_CLUB", val);
        editor.commit();
    }

    /**
     * Check if the last active club is a qsport one.
     * @param context Context
     * @return true if the last active club is a qsport one.
     */
    public static boolean isQsportClubActive(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean last_active = settings.getBoolean("MA_KEY_LAST_ACTIVE_QSPORT_CLUB", false);
        UserProfile profile = UserProfile.load(context);
        boolean loggedIn = profile.isLoggedIn();
        // The stored flag counts only while the user is logged in. After logout this returns false
        // even if the flag is still true.
        if (last_active == true && loggedIn == true)
            return true;
        return false;
    }

    /**
     * Check if this is My Fit Log app.
     * @param context Context
     * @return false; the app name is read but not used.
     */
    public static boolean isFenvaZoApp(Context context) {
        String appName = context.getString(2131558507);
        appName.equalsIgnoreCase("My Fit Log");
        return false;
    }

    /**
     * Downloads a sticker from the URL passed to execute and decodes it capped at 256 x 256.
     * Unless saveCache was false, it stores the result under the sticker id, overwriting any saved
     * one. View, context and listener are held weakly, so a pending download does not keep them
     * alive. When no ImageView was given, only the context is checked before downloading.
     */
    public static class StickerLoadTask extends AsyncTask<String, Void, Bitmap> {
        private static String TAG = StickerLoadTask.class.getSimpleName();
        private WeakReference<Context> contextRef;
        private WeakReference<ImageView> imageViewRef = null;
        private long stickerId;
        private WeakReference<ImageLoadListener> listenerRef = null;


        public interface ImageLoadListener {
            void onImageLoaded(long id, Bitmap bitmap);
        }

        private boolean saveToCache = true;

        /**
         * Create a sticker loader.
         *
         * @param context   Context
         * @param sid       long
         * @param imageView image view
         */
        public StickerLoadTask(Context context, long sid, ImageView imageView) {
            contextRef = new WeakReference<>(context);
            if (imageView != null)
                imageViewRef = new WeakReference<>(imageView);
            stickerId = sid;
        }

        /**
         * Create a sticker loader.
         *
         * @param context   Context
         * @param sid       long
         * @param imageView image view
         */
        public StickerLoadTask(Context context, long sid, ImageView imageView, boolean saveCache) {
            contextRef = new WeakReference<>(context);
            saveToCache = saveCache;
            if (imageView != null)
                imageViewRef = new WeakReference<>(imageView);
            stickerId = sid;
        }

        /**
         * Create a sticker loader (second version)
         *
         * @param context     Context
         * @param sid         long
         * @param imageView   image view
         */
        public StickerLoadTask(Context context, long sid, ImageView imageView, ImageLoadListener listener) {
            contextRef = new WeakReference<>(context);
            if (imageView != null)
                imageViewRef = new WeakReference<>(imageView);
            if (listener != null)
                listenerRef = new WeakReference<ImageLoadListener>(listener);
            stickerId = sid;
        }

        /**
         * Download URL.
         *
         * @param urls HTTP URL
         * @return bitmap
         */
        protected Bitmap doInBackground(String... urls) {
            // check if the view is gone
            if ((imageViewRef != null && imageViewRef.get() == null) || contextRef.get() == null)
                return null;

            Context ctxt = contextRef.get();
            Bitmap bitmap = null;
            String url = (String) urls[0];

            try {
                InputStream in = new java.net.URL(url).openStream();
                String tempFile;
                boolean written;
                try {
                    tempFile = PalsHelper.tempPngPath(ctxt, "png");
                    written = PalsHelper.writeStreamToFile(in, tempFile);
                } finally {
                    in.close();
                }
                if (written == true) {
                    bitmap = AppUtils2.decodeRotatedBitmap(tempFile, 256, 256);
                    if ((bitmap != null) && saveToCache)
                        PalsHelper.saveStickerBitmap(ctxt, bitmap, String.valueOf(stickerId), false);
                }
                // The temporary download is removed whether or not it was written or decoded. Any
                // failure returns null.
                File f = new File(tempFile);
                if (f.exists()) {
                    f.delete();
                }
            } catch (Exception e) {
            }
            return bitmap;
        }

        /**
         * Set the image bitmap to the image view.
         */
        protected void onPostExecute(Bitmap result) {
            // A null result still reaches the listener, as a null bitmap, and the view is left
            // unchanged.
            if (result == null) {
                if (listenerRef != null && listenerRef.get() != null) {
                    // notify the listener
                    ImageLoadListener listener = listenerRef.get();
                    if (isCancelled() == false) {
                        listener.onImageLoaded(stickerId, null);
                    }
                }
                return;
            }
            if (imageViewRef != null && imageViewRef.get() != null) {
                // set to the image view.
                imageViewRef.get().setImageBitmap(AppUtils2.roundCorners(result, result.getWidth()));
            }
            // The listener receives the bitmap as decoded, without the rounded corners applied for
            // the view.
            if (listenerRef != null && listenerRef.get() != null) {
                // notify the listener
                ImageLoadListener listener = listenerRef.get();
                if (isCancelled() == false) {
                    listener.onImageLoaded(stickerId, result);
                }
            }
        }
    }

    /**
     * Works like StickerLoadTask but stores the result as the team logo. The listener reference is
     * always created, so a null listener is simply skipped later.
     */
    public static class TeamLogoLoadTask extends AsyncTask<String, Void, Bitmap> {
        private static String TAG = TeamLogoLoadTask.class.getSimpleName();
        private WeakReference<Context> contextRef;
        private WeakReference<ImageView> imageViewRef = null;
        private WeakReference<LogoLoadListener> listenerRef = null;

        public interface LogoLoadListener {
            void onLogoLoaded(long id, Bitmap bitmap);
        }
        private long teamId;
        private boolean saveToCache = true;

        /**
         * Create a team logo loader.
         *
         * @param context   Context
         * @param tid  long
         * @param imageView image view
         */
        public TeamLogoLoadTask(Context context, long tid, ImageView imageView, boolean saveCache, LogoLoadListener listener) {
            contextRef = new WeakReference<>(context);
            if (imageView != null)
                imageViewRef = new WeakReference<>(imageView);
            teamId = tid;
            saveToCache = saveCache;
            listenerRef = new WeakReference<LogoLoadListener>(listener);
        }

        /**
         * Download URL.
         *
         * @param urls HTTP URL
         * @return bitmap
         */
        protected Bitmap doInBackground(String... urls) {
            // check if the view is gone
            if ((imageViewRef != null && imageViewRef.get() == null) || contextRef.get() == null)
                return null;

            Context ctxt = contextRef.get();
            Bitmap bitmap = null;
            String url = (String) urls[0];

            try {
                InputStream in = new java.net.URL(url).openStream();
                String tempFile;
                boolean written;
                try {
                    tempFile = PalsHelper.tempPngPath(ctxt, "png");
                    written = PalsHelper.writeStreamToFile(in, tempFile);
                } finally {
                    in.close();
                }
                if (written == true) {
                    bitmap = AppUtils2.decodeRotatedBitmap(tempFile, 256, 256);
                    if ((bitmap != null) && saveToCache)
                        PalsHelper.saveTeamLogoById(ctxt, bitmap, String.valueOf(teamId), false);
                }
                File f = new File(tempFile);
                if (f.exists()) {
                    f.delete();
                }
            } catch (Exception e) {
            }
            return bitmap;
        }

        /**
         * Set the image bitmap to the image view.
         */
        protected void onPostExecute(Bitmap result) {
            if (result == null) {
                if (listenerRef != null && listenerRef.get() != null)
                    listenerRef.get().onLogoLoaded(teamId, null);
                return;
            }
            if (imageViewRef != null && imageViewRef.get() != null) {
                // The view is updated only while both the view and the context are still alive.
                if (contextRef != null && contextRef.get() != null)
                // set to the image view.
                imageViewRef.get().setImageBitmap(AppUtils2.roundCorners(result, result.getWidth()));
            }
            if (listenerRef != null && listenerRef.get() != null)
                listenerRef.get().onLogoLoaded(teamId, result);
        }
    }

    /**
     * Sends one push message passed as its JSON text. The result code starts at 10 and becomes 9
     * when the JSON does not parse. It becomes 0 only when the server reply carries result 0; any
     * other reply or an error leaves it at 10.
     */
    public static class SendMessageTask extends AsyncTask<String, Void, Integer> {
        public interface SendResultListener {
            void onSendResult(long success);
        }
        private WeakReference<Context> contextRef;
        private WeakReference<SendResultListener> listenerRef = null;
        private UserProfile.PushMessage2 message = null;
        private int sendResult;

        public SendMessageTask(Context context, SendResultListener listener) {
            contextRef = new WeakReference<>(context);
            if (listener != null)
                listenerRef = new WeakReference<SendResultListener>(listener);
        }

        @Override
        protected Integer doInBackground(String... params) {
            if (contextRef.get() == null) return null;

            // return an error by default.
            sendResult = 10;
            Context context = contextRef.get();
            String initMsg = params[0];
            try {
                message = UserProfile.PushMessage2.parseGcmMessage(context, initMsg);
            }
            catch (Exception ex) {
                sendResult = 9;
                return sendResult;
            }

            // targetUids.get(0) is read here, so the message needs at least one target.
            Logger.log(TAG,"SendMessageTask , from -> " + message.fromUid + " toUid -> " + message.targetUids.get(0)
                    + " fromName " + message.userName + " gender -> " + message.userGender
                    + " message -> \n " + message.message + " \naction -> " + message.action);

            JSONObject jsonMessage = message.buildPayload();
            Logger.log(TAG, "Message -> \n" + jsonMessage.toString());

            ApiRequest gcmRequest = ApiClient.sendPushMessage(message.getTargetUidsArray(), jsonMessage, new ApiRequest.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    if (response.getError() == null) {
                        JSONObject resp_body = response.getBody();
                        try {
                            long result = resp_body.getLong("result");
                            if (result == 0L) {
                                sendResult = (int)result;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            if (gcmRequest != null) {
                gcmRequest.execute();
            }

            return sendResult;
        }

        @Override
        protected void onPostExecute(Integer param) {
            Context context = contextRef.get();
            if (context == null) return;
            if ((listenerRef != null) && (listenerRef.get() != null)) {
                listenerRef.get().onSendResult(sendResult);
            }
            // message is null when parsing failed, so nothing is stored. The listener has already
            // received the result by this point.
            if (message == null) return;
            // Only a successful send is written to the store, as point records marked sent. A
            // failed send is only marked failed on the in-memory message.
            if (param == 0) { // success
                // save it back to the database with delivered status
                message.deliverStatus = UserProfile.PushMessage2.STATUS_SENT;
                HealthStore hs = new HealthStore(context);
                ArrayList<Message> tasks = message.toMessageRecords(context, true);
                for (int i = 0; i < tasks.size(); i++) {
                    hs.insertMessage(tasks.get(i));
                }
            }
            else {
                message.deliverStatus = UserProfile.PushMessage2.STATUS_FAILED;
            }
        }
    }

    /**
     * The app name chooses the parser: "qsports" uses the fit-log format, and "ilife" or "icareu"
     * use the standard one. Any other app name is ignored. Any exception, including a null app
     * name or unparsable data, drops the message.
     */
    public static final void handlePushMessage(Context context, PushMessage gcm) {
        try {
            String json_text = gcm.getData();
            String appName = gcm.getAppName();
            UserProfile.PushMessage2 m = null;
            if (appName.indexOf("qsports") != -1) {
                m = UserProfile.PushMessage2.parseFitLog(context, json_text);
            }
            else if ((appName.indexOf("ilife") != -1) || (appName.indexOf("icareu") != -1)) {
                // parse message
                m = UserProfile.PushMessage2.parse(context, json_text);
            }
            else return;
            // check if we got something bad
            if (m == null)  return;

            // check if the user has logged out and the message type is not alert
            UserProfile user = UserProfile.load(context);
            // Alerts and log messages are handled even when logged out. Every other type needs a
            // logged-in user.
            if (m.type != UserProfile.PushMessage2.TYPE_ALERT && m.type != UserProfile.PushMessage2.TYPE_LOG) {
                if (!user.isLoggedIn())
                    return;
            }

            Intent intent;
            if (m.type == UserProfile.PushMessage2.TYPE_ALERT) {
                // don't create a broadcast message, just a raw notification
                PalsHelper.showPushNotification(context, m);
                return;
            }
            else if (m.type == UserProfile.PushMessage2.TYPE_LOG) {
                // write to a pending table
                PalsHelper.saveMessageEvent(context, m);

                // show a notification
                PalsHelper.showPushNotification(context, m);
                // create an intent to refresh the messages.
                intent = new Intent();
                intent.setAction(PushMessageReceiver2.ACTION_RECEIVER);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setPackage(context.getPackageName());
            }
            else if (m.type == UserProfile.PushMessage2.TYPE_ACTION) {
                // create an intent to refresh the messages.
                intent = new Intent();
                intent.setAction(PushMessageReceiver2.ACTION_RECEIVER);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setPackage(context.getPackageName());
            }
            else {
                // only forward it when sharing permission 16 is granted
                if (!user.hasSharingPermission(16)) return;
                // first check if this is an authentication message
                if (m.action.equals("BUTTON_ACTION_OPEN_AUTH_DLG")) {
                    // Authentication requests are only broadcast. They are not saved and get no
                    // notification.
                    intent = new Intent();
                    intent.setAction(PushMessageReceiver2.ACTION_RECEIVER);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setPackage(context.getPackageName());
                }
                else {
                    // write the message to db next
                    if (!PalsHelper.saveMessageEvent(context, m))  return;
                    // show a notification
                    PalsHelper.showPushNotification(context, m);
                    // this is the message.
                    intent = new Intent();
                    intent.setAction(PushMessageReceiver2.ACTION_RECEIVER);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setPackage(context.getPackageName());
                }
            }
            // broadcast the message
            intent.putExtra("gcm-content", gcm);
            // Every type except alerts reaches here. The broadcast is limited to this app's
            // package and carries the original push under "gcm-content".
            context.sendBroadcast(intent);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Create a key listener that only accepts alphanumerics.
     *
     * @return a new KeyListener
     */
    public static KeyListener createAlphaNumericKeyListener() {
        return new NumberKeyListener() {
            @Override
            public int getInputType() {
                return android.text.InputType.TYPE_CLASS_TEXT;
            }

            @Override
            protected char[] getAcceptedChars() {
                // Only ASCII letters and digits are accepted. Spaces, punctuation and accented
                // letters are rejected.
                char[] numberChars =
                        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
                                .toCharArray();
                return numberChars;
            }
        };
    }

    /**
     * Load strings for competition category.
     *
     * @param context Context
     * @return category name.
     */
    public static String lookupLocalizedName(Context context, String key) {
        // The two arrays are parallel: the name at index i belongs to the key at index i. An
        // unknown or null key gets the fallback string.
        String[] categories = context.getResources().getStringArray(2130837505);
        String[] nameList = context.getResources().getStringArray(2130837506);
        for (int i = 0; i < categories.length; i++) {
            if (TextUtils.equals(key, categories[i])) return nameList[i];
        }
        return context.getString(2131559540);
    }

    /**
     * Get a string in a locale.
     *
     * @param context Context
     * @param locale  locale name.
     * @return string.
     */
    public static String getStringInLocale(Context context, String locale, int id) {
        Configuration conf = context.getResources().getConfiguration();
        Configuration genericConfiguration = new Configuration(conf);
        Locale previousLocale = genericConfiguration.locale;
        // "rCN", "rTW" and "rTH" are matched with their r prefix as written. Any code not listed
        // falls back to Locale.US.
        Locale inLocale = locale.equals("de") ? Locale.GERMAN:
                locale.equals("es") ? new Locale("es", "ES"):
                        locale.equals("fr") ? Locale.FRANCE:
                                locale.equals("it") ? Locale.ITALY:
                                        locale.equals("ja") ? Locale.JAPAN:
                                                locale.equals("ko") ? Locale.KOREA:
                                                        locale.equals("nl") ? new Locale("nl", "NL"):
                                                                locale.equals("ru") ? new Locale("ru", "RU"):
                                                                        locale.equals("rCN") ? Locale.SIMPLIFIED_CHINESE:
                                                                                locale.equals("rTW") ? Locale.TRADITIONAL_CHINESE:
                                                                                        locale.equals("rTH") ? new Locale("th", "TH"):
                                                                                                locale.equals("pl") ? new Locale("pl", "PL"):
                                                                                                        locale.equals("vi") ? new Locale("vi", "VI"):
                                                                                                                locale.equals("hr") ? new Locale("hr", "HR"):
                                                                                                                        locale.equals("sk") ? new Locale("sk", "SK"):
                                                                                                                                locale.equals("cs") ? new Locale("cs", "CS"):
                                                                                                                                        Locale.US;
        genericConfiguration.locale = inLocale;
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        String result = new Resources(context.getAssets(), dm, genericConfiguration).getString(id);
        genericConfiguration.locale = previousLocale;
        // The previous locale is put back and a Resources is built over the same assets again, so
        // the shared asset configuration does not stay on the borrowed locale.
        new Resources(context.getAssets(), dm, genericConfiguration);
        return result;
    }

    /**
     * Get the category type for the leader board.
     *
     * @param context Context
     * @return category.
     */
    public static String getCurrentCategory(Context context) {
        return UserProfile.load(context).competitionType;
    }

    /**
     * Map a category key to 'daily' or 'workout'
     *
     * @param key category key.
     * @return category key to send to the server.
     */
    public static String categoryForKey(String key) {
        // Only an exact, case-sensitive "steps" maps to "daily". Every other key, including
        // "distance" and "calories", maps to "workout". A null key throws.
        return (key.equals("steps")) ? "daily" : "workout";
    }

    /**
     * Start an activity upload task when the network is available and the user is logged in.
     *
     * @param context Context
     */
    public static void syncActivityTask(Context context) {
        if (NetworkUtils.isNetworkAvailable(context) == false) return;
        if (UserProfile.load(context).isLoggedIn() == false)  return;
        UploadRecordsTask uploadTask = new UploadRecordsTask(context,
                new UploadRecordsTask.UploadListener() {
                    @Override
                    public void onResult(int result) {
                        // After an activity upload the saved leaderboard is dropped only for the
                        // distance or calories category. Status 1 is broadcast whatever the
                        // result.
                        String category = getCurrentCategory(context);
                        if (category.equals("distance") || category.equals("calories")) {
                            Leaderboard.clearSaved(context);
                        }
                        broadcastStatus(context, 1);
                    }
                });
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Start a steps upload task when the network is available and the user is logged in.
     *
     * @param context Context
     */
    public static void syncStepsTask(Context context) {
        if (NetworkUtils.isNetworkAvailable(context) == false) return;
        if (UserProfile.load(context).isLoggedIn() == false)  return;

        UploadTask uploadTask = new UploadTask(context,
                new UploadTask.UploadListener() {
                    @Override
                    public void onUploaded(int result) {
                        // After a steps upload the saved leaderboard is dropped only for the steps
                        // category. Status 0 is broadcast whatever the result.
                        if (getCurrentCategory(context).equals("steps")) {
                            Leaderboard.clearSaved(context);
                        }
                        broadcastStatus(context, 0);
                    }
                });
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Start a sync data task when the network is available.
     *
     * @param context Context
     */
    public static void syncStepsData(Context context) {
        if (NetworkUtils.isNetworkAvailable(context) == false) return;

        StepSyncTask chartFetch = new StepSyncTask(context, new StepSyncTask.ResultCallback() {
            @Override
            public void onResult(int segType) {
                // Only result 0 (the server took the totals) updates the last sync time, stored in seconds.
                if (segType == 0) {
                    long now = System.currentTimeMillis() / 1000;
                    TimeTracker.setLastSyncTime(context, now);
                }
            }
        });
        chartFetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    private static EventRecord findPendingMessage(Context context, UserProfile.PushMessage2 msg) {
        HealthStore hs = new HealthStore(context);
        ArrayList<EventRecord> int_records = hs.listAll();

        if (int_records != null) {
            for (int i = 0; i < int_records.size(); i++) {
                EventRecord record = int_records.get(i);
                // Only type 302 records are considered. Records whose text does not parse are
                // skipped, and the first one whose sender matches, ignoring case, is returned.
                if (record.getType() == 302L) {
                    // match user
                    UserProfile.PushMessage2 message = UserProfile.PushMessage2.parseGcmMessage(context, record.getTextValue());
                    if (message == null) continue;
                    if (message.fromUid.equalsIgnoreCase(msg.fromUid)) {
                        return record;
                    }
                }
            }
        }
        return null;
    }

    private static boolean saveMessageEvent(Context context, UserProfile.PushMessage2 msg) {
        if (msg == null) return false;
        HealthStore hs = new HealthStore(context);
        // Negative sender ids, such as the reserved -1 and -2, are always stored as a fresh 302
        // record with counter 1. They are never merged with an earlier record or split into point
        // records. A fromUid that is not a whole number throws NumberFormatException here.
        if (Long.valueOf(msg.fromUid) < 0) {
            EventRecord save = new EventRecord(System.currentTimeMillis() / 1000, 302, 1);
            save.setTextValue(msg.toFullJsonString());
            hs.insertNote(save);
        }
        else {
            // find pending message
            EventRecord outbox_item = findPendingMessage(context, msg);
            EventRecord save;
            if (outbox_item == null) {
                save = new EventRecord(System.currentTimeMillis() / 1000, 302, 1);
            }
            else {
                // An earlier 302 record from the same sender carries its counter forward plus one,
                // so a pending record at 3 gives 4. The new record is then written with the latest
                // message text.
                long counter = outbox_item.getLongValue() + 1;
                hs.hasRecord(outbox_item.getDbKey());
                save = new EventRecord(System.currentTimeMillis() / 1000, 302, counter);
            }
            save.setTextValue(msg.toFullJsonString());
            hs.insertNote(save);

            // pack the json into point records
            ArrayList<Message> tasks = msg.toMessageRecords(context, false);
            for (int i = 0; i < tasks.size(); i++) {
                hs.insertMessage(tasks.get(i));
            }
        }
        return true;
    }

    // private routines
    private static String tempFilePath(Context context, String ext_name, boolean public_dir) {
        iLifeApp app = (iLifeApp) context.getApplicationContext();
        File new_dir;
        if (public_dir) {
            // store in the temp folder of the public storage
            new_dir = new File(iLifeApp.getStorageDirectory(true), "temp");
        }
        else {
            new_dir = context.getDir("temp", Context.MODE_PRIVATE);
        }
        if (!new_dir.exists()) {
            new_dir.mkdirs();
        }
        // The file name is the current time in milliseconds plus a random suffix, so two calls
        // within the same millisecond return different paths.
        return String.format("%s/%d_%s.%s", new_dir.getPath(), System.currentTimeMillis(),
                java.util.UUID.randomUUID().toString(), ext_name);
    }

    /**
     * Get the timezone offset in number of seconds.
     * @return offset in seconds.
     */
    public static long getTimezoneOffsetSeconds() {
        // The offset includes any daylight saving in effect right now. UTC+8 gives 28800 and UTC-5
        // gives -18000.
        return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
    }

    public static Date[] getTodayRange() {
        // Both ends use the current day in the default time zone, from 00:00:00 to 23:59:59.
        Date today = new Date(System.currentTimeMillis());
        // set the start time to 00:00
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        long begin = today.getTime();
        // set the end time to 23:59
        today.setHours(23);
        today.setMinutes(59);
        today.setSeconds(59);
        long end = today.getTime();
        return new Date[]{new Date(begin), new Date(end)};
    }

    /**
     * Get the date range of the current week, shifted by a number of weeks.
     *
     * @param weekOffset number of weeks to shift.
     * @return start and end dates.
     */
    public static Date[] getWeekRange(int weekOffset) {
        Calendar calendar = Calendar.getInstance();
        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);
        // late in the year, week 1 is counted as week 53
        Date[] range = AppUtils2.getWeekRange(calendar.get(Calendar.MONTH) > 1 && week <= 1 ? 53 : week, year);
        if (weekOffset != 0) {
            // 604800 is the number of seconds in seven days (7 × 86400). An offset of -1 moves
            // both ends back one week and +2 moves them forward two. The shift is done in whole
            // seconds, so any milliseconds are dropped.
            long shift = weekOffset * 604800L;
            long begin = range[0].getTime() / 1000L + shift;
            long end = range[1].getTime() / 1000L + shift;
            range[0] = new Date(begin * 1000L);
            range[1] = new Date(end * 1000L);
        }
        return range;
    }

    public static String getTeamName(Context context) {
        AppSettings appSettings = AppSettings.getInstance(context);
        String teamName = appSettings.getTeamName();
        // A null or empty team name falls back to a default string.
        if (TextUtils.isEmpty(teamName))
            return context.getString(2131559731);
        return teamName;
    }

    public static final void cancelNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only notifications under id 198 are cancelled; those posted for senders -1 and -2 under
        // 199 stay.
        notificationManager.cancel(198);
    }

    public static File getPalsDir(Context context) {
        iLifeApp app = (iLifeApp) context.getApplicationContext();
        File pals_dir = context.getDir("pals", Context.MODE_PRIVATE);
        if (!pals_dir.exists()) {
            pals_dir.mkdirs();
        }
        return pals_dir;
    }

    /**
     * If the id is null or empty, return the first level
     * folder of the pals data.
     * @param context Context
     * @param subDir Sub dir
     * @param id identifier.
     * @return the directory
     */
    public static File getSubDir(Context context, String subDir, String id) {
        // create the first level dir - root
        String palsPath = getPalsDir(context).getPath();
        String dirPath = palsPath+ "/" + subDir;
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Directories are created on every call, so plain lookups also create them. With a null or
        // empty id, the category directory itself is returned.
        if (id == null || id.isEmpty()) return dir;
        // sub dir location
        String fullPath = dir.getPath() + "/" + id;
        File fullDir = new File(fullPath);
        if (!fullDir.exists()) {
            fullDir.mkdirs();
        }
        return fullDir;
    }

    public static File getStickerDir(Context context, String subDir, String name) {
        // create the first level dir - root
        String palsPath = getPalsDir(context).getPath();
        String dirPath = palsPath+ "/" + subDir;
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // sub dir location
        String fullPath = dir.getPath() + "/" + name;
        File fullDir = new File(fullPath);
        if (!fullDir.exists()) {
            fullDir.mkdirs();
        }
        return fullDir;
    }

    /**
     * Load the saved sticker of a login source.
     *
     * @param context  Context
     * @param sourceId login source ID.
     * @param label    login source label.
     * @return Bitmap, or null if none is saved.
     */
    public static Bitmap loadSourceSticker(Context context, int sourceId, String label) {
        String filePath = getStickerDir(context, UserProfile.LoginSource.getSourceName(sourceId), label).getPath() + "/sticker.jpg";
        // Returns null rather than a default when nothing is saved.
        if (new File(filePath).exists()) {
            return AppUtils2.decodeSampledBitmap(filePath, 256, 256);
        }
        return null;
    }

    /**
     * Load the saved team logo, or the default one.
     *
     * @param context Context
     * @param tid     Team ID
     * @return Bitmap
     */
    public static Bitmap loadTeamLogo(Context context, String tid) {
        String filePath = getSubDir(context, "team_logo", tid).getPath() + "/logo.jpg";
        Bitmap bitmap = null;
        if (new File(filePath).exists()) {
            bitmap = BitmapFactory.decodeFile(filePath);
        }
        // A missing or undecodable file gives the default team logo.
        if (bitmap == null) {
            return defaultTeamLogo(context);
        }
        return AppUtils2.roundCorners(bitmap, bitmap.getWidth());
    }

    public static String tempPngPath(Context context, String extension) {
        return tempFilePath(context, extension, false);
    }

    public static String tempPathWithFlag(Context context, String extension, boolean publicDir) {
        return tempFilePath(context, extension, publicDir);
    }

    public static final void openFriendMessageFromEvent(Activity activity, int request_id, UserProfile.PushMessage2 msg) {
        Intent msg_dialog = new Intent(activity, FriendMessageActivity.class);
        Bundle b = new Bundle();
        b.putString("message", msg.toFullJsonString());
        msg_dialog.putExtras(b);
        // -1 starts the screen without asking for a result. Any other value is used as the request
        // code for onActivityResult.
        if (request_id != -1) {
            activity.startActivityForResult(msg_dialog, request_id);
        }
        else {
            activity.startActivity(msg_dialog);
        }
    }

    public static final void openFriendMessage(Activity activity, int request_id, String uid, String name) {
        Intent msg_dialog = new Intent(activity, FriendMessageActivity.class);
        Bundle b = new Bundle();
        b.putString("uid", uid);
        b.putString("name", name);
        msg_dialog.putExtras(b);
        if (request_id != -1) {
            activity.startActivityForResult(msg_dialog, request_id);
        }
        else {
            activity.startActivity(msg_dialog);
        }
    }

    public static final void openMessageDialog(Activity activity, int request_id, UserProfile.PushMessage2 msg) {
        Intent msg_dialog = new Intent(activity, MessageDialogActivity.class);
        msg_dialog.setAction("ACTION_OPEN_FROM_ACT");
        Bundle b = new Bundle();
        b.putString("message", msg.toFullJsonString());
        msg_dialog.putExtras(b);
        if (request_id != -1) {
            activity.startActivityForResult(msg_dialog, request_id);
        }
        else {
            activity.startActivity(msg_dialog);
        }
    }

    public static final void openFriendManagement(Activity activity, int request_id, UserProfile.PushMessage2 msg) {
        Intent msg_dialog = new Intent(activity, FriendManagementActivity.class);
        Bundle b = new Bundle();
        // With a null msg the screen opens with empty extras.
        if (msg != null) {
            b.putString("message", msg.toFullJsonString());
        }
        msg_dialog.putExtras(b);
        if (request_id != -1) {
            activity.startActivityForResult(msg_dialog, request_id);
        }
        else {
            activity.startActivity(msg_dialog);
        }
    }

    public static final void removeFriendMessagesFor(Context context, String uid, String myUid) {
        deleteMessagesFromFriends(context, uid, new long[]{Long.valueOf(myUid)});
    }

    public static final void deleteMessagesFromFriends(Context context, String myUid, long[] friend_uid) {
        HealthStore hs = new HealthStore(context);
        ArrayList<Message> msgs;
        for (int i = 0; i < friend_uid.length; i++) {
            // Each pair is queried from time 0 up to now in seconds, and every message found is
            // removed by its id. myUid must parse as a long.
            msgs = hs.getMessagesInRange(
                    Long.valueOf(myUid),
                    friend_uid[i],
                    0, // from the earliest
                    System.currentTimeMillis() / 1000
            );
            // A null result for one pair is skipped, and the loop moves on to the next id.
            if (msgs != null) {
                for (int j = 0; j < msgs.size(); j++) {
                    hs.deleteMessage(msgs.get(j).getId());
                }
            }
        }
    }

    /** The activities a new team counts: steps (bit 0). */
    public static long getActivityMask() {
        return 1L;
    }

    /** Whether a login is followed by the account's region check; every app but FenvaZo checks. */
    public static boolean needsAccountCheck(Context context) {
        return !isFenvaZoApp(context);
    }

    /** The id of the paired band, 0 when none. */
    public static long getDeviceId() {
        Context context = com.branotix.ilib.net.v2.NetworkInit.getContext();
        AppSettings.FirmwareInfo info = context != null ? AppSettings.getInstance(context).getFirmwareInfo() : null;
        return info != null ? info.deviceId : 0L;
    }

    /** The name shown for a user who has set none. */
    public static String getDefaultName(Context context) {
        return context.getString(com.branotix.fenvazo.R.string.me);
    }

    /** The country name of a region code ("TW", "US"), in the phone's language. */
    public static String getRegionName(Context context, String region) {
        if (TextUtils.isEmpty(region)) {
            return "";
        }
        String name = new java.util.Locale("", region).getDisplayCountry();
        return TextUtils.isEmpty(name) ? region : name;
    }

    /** A picture the user picked on the phone, null when the file is gone. */
    public static Bitmap loadLocalPhoto(Context context, String path, String key) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }
}
