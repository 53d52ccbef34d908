package com.belvolix.cloud.pojo;

/**
 * One recording file on the device (SD card), filled from the getDevRecordList reply. starttime
 * and stoptime are "yyyy-MM-dd HH:mm:ss", so they also compare correctly as strings.
 */
public class DevRecordResult {
    private String filename;
    private String starttime;
    private String stoptime;
    private int filesize;
    private int filetype;

    @Override
    public String toString() {
        return "DevRecordResult{" +
                "filename='" + filename + '\'' +
                ", starttime='" + starttime + '\'' +
                ", stoptime='" + stoptime + '\'' +
                ", filesize=" + filesize +
                ", filetype=" + filetype +
                '}';
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getStoptime() {
        return stoptime;
    }

    public void setStoptime(String stoptime) {
        this.stoptime = stoptime;
    }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

    public void setFiletype(int filetype) {
        this.filetype = filetype;
    }
}
