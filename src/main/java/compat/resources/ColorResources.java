/*
 * Loads ColorStateLists and drawables for widgets: on API 23 and above colors go straight to
 * Context.getColorStateList, and below it they are inflated from XML with the context's theme.
 * Inflated lists are cached per Context and resource id under one lock, and an entry is reused
 * only while the context's current Configuration equals the one stored with it. The cache holds
 * contexts weakly, so a collected context takes its entries with it. Resources that resolve to a
 * plain color int, or fail to inflate, are left to ContextCompat and are not cached.
 */
package compat.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

import java.util.WeakHashMap;

import androidx.core.content.res.ColorStateListInflaterCompat;

@SuppressLint("RestrictedAPI")
public final class ColorResources {
    /**
     * One TypedValue per thread, reused by isColorResource so a lookup does not allocate one each
     * time.
     */
    private static final ThreadLocal<TypedValue> tlsTypedValue = new ThreadLocal<>();

    private static final WeakHashMap<Context, SparseArray<CacheEntry>> colorCache = new WeakHashMap<>(0);
    private static final Object cacheLock = new Object();

    private static class CacheEntry {
        final ColorStateList colorStateList;
        /**
         * Configuration at caching time; when the context's current configuration differs, the
         * entry is treated as stale.
         */
        final Configuration configuration;

        CacheEntry(@NonNull ColorStateList colorStateList, @NonNull Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }

    /**
     * Loads a ColorStateList from a color resource id, with support for Theming below 23.
     *
     * @param context  Context to use for accessing resources below 23.
     * @param resId    ColorRes identifier to load
     * @return ColorStateList
     */
    public static ColorStateList getColorStateList(@NonNull Context context,
                                                   @ColorRes int resId) {
        final int currentSdk = Build.VERSION.SDK_INT;
        if (currentSdk >= 23) {
            return context.getColorStateList(resId);
        }

        // A stale entry has already been removed from the cache when this returns null, so a fresh
        // inflation follows.
        ColorStateList csl = getCachedColorStateList(context, resId);
        if (csl != null) return csl;

        // A null result here means a plain color or a failed inflation; neither case is cached.
        csl = inflateColorStateList(context, resId);
        if (csl != null) {
            cacheColorStateList(context, resId, csl);
            return csl;
        }

        return ContextCompat.getColorStateList(context, resId);
    }

    /**
     * Loads a drawable from a drawable resource id.
     *
     * @param context       Context for resources
     * @param resId         Resource identifier for the drawable
     * @return              The drawable, or null
     */
    @Nullable
    public static Drawable getDrawable(@NonNull Context context, @DrawableRes int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    private static void cacheColorStateList(@NonNull Context context, @ColorRes int resId,
                                            @NonNull ColorStateList cl) {
        synchronized (cacheLock) {
            final WeakHashMap<Context, SparseArray<CacheEntry>> widgetColors = colorCache;
            SparseArray<CacheEntry> inner = widgetColors.get(context);
            if (inner == null) {
                inner = new SparseArray<>();
                widgetColors.put(context, inner);
            }
            // A later entry for the same resId replaces the earlier one.
            inner.append(resId, new CacheEntry(cl, context.getResources().getConfiguration()));
        }
    }

    @Nullable
    private static ColorStateList getCachedColorStateList(@NonNull Context context, @ColorRes int resId) {
        synchronized (cacheLock) {
            final SparseArray<CacheEntry> widgetColors = colorCache.get(context);
            if (widgetColors != null && widgetColors.size() > 0) {
                final CacheEntry entry = widgetColors.get(resId);
                if (entry != null) {
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        // If the cached entry's Configuration is equal to this context resources' Configuration,
                        // return the cached state list
                        return entry.colorStateList;
                    } else {
                        // Otherwise, we clear it from the cache
                        widgetColors.remove(resId);
                    }
                }
            }
        }
        return null;
    }

    @NonNull
    private static TypedValue getTypedValue() {
        TypedValue tv = tlsTypedValue.get();
        if (tv == null) {
            tv = new TypedValue();
            tlsTypedValue.set(tv);
        }
        return tv;
    }

    @Nullable
    private static ColorStateList inflateColorStateList(Context context, int resId) {
        // A plain color value has nothing to inflate; returning null sends the caller to
        // ContextCompat.
        if (isColorResource(context, resId)) {
            // If the resource is a color, we early return null
            return null;
        }
        final Resources r = context.getResources();
        final XmlResourceParser rp = r.getXml(resId);
        try {
            // Inflating against the context's theme lets theme attributes in the XML resolve below
            // API 23.
            return ColorStateListInflaterCompat.createFromXml(r, rp, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        } finally {
            // The parser is closed whether inflation succeeds or throws.
            rp.close();
        }
    }

    private static boolean isColorResource(@NonNull Context context, @ColorRes int resId) {
        final Resources r = context.getResources();
        TypedValue value = ColorResources.getTypedValue();
        // resolveRefs is true, so a reference that ends in a color int also counts as a color.
        r.getValue(resId, value, true);
        // Any TypedValue type inside the color-int range matches.
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

}
