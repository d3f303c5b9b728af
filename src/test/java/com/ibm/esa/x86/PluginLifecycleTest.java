/*
 * Starts the plug-in, counts the services it has registered under each interface, then stops that
 * bundle alone. The test checks the bundle is back to RESOLVED with no services left registered.
 */
package com.ibm.esa.x86;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.esa.heartbeat.IHeartbeatFilter;
import com.ibm.esa.inventory.IInventoryFilter;
import com.ibm.esa.policy.IPolicyUpdateListener;
import com.ibm.esa.symptom.ISymptomFilter;
import com.ibm.esa.transmit.PersistenceProvider;
import com.ibm.esa.transmit.Queue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** Bundle start registers every service, stop unregisters them all. */
public class PluginLifecycleTest {
    private final Host host = new Host("lifecycle");

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void startRegistersEveryServiceAndStopUnregistersThem() throws Exception {
        host.start();
        Bundle plugin = host.plugin();
        assertEquals(Bundle.ACTIVE, plugin.getState());
        assertEquals(6, count(plugin, ISymptomFilter.class));
        assertEquals(1, count(plugin, IHeartbeatFilter.class));
        assertEquals(1, count(plugin, IInventoryFilter.class));
        assertEquals(3, count(plugin, IPolicyUpdateListener.class));
        assertEquals(1, count(plugin, Queue.class));
        assertEquals(1, count(plugin, PersistenceProvider.class));

        // Only the plug-in bundle is stopped; the framework keeps running until Host.stop in
        // @After.
        plugin.stop();
        assertEquals(Bundle.RESOLVED, plugin.getState());
        // OSGi gives null rather than an empty array when a bundle has no registered services.
        assertNull(plugin.getRegisteredServices());
    }

    private long count(Bundle plugin, Class<?> type) {
        // Counts references whose objectClass array names the type. A service registered under
        // several interfaces is counted once for each of them.
        return Arrays.stream(plugin.getRegisteredServices())
            .filter(reference -> Arrays.asList((String[]) reference.getProperty("objectClass")).contains(type.getName()))
            .count();
    }
}
