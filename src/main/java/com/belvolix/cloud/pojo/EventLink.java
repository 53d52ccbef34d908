/*
 * Parcelable record of one event link: the source device and channel, the action to run on a
 * linked device, report text, and an enable value. writeToParcel flattens the eleven fields in a
 * fixed order, and CREATOR rebuilds an instance by reading them back in that same order. Because
 * the two sides share only this order, they must always be changed together. toString renders
 * every field for logging, and the getters and setters give plain access to each one.
 */
package com.belvolix.cloud.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class EventLink implements Parcelable  {

    private int dbid;

    private int devdbid;

    private String cid;

    private int subsystem;

    private int channel;

    private String actionparam;

    private int linkdevdbid;

    private String linkaction;

    private String reportcontent;

    private String devname;

    private int enable;

    /**
     * Strings are wrapped in single quotes and ints are printed bare, so a null cid shows as
     * cid='null' and an unset int shows as 0.
     */
    @Override
    public String toString() {
        return "EventLink{" +
                "dbid=" + dbid +
                ", devdbid=" + devdbid +
                ", cid='" + cid + '\'' +
                ", subsystem=" + subsystem +
                ", channel=" + channel +
                ", actionparam='" + actionparam + '\'' +
                ", linkdevdbid=" + linkdevdbid +
                ", linkaction='" + linkaction + '\'' +
                ", reportcontent='" + reportcontent + '\'' +
                ", devname='" + devname + '\'' +
                ", enable=" + enable +
                '}';
    }

    /**
     * A Parcel carries no field names, only values in sequence. Each read below must match the
     * type and position of the matching write in writeToParcel. If a read were swapped, for
     * example cid read before devdbid, every later field would be decoded from the wrong bytes.
     */
    public static final Parcelable.Creator<EventLink> CREATOR = new Parcelable.Creator<EventLink>()
    {

        // Uses the implicit no-arg constructor and assigns the private fields directly, which
        // works because this anonymous class is nested inside EventLink.
        public EventLink createFromParcel(Parcel parcel) {

            EventLink event = new EventLink();
            event.dbid = parcel.readInt();
            event.devdbid = parcel.readInt();
            event.cid = parcel.readString();
            event.subsystem = parcel.readInt();
            event.channel = parcel.readInt();
            event.actionparam = parcel.readString();
            event.linkdevdbid = parcel.readInt();
            event.linkaction = parcel.readString();
            event.reportcontent = parcel.readString();
            event.devname = parcel.readString();
            event.enable = parcel.readInt();
            return event;
        }

        // Returns an array whose slots are all null; the Parcel machinery fills them afterwards.
        public EventLink[] newArray(int size) {
            return new EventLink[size];
        }

    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is int, int, String, int, int, String, int, String, String, String, int. Any
     * new field must be added at the same position here and in createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dbid);
        dest.writeInt(devdbid);
        dest.writeString(cid);
        dest.writeInt(subsystem);
        dest.writeInt(channel);
        dest.writeString(actionparam);
        dest.writeInt(linkdevdbid);
        dest.writeString(linkaction);
        dest.writeString(reportcontent);
        dest.writeString(devname);
        dest.writeInt(enable);
    }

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

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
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

    public String getActionparam() {
        return actionparam;
    }

    public void setActionparam(String actionparam) {
        this.actionparam = actionparam;
    }

    public int getLinkdevdbid() {
        return linkdevdbid;
    }

    public void setLinkdevdbid(int linkdevdbid) {
        this.linkdevdbid = linkdevdbid;
    }

    public String getLinkaction() {
        return linkaction;
    }

    public void setLinkaction(String linkaction) {
        this.linkaction = linkaction;
    }

    public String getReportcontent() {
        return reportcontent;
    }

    public void setReportcontent(String reportcontent) {
        this.reportcontent = reportcontent;
    }

    public String getDevname() {
        return devname;
    }

    public void setDevname(String devname) {
        this.devname = devname;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }
}
