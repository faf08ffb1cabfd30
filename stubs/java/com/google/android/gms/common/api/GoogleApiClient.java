// Stand-in for Google Play services' GoogleApiClient (Play services lives on the device and its
// artifact is not on Maven Central): there is no service to connect to here, so connecting and
// disconnecting do nothing and the app's calls simply run.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    public void connect() {
    }

    public void disconnect() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        /**
         * Builds even with no API added. Play services throws IllegalArgumentException then.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
