// Stand-in for IBM's Linux system context: attributes hold SystemProduct, the machine's DMI product name.
package com.ibm.sysmgmt.sysctxt;

import com.ibm.sysmgmt.core.runtime.SystemRuntime;
import com.ibm.sysmgmt.core.runtime.SystemRuntimeException;

import java.util.Properties;

public class XLinuxSystemContext {
    protected Properties attributes = new Properties();

    public XLinuxSystemContext(Properties configuration) throws SystemContextException {
        try {
            String product = SystemRuntime.getRuntime().getEnvironment().getSystemProduct();
            if (product != null) {
                attributes.setProperty("SystemProduct", product);
            }
        } catch (SystemRuntimeException e) {
            throw new SystemContextException(SystemContextMessage.VALUE_NOTFOUND, new Object[] { e.getMessage() });
        }
    }
}
