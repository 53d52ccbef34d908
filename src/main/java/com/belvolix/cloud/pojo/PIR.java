/*
 * Parcelable entry made of a name, SSID, device serial number, title and a checked flag. The full
 * constructor sets all five values at once, and the no-arg constructor lets CREATOR fill the
 * fields one by one. writeToParcel writes the four strings and then the flag as a single byte, and
 * createFromParcel reads them back in that same order.
 */
package com.belvolix.cloud.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class PIR implements Parcelable {

    /**
     * The fields are declared further down, but this initializer only runs when createFromParcel
     * is called, so field order in the source does not matter.
     */
    public static final Parcelable.Creator<PIR> CREATOR = new Parcelable.Creator<PIR>()
    {
        public PIR createFromParcel(Parcel parcel) {
            PIR pir = new PIR();
            pir.name = parcel.readString();
            pir.ssid = parcel.readString();
            pir.devsn = parcel.readString();
            pir.title = parcel.readString();
            // Any nonzero byte reads back as true. Since writeToParcel writes only 1 or 0, a round
            // trip keeps the flag unchanged.
            pir.checked = parcel.readByte() != 0;
            return pir;
        }

        public PIR[] newArray(int size) {
            return new PIR[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(ssid);
        dest.writeString(devsn);
        dest.writeString(title);
        // Parcel is written here through writeByte, so the flag is stored as the byte 1 for true
        // and 0 for false.
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    private String name;

    private String ssid;

    private String devsn;

    private String title;

    private boolean checked;

    /**
     * Leaves every string null and checked false. CREATOR depends on this constructor.
     */
    public PIR() {
    }

    public PIR(String name, String ssid, String devsn, String title, boolean checked) {
        this.name = name;
        this.ssid = ssid;
        this.devsn = devsn;
        this.title = title;
        this.checked = checked;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getDevsn() {
        return devsn;
    }

    public void setDevsn(String devsn) {
        this.devsn = devsn;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
