// Stand-in for the ESA platform's notification manager: records each notification to the logger "com.ibm.esa.notification".
package com.ibm.esa.notification;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class NotificationManager {
    private static final Logger NOTIFICATIONS = Logger.getLogger("com.ibm.esa.notification");

    public static void addNotification(Notification notification) {
        LogRecord entry = new LogRecord(Level.INFO, notification.getId());
        entry.setParameters(new Object[] { notification });
        NOTIFICATIONS.log(entry);
    }
}
