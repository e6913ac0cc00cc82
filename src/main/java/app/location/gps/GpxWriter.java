/*
 * Writes a track to a GPX file in three steps. setOutputFile opens the stream and writes
 * everything up to an open track segment. The point writer then appends trkpt elements to that
 * same stream, and its finish writes the closing tags. The point writer is an inner class that
 * uses the outer writer's stream, so it works only after setOutputFile and before close. close
 * writes no closing tags, so finish has to come first for the document to be complete.
 */
package app.location.gps;

import android.location.Location;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

/**
 * Writes a track as a GPX 1.1 file, gzip-compressed when the file name ends in ".gz".
 */
public class GpxWriter implements Closeable {

    private final String trackName;
    private final int type;
    private File file;
    private Writer out;
    private GpxPointWriter pointWriter;

    public GpxWriter(String trackName, int type) {
        this.trackName = trackName;
        this.type = type;
    }

    /**
     * Opens the file and writes the GPX header.
     */
    public void setOutputFile(File file) throws IOException {
        this.file = file;
        OutputStream stream = new FileOutputStream(file);
        // Only the suffix of the file name decides whether the output is compressed.
        if (file.getName().endsWith(".gz")) {
            stream = new GZIPOutputStream(stream);
        }
        out = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        // The type element holds the bare integer given to the constructor.
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"Fenvazo\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + "<trk><name>" + escape(trackName) + "</name><type>" + type + "</type><trkseg>\n");
        pointWriter = new GpxPointWriter();
    }

    public File getFile() {
        return file;
    }

    public GpxPointWriter getPointWriter() {
        return pointWriter;
    }

    @Override
    public void close() throws IOException {
        if (out != null) {
            out.close();
            // Setting the writer to null makes a second close do nothing.
            out = null;
        }
    }

    private static String escape(String text) {
        // A null name is written as an empty name element.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Adds track points and closes the document.
     */
    public class GpxPointWriter {
        /**
         * Times are formatted in UTC with a literal Z. SimpleDateFormat keeps state between calls,
         * so one point writer belongs to one thread.
         */
        private final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

        GpxPointWriter() {
            time.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        public void add(Location location, int flags) throws IOException {
            // Locale.US forces a dot as the decimal separator whatever the device locale is. Seven
            // decimals of latitude are about 1.1 cm (1e-7 degree × about 111 km).
            out.write(String.format(Locale.US, "<trkpt lat=\"%.7f\" lon=\"%.7f\">", location.getLatitude(), location.getLongitude()));
            if (location.hasAltitude()) {
                out.write(String.format(Locale.US, "<ele>%.1f</ele>", location.getAltitude()));
            }
            out.write("<time>" + time.format(location.getTime()) + "</time></trkpt>\n");
        }

        public void flush() throws IOException {
            // Pushes the points written so far to the file without ending the document.
            out.flush();
        }

        public void finish() throws IOException {
            out.write("</trkseg></trk>\n</gpx>\n");
            out.flush();
        }
    }
}
