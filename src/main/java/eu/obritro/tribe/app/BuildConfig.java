package eu.obritro.tribe.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.obritro.tribe.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1007;
  public static final String VERSION_NAME = "1.1.0";
}
