/*
 * Holds the group list parsed from the group reply and carries one group between screens as a
 * Parcelable. writeToParcel writes the id and then the name, and the CREATOR reads an int and then
 * a string, so the two sides must change together.
 */
package com.belvolix.cloud.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Reply of getDevGroup, parsed with Gson: {"groups":[{"groupid":1,"groupname":"..."}]}.
 */
public class DevGroupResult {
    /**
     * Null when the reply has no "groups" key, since Gson leaves an absent field unset.
     */
    private List<DevGroup> groups;

    public List<DevGroup> getGroups() {
        return groups;
    }

    /**
     * One device group. Passed to GroupingActivity as the "dev_group" extra.
     */
    public static class DevGroup implements Parcelable {
        private int groupid;
        private String groupname;

        @Override
        public String toString() {
            return "DevGroup{" +
                    "groupid=" + groupid +
                    ", groupname='" + groupname + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must mirror createFromParcel: int first, then string; swapping either side makes the
            // reader take bytes of the wrong type.
            dest.writeInt(groupid);
            dest.writeString(groupname);
        }

        public static final Parcelable.Creator<DevGroup> CREATOR = new Parcelable.Creator<DevGroup>() {
            @Override
            public DevGroup createFromParcel(Parcel source) {
                DevGroup group = new DevGroup();
                group.groupid = source.readInt();
                group.groupname = source.readString();
                return group;
            }

            @Override
            public DevGroup[] newArray(int size) {
                return new DevGroup[size];
            }
        };

        public int getGroupid() {
            return groupid;
        }

        public String getGroupname() {
            return groupname;
        }
    }
}
