// Stand-in for the Facebook SDK (sign-in and share services, not rebuilt): the members the app calls.
package com.facebook.share.model;

import android.os.Bundle;

import java.util.ArrayList;

/** Open Graph properties: a bundle of named values, filled by a builder. */
public abstract class ShareOpenGraphValueContainer {
    final Bundle values = new Bundle();

    public Bundle getValues() {
        return values;
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<P extends ShareOpenGraphValueContainer, B extends Builder<P, B>> {
        final Bundle values = new Bundle();

        public B putString(String key, String value) {
            values.putString(key, value);
            return (B) this;
        }

        public B putDouble(String key, double value) {
            values.putDouble(key, value);
            return (B) this;
        }

        public B putInt(String key, int value) {
            values.putInt(key, value);
            return (B) this;
        }

        public B putObject(String key, ShareOpenGraphObject value) {
            values.putBundle(key, value.values);
            return (B) this;
        }

        public B putStringArrayList(String key, ArrayList<String> value) {
            values.putStringArrayList(key, value);
            return (B) this;
        }

        P fill(P container) {
            container.values.putAll(values);
            return container;
        }
    }
}
