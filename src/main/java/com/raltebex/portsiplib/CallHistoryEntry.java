/*
 * Plain holder for one call-history record. It has six private fields with a getter and setter for
 * each, and no validation or logic, so every value, including a null string or a negative long, is
 * stored and returned exactly as given.
 */
package com.raltebex.portsiplib;

public class CallHistoryEntry
{
    private long id;
    private String type;
    private String number;
    private String name;
    private long timestamp;
    private long duration;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
