/*
 * Feeds policy updates through host.esa().policy, which copies a downloaded file into
 * workspace/policies and calls the listeners registered for the policy id. The tests check what
 * the plug-in installs and audits. The country/state list is installed under workspace/policy. The
 * director-agent and IMMv1 serviceable-condition files change which symptoms the filters then open
 * or drop. unavailable reports a failed download to the same listeners with a reason code.
 */
package com.ibm.esa.x86;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Downloaded policy files replace the plug-in's policy files. */
public class PolicyUpdateTest {
    private static final String COUNTRY_STATE = "com.ibm.esa.policy.statecountry";
    private final Host host = new Host("policy");

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private File download(String name, String text) throws Exception {
        // Downloads go under home/download, outside the workspace the plug-in installs into.
        return Host.write(new File(host.home, "download/" + name), text);
    }

    @Test
    public void countryStatePolicyIsCopiedToThePolicyFolderWhenItDiffers() throws Exception {
        host.start();
        File downloaded = download("country_state.xml", "<countries><country code=\"US\"/></countries>");
        // The reply counts one listener registered for this policy id.
        assertEquals(COUNTRY_STATE + " updated, listeners: 1", host.esa().policy(COUNTRY_STATE, downloaded.getPath()));
        // The installed copy is in workspace/policy, not the policies folder the host copies into,
        // so the plug-in's listener makes this copy itself.
        File installed = new File(host.workspace(), "policy/country_state.xml");
        assertEquals(Files.readString(downloaded.toPath()), Files.readString(installed.toPath()));
        assertEquals(List.of("update_installed_new_product [Country and state list, country_state.xml]"), host.audit);

        // The copy is stamped with an old time first. A second update with identical content must
        // leave that stamp unchanged and add no audit entry.
        assertTrue(installed.setLastModified(1000000000000L));
        host.esa().policy(COUNTRY_STATE, downloaded.getPath());
        assertEquals(1000000000000L, installed.lastModified());
        assertEquals(1, host.audit.size());
    }

    @Test
    public void countryStatePolicyFailuresAreAudited() throws Exception {
        host.start();
        // A policy call with no file argument copies nothing and only notifies listeners. Of these
        // three calls, two leave an audit entry, and both entries are the same failure.
        host.esa().policy(COUNTRY_STATE);
        host.esa().unavailable(COUNTRY_STATE, 2);
        host.esa().unavailable(COUNTRY_STATE, 0);
        assertEquals(List.of("update_failed_install_new_product [Country and state list, country_state.xml]",
            "update_failed_install_new_product [Country and state list, country_state.xml]"), host.audit);
    }

    @Test
    public void directorAgentPolicyReplacesTheServiceableConditions() throws Exception {
        host.start();
        // Under the shipped conditions, a FATAL processor event opens a problem.
        assertEquals("opened problem 1 E1 state 1", host.esa().symptom("DirAgent", "Director.Topology.Processor", "E1",
            "SEVERITY=FATAL", "COMPONENT_CATEGORY=Processor"));
        File cfg = download("ServiceableConditions.cfg", "[Custom.Event]\nSeverity=MAJOR\n");
        host.esa().policy("com.ibm.esa.policy.xesa.diragent", cfg.getPath());
        assertEquals(List.of("update_installed_new_product [Director agent serviceable event policy, ServiceableConditions.cfg]"),
            host.audit);
        assertEquals("opened problem 2 E2 state 1", host.esa().symptom("DirAgent", "Custom.Event", "E2", "SEVERITY=MAJOR"));
        // The same processor event that opened before is now dropped, so the downloaded file
        // replaces the earlier conditions rather than adding to them.
        assertEquals("dropped by ESA Director Agent Event Symptom Filter Service", host.esa().symptom("DirAgent",
            "Director.Topology.Processor", "E3", "SEVERITY=FATAL", "COMPONENT_CATEGORY=Processor"));
    }

    @Test
    public void immv1PolicyReplacesTheImmv1ServiceableConditions() throws Exception {
        host.start();
        // IMM events pass the IMMv1 filter only while IMM_ENABLED is true.
        host.esa().config("com.ibm.esa.imm", "IMM_ENABLED", "true");
        // The opened problem's code is PLAT0008, the MessageID, not the error code E1 that was
        // passed in.
        assertEquals("opened problem 1 PLAT0008 state 1", host.esa().symptom("IMM", "IMM.Event", "E1", "MessageID=PLAT0008"));
        File cfg = download("IMMv1ServiceableConditions.cfg", "[PLAT4242]\nDescription=new event\n");
        host.esa().policy("com.ibm.esa.policy.xesa.immv1", cfg.getPath());
        assertEquals(List.of("update_installed_new_product [IMMv1 serviceable event policy, IMMv1ServiceableConditions.cfg]"),
            host.audit);
        assertEquals("opened problem 2 PLAT4242 state 1", host.esa().symptom("IMM", "IMM.Event", "E2", "MessageID=PLAT4242"));
        // PLAT0136 opens under the shipped IMMv1 conditions in the filter-chain tests, but is
        // dropped once they are replaced.
        assertTrue(host.esa().symptom("IMM", "IMM.Event", "E3", "MessageID=PLAT0136").startsWith("dropped by ESA IMMv1"));
    }
}
