package com.belvolix.cloud.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of getDevices, parsed with Gson: {"recordcount":N,"devices":[...],"groups":[...]}.
 * recordcount is the total number of devices on the server, devices holds one page of them, and
 * groups (may be null) lists every group of the account.
 */
public class DevBind {
    private int recordcount;
    private List<Device> devices;
    private List<DevGroupResult.DevGroup> groups;

    public int getRecordcount() {
        return recordcount;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public List<DevGroupResult.DevGroup> getGroups() {
        return groups;
    }

    /**
     * Holds the caller's list itself, not a copy.
     */
    public void setGroups(List<DevGroupResult.DevGroup> groups) {
        this.groups = groups;
    }

    /**
     * One bound device. Passed between screens as the "device_data" extra, so every field below
     * has to travel in the parcel, in the order written by writeToParcel.
     */
    public static class Device implements Parcelable {
        private int devdbid;            // 设备DBID
        private int devtype;            // 设备类型
        private String devname;         // 设备名称
        private int hosttype;           // 主机类型, (hosttype & 0xF7FF9000) == 0 为传感器
        private int status;             // 在线状态 0离线 1在线
        private int sleep;              // 休眠状态
        private int battery;            // 电量 %
        private int arm;                // 布防状态
        private int dbid;               // 绑定关系DBID
        private int power;              // 权限
        private int powertype;          // 权限类型
        private String limittime;       // 期限 "yyyy-MM-dd HH:mm:ss"
        private int limittimetype;      // 期限类型
        private int emergencycontact;   // 紧急联系人组
        private int groupid;            // 分组ID, 0 为未分组
        private String lastregtime;     // 上次传输时间, null 或 "yyyy-MM-dd HH:mm:ss"
        private String lat;             // 纬度
        private String lng;             // 经度
        private int offlinereport;      // 离线通知 0/1
        private List<Relate> relate;    // 关联的摄像机, 可能为 null
        private ArrayList<Channel> vchannel;   // 视频通道
        private DevState devstate;      // 传感器状态, 可能为 null
        /**
         * Selection state of list screens only. transient keeps Gson from reading or writing it;
         * it still travels in the parcel.
         */
        private transient boolean check;

        @Override
        public String toString() {
            return "Device{" +
                    "devdbid=" + devdbid +
                    ", devtype=" + devtype +
                    ", devname='" + devname + '\'' +
                    ", hosttype=" + hosttype +
                    ", status=" + status +
                    ", groupid=" + groupid +
                    ", dbid=" + dbid +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Wire format; the CREATOR reads the same types in the same order.
            dest.writeInt(devdbid);
            dest.writeInt(devtype);
            dest.writeString(devname);
            dest.writeInt(hosttype);
            dest.writeInt(status);
            dest.writeInt(sleep);
            dest.writeInt(battery);
            dest.writeInt(arm);
            dest.writeInt(dbid);
            dest.writeInt(power);
            dest.writeInt(powertype);
            dest.writeString(limittime);
            dest.writeInt(limittimetype);
            dest.writeInt(emergencycontact);
            dest.writeInt(groupid);
            dest.writeString(lastregtime);
            dest.writeString(lat);
            dest.writeString(lng);
            dest.writeInt(offlinereport);
            // A null list is written as -1 and read back as null.
            dest.writeTypedList(relate);
            dest.writeTypedList(vchannel);
            dest.writeParcelable(devstate, flags);
            dest.writeByte((byte) (check ? 1 : 0));
        }

        public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
            @Override
            public Device createFromParcel(Parcel source) {
                Device device = new Device();
                device.devdbid = source.readInt();
                device.devtype = source.readInt();
                device.devname = source.readString();
                device.hosttype = source.readInt();
                device.status = source.readInt();
                device.sleep = source.readInt();
                device.battery = source.readInt();
                device.arm = source.readInt();
                device.dbid = source.readInt();
                device.power = source.readInt();
                device.powertype = source.readInt();
                device.limittime = source.readString();
                device.limittimetype = source.readInt();
                device.emergencycontact = source.readInt();
                device.groupid = source.readInt();
                device.lastregtime = source.readString();
                device.lat = source.readString();
                device.lng = source.readString();
                device.offlinereport = source.readInt();
                device.relate = source.createTypedArrayList(Relate.CREATOR);
                device.vchannel = source.createTypedArrayList(Channel.CREATOR);
                device.devstate = source.readParcelable(DevState.class.getClassLoader());
                device.check = source.readByte() != 0;
                return device;
            }

            @Override
            public Device[] newArray(int size) {
                return new Device[size];
            }
        };

        public int getDevdbid() {
            return devdbid;
        }

        public int getDevtype() {
            return devtype;
        }

        public String getDevname() {
            return devname;
        }

        public void setDevname(String devname) {
            this.devname = devname;
        }

        public int getHosttype() {
            return hosttype;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getSleep() {
            return sleep;
        }

        public void setSleep(int sleep) {
            this.sleep = sleep;
        }

        public int getBattery() {
            return battery;
        }

        public void setBattery(int battery) {
            this.battery = battery;
        }

        public int getArm() {
            return arm;
        }

        public void setArm(int arm) {
            this.arm = arm;
        }

        public int getDbid() {
            return dbid;
        }

        public int getPower() {
            return power;
        }

        public int getPowertype() {
            return powertype;
        }

        public String getLimittime() {
            return limittime;
        }

        public int getLimittimetype() {
            return limittimetype;
        }

        public int getEmergencycontact() {
            return emergencycontact;
        }

        public int getGroupid() {
            return groupid;
        }

        public void setGroupid(int groupid) {
            this.groupid = groupid;
        }

        public String getLastregtime() {
            return lastregtime;
        }

        public String getLat() {
            return lat;
        }

        public String getLng() {
            return lng;
        }

        public int getOfflinereport() {
            return offlinereport;
        }

        public void setOfflinereport(int offlinereport) {
            this.offlinereport = offlinereport;
        }

        public List<Relate> getRelate() {
            return relate;
        }

        public ArrayList<Channel> getVchannel() {
            return vchannel;
        }

        /**
         * Holds the caller's list itself, not a copy.
         */
        public void setVchannel(ArrayList<Channel> vchannel) {
            this.vchannel = vchannel;
        }

        public DevState getDevstate() {
            return devstate;
        }

        public boolean isCheck() {
            return check;
        }

        public void setCheck(boolean check) {
            this.check = check;
        }
    }
}
