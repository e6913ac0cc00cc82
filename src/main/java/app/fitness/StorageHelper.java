package app.fitness;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * 資料存放的輔助類別
 */
public class StorageHelper {

    public static AppSettings instance;

    public static boolean instanceStale;

    /**
     * 取得資料存放目錄，回傳 File
     * <p>
     * 當參數 create 為 true 時，即使不存在目錄，也會新建一個
     *
     * @param create true for yes, create the directory if it doesn't exist
     */
    public static File getStorageDir(boolean create) {
        // Without a productCode, the directory is named by catalog.status under the external
        // storage root, with null treated as an empty name. Otherwise productCode is used as the
        // whole path.
        File mydir;
        DeviceTypes.DeviceCatalog catalog = DeviceTypes.catalog;
        if (TextUtils.isEmpty(catalog.productCode)) {
            String name = catalog.status == null ? "" : catalog.status;
            mydir = new File(Environment.getExternalStorageDirectory(), name);
        } else {
            mydir = new File(catalog.productCode);
        }

        // The mkdirs result is ignored, so the returned directory may still not exist.
        if (create) {
            mydir.mkdirs();
        }
        return mydir;
    }

    /**
     * 取得app目錄下的目錄
     * @param context 程式Context
     * @param sub 子目錄名稱
     * @return app目錄下指定的子目錄
     */
    public static File getAppDir(Context context, String sub) {
        // A null or empty sub falls back to the files directory. Otherwise getDir creates the
        // private directory if needed.
        if(TextUtils.isEmpty(sub)){
            return context.getFilesDir();
        }
        return context.getDir(sub, Context.MODE_PRIVATE);
    }

    /**
     * 取得使用者設定
     *
     * @param c Context
     */
    public static AppSettings getInstance(Context c) {
        // Every call builds a fresh instance under the AppSettings.class lock and clears the stale
        // flag.
        synchronized (AppSettings.class) {
            instance = AppSettings.createInstance(c.getApplicationContext());
            instanceStale = false;
            return instance;
        }
    }
}
