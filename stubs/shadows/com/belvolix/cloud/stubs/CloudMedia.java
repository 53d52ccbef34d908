package com.belvolix.cloud.stubs;

import com.belvolix.cloud.utils.HTCloudUtil;

/**
 * Stand-in for the stream side of the htcloud cloud and the camera (not to be had here): live streams, SD-card and cloud recordings.
 */
public class CloudMedia {

    static int requestVideo(HTCloudUtil.HtssStreamReq mHtssStreamReq) {
        CloudStandIn.requests.add("requestVideo");
        return 1;
    }

    static int netSdkInit() {
        CloudStandIn.requests.add("netSdkInit");
        return 1;
    }

    static int netSdkOpenDevice(int devdbid) {
        CloudStandIn.requests.add("netSdkOpenDevice");
        return 1;
    }

    static int netSdkOpenRealPlay(HTCloudUtil.HtssStreamRsp media_rsp_info, int channel) {
        CloudStandIn.requests.add("netSdkOpenRealPlay");
        return 1;
    }

    static int netSdkCloseRealPlay() {
        CloudStandIn.requests.add("netSdkCloseRealPlay");
        return 1;
    }

    static int netSdkStartRealPlay() {
        CloudStandIn.requests.add("netSdkStartRealPlay");
        return 1;
    }

    static int netSdkStopRealPlay() {
        CloudStandIn.requests.add("netSdkStopRealPlay");
        return 1;
    }

    static int netSdkPlayBackPlay(String startTime, String endTime, int channel) {
        CloudStandIn.requests.add("netSdkPlayBackPlay");
        return 1;
    }

    static int netSdkPlayBackClose() {
        CloudStandIn.requests.add("netSdkPlayBackClose");
        return 1;
    }

    static int netSdkPlayBackPause() {
        CloudStandIn.requests.add("netSdkPlayBackPause");
        return 1;
    }

    static int netSdkPlayBackSemPause() {
        CloudStandIn.requests.add("netSdkPlayBackSemPause");
        return 1;
    }

    static int netSdkPlayBackSemWait() {
        CloudStandIn.requests.add("netSdkPlayBackSemWait");
        return 1;
    }

    static int netSdkPlayBackSemPost() {
        CloudStandIn.requests.add("netSdkPlayBackSemPost");
        return 1;
    }

    static int netSdkPlayBackSendReordFile(String remoteUri) {
        CloudStandIn.requests.add("netSdkPlayBackSendReordFile");
        return 1;
    }

    static int reqDevPlayback(int devdbid, int checkStart, int checkEnd) {
        CloudStandIn.requests.add("reqDevPlayback");
        return 1;
    }

    static int reqRecord(int devdbid, int channel) {
        CloudStandIn.requests.add("reqRecord");
        return 1;
    }

    static int netSdkCleanup() {
        CloudStandIn.requests.add("netSdkCleanup");
        return 1;
    }

    static int delayRealPlay(int operate, int channel, int time) {
        CloudStandIn.requests.add("delayRealPlay");
        return 1;
    }

    static int getDevRecordList(int devdbid, int channel, int type, int streamType, String date, String timeSlot, int limit, int mSelectPage, int back) {
        CloudStandIn.requests.add("getDevRecordList");
        return 1;
    }

    static int getDevRecordMonthList(int channel, int month, int day, int devdbid, int type) {
        CloudStandIn.requests.add("getDevRecordMonthList");
        return 1;
    }
}
