package com.belvolix.cloud.pojo;

import java.util.Date;

import org.litepal.crud.LitePalSupport;

/**
 * A received push notification, stored with LitePal until the server has been told about it
 * (MessageFragment queries read = 0, newest date first). Each field is a table column.
 */
public class PushMessage extends LitePalSupport {
    private int devdbid;
    private String alert;       // 通知标题
    private int pushid;
    private Date date;          // 本地接收时间
    /**
     * 0 unread, 1 read. An int rather than a boolean so that setting it to 1 is written on
     * update (LitePal skips fields set back to their default value).
     */
    private int read;

    public int getDevdbid() {
        return devdbid;
    }

    public void setDevdbid(int devdbid) {
        this.devdbid = devdbid;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public int getPushid() {
        return pushid;
    }

    public void setPushid(int pushid) {
        this.pushid = pushid;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setRead(int read) {
        this.read = read;
    }
}
