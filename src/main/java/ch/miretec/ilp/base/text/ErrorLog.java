/*
 * Sends error messages to the class logger. When a throwable is given, it is formatted together
 * with the description; logException simply forwards to logError.
 */
package ch.miretec.ilp.base.text;

import org.apache.log4j.Logger;

import ch.miretec.ilp.base.exceptions.ExceptionFormatter;

public class ErrorLog {
    private static Logger logger = Logger.getLogger(ErrorLog.class);

    public static void logError(String desc, Throwable throwable) {
        if (throwable == null) {
            logger.error(desc);
        }
        else {
            logger.error(ExceptionFormatter.formatWithCauseLines(desc, throwable));
        }
    }

    public static void logException(String description, Throwable exception) {
        logError(description, exception);
    }
}
