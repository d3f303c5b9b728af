/*
 * Loads each blade system-context class from the running plug-in bundle by name, builds it with
 * empty Properties through reflection and reads its product name. While a product_name file exists
 * under home/dmi, each context returns its content trimmed. Once the file is deleted, each context
 * throws instead, and the test expects a SystemContextException as the cause.
 */
package com.ibm.esa.x86;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.sysmgmt.sysctxt.SystemContextException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/** The blade system contexts, created here as the system-management runtime creates them. */
public class BladeSystemContextTest {
    private static final String[] CONTEXTS = { "BladeLinSystemContext", "BladeWinSystemContext" };
    private final Host host = new Host("blade");

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private Object productName(String context) throws Exception {
        // The class is loaded through the plug-in bundle, so it resolves its imports as the
        // framework wired them rather than from the test classpath.
        Class<?> type = host.plugin().loadClass("com.ibm.esa.x86.blade." + context);
        return type.getMethod("getProductName").invoke(type.getConstructor(Properties.class).newInstance(new Properties()));
    }

    @Test
    public void productNameIsTheTrimmedSystemProductOrNotFound() throws Exception {
        host.start();
        // The space and newline around the name are what the expected value shows trimmed away.
        File productName = Host.write(new File(host.home, "dmi/product_name"), " BladeCenter HS22 \n");
        for (String context : CONTEXTS) {
            assertEquals("BladeCenter HS22", productName(context));
        }
        assertTrue(productName.delete());
        for (String context : CONTEXTS) {
            try {
                productName(context);
                fail(context + " found a product name");
            } catch (InvocationTargetException e) {
                // Reflection wraps what getProductName throws in InvocationTargetException, so the
                // check is on its cause.
                assertTrue(e.getCause() instanceof SystemContextException);
            }
        }
    }
}
