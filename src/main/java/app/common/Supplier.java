/*
 * Declares a generic value supplier with one get method, kept for SDK use.
 */
package app.common;

import com.google.android.gms.common.annotation.KeepForSdk;

@KeepForSdk
public interface Supplier<T> {
    @KeepForSdk
    T get();
}
