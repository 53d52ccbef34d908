package com.belvolix.cloud.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video channel of a device (element of Device.vchannel). cameraid is also used as a bit
 * index (1 << cameraid) in relation masks.
 */
public class Channel implements Parcelable {
    private int cameraid;
    private String cameraname;
    /**
     * Selection state of the relation screens only; transient keeps Gson from reading or writing
     * it. It still travels in the parcel.
     */
    private transient boolean checked;

    @Override
    public String toString() {
        return "Channel{" +
                "cameraid=" + cameraid +
                ", cameraname='" + cameraname + '\'' +
                ", checked=" + checked +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: cameraid, cameraname, checked; the CREATOR reads it back the same way.
        dest.writeInt(cameraid);
        dest.writeString(cameraname);
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel source) {
            Channel channel = new Channel();
            channel.cameraid = source.readInt();
            channel.cameraname = source.readString();
            channel.checked = source.readByte() != 0;
            return channel;
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    public int getCameraid() {
        return cameraid;
    }

    public String getCameraname() {
        return cameraname;
    }

    public void setCameraname(String cameraname) {
        this.cameraname = cameraname;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
