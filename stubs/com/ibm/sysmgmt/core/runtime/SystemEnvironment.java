// Stand-in for IBM's system-management environment: reads the machine's DMI product name
// from /sys/class/dmi/id/product_name, or from the folder named by the system property com.ibm.sysmgmt.dmi.
package com.ibm.sysmgmt.core.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SystemEnvironment {
    public static final String DMI_FOLDER_PROPERTY = "com.ibm.sysmgmt.dmi";

    /** @return the DMI product name, null when the machine has none */
    public String getSystemProduct() throws SystemRuntimeException {
        Path file = Paths.get(System.getProperty(DMI_FOLDER_PROPERTY, "/sys/class/dmi/id"), "product_name");
        try {
            return Files.isReadable(file) ? Files.readString(file) : null;
        } catch (IOException e) {
            throw new SystemRuntimeException("Cannot read " + file, e);
        }
    }
}
