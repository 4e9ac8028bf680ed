/*
 * Supplies CallHistoryEntry items to a list view. The hosting Context must implement
 * OnAdapterInteractionListener; the constructor casts it once and keeps it as mCallback for
 * placing calls from history.
 */
package com.raltebex.portsiplib;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.ArrayAdapter;

import java.util.List;

public class CallHistoryListAdapter extends ArrayAdapter<CallHistoryEntry>
{
    private Context context;
    private List<CallHistoryEntry> callHistoryEntries;
    Typeface font;
    OnAdapterInteractionListener mCallback;

    public CallHistoryListAdapter(Context context, int textViewResourceId, List<CallHistoryEntry> entries) {
        super(context, textViewResourceId, entries);
        this.context = context;
        this.callHistoryEntries = entries;
        // A failed cast raises a ClassCastException naming the context, so construction fails at
        // once rather than at first use.
        try
        {
            mCallback = (OnAdapterInteractionListener)this.context;
        }
        catch(ClassCastException ex) {
            throw new ClassCastException(this.context.toString()
                    + " must implement OnAdapterInteractionListener");
        }
    }

    @Override
    public int getCount() {
        // The count comes from the list passed in, so later changes to that list are reflected
        // here.
        return callHistoryEntries.size();
    }

    public interface OnAdapterInteractionListener
    {
        void placeCallFromHistory(String phoneNumber);
    }
}
