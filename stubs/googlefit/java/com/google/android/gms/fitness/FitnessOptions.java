// Stand-in for Google Fit: a small working replacement that keeps in memory what the app writes
// (data points and sessions) and gives it back on reads; the members the app calls.
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public final class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;

    private final List<Scope> scopes = new ArrayList<>();

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public List<Scope> getImpliedScopes() {
        return scopes;
    }

    public static final class Builder {
        private final FitnessOptions options = new FitnessOptions();

        public Builder addDataType(DataType type, int access) {
            Scope scope = type.getScopeGroup().equals("activity") ? Fitness.SCOPE_ACTIVITY_READ_WRITE
                    : type.getScopeGroup().equals("location") ? Fitness.SCOPE_LOCATION_READ_WRITE : Fitness.SCOPE_BODY_READ_WRITE;
            if (!options.scopes.contains(scope)) {
                options.scopes.add(scope);
            }
            return this;
        }

        public FitnessOptions build() {
            return options;
        }
    }
}
