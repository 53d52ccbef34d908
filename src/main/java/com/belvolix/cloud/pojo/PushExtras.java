/*
 * Holds the two ids taken from a push payload, the device dbid and the event push id, each a plain
 * int that is 0 until set.
 */
package com.belvolix.cloud.pojo;

public class PushExtras {

    private int devdbid;

    private int eventpushid;

    public int getDevdbid() {
        return devdbid;
    }

    public void setDevdbid(int devdbid) {
        this.devdbid = devdbid;
    }

    public int getEventpushid() {
        return eventpushid;
    }

    public void setEventpushid(int eventpushid) {
        this.eventpushid = eventpushid;
    }
}
