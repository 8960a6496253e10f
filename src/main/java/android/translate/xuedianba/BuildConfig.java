package android.translate.xuedianba;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "android.translate.xuedianba";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 111;
  public static final String VERSION_NAME = "6.0.1";
  // Field from default config.
  public static final String build_time = "";
}
