package com.pritelix.tv;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.pritelix.tv";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "site";
    public static final boolean STORE_PLAY = false;
    public static final int VERSION_CODE = 46;
    public static final String VERSION_NAME = "1.0.45-tv";
}
