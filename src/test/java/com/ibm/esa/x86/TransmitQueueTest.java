/*
 * Exercises the Queue service the plug-in registers, through host.esa() enqueue and dequeue, which
 * look the service up on each call. Items come back in enqueue order, a 60000-character string
 * comes back whole, and an empty queue answers null. An item left queued is returned after stop
 * and start on the same home. Nothing is stored for an object that cannot be serialized. An
 * unreadable home/db/ESA file still leaves the bundle active, with a queue that returns null.
 */
package com.ibm.esa.x86;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.esa.transmit.Queue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** The transmit queue gives back what was enqueued, first in first out, large items too, across restarts. */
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
        // Stop and start keep the home folder, so the item must come from what the queue saved
        // there.
        host.stop();
        host.start();
        assertEquals("kept", host.esa().dequeue());
        assertNull(host.esa().dequeue());
    }

    @Test
    public void queueStoresNothingForAnObjectThatCannotBeSerialized() throws Exception {
        host.start();
        // The queue is called directly because host.esa().enqueue takes only text. The following
        // dequeue shows nothing was stored for the plain Object.
        host.context().getService(host.context().getServiceReference(Queue.class)).enqueue(new Object());
        host.esa().enqueue("next");
        assertEquals("next", host.esa().dequeue());
        assertNull(host.esa().dequeue());
    }

    @Test
    public void pluginStartsAndQueueAnswersNothingWhenTheDatabaseCannotBeOpened() throws Exception {
        // A plain text file sits at the database path before start, so opening the database fails.
        Host.write(new File(host.home, "db/ESA"), "not a database");
        host.start();
        assertEquals(Bundle.ACTIVE, host.plugin().getState());
        host.esa().enqueue("lost");
        assertNull(host.esa().dequeue());
    }
}
