package cn.meldafen.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "cn.meldafen.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String VERSION_NAME = "1.2.4";
  public static final int VERSION_CODE = 5;
  public static final String DEFAULT_SHOP_URL = "https://shop.example/";
  public static final boolean ALLOW_SERVER_EDIT = Boolean.parseBoolean("true");
}
