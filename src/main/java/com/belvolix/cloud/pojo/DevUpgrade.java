/*
 * Holds one device-upgrade update: device id and type, a command string, a description and an int
 * progress. The accessors store and return values unchanged.
 */
package com.belvolix.cloud.pojo;

public class DevUpgrade {
    private int devdbid;
    private int devtype;
    private String command;
    private String describe;
    /**
     * Stored as given, with no clamping; nothing here checks its range, so display code should
     * bound it.
     */
    private int progress;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public int getDevdbid() {
        return devdbid;
    }

    public void setDevdbid(int devdbid) {
        this.devdbid = devdbid;
    }

    public int getDevtype() {
        return devtype;
    }

    public void setDevtype(int devtype) {
        this.devtype = devtype;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }
}
