// Stand-in for the maker's own library (not served): init does nothing.
package com.obralix.lib;

import android.content.Context;

public class LibraryInitializer {
    public static void init(Context context) {
    }
}
