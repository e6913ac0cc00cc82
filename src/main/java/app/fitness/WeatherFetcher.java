/*
 * Fetches the current weather for a coordinate and reports it to listeners as a small icon code.
 * forLocation fills in two request URLs. refresh starts an AsyncTask that downloads OpenWeatherMap
 * JSON off the main thread and takes the first entry of its weather array. In onPostExecute it
 * maps that entry's id to an icon code and calls every listener's onSuccess, or onFailure when
 * anything went wrong. refreshTask holds a second path that downloads YQL weather XML, reads the
 * first yweather:condition element and maps its code through yahooCodeToIcon. Both mappings give 0
 * for conditions they do not list.
 */
package app.fitness;

import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.branotix.ilib.net.v2.NetworkInit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WeatherFetcher {

    /**
     * Prefix and suffix of a YQL query URL, already percent-encoded; forLocation puts "lat%2Clon"
     * between them, %2C being an encoded comma.
     */
    private static String YQL_URL_PREFIX = "https://query.yahooapis.com/v1/public/yql?q=select%20" +
            "*%20" +
            "from%20weather.forecast%20" +
            "where%20woeid%20in%20" +
            "(select%20woeid%20from%20geo.places%20where%20text%3D%22(";

    private static String YQL_URL_SUFFIX = ")%22)" +
            "%0A&diagnostics=true";

    private static String OPEN_WEATHER_PATH = "/data/2.5/weather?";
    /** The setting (default shared preferences) that points the weather requests at another server. */
    public static final String PREF_WEATHER_URL = "weather_url";
    /**
     * Appended last, as the appid query parameter of the OpenWeatherMap request.
     */
    private static String OPEN_WEATHER_KEY_SUFFIX = "&appid=YOUR_OPENWEATHER_APP_ID";

    /**
     * Set by the latest successful fetch on either path; conditionCode is the value handed to
     * onSuccess.
     */
    private String conditionText;
    private int conditionCode;

    private Document document;
    private String yqlUrl;

    private String openWeatherUrl;
    private JSONObject weatherJson;

    private List<WeatherListener> listeners = new ArrayList<WeatherListener>();
    /**
     * Runs loadXml and its network I/O on whatever thread executes it, and notifies listeners on
     * that same thread.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            document = loadXml(yqlUrl);
            if (document != null) {
                applyYahooResult();
            } else {
                notifyFailed();
            }
        }
    };

    /**
     * Listeners are iterated directly, so adding or removing one from inside a callback throws
     * ConcurrentModificationException.
     */
    private void notifyReady() {
        for (WeatherListener listener : listeners) {
            listener.onSuccess(conditionCode);
        }
    }

    private void notifyFailed() {
        for (WeatherListener listener : listeners) {
            listener.onFailure();
        }
    }

    public static WeatherFetcher forLocation(double latitude, double longitude) {
        WeatherFetcher result = new WeatherFetcher();
        // The doubles are concatenated through Double.toString, so 52.5 and 13.4 give
        // "52.5%2C13.4".
        result.yqlUrl = YQL_URL_PREFIX + latitude + "%2C" + longitude + YQL_URL_SUFFIX;
        // Locale.US keeps a dot as the decimal separator whatever the device locale, and %f prints
        // six decimals, as in lat=52.500000&lon=13.400000. baseUrl is read only here, so a later
        // change to the setting needs a new instance.
        result.openWeatherUrl = String.format(Locale.US, "%slat=%f&lon=%f%s", baseUrl() + OPEN_WEATHER_PATH, latitude, longitude,
                OPEN_WEATHER_KEY_SUFFIX);
        return result;
    }

    /**
     * The "weather_url" setting (default shared preferences), else the system property
     * "fenvazo.weather", else OpenWeatherMap's own address.
     */
    static String baseUrl() {
        String url = null;
        // Without a context the preference is skipped, and the system property or the built-in
        // address decides.
        if (NetworkInit.getContext() != null) {
            url = PreferenceManager.getDefaultSharedPreferences(NetworkInit.getContext()).getString(PREF_WEATHER_URL, null);
        }
        if (url == null) {
            url = System.getProperty("fenvazo.weather", "https://api.openweathermap.org");
        }
        // Drops a single trailing slash so that joining with OPEN_WEATHER_PATH gives one
        // separator; only one trailing slash is removed.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private void fetchOpenWeather() {
        new AsyncTask<String, Integer, JSONObject>() {

            @Override
            protected JSONObject doInBackground(String... params) {
                JSONObject result = null;
                HttpURLConnection connection = null;
                BufferedReader reader = null;
                try {
                    connection = (HttpURLConnection) new URL(openWeatherUrl).openConnection();
                    // getInputStream throws for an HTTP error status, which lands in the catch and
                    // reports failure.
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuffer stringBuffer = new StringBuffer(1024);
                    String partialString = "";
                    while ((partialString = reader.readLine()) != null) {
                        stringBuffer.append(partialString);
                        stringBuffer.append('\n');
                    }
                    reader.close();
                    // The whole body is parsed as one object. A non-JSON body, a missing or
                    // non-numeric cod, or an empty weather array throws and becomes null.
                    JSONObject jSONObject = new JSONObject(stringBuffer.toString());
                    int responseCode = jSONObject.getInt("cod");
                    if (responseCode != 200) {
                        result = null;
                    }
                    JSONArray weatherArray = jSONObject.getJSONArray("weather");
                    // Only the first weather entry is used, and its numeric id drives the icon.
                    result = weatherArray.getJSONObject(0);
                } catch (Exception e) {
                    result = null;
                } finally {
                    // Runs after success and failure alike, closing the reader and releasing the
                    // connection.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                weatherJson = json;
                if (weatherJson != null) {
                    conditionText = readDescription();
                    // optInt returns 0 for a missing id, which maps to icon 0.
                    conditionCode = openWeatherToIcon(weatherJson.optInt("id"));
                    notifyReady();
                } else {
                    notifyFailed();
                }
            }
        }.execute(openWeatherUrl);
    }

    private String readDescription() {
        try {
            weatherJson.getString("main");
            weatherJson.getString("description");
        } catch (JSONException e) {
        }
        return "EMPTY";
    }

    /**
     * Works on the hundreds digit (id / 100) and, for groups 6 and 7, on the tens (id / 10).
     * Specific ids are tested before their group: 602 gives 19 rather than the 7 of its 60x group,
     * and 800 gives 16 before the rest of group 8 is split into 801–802 → 15 and 803 and above →
     * 14. More examples: 211 → 3, 615 → 4, 741 → 10, 701 → 9. Ids outside these cases, such as 631
     * or 900, give 0.
     */
    private int openWeatherToIcon(int id) {
        int iconId = 0;

        int groupId = id / 100;
        if (groupId == 2) {
            return 3;
        }
        if (groupId == 3) {
            return 5;
        }
        if (groupId == 5) {
            return 6;
        }
        if (id == 602) {
            return 19;
        }
        if (groupId == 6) {
            int subgroupId = id / 10;
            if (subgroupId == 60) {
                return 7;
            }
            if (subgroupId == 61) {
                return 4;
            }
            if (subgroupId == 62) {
                return 20;
            }
        }
        if (groupId == 7) {
            int subgroupId = id / 10;
            if (subgroupId == 74) {
                return 10;
            }
            if (subgroupId == 77) {
                return 11;
            }
            if (subgroupId == 78) {
                return 1;
            }
            return 9;
        }
        if (id == 800) {
            return 16;
        }
        if (groupId == 8) {
            if (id < 803) {
                return 15;
            }
            return 14;
        }
        return iconId;
    }

    private Document loadXml(String urlString) {
        Document result = null;
        try {
            URL url = new URL(urlString);
            InputStream stream = url.openStream();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Leave entity references unexpanded in the downloaded document
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The stream is closed in the inner finally even when parsing throws. Any failure,
            // including opening the URL, is printed and yields null.
            try {
                result = builder.parse(stream);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void applyYahooResult() {
        if (document != null) {
            conditionText = readYahooText();
            // The code comes from the same first yweather:condition element as the text.
            conditionCode = yahooCodeToIcon(readYahooCode());
            notifyReady();
        } else {
            notifyFailed();
        }
    }

    /**
     * Defaults to "3200" when no condition element exists, and yahooCodeToIcon maps that to 0. A
     * code attribute that is not an integer makes Integer.valueOf throw NumberFormatException out
     * of this method.
     */
    private int readYahooCode() {
        String result = "3200";
        if (document != null) {
            // The tag is matched by its literal prefixed name, which works because a default
            // DocumentBuilderFactory is not namespace-aware.
            NodeList nodes = document.getElementsByTagName("yweather:condition");
            if (nodes != null && nodes.getLength() > 0) {
                Node node = nodes.item(0);
                result = node.getAttributes().getNamedItem("code").getNodeValue();
            }
        }
        return Integer.valueOf(result).intValue();
    }

    private String readYahooText() {
        String result = "EMPTY";
        if (document != null) {
            NodeList nodes = document.getElementsByTagName("yweather:condition");
            if (nodes != null && nodes.getLength() > 0) {
                Node node = nodes.item(0);
                result = node.getAttributes().getNamedItem("text").getNodeValue().toString();
            }
        }
        return result;
    }

    /**
     * Groups the condition codes into the value passed to onSuccess, e.g. 11 and 12 → 6 and 32–34
     * → 16; codes not listed, such as 3200, leave 0.
     */
    private int yahooCodeToIcon(int code) {
        int iconId = 0;
        switch (code) {
            case 0:
                iconId = 1;
                break;
            case 1:
            case 2:
                iconId = 2;
                break;
            case 3:
            case 4:
                iconId = 3;
                break;
            case 5:
            case 6:
            case 7:
            case 18:
                iconId = 4;
                break;
            case 8:
                iconId = 5;
                break;
            case 9:
            case 11:
            case 12:
                iconId = 6;
                break;
            case 10:
                iconId = 5;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
                iconId = 7;
                break;
            case 17:
                iconId = 8;
                break;
            case 19:
                iconId = 9;
                break;
            case 20:
            case 21:
            case 22:
                iconId = 10;
                break;
            case 23:
            case 24:
                iconId = 11;
                break;
            case 25:
                iconId = 13;
                break;
            case 26:
                iconId = 14;
                break;
            case 27:
            case 28:
            case 29:
            case 30:
                iconId = 15;
                break;
            case 31:
                iconId = 15;
                break;
            case 32:
            case 33:
            case 34:
                iconId = 16;
                break;
            case 35:
                iconId = 8;
                break;
            case 36:
                iconId = 17;
                break;
            case 37:
            case 38:
            case 39:
            case 40:
            case 45:
                iconId = 18;
                break;
            case 41:
            case 43:
                iconId = 19;
                break;
            case 42:
                iconId = 20;
                break;
            case 44:
                iconId = 15;
                break;
            case 46:
                iconId = 7;
                break;
            case 47:
                iconId = 18;
                break;
        }
        return iconId;
    }

    public void removeListener(WeatherListener listener) {
        listeners.remove(listener);
    }

    /**
     * onSuccess receives the mapped icon code, not the raw provider id.
     */
    public interface WeatherListener {
        void onSuccess(int condition);
        void onFailure();
    }

    /**
     * Each call starts a new AsyncTask, and AsyncTask.execute must be called from the main thread.
     * When calls overlap, each finished task overwrites the stored result and notifies all
     * listeners again.
     */
    public void refresh() {
        fetchOpenWeather();
    }

    /**
     * Duplicates are allowed, so a listener added twice is notified twice.
     */
    public void addListener(WeatherListener listener) {
        listeners.add(listener);
    }
}
