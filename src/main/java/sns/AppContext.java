package sns;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;

import com.branotix.ilib.share.sns.SnsException;

/**
 * One provider per network (FbProvider, GgProvider, SvProvider): its sign-in and the application
 * context that the SNS classes share. The application sets {@link #context} at start.
 */
public abstract class AppContext {

    public static Context context;

    protected final SnsPlatform platform;
    protected boolean initialized;

    protected AppContext(SnsPlatform platform) {
        this.platform = platform;
    }

    /**
     * The provider of the platform, initialised on first use.
     */
    public static AppContext forPlatform(SnsPlatform platform) {
        AppContext provider;
        try {
            provider = (AppContext) Class.forName(platform.providerClass).getMethod("getInstance").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new SnsException(11, "No provider for " + platform, e);
        }
        if (!provider.initialized && context != null) {
            provider.init(context);
        }
        return provider;
    }

    public void init(Context context) {
        AppContext.context = context.getApplicationContext();
        initialized = true;
    }

    public abstract SnsAuth getAuth();

    /**
     * The application's meta-data strings of the given names, null where one is missing.
     */
    public static String[] getStrings(String... names) {
        String[] values = new String[names.length];
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            for (int i = 0; metaData != null && i < names.length; i++) {
                Object value = metaData.get(names[i]);
                values[i] = value != null ? value.toString() : null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data: all null
        }
        return values;
    }

    /**
     * The browser package that serves Custom Tabs, or null for the default browser.
     */
    public static String getCustomTabPackage() {
        return CustomTabsClient.getPackageName(context, null);
    }
}
