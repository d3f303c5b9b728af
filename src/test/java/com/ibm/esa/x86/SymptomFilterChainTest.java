/*
 * Sends symptoms through host.esa().symptom, which runs every registered symptom filter by
 * descending service ranking. The result is either "opened problem N code state 1" or the
 * service.description of the filter that returned null. Each test sets the configuration values
 * the plug-in's filters read: IMM interconnect, the director-managed flags, control status and the
 * IMM consumer flag. It then checks which filter drops what. Problem numbers advance only for
 * opened symptoms, so a dropped one does not use up a number.
 */
package com.ibm.esa.x86;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.esa.symptom.Symptom;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/** Symptoms through the plug-in's filter chain as the host runs it. */
public class SymptomFilterChainTest {
    private static final String DIR_AGENT = "dropped by ESA Director Agent Event Symptom Filter Service";
    private static final String IMMV1 = "dropped by ESA IMMv1 Serviceable Event Symptom Filter Service 1.0 - IBM Implementation";
    private static final String IMMV2 = "dropped by ESA IMMv2 Serviceable Event Symptom Filter Service 1.0";
    private final Host host = new Host("symptoms");

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * Builds a director-agent processor event. Each "KEY=value" is split at its first '='.
     */
    private String processor(String errorCode, String severity) {
        return host.esa().symptom("DirAgent", "Director.Topology.Processor", errorCode, "SEVERITY=" + severity,
            "COMPONENT_CATEGORY=Processor");
    }

    @Test
    public void directorAgentFilterKeepsSymptomsMatchingTheShippedSection() throws Exception {
        host.start();
        assertEquals("opened problem 1 E1 state 1", processor("E1", "FATAL"));
        // A WARNING processor event and an unknown symptom id are dropped, while the test event
        // opens even with no properties.
        assertEquals(DIR_AGENT, processor("E2", "WARNING"));
        assertEquals(DIR_AGENT, host.esa().symptom("DirAgent", "Unknown.Event", "E3", "SEVERITY=FATAL"));
        assertEquals("opened problem 2 ElectronicService.Test state 1",
            host.esa().symptom("DirAgent", "Test.Event", "ElectronicService.Test"));
    }

    @Test
    public void directorAgentFilterLooksUpTheErrorCodeAndMatchesDetails() throws Exception {
        // Written to the state location before start. Its [E42] section is keyed by the error
        // code, and Detail.SLOT holds a pattern for the SLOT property. "7" fits [0-9]+, while
        // "seven" and a missing SLOT are dropped.
        Host.write(new File(host.stateLocation(), "ServiceableConditions.cfg"), "# own\n[E42]\nDetail.SLOT=[0-9]+\n");
        host.start();
        assertEquals("opened problem 1 E42 state 1", host.esa().symptom("DirAgent", "Unknown.Event", "E42", "SLOT=7"));
        assertEquals(DIR_AGENT, host.esa().symptom("DirAgent", "Unknown.Event", "E42", "SLOT=seven"));
        assertEquals(DIR_AGENT, host.esa().symptom("DirAgent", "Unknown.Event", "E42"));
    }

    @Test
    public void directorAgentFilterDropsAllButTestSymptomsWhenManagedByDirector() throws Exception {
        host.start();
        // Once the agent reports it is managed, even a CRITICAL processor event is dropped, but
        // the test event still opens.
        host.esa().config("com.ibm.esa.diragent.api", "dir.agent.managed.by.director", "true");
        assertEquals(DIR_AGENT, processor("E1", "CRITICAL"));
        assertEquals("opened problem 1 ElectronicService.Test state 1",
            host.esa().symptom("DirAgent", "Test.Event", "ElectronicService.Test"));
    }

    /**
     * IMM events come from IMM_IndicationProvider, with any properties the test passes.
     */
    private String imm(String errorCode, String... properties) {
        return host.esa().symptom("IMM_IndicationProvider", "IMM.Event", errorCode, properties);
    }

    @Test
    public void immv1FilterKeepsSymptomsWithASectionWhileInterconnectIsOn() throws Exception {
        host.start();
        // Before IMM is enabled, the IMMv1 filter drops everything. Afterwards, the problem's code
        // is the EventID when one is given (0x0806) and the MessageID otherwise (PLAT0136).
        // PLAT9999 has no section and stays dropped.
        assertEquals(IMMV1, imm("E1", "MessageID=PLAT0008", "EventID=0x0806"));
        host.esa().config("com.ibm.esa.imm", "IMM_ENABLED", "true");
        assertEquals("opened problem 1 0x0806 state 1", imm("E1", "MessageID=PLAT0008", "EventID=0x0806"));
        assertEquals("opened problem 2 PLAT0136 state 1", imm("E2", "MessageID=PLAT0136"));
        assertEquals(IMMV1, imm("E3", "MessageID=PLAT9999"));
    }

