// Stand-in for the MoPub SDK's MoPubLog (not served): keeps the log level the app asks for.
package com.mopub.common.logging;

public class MoPubLog {

    public enum LogLevel {
        DEBUG, NONE
    }

    private static volatile LogLevel sLogLevel = LogLevel.NONE;

    public static void setLogLevel(LogLevel logLevel) {
        System.out.println("MoPub: log level " + sLogLevel + " -> " + logLevel);
        // Stored only, unlike MoPub, whose log output follows this level.
        sLogLevel = logLevel;
    }
}
