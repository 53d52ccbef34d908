/*
 * Holds a list of DeviceState entries. Each entry pairs a user's login name, phone and nickname
 * with a device's id and name, two power ints, a limit-time type and a limit-time string.
 * DeviceState implements Parcelable: writeToParcel writes its nine fields in one fixed order, and
 * the CREATOR reads them back in that same order into a new instance, so the two must stay in
 * step. toString renders every field for inspection. The outer DevBindState only stores and
 * returns its list and is not Parcelable itself.
 */
package com.belvolix.cloud.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DevBindState {
    /**
     * Stored by reference and null until setStates runs; an empty list and a null list are
     * different cases for callers.
     */
    private List<DeviceState> states;

    public List<DeviceState> getStates() {
        return states;
    }

    public void setStates(List<DeviceState> states) {
        this.states = states;
    }

    /**
     * Static nested, so the CREATOR can instantiate it with new DeviceState() without any
     * DevBindState instance.
     */
    public static class DeviceState implements Parcelable {
        private String loginname;
        private String phone;
        private String nickname;
        private int dbid;           // 设备DBID
        private String devname;     // 设备名称
        private int powertype;
        private int power;
        /**
         * Paired with limittime below, which is kept as a string; nothing here parses or checks it
         * against this type value.
         */
        private int limittimetype;
        private String limittime;

        @Override
        public String toString() {
            // Strings are quoted and ints are bare. An unset instance shows loginname='null' and
            // dbid=0, which tells apart a field never filled from an empty string, shown as ''.
            return "DeviceState{" +
                    "loginname='" + loginname + '\'' +
                    ", phone='" + phone + '\'' +
                    ", nickname='" + nickname + '\'' +
                    ", dbid=" + dbid +
                    ", devname='" + devname + '\'' +
                    ", powertype=" + powertype +
                    ", power=" + power +
                    ", limittimetype=" + limittimetype +
                    ", limittime='" + limittime + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            // Returns 0 since no field is a file descriptor.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order here is the wire format: four strings and five ints, interleaved.
            // Inserting a new field anywhere shifts every read after it in createFromParcel, so
            // both methods must change together.
            dest.writeString(this.loginname);
            dest.writeString(this.phone);
            dest.writeString(this.nickname);
            dest.writeInt(this.dbid);
            dest.writeString(this.devname);
            dest.writeInt(this.powertype);
            dest.writeInt(this.power);
            dest.writeInt(this.limittimetype);
            dest.writeString(this.limittime);
        }

        public String getLoginname() {
            return loginname;
        }

        public void setLoginname(String loginname) {
            this.loginname = loginname;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public int getDbid() {
            return dbid;
        }

        public void setDbid(int dbid) {
            this.dbid = dbid;
        }

        public String getDevname() {
            return devname;
        }

        public void setDevname(String devname) {
            this.devname = devname;
        }

        public int getPowertype() {
            return powertype;
        }

        public void setPowertype(int powertype) {
            this.powertype = powertype;
        }

        public int getPower() {
            return power;
        }

        public void setPower(int power) {
            this.power = power;
        }

        public int getLimittimetype() {
            return limittimetype;
        }

        public void setLimittimetype(int limittimetype) {
            this.limittimetype = limittimetype;
        }

        public String getLimittime() {
            return limittime;
        }

        public void setLimittime(String limittime) {
            this.limittime = limittime;
        }


        /**
         * Android finds this public static field by the name CREATOR when unparcelling DeviceState
         * objects, including inside lists written with the Parcel list helpers.
         */
        public static final Parcelable.Creator<DeviceState> CREATOR = new Parcelable.Creator<DeviceState>() {
            @Override
            public DeviceState createFromParcel(Parcel source) {
                // Builds the object through the implicit no-arg constructor, then fills private
                // fields directly, since the anonymous class is nested in DeviceState.
                DeviceState deviceState = new DeviceState();
                deviceState.loginname=source.readString();
                deviceState.phone = source.readString();
                deviceState.nickname = source.readString();
                // The reads follow writeToParcel's sequence. For example, reading power before
                // powertype would swap the two ints without any error, because both are plain
                // ints.
                deviceState.dbid = source.readInt();
                deviceState.devname = source.readString();
                deviceState.powertype = source.readInt();
                deviceState.power = source.readInt();
                deviceState.limittimetype = source.readInt();
                deviceState.limittime = source.readString();
               return deviceState;
                }

            @Override
            public DeviceState[] newArray(int size) {
                // Returns a null-filled array of the requested size, as the Creator contract
                // expects.
                return new DeviceState[size];
            }
        };
    }


}
