/*
 * Carries one event report: a cid string, subsystem and channel numbers, and free report text. The
 * accessors store values unchanged, and toString renders all four fields on one line.
 */
package com.belvolix.cloud.pojo;

public class CapacityEvent {
    private String cid;
    private int subsystem;
    private int channel;
    private String reportcontent;

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and ints are printed bare, so a fresh object
        // prints as CapacityEvent{cid='null', subsystem=0, channel=0, reportcontent='null'}.
        return "CapacityEvent{" +
                "cid='" + cid + '\'' +
                ", subsystem=" + subsystem +
                ", channel=" + channel +
                ", reportcontent='" + reportcontent + '\'' +
                '}';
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

    public String getReportcontent() {
        return reportcontent;
    }

    public void setReportcontent(String reportcontent) {
        this.reportcontent = reportcontent;
    }
}
