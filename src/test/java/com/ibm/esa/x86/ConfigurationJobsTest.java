/*
 * Starts the plug-in in a fresh host and restarts it to check what its startup jobs leave behind:
 * ECC files moved out of the state location, the secondary contact filled from the default one,
 * the display-manager settings and the default monitor profiles. A restart reuses the same home,
 * so files and configurations from the earlier run are still there. Each test can therefore tell
 * whether a job repeats its work or skips work already done.
 */
package com.ibm.esa.x86;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.osgi.service.cm.Configuration;

/** What the plug-in writes when it starts. */
public class ConfigurationJobsTest {
    private static final String DISPLAY = "com.ibm.esa.DisplayManager";
    private final Host host = new Host("configuration");

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * Stop then start on the same Host: the home folder and its configurations are kept, and the
     * audit and notification lists keep growing unless a test clears them.
     */
    private void restart() throws Exception {
        host.stop();
        host.start();
    }

    @Test
    public void eccMigrationMovesEccFilesAndDeletesTheFolder() throws Exception {
        // The files are laid out before the first start. The final listing expects only ecc0001
        // and eccSupport in the target, so ecc0002.tmp and readme are not moved.
        File ecc = new File(host.stateLocation(), "ecc");
        Host.write(new File(ecc, "ecc0001"), "first");
        Host.write(new File(ecc, "eccSupport"), "second");
        Host.write(new File(ecc, "ecc0002.tmp"), "partial");
        Host.write(new File(ecc, "readme"), "other");
        File eccRoot = new File(host.home, "eccRoot");
        // The target folder named by this property does not exist at the first start, so that run
        // cannot copy and must leave the source file in place. The property is cleared in finally
        // so later tests in the same JVM do not inherit it.
        System.setProperty("com.ibm.esa.transmit.eccRoot", eccRoot.getPath());
        try {
            host.start();
            assertEquals("a file that cannot be copied stays", "first", Files.readString(new File(ecc, "ecc0001").toPath()));
            // Creating the target and restarting lets the second run complete the move.
            eccRoot.mkdirs();
            restart();
        } finally {
            System.clearProperty("com.ibm.esa.transmit.eccRoot");
        }
        assertEquals(new TreeSet<String>(List.of("ecc0001", "eccSupport")), new TreeSet<String>(Arrays.asList(eccRoot.list())));
        assertEquals("first", Files.readString(new File(eccRoot, "ecc0001").toPath()));
        // After a complete move the whole ecc folder is gone, including the .tmp and readme files
        // that were not moved.
        assertFalse(ecc.exists());
    }

    @Test
    public void contactMigrationCopiesTheDefaultContactWhenNoSecondaryIsSet() throws Exception {
        host.start();
        // The default contact is set after the first start, so the migration sees it only on the
        // restart.
        host.esa().config("com.ibm.esa.DefaultContact", "name", "Jane Doe");
        restart();
        assertEquals("Jane Doe", host.properties("com.ibm.esa.SecondaryContact").get("name"));
        // With no secondary contact set, the restart copies the name and audits one entry with no
        // parameters. Host's recorder renders that empty parameter array as " []".
        assertEquals(List.of("config_secondary_contact_required []"), host.audit);
        assertEquals(1, host.notifications.size());
        assertTrue(host.notifications.get(0).startsWith("com.ibm.esa.notification.ContactDuplicated"));

        host.esa().config("com.ibm.esa.SecondaryContact", "name", "John Roe");
        // Clearing the audit first means only this restart's entries are counted. With a secondary
        // contact already set, the restart keeps it and audits nothing. The notifications list is
        // not cleared.
        host.audit.clear();
        restart();
        assertEquals("John Roe", host.properties("com.ibm.esa.SecondaryContact").get("name"));
        assertEquals(Collections.emptyList(), host.audit);
    }

    @Test
    public void displaySettingsAreWrittenAndRewrittenOnlyWhenTheyDiffer() throws Exception {
        host.start();
        // No product_name file exists yet, so display.blade is false. 31 keys with the display.
        // prefix are written.
        Dictionary display = host.properties(DISPLAY);
        assertEquals(Boolean.FALSE, display.get("display.blade"));
        assertEquals(Boolean.TRUE, display.get("display.status"));
        assertEquals(Boolean.FALSE, display.get("display.performance.mgmt"));
        assertEquals(31, Collections.list(display.keys()).stream().filter(key -> key.toString().startsWith("display.")).count());
        // The change count grows with every update, so an unchanged count after the restart shows
        // the job did not rewrite values that already match.
        long written = host.configuration(DISPLAY).getChangeCount();

        restart();
        assertEquals(written, host.configuration(DISPLAY).getChangeCount());

        // A product name makes the host a blade, so display.blade differs and the next start
        // rewrites the configuration, raising the count.
        Host.write(new File(host.home, "dmi/product_name"), "BladeCenter HS22\n");
        restart();
        Configuration config = host.configuration(DISPLAY);
        assertEquals(Boolean.TRUE, config.getProperties().get("display.blade"));
        assertTrue(config.getChangeCount() > written);
    }

    @Test
    public void defaultMonitorProfilesAreCreatedOnce() throws Exception {
        host.start();
        // Starting twice means a job that ignored existing profiles would create a second copy,
        // which profiles() fails on.
        restart();
        assertEquals(List.of("DefaultHardwareInventory", "DefaultSoftwareInventory", "DefaultSystemConfigInventory",
            "DefaultSystemMetrics"), profiles("com.ibm.esa.monitor.InventoryFactory"));
        assertEquals(List.of("DefaultHeartbeat"), profiles("com.ibm.esa.monitor.HeartbeatFactory"));
        assertEquals(List.of("DefaultErrorReporting"), profiles("com.ibm.esa.monitor.ErrorFactory"));

        // Taking index 0 relies on there being exactly one heartbeat profile, which the check
        // above proves.
        Dictionary heartbeat = host.configAdmin().listConfigurations("(service.factoryPid=com.ibm.esa.monitor.HeartbeatFactory)")[0].getProperties();
        assertEquals("com.ibm.esa.Heartbeat", heartbeat.get("monitor.profile.type"));
        // assertEquals boxes 5 to an Integer, so a Long or String interval unit would fail here.
        assertEquals(5, heartbeat.get("monitor.profile.interval.units"));
        assertEquals(Boolean.TRUE, heartbeat.get("monitor.profile.enable"));
        Dictionary error = host.configAdmin().listConfigurations("(service.factoryPid=com.ibm.esa.monitor.ErrorFactory)")[0].getProperties();
        assertNull(error.get("monitor.profile.interval"));
    }

    /**
     * Collects the monitor.profile.id of each configuration of the factory into a TreeSet. A
     * repeated id makes add return false and fails the test. The returned list is sorted, which is
     * why the expected lists are in alphabetical order.
     */
    private List<Object> profiles(String factoryPid) throws Exception {
        TreeSet<Object> ids = new TreeSet<Object>();
        Configuration[] configs = host.configAdmin().listConfigurations("(service.factoryPid=" + factoryPid + ")");
        for (Configuration config : configs) {
            assertTrue("created twice: " + config.getProperties(), ids.add(config.getProperties().get("monitor.profile.id")));
        }
        return List.copyOf(ids);
    }
}
