/*
 * Holds sensor states for geomagnetic, door-magnetic, smoke, emergency-button and water-pressure
 * inputs as ints, plus a water-pressure reading as a string. It implements Parcelable: the
 * protected Parcel constructor and writeToParcel handle the six fields in one shared order, and
 * CREATOR calls that constructor. toString renders all six fields.
 */
package com.belvolix.cloud.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The only declared constructor takes a Parcel, so no no-arg constructor exists. Outside this
 * package and its subclasses, instances come from the CREATOR.
 */
public class DevState implements Parcelable {

    private int devstate_geomagnetic;     // 地磁
    private int devstate_doormagnetic;    // 门磁
    private int devstate_smoke;       // 烟雾探测器
    private int devstate_button;      // 紧急按钮
    private int devstate_waterpress;      // 水压
    /**
     * Kept as a string, separate from the int state above; no parsing to a number happens here.
     */
    private String devvalue_waterpress; //水压值

    @Override
    public String toString() {
        // Prints the five state ints bare and quotes the string value, so an unset reading shows
        // as devvalue_waterpress='null'.
        return "DevState{" +
                "devstate_geomagnetic=" + devstate_geomagnetic +
                ", devstate_doormagnetic=" + devstate_doormagnetic +
                ", devstate_smoke=" + devstate_smoke +
                ", devstate_button=" + devstate_button +
                ", devstate_waterpress=" + devstate_waterpress +
                ", devvalue_waterpress='" + devvalue_waterpress + '\'' +
                '}';
    }

    /**
     * Reads five ints and then one string, in the same order that writeToParcel writes them.
     * Reordering either side puts values into the wrong sensor fields without any error.
     */
    protected DevState(Parcel in) {
        this.devstate_geomagnetic = in.readInt();
        this.devstate_doormagnetic = in.readInt();
        this.devstate_smoke = in.readInt();
        this.devstate_button = in.readInt();
        this.devstate_waterpress = in.readInt();
        this.devvalue_waterpress = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the Parcel layout read back by the constructor above; any added
        // field must go into both methods at the same position.
        dest.writeInt(this.devstate_geomagnetic);
        dest.writeInt(this.devstate_doormagnetic);
        dest.writeInt(this.devstate_smoke);
        dest.writeInt(this.devstate_button);
        dest.writeInt(this.devstate_waterpress);
        dest.writeString(this.devvalue_waterpress);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * The Parcelable contract requires this public static field named CREATOR; it delegates to the
     * protected constructor, which the nested class can call.
     */
    public static final Creator<DevState> CREATOR = new Creator<DevState>() {
        @Override
        public DevState createFromParcel(Parcel in) {
            return new DevState(in);
        }

        @Override
        public DevState[] newArray(int size) {
            // Returns an array of nulls of the requested size, as the Creator contract expects.
            return new DevState[size];
        }
    };

    /**
     * The setters change only this object; a copy already written to a Parcel keeps its old
     * values.
     */
    public int getDevstate_geomagnetic() {
        return devstate_geomagnetic;
    }

    public void setDevstate_geomagnetic(int devstate_geomagnetic) {
        this.devstate_geomagnetic = devstate_geomagnetic;
    }

    public int getDevstate_doormagnetic() {
        return devstate_doormagnetic;
    }

    public void setDevstate_doormagnetic(int devstate_doormagnetic) {
        this.devstate_doormagnetic = devstate_doormagnetic;
    }

    public int getDevstate_smoke() {
        return devstate_smoke;
    }

    public void setDevstate_smoke(int devstate_smoke) {
        this.devstate_smoke = devstate_smoke;
    }

    public int getDevstate_button() {
        return devstate_button;
    }

    public void setDevstate_button(int devstate_button) {
        this.devstate_button = devstate_button;
    }

    public int getDevstate_waterpress() {
        return devstate_waterpress;
    }

    public void setDevstate_waterpress(int devstate_waterpress) {
        this.devstate_waterpress = devstate_waterpress;
    }

    public String getDevvalue_waterpress() {
        return devvalue_waterpress;
    }

    public void setDevvalue_waterpress(String devvalue_waterpress) {
        this.devvalue_waterpress = devvalue_waterpress;
    }
}
