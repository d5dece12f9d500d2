package com.fenvevo.android.logging;

/**
 * Holds the lowest level that {@link Log} passes on to android.util.Log.
 */
public class LogConfig {

    private static volatile int sLogLevel = android.util.Log.VERBOSE;

    /**
     * @param level one of "VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "ASSERT"; an unknown name leaves the level as it is.
     */
    public static void setLogLevel(String level) {
        switch (level) {
            case "VERBOSE": sLogLevel = android.util.Log.VERBOSE; break;
            case "DEBUG": sLogLevel = android.util.Log.DEBUG; break;
            case "INFO": sLogLevel = android.util.Log.INFO; break;
            case "WARN": sLogLevel = android.util.Log.WARN; break;
            case "ERROR": sLogLevel = android.util.Log.ERROR; break;
            case "ASSERT": sLogLevel = android.util.Log.ASSERT; break;
            default: break;
        }
    }

    static boolean isLoggable(int level) {
        return level >= sLogLevel;
    }
}
