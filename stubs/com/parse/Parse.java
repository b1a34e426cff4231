// Working replacement for the Parse Android SDK (not served): the setup the app makes (application id,
// server URL, OkHttp client); ParseQuery sends its queries to that server over HTTP as the Parse REST API
// has them.
package com.parse;

import android.content.Context;

import okhttp3.OkHttpClient;

public class Parse {

    private static Configuration configuration;

    public static void initialize(Configuration configuration) {
        Parse.configuration = configuration;
    }

    /** Throws when {@link #initialize(Configuration)} has not run yet. */
    public static void checkInit() {
        if (configuration == null) {
            throw new RuntimeException("You must call Parse.initialize(Context) before using the Parse library.");
        }
    }

    static Configuration configuration() {
        checkInit();
        return configuration;
    }

    public static final class Configuration {
        final String applicationId;
        final String server;
        final OkHttpClient client;

        private Configuration(Builder builder) {
            this.applicationId = builder.applicationId;
            this.server = builder.server.endsWith("/") ? builder.server : builder.server + "/";
            this.client = (builder.clientBuilder != null ? builder.clientBuilder : new OkHttpClient.Builder()).build();
        }

        public static final class Builder {
            private String applicationId;
            private String server;
            private OkHttpClient.Builder clientBuilder;

            public Builder(Context context) {
            }

            public Builder applicationId(String applicationId) {
                this.applicationId = applicationId;
                return this;
            }

            public Builder server(String server) {
                this.server = server;
                return this;
            }

            public Builder clientBuilder(OkHttpClient.Builder clientBuilder) {
                this.clientBuilder = clientBuilder;
                return this;
            }

            public Configuration build() {
                return new Configuration(this);
            }
        }
    }
}
