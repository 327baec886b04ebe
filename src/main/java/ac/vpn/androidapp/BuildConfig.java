package ac.vpn.androidapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ac.vpn.androidapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "normalPhone";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "1.1.47";
  // Field from product flavor: normal
  public static final String FLAVOR_normal = "normal";
  // Field from product flavor: min_sdk
  public static final String FLAVOR_min_sdk = "phone";
}
