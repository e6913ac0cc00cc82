/*
 * Writes the app's log lines to Android's log through one shared instance whose two volatile flags
 * gate all output: lines are written only while enabled is set and paused is clear. Each of the
 * many static level methods passes its Android priority to write. write takes a trailing Throwable
 * out of the arguments, formats the message only when other arguments remain, and prints the text
 * with the stack trace appended.
 */
package logging;

import android.content.Context;
import android.util.Log;

/**
 * The app's log. Every level takes a tag, a message and optional arguments: with arguments the
 * message is a String.format pattern; a Throwable as the last argument is logged with its stack.
 * The callers name the levels in several ways (d/debug/debugf, i/info/infoFormat, log/logf/
 * logFormat/print/printf ...); each name maps to one Android priority. Output can be switched
 * off (setDebug) or held back for a while (setPaused).
 */
public class Logger {

    /**
     * The single instance: getInstance and getSettings both return it, so flags set through either
     * one govern every static call.
     */
    private static final Logger instance = new Logger();

    /**
     * Volatile, so a flag changed on one thread is seen when any other thread logs.
     */
    private volatile boolean enabled = true;
    private volatile boolean paused;

    public static Logger getInstance() {
        return instance;
    }

    public static Logger getSettings() {
        return instance;
    }

    public boolean isEnabled() {
        return enabled && !paused;
    }

    public void setDebug(boolean on, Context context) {
        enabled = on;
    }

    /**
     * Only the flag is kept and the reason is not stored, so any resume clears the pause whatever
     * set it.
     */
    public void setPaused(boolean pause, Object reason) {
        paused = pause;
    }

    /** Resumes output after a pause, as when the app comes back to the foreground. */
    public void refreshConnection() {
        paused = false;
    }

    public static void v(String tag, String msg, Object... args) { write(Log.VERBOSE, tag, msg, args); }
    public static void verbose(String tag, String msg, Object... args) { write(Log.VERBOSE, tag, msg, args); }
    public static void trace(String tag, String msg, Object... args) { write(Log.VERBOSE, tag, msg, args); }
    public static void d(String tag, String msg, Object... args) { write(Log.DEBUG, tag, msg, args); }
    public static void debug(String tag, String msg, Object... args) { write(Log.DEBUG, tag, msg, args); }
    public static void debugf(String tag, String msg, Object... args) { write(Log.DEBUG, tag, msg, args); }
    public static void log(String tag, String msg, Object... args) { write(Log.DEBUG, tag, msg, args); }
    public static void logf(String tag, String msg, Object... args) { write(Log.DEBUG, tag, msg, args); }
    public static void logFormat(String tag, String msg, Object... args) { write(Log.DEBUG, tag, msg, args); }
    public static void print(String tag, String msg, Object... args) { write(Log.DEBUG, tag, msg, args); }
    public static void printf(String tag, String msg, Object... args) { write(Log.DEBUG, tag, msg, args); }
    public static void r(String tag, String msg, Object... args) { write(Log.DEBUG, tag, msg, args); }
    public static void f(String tag, String msg, Object... args) { write(Log.DEBUG, tag, msg, args); }
    public static void i(String tag, String msg, Object... args) { write(Log.INFO, tag, msg, args); }
    public static void info(String tag, String msg, Object... args) { write(Log.INFO, tag, msg, args); }
    public static void infoFormat(String tag, String msg, Object... args) { write(Log.INFO, tag, msg, args); }
    public static void notice(String tag, String msg, Object... args) { write(Log.INFO, tag, msg, args); }
    public static void w(String tag, String msg, Object... args) { write(Log.WARN, tag, msg, args); }
    public static void warn(String tag, String msg, Object... args) { write(Log.WARN, tag, msg, args); }
    public static void e(String tag, String msg, Object... args) { write(Log.ERROR, tag, msg, args); }
    public static void error(String tag, String msg, Object... args) { write(Log.ERROR, tag, msg, args); }
    public static void exception(String tag, String msg, Object... args) { write(Log.ERROR, tag, msg, args); }

    /**
     * The Throwable is the only argument, so the message is never used as a format pattern and a %
     * in it prints as is. A null message prints as "null", followed by the stack.
     */
    public static void logException(String tag, Throwable t) {
        write(Log.ERROR, tag, String.valueOf(t.getMessage()), new Object[] {t});
    }

    public static void handleSQLiteException(String tag, Throwable t) {
        logException(tag, t);
    }

    private static void write(int priority, String tag, String msg, Object[] args) {
        if (!instance.isEnabled()) {
            return;
        }
        // A Throwable in the last place supplies the stack trace that is appended below the text.
        Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        String text = msg;
        // Formats only when some argument besides that Throwable is present. e(tag, "failed", ex)
        // prints "failed" unchanged, while e(tag, "id %d", 5, ex) gives "id 5": the Throwable is
        // passed too, but String.format ignores surplus arguments.
        if (args.length > (t != null ? 1 : 0)) {
            try {
                text = String.format(msg, args);
            } catch (RuntimeException badPattern) {
                text = msg;
            }
        }
        // String.valueOf turns a null tag or null text into "null".
        Log.println(priority, String.valueOf(tag), t != null ? text + '\n' + Log.getStackTraceString(t) : String.valueOf(text));
    }
}
