/*
 * Checks how ended calls are stored in the call history and how the history list adapter is built.
 * The first test runs three calls through the shared CallSession, then reads the entries back
 * through CallHistoryDataSource and compares a summary per entry. The second checks the adapter's
 * count and that its context must also implement the adapter's listener.
 */
package com.raltebex.portsiplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContextWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Drops the shared instances left by earlier tests, so the call session starts fresh.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void endedCallsAreSavedByTypeWithTheirDurationNewestFirst() throws Exception {
        CallSession call = PhoneApp.getInstance(app).getCurrentCall();

        call.start(CallSession.CALL_STATUS_PROGRESS, 1, CallSession.CALL_TYPE_OUTGOING, "1001", "Alice");
        call.connect();
        // Connected for at least 20 ms, so disconnect must return a duration of at least 20.
        Thread.sleep(20);
        assertTrue(call.disconnect() >= 20);

        // The 2 ms pauses keep the timestamps apart, so newest-first order is strict.
        Thread.sleep(2);
        // Ringing and disconnected without connect: stored as missed, with a duration under 20.
        call.start(CallSession.CALL_STATUS_RINGING, 2, CallSession.CALL_TYPE_INCOMING, "1002", "Bob");
        call.disconnect();

        Thread.sleep(2);
        call.start(CallSession.CALL_STATUS_RINGING, 3, CallSession.CALL_TYPE_INCOMING, "1003", "Carol");
        call.connect();
        Thread.sleep(20);
        call.disconnect();
        assertTrue(call.isIdle());

        call.disconnect(); // an idle session saves nothing

        CallHistoryDataSource source = new CallHistoryDataSource(app);
        source.open();
        List<String> summary = new ArrayList<>();
        long previous = Long.MAX_VALUE;
        for (CallHistoryEntry entry : source.getAllEntries()) {
            // Duration is reduced to whether it reached 20 ms, since real sleeps vary in length.
            summary.add(entry.getType() + " " + entry.getNumber() + " " + entry.getName() + " " + (entry.getDuration() >= 20));
            assertTrue(entry.getTimestamp() < previous); // newest first
            previous = entry.getTimestamp();
        }
        source.close();
        // Answered calls keep their call type; the unanswered incoming call becomes missed.
        assertEquals(Arrays.asList("incoming 1003 Carol true", "missed 1002 Bob false", "outgoing 1001 Alice true"), summary);
    }

    /**
     * A context that also implements the adapter's listener, as the screen hosting the list must.
     */
    static class ListScreen extends ContextWrapper implements CallHistoryListAdapter.OnAdapterInteractionListener {
        ListScreen(Application app) {
            super(app);
        }

        @Override
        public void placeCallFromHistory(String phoneNumber) {
        }
    }

    @Test
    public void listAdapterCountsEntriesAndRefusesAContextThatIsNoListener() {
        List<CallHistoryEntry> entries = new ArrayList<>();
        entries.add(new CallHistoryEntry());
        entries.add(new CallHistoryEntry());
        CallHistoryListAdapter adapter = new CallHistoryListAdapter(new ListScreen(app),
                android.R.layout.simple_list_item_1, entries);
        assertEquals(2, adapter.getCount());

        try {
            // A plain Application is no listener, so the constructor's cast fails with its
            // explanatory message.
            new CallHistoryListAdapter(app, android.R.layout.simple_list_item_1, entries);
            fail("a context that is no OnAdapterInteractionListener was taken");
        } catch (ClassCastException e) {
            assertTrue(e.getMessage().endsWith(" must implement OnAdapterInteractionListener"));
        }
    }
}
