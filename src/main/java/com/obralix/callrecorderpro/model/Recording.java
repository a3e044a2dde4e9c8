/*
 * Holds one call recording's metadata as a Serializable bean: caller name and number, date, time
 * and timestamp, file path, name and size, call direction, status flags, photo and duration.
 * Equality rests only on the file path. copyFrom overwrites every field from another instance, so
 * two objects can be kept in step without sharing one reference.
 */
package com.obralix.callrecorderpro.model;

import android.util.Log;

import java.io.Serializable;

public class Recording implements Serializable {
    private long id;
    private String name;
    private String number;
    /**
     * 1 marks a favourite recording, 0 any other.
     */
    private int important;
    /**
     * saveRecordingEntry stores this as "dd MM yyyy", the pattern MediaUtils.formatDate parses,
     * and stores time as "HH:mm".
     */
    private String date;
    private String path;
    /**
     * saveRecordingEntry sets this to 1 when it creates an entry.
     */
    private int status;
    private int sourceType;
    private String fileName;
    private long fileSize;
    /**
     * saveRecordingEntry stores 0 for an incoming call and 1 for an outgoing one.
     */
    private int callType;
    private String time;
    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis when saveRecordingEntry
     * builds the entry.
     */
    private long timestamp;
    private String photo;
    private String duration;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getImportant() {
        return important;
    }

    public void setImportant(int important) {
        this.important = important;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Objects of a subclass are never equal to a Recording, because the classes must match
     * exactly, not merely be assignable.
     */
    @Override
    public boolean equals(Object obj) {
        Log.d("equals", "call");
        if (obj == null)
            return false;
        if (obj.getClass() != getClass())
            return false;
        Recording var = (Recording) obj;
        // Equality rests on the path alone, so two objects with the same path are equal whatever
        // their other fields hold. This object's path must be non-null for the call to return a
        // result.
        return this.getPath().equals(var.getPath());
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * Copies all fifteen fields, so afterwards this object equals from (same path) while it
     * remains a separate instance. String fields are assigned, not duplicated.
     */
    public void copyFrom(Recording from) {
        setId(from.getId());
        setName(from.getName());
        setNumber(from.getNumber());
        setImportant(from.getImportant());
        setDate(from.getDate());
        setPath(from.getPath());
        setStatus(from.getStatus());
        setSourceType(from.getSourceType());
        setFileName(from.getFileName());
        setFileSize(from.getFileSize());
        setCallType(from.getCallType());
        setTime(from.getTime());
        setTimestamp(from.getTimestamp());
        setPhoto(from.getPhoto());
        setDuration(from.getDuration());
    }
}
