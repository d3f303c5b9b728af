/*
 * Drives the heartbeat and inventory jobs through host.esa(), which answers "sent" when every
 * registered filter passes the item. Otherwise it answers "suppressed by" followed by the
 * service.description of the filter that dropped it. The tests set the configuration values the
 * device providers answer from and check when the plug-in's filters begin to suppress.
 */
package com.ibm.esa.x86;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Heartbeat and inventory are suppressed while the system is managed by Director. */
public class HeartbeatInventoryFilterTest {
    private static final String HEARTBEAT = "suppressed by ESA SSM Heartbeat Filter service";
    private static final String INVENTORY = "suppressed by ESA SSM Inventory Filter service";
    private final Host host = new Host("heartbeat");

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void heartbeatAndInventoryAreSuppressedWhenTheDirectorAgentIsManaged() throws Exception {
        host.start();
        assertEquals("sent", host.esa().heartbeat());
        assertEquals("sent", host.esa().inventory());
        // The director-agent provider answers this key from its configuration as Boolean true, so
        // both filters now suppress.
        host.esa().config("com.ibm.esa.diragent.api", "dir.agent.managed.by.director", "true");
        assertEquals(HEARTBEAT, host.esa().heartbeat());
        assertEquals(INVENTORY, host.esa().inventory());
    }

    @Test
    public void withImmEnabledTheImmDecidesWhetherDirectorManagesTheSystem() throws Exception {
        host.start();
        host.esa().config("com.ibm.esa.diragent.api", "dir.agent.managed.by.director", "true");
        // With IMM enabled and connected, the director-agent flag set above no longer suppresses
        // the heartbeat. Only the CIMOM flag set below does.
        host.esa().config("com.ibm.esa.imm", "IMM_ENABLED", "true");
        host.esa().config("com.ibm.esa.imm", "IMM_HOSTNAME", "imm.local");
        host.esa().config("com.ibm.esa.imm", "IMM_USER", "USERID");
        host.esa().config("com.ibm.esa.imm", "IMM_PASSWORD", "UEFTU1cwUkQ=");
        assertEquals("sent", host.esa().heartbeat());
        host.esa().config("com.ibm.esa.cimom.api", "cimom.managed.by.director", "true");
        assertEquals(HEARTBEAT, host.esa().heartbeat());
        assertEquals(INVENTORY, host.esa().inventory());
    }
}
