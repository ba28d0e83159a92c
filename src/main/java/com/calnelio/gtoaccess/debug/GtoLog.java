package com.calnelio.gtoaccess.debug;

/**
 * The argument is never read, so a null or any other string is accepted.
 */
public class GtoLog {
    // Logging to a file is disabled; calls have no effect.
    public static void writeToFile(String logStatement)
    {
    }
}
