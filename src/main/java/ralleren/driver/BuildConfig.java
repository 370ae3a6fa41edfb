package ralleren.driver;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
    public final static String APPLICATION_ID = "ralleren.driver.mats";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "mats";
    public final static int VERSION_CODE = 185;
    public final static String VERSION_NAME = "7.01";
    public final static String SDHS_IP = "sdhs.service.example";
    public final static String SDHS_PORT = "2015";
    public final static String SDHS_API_URL = "sdhsapi.service.example/api";
}
