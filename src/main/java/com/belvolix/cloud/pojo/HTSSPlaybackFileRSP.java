/*
 * Holder for a playback-file response: an action string, a description, an object size held as an
 * int, and begin and end times kept as strings. The fields use capitalized names while the
 * accessors use bean casing, so field-based and accessor-based mapping see different key
 * spellings. Nothing here parses the times or checks the size.
 */
package com.belvolix.cloud.pojo;

public class HTSSPlaybackFileRSP {
    private String Action;
    private String DESCRIBE;
    private int ObjectSize;
    private String BeginTime;
    private String EndTime;

    public String getAction() {
        return Action;
    }

    public void setAction(String action) {
        Action = action;
    }

    public String getDESCRIBE() {
        return DESCRIBE;
    }

    public void setDESCRIBE(String DESCRIBE) {
        this.DESCRIBE = DESCRIBE;
    }

    public int getObjectSize() {
        return ObjectSize;
    }

    public void setObjectSize(int objectSize) {
        ObjectSize = objectSize;
    }

    public String getBeginTime() {
        return BeginTime;
    }

    public void setBeginTime(String beginTime) {
        BeginTime = beginTime;
    }

    public String getEndTime() {
        return EndTime;
    }

    public void setEndTime(String endTime) {
        EndTime = endTime;
    }
}
