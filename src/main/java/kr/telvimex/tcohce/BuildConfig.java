package kr.telvimex.tcohce;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.telvimex.tcohce";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1908062323;
  public static final String VERSION_NAME = "101006";
  public static final Boolean DEFAULT_FLAG = false;
  public static final Integer MAX_RETRIES = 5;
}
