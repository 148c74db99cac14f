package eu.dorretix.advertisingtv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean USE_FAKE_API = false;
    public static final String APPLICATION_ID = "eu.dorretix.advertisingtv";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";

    public static final String APP_ID = "YOUR_APP_ID";
    public static final String SERVER_BASE_URL = "https://portal.example";
    public static final String SERVICE_PIN = "0000";
}
