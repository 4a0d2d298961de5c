package com.soldanor.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records the library's errors through java.util.logging.
 */
public class Log {

    /**
     * Records an error at level SEVERE on the logger named by the tag.
     *
     * @param tag  the logger name.
     * @param message  the message.
     * @param t  the throwable that caused the error.
     */
    public static void error(String tag, String message, Throwable t) {

        Logger.getLogger(tag).log(Level.SEVERE, message, t);

    }

}
