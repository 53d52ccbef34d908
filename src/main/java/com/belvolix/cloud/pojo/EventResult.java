/*
 * Result holder for a page of events. Its only accessors are for the events list; the cmd, pageno
 * and record strings are declared without accessors. The nested Event is Parcelable and
 * Comparable. Its Parcel form carries thirteen fields in a fixed order, and CREATOR reads them
 * back in the same order. The bitmap and transUrl fields are never written, so an Event rebuilt
 * from a Parcel has both set to null. compareTo orders events by descending dbid, so sorting a
 * list puts the highest dbid first.
 */
package com.belvolix.cloud.pojo;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class EventResult {

    private List<Event> events;

    private String cmd;
    private String pageno;

    private String record;

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }


    /**
     * Besides its Parcel form, this holds two client-side values: a Bitmap and a URL string. These
     * are set only through their setters and exist only on the instance that set them.
     */
    public static class Event implements Parcelable, Comparable<Event> {

        private String devname;
        private int dbid;
        private int devdbid;
        private int subsystem;
        private int channel;
        private int eventtype;
        private int eventcode;
        private String eventdescri;
        private int deveventid;
        private int eventlevel;
        private String eventtime;
        private int read;
        private String videorecordfile;

        /**
         * Excluded from writeToParcel and createFromParcel, so the bitmap does not survive being
         * passed through a Parcel.
         */
        private Bitmap bitmap;

        private String transUrl;

        /**
         * Unlike the Parcel form, this includes bitmap, which is printed through the Bitmap's own
         * toString, and transUrl. Unset strings print as 'null'.
         */
        @Override
        public String toString() {
            return "Event{" +
                    "devname='" + devname + '\'' +
                    ", dbid=" + dbid +
                    ", devdbid=" + devdbid +
                    ", subsystem=" + subsystem +
                    ", channel=" + channel +
                    ", eventtype=" + eventtype +
                    ", eventcode=" + eventcode +
                    ", eventdescri='" + eventdescri + '\'' +
                    ", deveventid=" + deveventid +
                    ", eventlevel=" + eventlevel +
                    ", eventtime='" + eventtime + '\'' +
                    ", read=" + read +
                    ", videorecordfile='" + videorecordfile + '\'' +
                    ", bitmap=" + bitmap +
                    ", transUrl='" + transUrl + '\'' +
                    '}';
        }

        /**
         * The reads mirror writeToParcel one for one: devname first, then the ints and strings in
         * sequence, with videorecordfile last. Changing the order or type on only one side shifts
         * every later field onto the wrong value.
         */
        public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>()
        {

            public Event createFromParcel(Parcel parcel) {

                // The Event is built with its no-arg constructor, so bitmap and transUrl keep
                // their defaults of null.
                Event event = new Event();
                event.devname = parcel.readString();
                event.dbid = parcel.readInt();
                event.devdbid = parcel.readInt();
                event.subsystem = parcel.readInt();
                event.channel = parcel.readInt();
                event.eventtype = parcel.readInt();
                event.eventcode = parcel.readInt();
                event.eventdescri = parcel.readString();
                event.deveventid = parcel.readInt();
                event.eventlevel = parcel.readInt();
                event.eventtime = parcel.readString();
                event.read = parcel.readInt();
                event.videorecordfile = parcel.readString();
                return event;
            }

            public Event[] newArray(int size) {
                return new Event[size];
            }

        };

        @Override
        public int describeContents() {
            // Returns 0 because none of the parceled fields is a file descriptor.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(devname);
            dest.writeInt(dbid);
            dest.writeInt(devdbid);
            dest.writeInt(subsystem);
            dest.writeInt(channel);
            dest.writeInt(eventtype);
            dest.writeInt(eventcode);
            dest.writeString(eventdescri);
            dest.writeInt(deveventid);
            dest.writeInt(eventlevel);
            dest.writeString(eventtime);
            dest.writeInt(read);
            dest.writeString(videorecordfile);
        }

        /**
         * Subtracts this dbid from the target's, which reverses natural order. For events with
         * dbid 5 and 9, comparing the 5 to the 9 gives 9 - 5 = 4, which is positive, so
         * Collections.sort puts 9 before 5. Equal dbids compare as 0.
         */
        @Override
        public int compareTo(Event target) {
            return target.getDbid() - this.dbid;
        }

        public String getDevname() {
            return devname;
        }

        public void setDevname(String devname) {
            this.devname = devname;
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

        public String getEventtime() {
            return eventtime;
        }

        public void setEventtime(String eventtime) {
            this.eventtime = eventtime;
        }

        /**
         * The read flag is an int rather than a boolean, and no accessor limits its range.
         */
        public int getRead() {
            return read;
        }

        public void setRead(int read) {
            this.read = read;
        }

        public String getVideorecordfile() {
            return videorecordfile;
        }

        public void setVideorecordfile(String videorecordfile) {
            this.videorecordfile = videorecordfile;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public String getTransUrl() {
            return transUrl;
        }

        public void setTransUrl(String transUrl) {
            this.transUrl = transUrl;
        }
    }
}
