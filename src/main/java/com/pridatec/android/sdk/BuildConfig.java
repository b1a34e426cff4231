package com.pridatec.android.sdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.pridatec.android.sdk";
    public static final String BUILD_TYPE = "release";
    public static final String AD_MOB_ID_SDK = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    public static final String API_BASE_URL = "https://api.example/v1/";
    public static final String BOT_LIST_URL = "https://api.example/v1/bots";
    public static final String UPDATE_USER_TOKEN_URL = "https://api.example/v1/users/token/";
    public static final long VERSION_CODE = 1089L;
    public static final String VERSION_NAME = "1.637";
}
