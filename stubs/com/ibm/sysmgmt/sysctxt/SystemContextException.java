// Stand-in for IBM's system context exception.
package com.ibm.sysmgmt.sysctxt;

import java.util.Arrays;

public class SystemContextException extends Exception {
    private static final long serialVersionUID = 1L;

    public SystemContextException(SystemContextMessage message, Object[] args) {
        super(message + " " + Arrays.toString(args));
    }
}
