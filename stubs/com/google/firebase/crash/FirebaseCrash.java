// Stand-in for Firebase Crash Reporting (a reporting service): report and log send nothing.
package com.google.firebase.crash;

public class FirebaseCrash {
    public static void report(Throwable throwable) {
    }

    public static void log(String message) {
    }
}
