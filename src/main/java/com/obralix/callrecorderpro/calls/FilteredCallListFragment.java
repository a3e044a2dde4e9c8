package com.obralix.callrecorderpro.calls;

import android.os.Bundle;

/**
 * The CallListFragment2 screen over list type 0, the favourite recordings.
 */
public class FilteredCallListFragment extends CallListFragment2 {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super, which sets 2; the adapter is built from it in onCreateView.
        listType = 0;
    }
}
