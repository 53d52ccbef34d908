/*
 * Holds one action record: an action string plus two integer ids, dbid and hosttype. The setters
 * store values as given, with no checks.
 */
package com.belvolix.cloud.pojo;

public class CapacityAction {
    /**
     * Stays null until setAction runs, while dbid and hosttype default to 0.
     */
    private String action;
    private int dbid;
    private int hosttype;

    public int getDbid() {
        return dbid;
    }

    public void setDbid(int dbid) {
        this.dbid = dbid;
    }

    public int getHosttype() {
        return hosttype;
    }

    public void setHosttype(int hosttype) {
        this.hosttype = hosttype;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
