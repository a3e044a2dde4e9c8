/*
 * Pairs a group name with a list of recordings. The constructor creates the empty list, and
 * getRecordings returns that same list, so callers add to the group through it.
 */
package com.obralix.callrecorderpro.model;

import java.io.Serializable;
import java.util.ArrayList;

public class RecordingGroup implements Serializable {
    private String name;
    private ArrayList<Recording> recordings;

    public ArrayList<Recording> getRecordings() {
        return recordings;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RecordingGroup() {
        recordings = new ArrayList<>();
    }
}
