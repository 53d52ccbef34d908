/*
 * LitePal model that records, for one account, the read state of the event with a given dbid.
 * Because it extends LitePalSupport, instances can be saved and queried as rows, one column per
 * field. Despite its name, isRead returns the raw int, not a boolean.
 */
package com.belvolix.cloud.pojo;

import org.litepal.crud.LitePalSupport;

public class EventStatus extends LitePalSupport {

    private String account;

    private int dbid;

    private int read;


    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getDbid() {
        return dbid;
    }

    public void setDbid(int dbid) {
        this.dbid = dbid;
    }

    /**
     * Returns the int as stored, so callers must compare it with a value themselves rather than
     * use it as a condition.
     */
    public int isRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }
}
