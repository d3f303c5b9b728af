// Stand-in for IBM's Windows system context: here it reads the same attributes as the Linux one.
package com.ibm.sysmgmt.sysctxt;

import java.util.Properties;

public class WindowsSystemContext extends XLinuxSystemContext {
    public WindowsSystemContext(Properties configuration) throws SystemContextException {
        super(configuration);
    }
}
