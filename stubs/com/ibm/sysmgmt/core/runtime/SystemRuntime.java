// Stand-in for IBM's system-management runtime: the environment of this machine.
package com.ibm.sysmgmt.core.runtime;

public class SystemRuntime {
    private static final SystemRuntime RUNTIME = new SystemRuntime();

    public static SystemRuntime getRuntime() {
        return RUNTIME;
    }

    public SystemEnvironment getEnvironment() throws SystemRuntimeException {
        return new SystemEnvironment();
    }
}
