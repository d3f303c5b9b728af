// Stand-in for the ESA platform's log factory: one java.util.logging logger per name.
package com.ibm.esa.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
