// Stand-in for Google Sign-In's options (play-services-auth; sign-in itself needs Google Play services, which this host
// lacks): records whether the email address and the basic profile are requested.
package com.google.android.gms.auth.api.signin;

import androidx.annotation.NonNull;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestProfile().build();

    private final boolean email;
    private final boolean profile;

    private GoogleSignInOptions(boolean email, boolean profile) {
        this.email = email;
        this.profile = profile;
    }

    public static final class Builder {

        private boolean email;
        private boolean profile;

        private Builder() {
        }

        public Builder(@NonNull GoogleSignInOptions options) {
            this.email = options.email;
            this.profile = options.profile;
        }

        @NonNull
        public Builder requestEmail() {
            email = true;
            return this;
        }

        @NonNull
        public Builder requestProfile() {
            profile = true;
            return this;
        }

        @NonNull
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, profile);
        }
    }
}