    @Test
    public void immv1TestSectionMarksTheSymptomTestEvenWhenMonitoredByDirector() throws Exception {
        host.start();
        managedImm();
        // With the IMM managed, a normal PLAT0008 event is dropped, while the IMM.TEST section
        // still opens.
        assertEquals(IMMV1, imm("E1", "MessageID=PLAT0008"));
        assertEquals("opened problem 1 IMM.TEST state 1", imm("E2", "MessageID=IMM.TEST"));
        // This is problem 1, the only one opened so far, since E1 was dropped.
        Symptom symptom = (Symptom) host.esa().listProblems(null)[0].getProperties(null).get("Symptom");
        assertEquals(Boolean.TRUE, symptom.getProperties().get("TEST"));
    }

    /** IMM interconnect on, with its connection, and the CIMOM answers that Director manages the IMM */
    private void managedImm() throws Exception {
        host.esa().config("com.ibm.esa.imm", "IMM_ENABLED", "true");
        host.esa().config("com.ibm.esa.imm", "IMM_HOSTNAME", "imm.local");
        host.esa().config("com.ibm.esa.imm", "IMM_USER", "USERID");
        host.esa().config("com.ibm.esa.imm", "IMM_PASSWORD", "UEFTU1cwUkQ=");
        host.esa().config("com.ibm.esa.cimom.api", "cimom.managed.by.director", "true");
    }

    @Test
    public void immv2FilterKeepsOnlyServiceableSymptoms() throws Exception {
        host.start();
        // The IMMv2 filter opens only Serviceable=1 events, coded by EventID, and only while IMM
        // is enabled and not managed.
        assertEquals(IMMV2, imm("E1", "Serviceable=1", "EventID=0x1001"));
        host.esa().config("com.ibm.esa.imm", "IMM_ENABLED", "true");
        assertEquals("opened problem 1 0x1001 state 1", imm("E1", "Serviceable=1", "EventID=0x1001"));
        assertEquals(IMMV2, imm("E2", "Serviceable=0", "EventID=0x1002"));
        managedImm();
        assertEquals(IMMV2, imm("E3", "Serviceable=1", "EventID=0x1003"));
    }

    @Test
    public void eventSourcePriorityFilterDropsNonImmSymptomsWhenImmConsumerIsRegistered() throws Exception {
        host.start();
        host.esa().config("com.ibm.esa.cimom.api", "imm.consumer.registered", "true");
        // The consumer flag alone drops nothing. The priority filter acts only once IMM is also
        // enabled, and IMM events then still open as problem 2.
        assertTrue(processor("E1", "FATAL").startsWith("opened"));
        host.esa().config("com.ibm.esa.imm", "IMM_ENABLED", "true");
        assertEquals("dropped by IBM ESA Event Source Priority Symptom Filter", processor("E2", "FATAL"));
        assertEquals("opened problem 2 0x1001 state 1", imm("E3", "Serviceable=1", "EventID=0x1001"));
    }

    @Test
    public void suspendedStatusFilterDropsEverySymptomWhileSuspended() throws Exception {
        host.start();
        // The control service reports this status, and 1 drops every symptom, test events
        // included. After it returns to 0, the next problem is still number 1.
        host.esa().config("com.ibm.esa.control", "status", "1");
        assertEquals("dropped by IBM ESA Suspended Status Symptom Filter",
            host.esa().symptom("DirAgent", "Test.Event", "ElectronicService.Test"));
        host.esa().config("com.ibm.esa.control", "status", "0");
        assertEquals("opened problem 1 E1 state 1", processor("E1", "FATAL"));
    }

    @Test
    public void openProblemFilterDropsSymptomsOfAnOpenProblem() throws Exception {
        host.start();
        assertEquals("opened problem 1 E1 state 1", processor("E1", "FATAL"));
        assertEquals("dropped by ESA Open Problem Event Symptom Filter Service 1.0 - IBM Implementation", processor("E1", "FATAL"));
        // Setting problem 1's state to 2 releases its code: the same event then opens problem 2
        // instead of being dropped.
        host.esa().problem("1", 2);
        assertEquals("opened problem 2 E1 state 1", processor("E1", "FATAL"));
    }
}
