// Stand-in for the maker's own feedback helper library (not served): init does nothing.
package com.obralix.lib;

import android.content.Context;

public class FeedbackHelper {
    public static void init(Context context, int option, String email, String appName) {
    }
}
