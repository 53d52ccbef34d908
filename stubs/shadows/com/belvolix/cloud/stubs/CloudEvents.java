package com.belvolix.cloud.stubs;

/**
 * Stand-in for the alarm-event side of the htcloud cloud (not to be had here): the events the bound devices raised.
 */
public class CloudEvents {

    static int eventPushNotify(int devdbid, int index) {
        CloudStandIn.requests.add("eventPushNotify");
        return 1;
    }

    static int recordSnapUrlTrans(int devdbid, String forLookCloudUri) {
        CloudStandIn.requests.add("recordSnapUrlTrans");
        return 1;
    }

    static int queryEvent(int type, int devdbid, boolean issnap, byte[] userdatas) {
        CloudStandIn.requests.add("queryEvent");
        return 1;
    }

    static int queryEventRecordFile(long timestamp) {
        CloudStandIn.requests.add("queryEventRecordFile");
        return 1;
    }

    static int queryEventByTime(int eventid, int srcid, int limit, String startbyte, String endbyte) {
        CloudStandIn.requests.add("queryEventByTime");
        return 1;
    }
}
