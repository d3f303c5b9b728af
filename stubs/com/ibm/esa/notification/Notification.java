// Stand-in for the ESA platform's notification: what the user is told, by id.
package com.ibm.esa.notification;

public class Notification {
    private final String id;
    private final int severity;
    private final String subject;
    private final String message;

    public Notification(String id, int severity, String subject, String message, Object[] args) {
        this.id = id;
        this.severity = severity;
        this.subject = subject;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public String toString() {
        return id + " (" + severity + ") " + subject + ": " + message;
    }
}
