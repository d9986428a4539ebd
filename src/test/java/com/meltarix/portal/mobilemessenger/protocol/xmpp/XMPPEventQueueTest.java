/*
 * Builds an XMPPStateMachine with every collaborator null and submits a task bound to the OFFLINE
 * state to its event queue, where the task throws. The test waits up to five seconds for the
 * callback's onError to receive that same IllegalStateException, then shuts the queue down.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp;

import static org.junit.Assert.assertTrue;

import com.meltarix.portal.mobilemessenger.Callback;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMPPEventQueueTest {

    @Test
    public void aTaskFailingInItsOwnStateReportsTheErrorToItsCallback() throws Exception {
        final XMPPStateMachine machine = new XMPPStateMachine(null, null, null, null, null, null, false);
        final XMPPEventQueue queue = machine.eventQueue;
        // Capacity one is enough for the single expected error. The callback may run on another
        // thread, so poll blocks until the error arrives or times out.
        final BlockingQueue<Throwable> errors = new ArrayBlockingQueue<>(1);
        queue.executeEvent(XMPPProtocolState.State.OFFLINE, new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("failed");
            }
        }, 60000, new Callback<Void, Throwable>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onError(Throwable error) {
                errors.add(error);
            }
        });
        assertTrue(errors.poll(5, TimeUnit.SECONDS) instanceof IllegalStateException);
        // Stops the queue owned by the machine built above.
        queue.shutdown();
    }
}
