/*
 * Downloads a file together with its MD5 sum on a single background thread, so queued downloads
 * run strictly one after another. Each enqueue builds three tasks: the file as index 0, the sum as
 * index 1, and a group holding both. The file is written to a .part copy while its digest is
 * computed, the sum text is fetched into memory, and the .part file is renamed into place only
 * when the two agree. The listener then hears onFinished for the file, the sum and the group, or a
 * single onError naming the task that failed.
 */
package net.ixvito;

import http.HttpStatusException;
import util.DownloadProgress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one after another on a background thread. A file may come with the URL of its
 * MD5 sum: the file then takes its place only when its bytes match that sum. Listeners are called
 * on the download thread.
 */
public class DownloadManager {

    /** The index a group task reports; its members report their place in the group (0, 1). */
    public static final int GROUP_INDEX = 10;

    public interface DownloadListener {
        void onError(DownloadTask task, Exception error);

        void onProgress(DownloadTask task, DownloadProgress progress);

        void onFinished(DownloadTask task);
    }

    public static class DownloadTask {
        public final int index;
        public final String url;
        public final File file;

        DownloadTask(int index, String url, File file) {
            this.index = index;
            this.url = url;
            this.file = file;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "#%d %s", index, file != null ? file.getName() : url);
        }
    }

    /** A file and its MD5 sum, downloaded together: tasks[0] is the file, tasks[1] the sum. */
    public static class DownloadGroupTask extends DownloadTask {
        public final DownloadTask[] tasks;

        DownloadGroupTask(DownloadTask... tasks) {
            super(GROUP_INDEX, tasks[0].url, null);
            this.tasks = tasks;
        }
    }

    /**
     * One worker thread, so tasks never overlap and a long download delays every later one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Queues the download of url into file, checked against the MD5 sum at md5Url, trying each
     * request up to retries times. With reportProgress the listener hears the file's progress.
     */
    public void enqueue(final String url, final File file, final String md5Url, final int retries,
                        final boolean reportProgress, final DownloadListener listener) {
        final DownloadTask data = new DownloadTask(0, url, file);
        final DownloadTask sum = new DownloadTask(1, md5Url, null);
        final DownloadGroupTask group = new DownloadGroupTask(data, sum);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Tracks which task an exception belongs to: the file until its download returns,
                // then the sum, and the group on a mismatch.
                DownloadTask current = data;
                try {
                    // Writing to a sibling .part file leaves any existing file at the target
                    // untouched until the new bytes are verified.
                    File part = new File(file.getPath() + ".part");
                    byte[] digest = fetch(data, part, retries, reportProgress ? listener : null);
                    current = sum;
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    fetch(sum, text, retries);
                    // The sum file may hold the hash followed by a file name, so only the first
                    // whitespace-separated token is compared. For example, "9e10... app.bin" gives
                    // "9e10...". The comparison ignores case because toHex emits lowercase.
                    String expected = text.toString("US-ASCII").trim().split("\\s+")[0];
                    if (!expected.equalsIgnoreCase(toHex(digest))) {
                        part.delete();
                        current = group;
                        throw new IOException("MD5 mismatch for " + file.getName());
                    }
                    if (!part.renameTo(file)) {
                        throw new IOException("cannot write " + file);
                    }
                    // Members are reported finished only once the file stands checked in place.
                    listener.onFinished(data);
                    listener.onFinished(sum);
                    listener.onFinished(group);
                } catch (Exception ex) {
                    listener.onError(current, ex);
                }
            }
        });
    }

    /**
     * Retries only IOExceptions, which include HttpStatusException and malformed URLs. A retries
     * value of zero or less still makes one attempt.
     */
    private static byte[] fetch(DownloadTask task, File target, int retries, DownloadListener listener)
            throws Exception {
        File dir = target.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        Exception last = null;
        for (int attempt = 0; attempt < Math.max(1, retries); attempt++) {
            // Each attempt gets a fresh digest and a truncating FileOutputStream, so bytes from a
            // failed attempt neither stay in the file nor enter the returned MD5.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            try (OutputStream out = new FileOutputStream(target)) {
                copy(task, out, md5, listener);
                return md5.digest();
            } catch (IOException ex) {
                last = ex;
            }
        }
        // Reached only after every attempt failed; the last attempt's exception is rethrown.
        throw last;
    }

    private static void fetch(DownloadTask task, OutputStream out, int retries) throws Exception {
        Exception last = null;
        for (int attempt = 0; attempt < Math.max(1, retries); attempt++) {
            try {
                // Buffered first, so a failed attempt writes nothing to out and out receives the
                // whole body exactly once.
                ByteArrayOutputStream buffered = new ByteArrayOutputStream();
                copy(task, buffered, null, null);
                buffered.writeTo(out);
                return;
            } catch (IOException ex) {
                last = ex;
            }
        }
        throw last;
    }

    private static void copy(DownloadTask task, OutputStream out, MessageDigest md5, DownloadListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
        try {
            int status = connection.getResponseCode();
            // Any status outside 200-299, such as 304 or 404, throws and so counts as a failed
            // attempt.
            if (status / 100 != 2) {
                throw new HttpStatusException(status, task.url);
            }
            // Progress starts anew on each attempt. Its total is the Content-Length, which
            // HttpURLConnection gives as -1 when the server does not send one.
            DownloadProgress progress = new DownloadProgress(0, connection.getContentLength());
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream()) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    if (md5 != null) {
                        md5.update(buffer, 0, n);
                    }
                    if (listener != null) {
                        progress.setCurrent(progress.getCurrent() + n);
                        listener.onProgress(task, progress);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Two lowercase hex digits per byte. String.format treats a byte as unsigned, so -1 becomes
     * "ff".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }
}
