/*
 * Listens for posted notifications, reads each one's extras, decides from static package sets
 * whether to forward it, moves its title, text, subtext and ticker values into different slots by
 * kind of app, and rebroadcasts the result as an intent aimed at this app's own package. The
 * package sets are seeded in a static block. After the first bind, the mail, calendar and own-app
 * sets are reloaded from stored NotificationItem lists, and a preference listener keeps them
 * current. checkNotificationAccess works together with onNotificationPosted: it hands a marker
 * string to packageCallback and arms a 10-second timeout, and a posted notification carrying that
 * marker reports success. The callback, retry count and handler are static state shared by both
 * paths.
 */
package com.branotix.ilib.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.annotation.RequiresApi;

import app.fitness.AppSettings;
import app.fitness.NotificationItem;
import logging.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationListener extends NotificationListenerService {

	private static final String TAG = NotificationListener.class.getSimpleName();
	/**
	 * Caller of the pending checkNotificationAccess; set to null after the timeout or the marker
	 * notification delivers its result, so each check gets at most one delayed result.
	 */
	private static ResultCallback resultCallback;
	/**
	 * Marker expected back from an access check: sourcePackage plus a trailing space, compared
	 * with the remapped ticker text of this app's own notifications.
	 */
	private static String pendingPackage;
	/**
	 * Created lazily by the first checkNotificationAccess call. It also serves as the monitor
	 * around retryCount resets and callback removal.
	 */
	private static Handler handler;
	private static Object lock = new Object();
	/**
	 * Counts consecutive rebind attempts; reaching 2 turns a rebind-requested result (4) into a
	 * failure (2 or 3). It goes back to 0 whenever any notification is posted while the handler
	 * exists.
	 */
	private static int retryCount = 0;
	/**
	 * Union of the mail, calendar and own-app sets plus every sourceAppIds key. A package in this
	 * set is forwarded even if it is also in systemPackages.
	 */
	private static Set<String> enabledPackages = new HashSet<String>();
	private static Set<String> systemPackages = new HashSet<String>();
	private static Set<String> mailPackages = new HashSet<String>();
	private static Set<String> calendarPackages = new HashSet<String>();
	/**
	 * Filled only by refreshPackages(9) from stored settings, and always includes this app's own
	 * package.
	 */
	private static Set<String> selfPackages = new HashSet<String>();

	/**
	 * Wider mail and calendar sets used only to choose the field remapping in
	 * onNotificationPosted. They are seeded from the same lists, grown by collectResolverPackages
	 * and never shrunk or copied into enabledPackages.
	 */
	private static Set<String> mailAppPackages = new HashSet<String>();
	private static Set<String> calendarAppPackages = new HashSet<String>();
	/**
	 * Maps a package to the NOTIF_SOURCEAPP value sent with its broadcast; several packages may
	 * share a value.
	 */
	private static Map<String, Integer> sourceAppIds = new HashMap<String, Integer>();

	static {
		String mailApps[] = { 
				"com.google.android.gm", 
				"com.android.email",
				"com.htc.android.mail", 
		};
		String calendarApps[] = { 
				"com.android.calendar", 
				"com.android.worldclock", 
				"com.google.android.calendar", 
				"com.google.android.worldclock",
				"com.htc.calendar", 
				"com.htc.android.worldclock", 
				"am.sunrise.android.calendar", 
		};
		String systemApps[] = {
                "android",
				"com.android.phone",
				"com.android.settings",
				"com.android.systemui",
				"com.android.providers.media",
				"com.zdworks.android.toolbox",
				"com.branotix.fenvazo",
                "com.mobileaction.isports"
		};
		// Loop bounds equal the array lengths (3, 7 and 8), so an entry appended to an array is
		// skipped unless its bound is raised too.
		for (int i = 0; i < 3; i++) {
			String pkgName = mailApps[i];
			mailPackages.add(pkgName);
			mailAppPackages.add(pkgName);
		}
		for (int i = 0; i < 7; i++) {
			String pkgName = calendarApps[i];
			calendarPackages.add(pkgName);
			calendarAppPackages.add(pkgName);
		}
		for (int i = 0; i < 8; i++) {
			systemPackages.add(systemApps[i]);
		}
		sourceAppIds.put("com.google.android.talk", 1000);
		sourceAppIds.put("jp.naver.line.android", 1003);
		sourceAppIds.put("com.facebook.katana", 1001);
		sourceAppIds.put("com.facebook.orca", 1001);
		sourceAppIds.put("com.twitter.android", 1002);
        sourceAppIds.put("com.whatsapp", 1004);
        sourceAppIds.put("com.tencent.mm", 1005);
        sourceAppIds.put("com.skype.raider", 1006);
		enabledPackages.addAll(mailPackages);
		enabledPackages.addAll(calendarPackages);
		enabledPackages.addAll(sourceAppIds.keySet());
	}

	/**
	 * Guards registerPreferenceListener so that repeated onBind calls register the listener and
	 * load the package lists only once.
	 */
	private boolean servicePrepared;

	/**
	 * Per package, the last set of inbox-style text lines joined with newlines.
	 */
	private Map<String, String> summaryCache = new HashMap<String, String>();

	/**
	 * Extras of the notification being handled, set at the start of onNotificationPosted and read
	 * by getExtraText, so that helper is only meaningful during that call.
	 */
	private Bundle extras = null;
	/**
	 * Reflective handle to Notification.extras, looked up once on the first posted notification
	 * and then reused.
	 */
	private static Field extrasField;

	/**
	 * Set from outside; sourcePackage is the base of the access-check marker, and packageCallback
	 * is what posts it. Without packageCallback the check fails with result 2.
	 */
	public static String sourcePackage;
	public static PackageCallback packageCallback;
	
	// categories: 100 mail, 102 calendar, 103 source app, 104 app
	private int getCategory(String pkgName) {
		AppSettings settings = AppSettings.getInstance(getApplicationContext());
		long raiseOptions = settings.getRaiseOptions();
		int category = 0;
		if (mailPackages.contains(pkgName)) {
			if ( (raiseOptions & 2L) != 0 ) {
				return 100;
			}
			category = 100;
		}
		if (calendarPackages.contains(pkgName)) {
			if ( (raiseOptions & 8L) != 0 ) {
				return 102;
			}
			if ( category == 0 ) {
				category = 102;
			}
		}
		if ( selfPackages.contains(pkgName) ) {
			if ( (raiseOptions & 0x200L) != 0 ) {
				return 104;
			}
			if ( category == 0 ) {
				category = 104;
			}
		}
		if ( sourceAppIds.containsKey(pkgName) ) {
			category = 103;
		}
		if ( getPackageName().equalsIgnoreCase(pkgName) ) {
			return 104;
		}
		return category;
	}

	private String getExtraText(String key) {
		// Null when the key is absent or holds a non-text value.
		CharSequence charSequence = extras.getCharSequence(key);
		if (charSequence == null) {
			return null;
		}
		return charSequence.toString();
	}

	/**
	 * Returns capture group 1 of the first match in the text, or null when nothing matches, when
	 * the capture is "N ", or when the part before originalPackageName= in it is "N ". Exceptions
	 * are caught and printed, and the method returns whatever extractText held at that moment.
	 */
	private String extractByRegex(String text, String regex) {
		String extractText = null;
		try {
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(text);
			if (matcher.find()) {
				extractText = matcher.group(1);
				if ( extractText.equals("N ") ) {
					extractText = null;
				}

				// Greedy (.*) makes group 1 everything before the last originalPackageName= in the
				// capture.
				Matcher prefixMatcher = Pattern.compile("(.*)originalPackageName=").matcher(extractText);
				if ( prefixMatcher.find() ) {
					String key = prefixMatcher.group(1);
					if (key.equals("N ")) {
						extractText = null;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return extractText;
	}

	private void broadcastNotification(String pkgName, long postTime,
			String sender, String title, String subText, String message) {
		// Only categories 103 and 104 look up a source-app value; every other category sends 0. A
		// 104 package missing from sourceAppIds, such as this app's own package, also sends 0.
		int category = getCategory(pkgName);
		int sourceApp = 0;
		if ( category == 103 || category == 104 ) {
			Integer source = sourceAppIds.get(pkgName);
			if ( source != null ) {
				sourceApp = source;
			}
		}
		// Explicit to this app's package, so only its own receivers get the intent. NOTIF_TIME
		// carries the notification's when field, and NOTIF_TIMESTAMP carries elapsed time since
		// boot at broadcast.
		Intent intent = new Intent("com.branotix.fenvazo.listener.ACTION_NOTIFICATION");
		intent.setPackage(getPackageName());
		intent.putExtra("NOTIF_CATEGORY", category);
		intent.putExtra("NOTIF_SOURCEAPP", sourceApp);
		intent.putExtra("NOTIF_PACKAGE", pkgName);
		intent.putExtra("NOTIF_TIME", postTime);
		intent.putExtra("NOTIF_TIMESTAMP", SystemClock.elapsedRealtime());
		intent.putExtra("NOTIF_SENDER", sender);
		intent.putExtra("NOTIF_TITLE", title);
		intent.putExtra("NOTIF_SUBTITLE", subText);
		intent.putExtra("NOTIF_MESSAGE", message);
		Logger.infoFormat(TAG, "jdoe, onNotificationPosted:pkgName=%s,sender=%s,title=%s,subTitle=%s,message=%s",
                pkgName, sender, title, subText, message);
		sendBroadcast(intent);
	}

	/**
	 * Registers first so later edits are tracked, then loads the mail (1), calendar (3) and app
	 * (9) package lists once.
	 */
	private void registerPreferenceListener() {
		AppSettings settings = AppSettings.getInstance(this.getApplicationContext());
		settings.registerOnSharedPreferenceChangeListener(preferenceListener);
		refreshPackages(1);
		refreshPackages(3);
		refreshPackages(9);
	}

	public static boolean isListenerActive(Context context) {
		return isServiceRunning(context);
	}

	/**
	 * Scans the running services reported by ActivityManager for one whose class name equals this
	 * class's full name.
	 */
	public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			String serviceName = service.service.getClassName();
			if (NotificationListener.class.getName().equals(serviceName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the secure setting that lists enabled listener components and tests whether it
	 * contains this app's package name; a null setting means no listener is enabled.
	 */
	public static boolean isListenerEnabled(Context context) {
		String notificationListenerString = Settings.Secure.getString(
				context.getContentResolver(), "enabled_notification_listeners");
		String packageName = context.getPackageName();
		if (notificationListenerString == null) {
			return false;
		}
		if (!notificationListenerString.contains(packageName)) {
			return false;
		}
		return true;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean isNotificationAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return areNotificationsEnabled(context);
        }
		ApplicationInfo appInfo = context.getApplicationInfo();
		String pkgName = context.getApplicationContext().getPackageName();
		int uid = appInfo.uid;
		Class<?> appOpsClass;
		try {
			Object appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE);
			String className = AppOpsManager.class.getName();
			appOpsClass = Class.forName(className);
			Method checkOpNoThrowMethod = appOpsClass.getMethod(
					"checkOpNoThrow", new Class[] { Integer.TYPE, Integer.TYPE, String.class });
			Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
			// The field is static, so the object passed to get is ignored.
			int value = (Integer) opPostNotificationValue.get(Integer.class);
			return ((Integer) checkOpNoThrowMethod.invoke(
                    appOpsManager, value, uid, pkgName)) == AppOpsManager.MODE_ALLOWED;
		} catch (NoClassDefFoundError e){
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return true;
	}

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static boolean areNotificationsEnabled(Context context) {
        // Any exception from the manager counts as not enabled, unlike the older-platform path,
        // which defaults to true.
        try {
            NotificationManager nm = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
            return nm.areNotificationsEnabled();
        } catch (Exception e) {
            return false;
        }
    }

	/**
	 * Listed packages always pass; any other package passes unless it is in systemPackages, so
	 * unknown apps are forwarded by default.
	 */
	private boolean isPackageAllowed(String pkgName) {
		if (enabledPackages.contains(pkgName)) {
			return true;
		}
		return !systemPackages.contains(pkgName);
	}

	public static void openAppSettings(Context context) {
		context.startActivity(new Intent(
				android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + context.getPackageName())));
	}

	/**
	 * Removes the set's old members from enabledPackages before replacing its contents, so dropped
	 * packages stop being forwarded.
	 */
	private void updatePackageSet(final Set<String> set, final List<String> packageNames) {
		enabledPackages.removeAll(set);
		set.clear();
		set.addAll(packageNames);
		enabledPackages.addAll(set);
	}

	/**
	 * Adds every app that resolves a mailto SENDTO intent to mailAppPackages, and every default
	 * handler of an event-edit intent to calendarAppPackages. It runs on each bind, and both sets
	 * only grow.
	 */
	private void collectResolverPackages() {
		final Application application = getApplication();
		final PackageManager pm = application.getPackageManager();
		Intent sendTo = new Intent(android.content.Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "info@domain.com", null));
		for (ResolveInfo info : pm.queryIntentActivities(sendTo, 0)) {
			String packageName = info.activityInfo.packageName;
			mailAppPackages.add(packageName);
		}
		Intent calendar = new Intent(android.content.Intent.ACTION_EDIT);
		calendar.setType("vnd.android.cursor.item/event");
		for (ResolveInfo info : pm.queryIntentActivities(calendar, PackageManager.MATCH_DEFAULT_ONLY)) {
			String packageName = info.activityInfo.packageName;
			calendarAppPackages.add(packageName);
		}
	}

	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener
			= new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			int category;
			if (key.equals(NotificationItem.getPrefKey(1))) {
				category = 1;
			} else if (key.equals(NotificationItem.getPrefKey(3))) {
				category = 3;
			} else if (key.equals(NotificationItem.getPrefKey(9))) {
				category = 9;
			} else {
				return;
			}
			refreshPackages(category);
		}
	};

	// 1 mail, 3 calendar, 9 app
	private void refreshPackages(final int category) {
		NotificationItem item = NotificationItem.load(category, this);
		List<String> apps = item.packages;
		Set<String> set = null;
		switch (category) {
			case 1:
				set = mailPackages;
				break;
			case 3:
				set = calendarPackages;
				break;
			case 9:
				if (!apps.contains(getPackageName())) {
					apps.add(getPackageName());
				}
				set = selfPackages;
				break;
			default:
				return;
		}
		updatePackageSet(set, apps);
	}

	// results: -1 notifications not allowed, 0 listener disabled, 1 ok, 2 fail,
	// 3 timeout fail, 4 rebind requested
	public static void checkNotificationAccess(final Context context, ResultCallback result) {
		if ( handler == null ) {
			handler = new Handler();
		}
		if ( result == null ) {
			return;
		}
		synchronized (lock) {
			resultCallback = result;
		}
		if ( !isNotificationAllowed(context) ) {
			result.onResult(-1);
			return;
		}
		if ( !isListenerEnabled(context) ) {
			result.onResult(0);
			return;
		}
		if ( !isServiceRunning(context) ) {
			// Each not-running case attempts a rebind. Example: retryCount goes from 0 to 1 and
			// the result is 4; on the next call it goes from 1 to 2 and the result is 2.
			rebindService(context);
			if ( ++retryCount >= 2 ) {
				result.onResult(2);
			} else {
				result.onResult(4);
			}
			return;
		}
		if ( packageCallback == null ) {
			result.onResult(2);
			return;
		}
		// The trailing space lets onNotificationPosted tell the probe apart from a plain
		// sourcePackage ticker; neither one is broadcast.
		pendingPackage = sourcePackage + " ";
		synchronized (handler) {
			// Fires only if no marker notification has cleared resultCallback within 10 s. It
			// rebinds and reports 3 once retryCount reaches 2, otherwise 4.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if ( resultCallback != null ) {
						synchronized (lock) {
							rebindService(context);
							retryCount++;
							if ( retryCount >= 2 ) {
								resultCallback.onResult(3);
							} else {
								resultCallback.onResult(4);
							}
							resultCallback = null;
						}
					}

				}
			}, 10000);
		}
		// Called after the timeout is armed, so a reply arriving at any point finds the timeout
		// there to cancel.
		packageCallback.onPackage(pendingPackage);
	}

	public static interface ResultCallback {

		public void onResult(int result);
	}

	public static interface PackageCallback {

		public void onPackage(String packageName);
	}

	public static void openListenerSettings(Activity activity, int requestCode) {
		Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Starts the service if it is not found running, then toggles the component disabled and
	 * enabled without killing the app. From API 24 it calls requestRebind first. Returns false
	 * only if one of these steps throws.
	 */
	public static boolean rebindService(Context context) {
		Logger.info(TAG, "tryRebindService");
		if ( !isServiceRunning(context) ) {
			Logger.info(TAG, "restart service.");
			context.startService(new Intent(context, NotificationListener.class));
		}
		PackageManager pm = context.getPackageManager();
		int sdk_version = Build.VERSION_CODES.KITKAT;
		try {
			sdk_version = android.os.Build.VERSION.SDK_INT;
			if ( sdk_version >= Build.VERSION_CODES.N ) {
				requestRebind(new ComponentName(context, NotificationListener.class));
				pm.setComponentEnabledSetting(new ComponentName(context, NotificationListener.class),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				pm.setComponentEnabledSetting(new ComponentName(context, NotificationListener.class),
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			} else {
				pm.setComponentEnabledSetting(new ComponentName(context, NotificationListener.class),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				pm.setComponentEnabledSetting(new ComponentName(context, NotificationListener.class),
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			}
			return true;
		} catch (Exception e) {
			Logger.error(TAG, "failed to rebind service", e);
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Resolver sets are refreshed on every bind; preference registration and the package-list
		// load happen only on the first.
		IBinder ret = super.onBind(intent);
		collectResolverPackages();
		if (servicePrepared) {
			return ret;
		}
		registerPreferenceListener();
		servicePrepared = true;
		return ret;
	}

	@Override
	public void onListenerConnected() {
	}

	@Override
	public void onListenerDisconnected() {
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// Reads extras through reflection on the extras field and drops the notification if that
		// fails. The toString() text is kept as a fallback source for the title and text.
		Notification notification = sbn.getNotification();
		String desc = notification.toString();
		extras = null;
		try {
			if (extrasField == null) {
				extrasField = Notification.class.getDeclaredField("extras");
			}
			extras = (Bundle) extrasField.get(notification);
		} catch (Exception e) {
			return;
		}
		CharSequence[] textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		boolean indeterminate = extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE);
		boolean showChronometer = extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER);
		boolean showWhen = extras.getBoolean(Notification.EXTRA_SHOW_WHEN);
		String title = getExtraText(Notification.EXTRA_TITLE);
		String bigTitle = getExtraText(Notification.EXTRA_TITLE_BIG);
		String text = getExtraText(Notification.EXTRA_TEXT);
		String subText = getExtraText(Notification.EXTRA_SUB_TEXT);
		String infoText = getExtraText(Notification.EXTRA_INFO_TEXT);
		String summaryText = getExtraText(Notification.EXTRA_SUMMARY_TEXT);
		String tickerText;
		if (notification.tickerText != null) {
			tickerText = notification.tickerText.toString();
		} else {
			tickerText = null;
		}
		String people = getExtraText(Notification.EXTRA_PEOPLE);
		int progress = extras.getInt(Notification.EXTRA_PROGRESS);
		int maxProgress = extras.getInt(Notification.EXTRA_PROGRESS_MAX);
		String packageName = sbn.getPackageName();
		boolean allow = isPackageAllowed(packageName);
		// Notifications with a progress bar (nonzero max or indeterminate) are never forwarded.
		if (maxProgress != 0 || indeterminate) {
			allow = false;
		}
		if (title == null) {
			// Takes whatever lies between contentTitle= and contentText in the toString() text.
			title = extractByRegex(desc, "contentTitle=(.*)contentText");
		}
		if (text == null) {
			// For inbox-style lines, the joined lines are cached per package and the last line
			// becomes the text. Example: lines "a" and "b" cache "a\nb\n" and give the text "b".
			// An empty result falls back to the summary text, then to the toString() text.
			if (textLines != null) {
				String prevText = summaryCache.get(packageName);
				String currText = "";
				for (CharSequence charSeq : textLines) {
					currText += charSeq + "\n";
				}
				summaryCache.put(packageName, currText);
				if (textLines.length > 0) {
					text = textLines[textLines.length-1].toString();
				}
			}
			Logger.info(TAG, "summaryText=" + summaryText);
			if (text == null || text.equals("")) {
				text = summaryText;
			}
			if (text == null || text.equals("")) {
				text = extractByRegex(desc, "contentText=(.*)tickerText");
			}
		}
		// title is sent as sender, text as title, subText as subtitle, tickerText as message
		if ( packageName.equals("jp.naver.line.android") ||
				packageName.equals("com.twitter.android") ) {
			// For these two packages, only the ticker text is sent, as the message.
			title = text = subText = null;
		} else if ( calendarAppPackages.contains(packageName) ) {
			// Calendar apps: the sender is cleared, the original title fills the title slot, the
			// ticker text becomes the subtitle and the text becomes the message.
			subText = tickerText;
			tickerText = text;
			text = title;
			title = null;
		} else if ( packageName.equals("com.google.android.gm") ) {
			// first line becomes the title, the rest the message
			if (text != null) {
				// Example: "Hi\nSee you\n" gives the title "Hi" and the message "See you"; without
				// a newline the message is null.
				int breakPos = text.indexOf("\n");
				if ( breakPos != -1 ) {
					String firstLine = text.substring(0, breakPos);
					tickerText = text.substring(breakPos + 1).trim();
					text = firstLine;
					if ( tickerText.length() <= 0 ) {
						tickerText = null;
					}
				} else {
					tickerText = null;
				}
				subText = null;
			} else {
				subText = tickerText = null;
			}
		} else if ( mailAppPackages.contains(packageName)) {
			// Other mail apps keep only the sender and title slots.
			subText = tickerText = null;
		} else {
			// Default: the text moves to the message slot, the title stays as the sender, and the
			// title and subtitle slots are emptied.
			tickerText = text;
			text = null;
			subText = null;
		}
		// Any posted notification shows the listener is receiving, so the retry count is reset.
		if (handler != null) {
			synchronized (handler) {
				retryCount = 0;
			}
		}
		// This app's own notifications are not broadcast when the message is the plain
		// sourcePackage or the pending marker. The marker also removes every pending handler
		// callback, including the timeout, and reports 1.
		if (packageName.equals("com.branotix.fenvazo")) {
			if (tickerText != null && tickerText.equals(sourcePackage)) {
				allow = false;
			}
			if (tickerText != null && tickerText.equals(pendingPackage)) {
				if (handler != null) {
					synchronized (handler) {
						handler.removeCallbacksAndMessages(null);
					}
				}
				if (resultCallback != null) {
					synchronized (lock) {
						retryCount = 0;
						resultCallback.onResult(1);
						resultCallback = null;
					}
				}
				allow = false;
			}
		}
		long postTime = notification.when;

		if ( allow ) {
			broadcastNotification(packageName, postTime, title, text, subText, tickerText);
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}
}
