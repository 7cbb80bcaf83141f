/*
 * Log levels, each holding a fixed integer; NONE holds the lowest value, 100, and VERBOSE the
 * highest, 600.
 */
package app.logging;

public enum LogLevel {
  NONE(100),
  VERBOSE(600),
  DEBUG(500),
  INFO(400),
  WARN(300),
  ERROR(200);

  private final int mLevel;

  LogLevel(int level) {
    mLevel = level;
  }

  public int getLevel() {
    return mLevel;
  }
}
