// Stand-in for the ESA platform's audit log: records each entry to the java.util.logging logger "com.ibm.esa.audit".
package com.ibm.esa.audit;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class AuditLogManager {
    private static final Logger AUDIT = Logger.getLogger("com.ibm.esa.audit");

    public static void log(String key) {
        log(key, new Object[0]);
    }

    public static void log(String key, Object[] args) {
        LogRecord entry = new LogRecord(Level.INFO, key);
        entry.setParameters(args);
        AUDIT.log(entry);
    }

    public static void log(String key, Throwable thrown) {
        AUDIT.log(Level.WARNING, key, thrown);
    }
}
