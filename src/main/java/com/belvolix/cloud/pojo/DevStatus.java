/*
 * Holds one device's status: device id and type, a command string, and online, sleep, battery and
 * arm values as ints. The accessors store and return values unchanged, with no range checks or
 * derived values.
 */
package com.belvolix.cloud.pojo;

public class DevStatus {
    private int devdbid;
    private int devtype;
    /**
     * A free string with no validation here, so callers that branch on it must compare exact text
     * and handle null.
     */
    private String command;
    /**
     * Like sleep, battery and arm, an int that defaults to 0, so an unset status cannot be told
     * apart from a reported 0.
     */
    private int online;
    private int sleep;
    private int battery;
    private int arm;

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

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public int getSleep() {
        return sleep;
    }

    public void setSleep(int sleep) {
        this.sleep = sleep;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getArm() {
        return arm;
    }

    public void setArm(int arm) {
        this.arm = arm;
    }
}
