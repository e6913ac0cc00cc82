/*
 * Decides whether and how a phone event becomes a notification. buildNotice reads the settings,
 * picks the first RULES row that matches the event's type, state, app id and an enabled mask bit,
 * then builds display text from the fields the settings select for that bit and wraps it in a
 * Notice. Events from this app itself are let through and given kind 10. shouldNotify takes a
 * non-null Notice, such as one from buildNotice, and throttles repeated type 103 and 104 events
 * from other apps. It keeps one RateLimiter per package in a static map shared by all instances.
 */
package com.branotix.ilib.service;

import android.content.Context;
import android.text.TextUtils;

import app.fitness.AppSettings;

import com.branotix.fenvazo.R;
import com.branotix.ilib.receiver.PhoneEventDetecter;

import java.util.HashMap;
import java.util.Map;

class EventNotifier
{
    /**
     * Source of the enable switch, the allowed mask and the per-bit field selection that
     * buildNotice reads.
     */
    private final AppSettings settings;

    public EventNotifier(AppSettings settings)
    {
        super();

        this.settings = settings;
    }

    // Each event maps to an output category, a mask bit and flags
    // event.type, event.state, event.appId, mask bit, kind, flags
    private static final int RULES[][] =
    {
        { 1,    0,   -1,    1,  1, 194 },
        { 1,    3,   -1,    1,  1,   0 },
        { 2,    0,   -1,    4,  2,   0 },
        { 100,  0,   -1,    2, 13,   0 },
        { 102, -1,   -1,    8,  4,   0 },
        { 103,  0, 1001,  128,  7,   0 },
        { 103,  0, 1003,   16,  8,   0 },
        { 103,  0, 1002,  256, 12,   0 },
        { 103,  0, 1005,   32, 11,   0 },
        { 103,  0, 1004,   64, 14,   0 },
        { 103,  0, 1006, 1024,  9,   0 },
        { 104, -1,   -1,  512, 15,   0 },
    };

    /**
     * Static, so throttling state is shared across all EventNotifier instances and keyed by
     * package name; nothing shown here removes entries.
     */
    private static Map<String, RateLimiter> throttles = new HashMap<String, RateLimiter>();

    /**
     * Type 1 events use a caller name, taken from title or else from content. All other types join
     * the selected fields with ':' in the fixed order title-or-content, sender, subText,
     * extraText, then fall back to title or content if the join is empty. Example: mask 6 with
     * title "Ann" and sender "Bob" gives "Ann:Bob", because bit 4 is checked before bit 2.
     */
    private String buildText(final Context context, PhoneEventDetecter.Event event, int mask)
    {
        // A type 1 event keeps this single space when it has no name and its state is outside 0 to
        // 3; other types overwrite it.
        String text = " ";

        if (event.type == 1) // phone call
        {
            String senderName;

            if (!TextUtils.isEmpty(event.title))
            {
                senderName = event.title;
            }
            else
            {
                senderName = event.content;
            }

            if (TextUtils.isEmpty(senderName))
            {
                if (    (event.state == 0)
                     || (event.state == 3)
                     || (event.state == 1)
                     || (event.state == 2))
                {
                    text = context.getString(R.string.unknown_caller);
                }
            }
            else
            {
                // strip off unprintable characters before displaying
                text = senderName.replaceAll("\\p{C}", " ");
            }
        }
        else
        {
            // Each entry is a mask bit that selects an event field; the array order, not the bit
            // values, fixes the join order.
            int field[] = { 4, 2, 8, 16 };

            StringBuilder sb = new StringBuilder();

            for (int pos = 0; pos < field.length; pos++)
            {
                if ((field[pos] & mask) != 0)
                {
                    switch (field[pos])
                    {
                    case 4:
                        {
                            if (!TextUtils.isEmpty(event.title))
                            {
                                if (sb.length() > 0)
                                    sb.append(':');

                                sb.append(event.title);
                            }
                            else
                            if (!TextUtils.isEmpty(event.content))
                            {
                                if (sb.length() > 0)
                                    sb.append(':');

                                sb.append(event.content);
                            }
                        }
                        break;
                    case 2:
                        {
                            if (!TextUtils.isEmpty(event.sender))
                            {
                                if (sb.length() > 0)
                                    sb.append(':');

                                sb.append(event.sender);
                            }
                        }
                        break;
                    case 8:
                        {
                            if (!TextUtils.isEmpty(event.subText))
                            {
                                if (sb.length() > 0)
                                    sb.append(':');

                                sb.append(event.subText);
                            }
                        }
                        break;
                    case 16:
                        {
                            if (!TextUtils.isEmpty(event.extraText))
                            {
                                if (sb.length() > 0)
                                    sb.append(':');

                                sb.append(event.extraText);
                            }
                        }
                        break;
                    }
                }
            }

            // trim makes a join of only whitespace count as empty, so the headline fallback below
            // applies.
            text = sb.toString().trim();

            // if notification couldn't be entirely parsed, use headline
            if (text.isEmpty())
            {
                if (!TextUtils.isEmpty(event.title))
                {
                    text = event.title;
                }
                else
                if (!TextUtils.isEmpty(event.content))
                {
                    text = event.content;
                }
            }

            // replace line breaks and tabs with spaces
            text = text.replaceAll("[\\r\\n\\t]+", " ");

            // strip off unprintable characters before displaying
            text = text.replaceAll("\\p{C}", "");
        }

        return (text);
    }

