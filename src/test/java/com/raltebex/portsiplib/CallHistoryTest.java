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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private List<CallHistoryEntry> history() {
        CallHistoryDataSource source = new CallHistoryDataSource(app);
        source.open();
        List<CallHistoryEntry> entries = source.getAllEntries();
        source.close();
        return entries;
    }

    @Test
    public void endedCallsAreSavedByTypeWithTheirDurationNewestFirst() throws Exception {
        CallSession call = PhoneApp.getInstance(app).getCurrentCall();

        call.start(CallSession.CALL_STATUS_PROGRESS, 1, CallSession.CALL_TYPE_OUTGOING, "1001", "Alice");
        call.connect();
        Thread.sleep(20);
        call.disconnect();

        Thread.sleep(2);
        call.start(CallSession.CALL_STATUS_RINGING, 2, CallSession.CALL_TYPE_INCOMING, "1002", "Bob");
        call.disconnect();

        Thread.sleep(2);
        call.start(CallSession.CALL_STATUS_RINGING, 3, CallSession.CALL_TYPE_INCOMING, "1003", "Carol");
        call.connect();
        Thread.sleep(5);
        call.disconnect();
        assertTrue(call.isIdle());

        call.disconnect(); // an idle session saves nothing

        List<CallHistoryEntry> entries = history();
        assertEquals(3, entries.size());
        assertEquals("incoming", entries.get(0).getType());
        assertEquals("1003", entries.get(0).getNumber());
        assertEquals("Carol", entries.get(0).getName());
        assertTrue(entries.get(0).getDuration() > 0);
        assertEquals("missed", entries.get(1).getType());
        assertEquals("1002", entries.get(1).getNumber());
        assertEquals(0, entries.get(1).getDuration());
        assertEquals("outgoing", entries.get(2).getType());
        assertTrue(entries.get(2).getDuration() >= 20);
        assertTrue(entries.get(0).getTimestamp() > entries.get(1).getTimestamp());
        assertTrue(entries.get(1).getTimestamp() > entries.get(2).getTimestamp());
    }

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
            new CallHistoryListAdapter(app, android.R.layout.simple_list_item_1, entries);
            fail("a context that is no OnAdapterInteractionListener was taken");
        } catch (ClassCastException e) {
            assertTrue(e.getMessage().endsWith(" must implement OnAdapterInteractionListener"));
        }
    }
}
