// Stand-in for Google Fit: a small working replacement that keeps in memory what the app writes
// (data points and sessions) and gives it back on reads; the members the app calls.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {
    private String name;
    private String description;
    private String identifier;
    private long start;
    private long end;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIdentifier() {
        return identifier;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(start, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(end, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final Session session = new Session();

        public Builder setName(String name) {
            session.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            session.description = description;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            session.identifier = identifier;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            session.start = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            session.end = unit.toMillis(time);
            return this;
        }

        public Session build() {
            return session;
        }
    }
}
