package com.ibm.esa.x86;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/** J14: the transmit queue gives back what was enqueued, first in first out, large items too, across restarts. */
public class TransmitQueueTest {
    private final Host host = new Host("queue");

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void queueIsFirstInFirstOutAndSurvivesARestart() throws Exception {
        host.start();
        host.esa().enqueue("first");
        String large = "x".repeat(60000);
        host.esa().enqueue(large);
        host.esa().enqueue("second");
        assertEquals("first", host.esa().dequeue());
        assertEquals(large, host.esa().dequeue());
        assertEquals("second", host.esa().dequeue());
        assertNull(host.esa().dequeue());

        host.esa().enqueue("kept");
        host.stop();
        host.start();
        assertEquals("kept", host.esa().dequeue());
        assertNull(host.esa().dequeue());
    }
}
