// Stand-in for Google Fit: a small working replacement that keeps in memory what the app writes
// (data points and sessions) and gives it back on reads; the members the app calls.
package com.google.android.gms.fitness.data;

import android.content.Context;

public final class DataSource {
    public static final int TYPE_RAW = 0;

    private String appPackageName;
    private DataType dataType;
    private String streamName;

    public String getAppPackageName() {
        return appPackageName;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getStreamName() {
        return streamName;
    }

    public static final class Builder {
        private final DataSource source = new DataSource();

        public Builder setAppPackageName(Context context) {
            source.appPackageName = context.getPackageName();
            return this;
        }

        public Builder setAppPackageName(String packageName) {
            source.appPackageName = packageName;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            source.dataType = dataType;
            return this;
        }

        public Builder setStreamName(String streamName) {
            source.streamName = streamName;
            return this;
        }

        public Builder setType(int type) {
            return this;
        }

        public DataSource build() {
            return source;
        }
    }
}
