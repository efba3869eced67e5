/*
 * Exercises the event engine through its public calls: handlers are registered, events are posted
 * from the test thread, and results are read back from a shared list once the queue has been
 * drained. Draining relies on a barrier handler registered before all others, so it is offered
 * each event last and wakes the barrier event that sendEvent blocks on; by then every event posted
 * earlier has been dispatched. Further tests cover handlers changed during dispatch, activation
 * through post, a blocking sendEvent released from the test thread, and stopping from inside a
 * handler.
 */
package app.diag.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EventEngineTest {

    private static final int BARRIER = 99;

    private final EventEngine engine = new EventEngine();
    /**
     * Synchronized because handlers add to it on the dispatch thread while assertions read it on
     * the test thread.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

    /** Records every event it is offered and accepts only its own code. */
    private class Recorder implements EventHandler {
        final String name;
        final int accepts;

        Recorder(String name, int accepts) {
            this.name = name;
            this.accepts = accepts;
        }

        /**
         * Runs when the engine activates this handler through post; registering here is what makes
         * a posted Recorder start receiving events.
         */
        public void init() {
            engine.addHandler(this);
        }

        public boolean accept(Event event) {
            // Skipping the barrier keeps drain() out of the recorded sequence and lets the barrier
            // event reach the barrier handler.
            if (event.code == BARRIER) {
                return false;
            }
            seen.add(name + event.code);
            return event.code == accepts;
        }
    }

    /** Oldest handler: wakes the barrier so that sendEvent(barrier) waits until the queue before it is done. */
    private void addBarrier() {
        engine.addHandler(new EventHandler() {
            public void init() {
            }

            public boolean accept(Event event) {
                if (event.code == BARRIER) {
                    event.wake();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns only after the barrier handler has woken the event, so a test must call addBarrier
     * first or this blocks.
     */
    private void drain() {
        engine.sendEvent(new Event(BARRIER));
    }

    @Test
    public void offersNewestFirstUntilOneAccepts() {
        addBarrier();
        engine.addHandler(new Recorder("A", 1));
        engine.addHandler(new Recorder("B", -1));
        engine.addHandler(new Recorder("C", 2));

        engine.postEvent(new Event(1));
        engine.postEvent(new Event(2));
        engine.postEvent(new Event(3));
        drain();

        // Event 1 passes C and B before A accepts it; C accepts 2 at once; nobody accepts 3, so
        // all three are offered it and each records it.
        assertEquals(List.of("C1", "B1", "A1", "C2", "C3", "B3", "A3"), seen);
    }

    @Test
    public void handlersAddedAndRemovedDuringDispatch() {
        addBarrier();
        final Recorder older = new Recorder("old", -1);
        final Recorder late = new Recorder("late", -1);
        engine.addHandler(older);
        engine.addHandler(new EventHandler() {
            public void init() {
            }

            public boolean accept(Event event) {
                if (event.code == 5) {
                    // like a controller deactivating one handler and activating another
                    engine.removeHandler(older);
                    engine.addHandler(late);
                }
                return false;
            }
        });

        engine.postEvent(new Event(5));
        engine.postEvent(new Event(6));
        drain();

        // No old5 appears because older is removed while event 5 is still being dispatched and
        // never sees it; late, added mid-dispatch, is first offered event 6 as the newest handler,
        // records it and rejects it.
        assertEquals(List.of("late6"), seen);
    }

    @Test
    public void postedHandlerIsActivatedOnTheDispatchThread() {
        addBarrier();
        // post hands the handler to the dispatch thread, whose call to init registers it before
        // event 7 is dispatched.
        engine.post(new Recorder("R", 7));
        engine.postEvent(new Event(7));
        drain();

        assertEquals(List.of("R7"), seen);
    }

    @Test
    public void sendEventBlocksUntilWake() throws Exception {
        final Event[] received = new Event[1];
        final CountDownLatch dispatched = new CountDownLatch(1);
        // No barrier here: this handler accepts every event but never wakes it, so the sender
        // stays blocked.
        engine.addHandler(new EventHandler() {
            public void init() {
            }

            public boolean accept(Event event) {
                received[0] = event;
                dispatched.countDown();
                return true;
            }
        });
        final List<Object> chooser = new ArrayList<Object>();
        Thread sender = new Thread() {
            public void run() {
                Event request = new Event(259, chooser);
                engine.sendEvent(request);
                chooser.add("after");
            }
        };
        sender.start();

        assertTrue(dispatched.await(5, TimeUnit.SECONDS));
        sender.join(200);
        // Still blocked 200 ms after dispatch, since accepting an event alone does not release
        // sendEvent.
        assertTrue("sender must wait for wake()", sender.isAlive());

        chooser.add("choice");
        // Waking from the test thread releases the sender; adding "choice" first shows the sender
        // resumes only afterwards, giving the expected order.
        received[0].wake();
        sender.join(5000);
        assertFalse(sender.isAlive());
        assertEquals(List.of("choice", "after"), chooser);
    }

    @Test
    public void stopFromAHandlerEndsTheDispatchThread() throws Exception {
        final Thread[] dispatchThread = new Thread[1];
        engine.addHandler(new EventHandler() {
            public void init() {
            }

            public boolean accept(Event event) {
                dispatchThread[0] = Thread.currentThread();
                engine.stop();
                return true;
            }
        });
        engine.postEvent(new Event(0));
        engine.postEvent(new Event(1));

        // Polls up to 100 times at 20 ms, about two seconds, for the handler to record the
        // dispatch thread.
        for (int i = 0; i < 100 && dispatchThread[0] == null; i++) {
            Thread.sleep(20);
        }
        dispatchThread[0].join(5000);
        // The dispatch thread exits after stop even though event 1 was still queued behind event
        // 0.
        assertFalse(dispatchThread[0].isAlive());
    }
}
