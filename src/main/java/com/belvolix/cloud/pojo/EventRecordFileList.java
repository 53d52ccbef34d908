/*
 * Wrapper around a list of recorded-file entries. Each nested entry keeps the device id as a
 * nullable Integer and every other value, including begin time, end time and file size, as a
 * String, so nothing here parses times or sizes. filelist stays null until setFilelist is called.
 * Three fields use capitalized names while their accessors use standard bean casing, so anything
 * that maps by field name sees BeginTime, EndTime and FileSize, while anything that maps by
 * accessor sees beginTime, endTime and fileSize.
 */
package com.belvolix.cloud.pojo;

import java.util.List;

public class EventRecordFileList {

    private List<EventRecordFile> filelist;

    public List<EventRecordFile> getFilelist() {
        return filelist;
    }

    public void setFilelist(List<EventRecordFile> filelist) {
        this.filelist = filelist;
    }

    public static class EventRecordFile {

        /**
         * An Integer rather than an int, so an absent id stays null instead of becoming 0. Callers
         * that unbox it must handle null.
         */
        private Integer devid;
        private String devname;
        private String channel;
        private String filename;
        private String BeginTime;
        private String EndTime;
        private String FileSize;
        private String filetype;

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getBeginTime() {
            return BeginTime;
        }

        /**
         * The parameter is lower-case while the field is capitalized, so the assignment needs no
         * this qualifier.
         */
        public void setBeginTime(String beginTime) {
            BeginTime = beginTime;
        }

        public String getEndTime() {
            return EndTime;
        }

        public void setEndTime(String endTime) {
            EndTime = endTime;
        }

        public String getFileSize() {
            return FileSize;
        }

        public void setFileSize(String fileSize) {
            FileSize = fileSize;
        }

        public String getFiletype() {
            return filetype;
        }

        public void setFiletype(String filetype) {
            this.filetype = filetype;
        }

        public Integer getDevid() {
            return devid;
        }

        public void setDevid(Integer devid) {
            this.devid = devid;
        }

        public String getDevname() {
            return devname;
        }

        public void setDevname(String devname) {
            this.devname = devname;
        }

        public String getChannel() {
            return channel;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }
    }
}
