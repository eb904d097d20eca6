package com.alrerio.vpn;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.alrerio.vpn";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1121;
    public static final String VERSION_NAME = "1.2.1";
}
