/*
 * Mutable holder for one device's upgrade check: a command string, the device's id and type, a
 * firmware-file flag with its message and version, and the version the device reports. Each field
 * is read and written only through its own getter and setter, with no validation or derived state.
 * Until a setter runs, the int fields are 0 and the String fields are null.
 */
package com.belvolix.cloud.pojo;

public class DevUpgradeCheck {
    private String command;
    private int devdbid;
    private int devtype;
    /**
     * Kept as an int rather than a boolean, and no accessor checks its range, so any value set is
     * returned unchanged.
     */
    private int fwfileenable;
    private String fwfilemsg;
    /**
     * Both version fields are raw strings; nothing here parses or compares them.
     */
    private String fwfileversion;
    private String devversion;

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

    public int getFwfileenable() {
        return fwfileenable;
    }

    public void setFwfileenable(int fwfileenable) {
        this.fwfileenable = fwfileenable;
    }

    public String getFwfilemsg() {
        return fwfilemsg;
    }

    public void setFwfilemsg(String fwfilemsg) {
        this.fwfilemsg = fwfilemsg;
    }

    public String getFwfileversion() {
        return fwfileversion;
    }

    public void setFwfileversion(String fwfileversion) {
        this.fwfileversion = fwfileversion;
    }

    public String getDevversion() {
        return devversion;
    }

    public void setDevversion(String devversion) {
        this.devversion = devversion;
    }
}
