// Stand-in for the naudio library's Conf, which sets up a device's in-call audio routing for an
// AudioRecord. This one changes nothing.
package com.appstar.naudio;

import android.media.AudioRecord;

public class Conf {
    private static final Conf instance = new Conf();

    public static Conf getInstance() {
        return instance;
    }

    public void setArecord(AudioRecord audioRecord, int audioSessionId, int mode) {
    }

    public void setArecord2() {
    }
}
