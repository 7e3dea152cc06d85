/**
 * Written by hand: the Gradle build that would generate it does not exist here.
 */
package jp.lorberex.healthreport;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "jp.lorberex.healthreport";
  public static final int VERSION_CODE = 50;
  public static final String VERSION_NAME = "2.5.1";
}
