package io.obvenor.nhl98;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "io.obvenor.nhl98";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "1.1.0";

  public static final int VERSION_CODE = 6;

  // Field from the project configuration.
  public static final boolean BUNDLED_ROM = false;
}