    /*******************************************************************************
     *
     *  shouldNotify() - returns true if we should process the app's notification
     *
     *  Context context - Context parameter from broadcast receiver
     *  Notice  notice  - received notification details
     *
     *******************************************************************************/

    public boolean shouldNotify(final Context context, Notice notice)
    {
        PhoneEventDetecter.Event event = notice.event;

        if (event == null)
        {
            return false;
        }

        boolean doNotify = true;

        if (event.packageName != null)
        {
            // only notifications from other apps are throttled
            if (!context.getPackageName().equals(event.packageName))
            {
                // throttle repeated notifications per app -- only applies to event types 103 and 104
                if (   (event.type == 103)
                    || (event.type == 104))
                {
                    RateLimiter lastNotification;

                    // -1 stands in for a null text; otherwise the key is the String hashCode
                    // widened to long.
                    long hash = -1;

                    if (notice.text != null)
                    {
                        hash = notice.text.hashCode();
                    }

                    lastNotification = throttles.get(event.packageName);

                    if (lastNotification == null)
                    {
                        // The first event from a package only creates its limiter and always
                        // passes; the stamp and key are set just below.
                        lastNotification = new RateLimiter(1500);
                        throttles.put(event.packageName, lastNotification);
                    }
                    else
                    {
                        // Example: last stamp 10000 with the same text key and now 11000 gives a
                        // gap of 1000, below 1500, so the event is suppressed; a different key
                        // passes at any gap.
                        doNotify = lastNotification.isDue(event.time, hash);
                    }

                    // Stamp and key are updated even for suppressed events, so identical events
                    // arriving less than 1500 apart stay suppressed however long the stream lasts.
                    lastNotification.lastTime = event.time;
                    lastNotification.lastKey  = hash;
                }
            }
        }

        return (doNotify);
    }

    /**
     * Result of buildNotice: the event, the matched rule's kind and flags, the field mask from the
     * settings and the built text.
     */
    static class Notice
    {
        public final PhoneEventDetecter.Event event;
        public final int   kind;
        public final int   flags;
        public final int   mask;
        public final String text;

        Notice(PhoneEventDetecter.Event e, int kind, int flags, int mask, String text)
        {
            this.event = e;
            this.kind  = kind;
            this.flags = flags;
            this.mask  = mask;
            this.text  = text;
        }
    }

    /**
     * Returns null when notifications are disabled or no rule matches. Earlier rows win, so row
     * order matters. Example: type 103, state 0, appId 1003 with bit 16 enabled matches the
     * seventh row and gives kind 8 and flags 0.
     */
    public Notice buildNotice(final Context context, PhoneEventDetecter.Event event)
    {
        boolean enabled = settings.isNotificationEnabled();
        long mask = settings.getRaiseOptions();

        if (!enabled)
            return (null); // notifications disabled

        // When the package name equals this app's, ignoring case, bit 0x200 (512) is added, which
        // lets the type 104 row match.
        if ((event.packageName != null) && event.packageName.equalsIgnoreCase(context.getPackageName()))
        {
            if ((mask & 0x200L) == 0)
                mask |= 0x200L; // always allow this app's own notifications
        }

        int type = -1, flags = 0;
        String text = null;

        for (int i = 0; i < RULES.length; ++i)
        {
            // is this a matching rule?
            if (   (event.type == RULES[i][0])
                && ((RULES[i][1] == -1) || (RULES[i][1] == event.state))
                && ((RULES[i][2] == -1) || (RULES[i][2] == event.appId))
                && ((RULES[i][3] & mask) != 0))
            {
                type = RULES[i][4];
                flags = RULES[i][5];

                // mask is reused from here on to hold the field selection for the matched bit,
                // which both buildText and the Notice receive.
                mask = settings.getNotifyFields(RULES[i][3]);

                // build the text from the fields selected for this rule
                text = buildText(context, event, (int) mask);
                break;
            }
        }

        // Needs an exact package-name match; such events get kind 10 whatever row matched, and
        // keep that row's flags.
        if ((type != -1) && context.getPackageName().equals(event.packageName))
        {
            type = 10;
            String notifiedText = text;

            if(notifiedText != null && notifiedText.startsWith("My Fit Log:"))
            {
                    // 11 is the length of "My Fit Log:", so the prefix is cut and the leftover
                    // spaces are trimmed.
                    notifiedText = notifiedText.substring(11).trim();
            }

            text = notifiedText;
        }

        if (type != -1)
        {
            return (new Notice(event, type, flags, (int) mask, text));
        }

        return (null);
    }

    /**
     * Holds the last stamp and text key for one package; isDue passes an event when the gap
     * reaches minInterval or the key differs.
     */
    private static class RateLimiter
    {
        long lastTime;
        long lastKey;

        final long minInterval;

        RateLimiter(int interval)
        {
            super();

            this.minInterval = interval;
        }

        boolean isDue(long now, long key)
        {
            return (((now - this.lastTime) >= this.minInterval) || (this.lastKey != key));
        }
    }
}
