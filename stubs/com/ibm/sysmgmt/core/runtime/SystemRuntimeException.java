// Stand-in for IBM's system-management runtime exception.
package com.ibm.sysmgmt.core.runtime;

public class SystemRuntimeException extends Exception {
    private static final long serialVersionUID = 1L;

    public SystemRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
