/*
 * Describes one device event, with device id, subsystem and channel, type, code, level, time,
 * description, device name, read flag, video record file name and account. By extending LitePal's
 * LitePalSupport, instances can be saved to and queried from LitePal's SQLite store, with the
 * fields serving as columns. The accessors only get and set values; persisting or updating a row
 * goes through the LitePalSupport methods.
 */
package com.belvolix.cloud.pojo;

import java.util.Date;

import org.litepal.crud.LitePalSupport;

/**
 * LitePalSupport provides the save, update and delete operations on instances, so this class
 * defines only fields and accessors.
 */
public class DevEvent extends LitePalSupport {
    /**
     * An ordinary column held next to devdbid; it is separate from any row id that LitePal keeps
     * for the object.
     */
    private int dbid;
    private int devdbid;
    private int subsystem;
    private int channel;
    private int eventtype;
    private int eventcode;
    private String eventdescri;
    /**
     * Kept apart from dbid and devdbid; the three ids are independent ints with no link checked
     * here.
     */
    private int deveventid;
    private int eventlevel;
    /**
     * A java.util.Date held by reference, and null until set, so sorting or formatting by time
     * must handle null.
     */
    private Date eventtime;
    private String devname;
    /**
     * A primitive boolean, so events start as false until setRead(true) is called and the change
     * is saved.
     */
    private boolean read;
    private String videorecordfile;
    /**
     * Set separately from the device fields, which allows events to be kept per account in one
     * store.
     */
    private String account;

    public int getDbid() {
        return dbid;
    }

    public void setDbid(int dbid) {
        this.dbid = dbid;
    }

    public int getDevdbid() {
        return devdbid;
    }

    public void setDevdbid(int devdbid) {
        this.devdbid = devdbid;
    }

    public int getSubsystem() {
        return subsystem;
    }

    public void setSubsystem(int subsystem) {
        this.subsystem = subsystem;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getEventtype() {
        return eventtype;
    }

    public void setEventtype(int eventtype) {
        this.eventtype = eventtype;
    }

    public int getEventcode() {
        return eventcode;
    }

    public void setEventcode(int eventcode) {
        this.eventcode = eventcode;
    }

    public String getEventdescri() {
        return eventdescri;
    }

    public void setEventdescri(String eventdescri) {
        this.eventdescri = eventdescri;
    }

    public int getDeveventid() {
        return deveventid;
    }

    public void setDeveventid(int deveventid) {
        this.deveventid = deveventid;
    }

    public int getEventlevel() {
        return eventlevel;
    }

    public void setEventlevel(int eventlevel) {
        this.eventlevel = eventlevel;
    }

    public Date getEventtime() {
        return eventtime;
    }

    public void setEventtime(Date eventtime) {
        this.eventtime = eventtime;
    }

    public String getDevname() {
        return devname;
    }

    public void setDevname(String devname) {
        this.devname = devname;
    }

    /**
     * Uses the is prefix because the field is a boolean.
     */
    public boolean isRead() {
        return read;
    }

    /**
     * Changes only the in-memory object; the stored row keeps its old value until the object is
     * saved again through LitePal.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    public String getVideorecordfile() {
        return videorecordfile;
    }

    public void setVideorecordfile(String videorecordfile) {
        this.videorecordfile = videorecordfile;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
