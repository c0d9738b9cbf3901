package eu.kanade.tachiyomi;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.jumanxiaozhu.app.dev";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.0.01-1";
    public static final int VERSION_CODE = 5;
    public static final String COMMIT_SHA = "b9f25af";
    public static final String COMMIT_COUNT = "1";
    public static final String BUILD_TIME = "2026-06-25T10:00:43Z";
    public static final boolean TELEMETRY_INCLUDED = false;
    public static final boolean UPDATER_ENABLED = true;
}
