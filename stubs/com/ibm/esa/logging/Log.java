// Stand-in for the ESA platform's logger: hands on to java.util.logging.
package com.ibm.esa.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(Object message) {
        logger.fine(String.valueOf(message));
    }

    public void info(Object message) {
        logger.info(String.valueOf(message));
    }

    public void warn(Object message) {
        logger.warning(String.valueOf(message));
    }

    public void error(Object message) {
        logger.severe(String.valueOf(message));
    }

    public void error(Object message, Throwable thrown) {
        logger.log(Level.SEVERE, String.valueOf(message), thrown);
    }

    public void fatal(Object message) {
        error(message);
    }
}
