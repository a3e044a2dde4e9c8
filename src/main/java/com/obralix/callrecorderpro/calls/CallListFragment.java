/*
 * Reuses all of RecordListFragment's behaviour and overrides only onCreate, so the inherited
 * adapter is built for a different list type.
 */
package com.obralix.callrecorderpro.calls;

import android.os.Bundle;

/**
 * The RecordListFragment screen over list type 3, all recordings grouped by date.
 */
public class CallListFragment extends RecordListFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super, which sets 1; the adapter is built from it in onCreateView.
        listType = 3;
    }
}
