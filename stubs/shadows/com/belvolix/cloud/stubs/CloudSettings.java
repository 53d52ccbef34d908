package com.belvolix.cloud.stubs;

import com.belvolix.cloud.utils.HTCloudUtil;

/**
 * Stand-in for the device-settings side of the htcloud cloud (not to be had here): settings, firmware, channels, sharing, contacts, video relations.
 */
public class CloudSettings {

    static int videoRelation(int devdbid, int channel, int mDevType) {
        CloudStandIn.requests.add("videoRelation");
        return 1;
    }

    static int devUpgradeCheck(int devdbid, int type) {
        CloudStandIn.requests.add("devUpgradeCheck");
        return 1;
    }

    static int devUpgradeReq(int devdbid, int type) {
        CloudStandIn.requests.add("devUpgradeReq");
        return 1;
    }

    static int devSetTime(int devdbid, int time) {
        CloudStandIn.requests.add("devSetTime");
        return 1;
    }

    static int authDevBind(HTCloudUtil.AuthDevBind bindauthinfo) {
        CloudStandIn.requests.add("authDevBind");
        return 1;
    }

    static int modDevBind(HTCloudUtil.ModDevBind mModInfo, int devDbId) {
        CloudStandIn.requests.add("modDevBind");
        return 1;
    }

    static int getDevBindState(int devbindid, int devdbid) {
        CloudStandIn.requests.add("getDevBindState");
        return 1;
    }

    static int saveRelation(int devdbid, int devId) {
        CloudStandIn.requests.add("saveRelation");
        return 1;
    }

    static int rebootDev(int devdbid, int rebootdevType) {
        CloudStandIn.requests.add("rebootDev");
        return 1;
    }

    static int getContact(String keyword, int group) {
        CloudStandIn.requests.add("getContact");
        return 1;
    }

    static int offlineReport(int devdbid, int flag) {
        CloudStandIn.requests.add("offlineReport");
        return 1;
    }

    static int addContact(String name, String phone, String remark) {
        CloudStandIn.requests.add("addContact");
        return 1;
    }

    static int modContact(String query, int id, String name, String phone) {
        CloudStandIn.requests.add("modContact");
        return 1;
    }

    static int deleteRelation(int devdbid) {
        CloudStandIn.requests.add("deleteRelation");
        return 1;
    }

    static int modVideoChan(int devdbid, int channel, int type, byte[] name) {
        CloudStandIn.requests.add("modVideoChan");
        return 1;
    }

    static int delShare(int devbindid) {
        CloudStandIn.requests.add("delShare");
        return 1;
    }
}
