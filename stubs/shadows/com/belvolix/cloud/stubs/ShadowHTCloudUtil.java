package com.belvolix.cloud.stubs;

import com.belvolix.cloud.pojo.DefendPlanResult;
import com.belvolix.cloud.utils.HTCloudUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library "htcloud" (not to be had here): a Robolectric shadow of HTCloudUtil
 * that skips System.loadLibrary and routes each native method to the cloud stand-in, one class per
 * area: {@link CloudStandIn} (session), {@link CloudDevices} (devices, groups, binding),
 * {@link CloudMedia} (streams and recordings), {@link CloudEvents} (alarm events), {@link CloudLinks}
 * (linkage rules), {@link CloudPlans} (arming plans and days) and {@link CloudSettings} (device
 * settings, sharing, contacts, relations).
 */
@Implements(HTCloudUtil.class)
public class ShadowHTCloudUtil {

    /**
     * Robolectric runs this in place of HTCloudUtil's own static initializer. Because the body is
     * empty, nothing is loaded, and any static field that initializer would assign keeps its Java
     * default (null, 0 or false).
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public static int modDeviceId(String mDeviceId) {
        return 0;
    }

    @Implementation
    public static int getAccessToken(String mUserName, String mPassWord, int mType) {
        return CloudStandIn.accessToken(mUserName, mPassWord, mType);
    }

    @Implementation
    public static int loginTH2CServer(String mHostIp, int mPort) {
        return 0;
    }

    @Implementation
    public static int loginTH2CServerEx(String accessToken, String pushDeviceId, String popupActivity, int mPort) {
        // mPort is never used. The push target is recorded even when login returns 0 because
        // connectHT2CServer has not been called yet.
        int ret = CloudStandIn.login(accessToken);
        CloudEvents.pushTarget(pushDeviceId, popupActivity);
        return ret;
    }

    @Implementation
    public static int connectHT2CServer() {
        return CloudStandIn.connect();
    }

    @Implementation
    public static int startHT2CRecv() {
        return 0;
    }

    @Implementation
    public static int stopHT2CRecv() {
        return 0;
    }

    @Implementation
    public static int logoutHT2CServer() {
        return CloudStandIn.logout();
    }

    @Implementation
    public static int closeHT2CServer() {
        return CloudStandIn.close();
    }

    @Implementation
    public static int requestVideo(HTCloudUtil.HtssStreamReq mHtssStreamReq) {
        return CloudMedia.requestVideo(mHtssStreamReq);
    }

    @Implementation
    public static int eventPushNotify(int devdbid, int index) {
        return CloudEvents.eventPushNotify(devdbid, index);
    }

    @Implementation
    public static int videoRelation(int devdbid, int channel, int mDevType) {
        return CloudSettings.videoRelation(devdbid, channel, mDevType);
    }

    @Implementation
    public static int netSdkInit() {
        return CloudMedia.netSdkInit();
    }

    @Implementation
    public static int netSdkOpenDevice(int devdbid) {
        return CloudMedia.netSdkOpenDevice(devdbid);
    }

    @Implementation
    public static int netSdkOpenRealPlay(HTCloudUtil.HtssStreamRsp media_rsp_info, int channel) {
        return CloudMedia.netSdkOpenRealPlay(media_rsp_info, channel);
    }

    @Implementation
    public static int netSdkCloseRealPlay() {
        return CloudMedia.netSdkCloseRealPlay();
    }

    @Implementation
    public static int netSdkStartRealPlay() {
        return CloudMedia.netSdkStartRealPlay();
    }

    @Implementation
    public static int netSdkStopRealPlay() {
        return CloudMedia.netSdkStopRealPlay();
    }

    @Implementation
    public static int netSdkPlayBackPlay(String startTime, String endTime, int channel) {
        return CloudMedia.netSdkPlayBackPlay(startTime, endTime, channel);
    }

    @Implementation
    public static int netSdkPlayBackClose() {
        return CloudMedia.netSdkPlayBackClose();
    }

    @Implementation
    public static int netSdkPlayBackPause() {
        return CloudMedia.netSdkPlayBackPause();
    }

    @Implementation
    public static int netSdkPlayBackSemPause() {
        return CloudMedia.netSdkPlayBackSemPause();
    }

    @Implementation
    public static int netSdkPlayBackSemWait() {
        return CloudMedia.netSdkPlayBackSemWait();
    }

    @Implementation
    public static int netSdkPlayBackSemPost() {
        return CloudMedia.netSdkPlayBackSemPost();
    }

    @Implementation
    public static int netSdkPlayBackSendReordFile(String remoteUri) {
        return CloudMedia.netSdkPlayBackSendReordFile(remoteUri);
    }

    @Implementation
    public static int reqDevPlayback(int devdbid, int checkStart, int checkEnd) {
        return CloudMedia.reqDevPlayback(devdbid, checkStart, checkEnd);
    }

    @Implementation
    public static int devUpgradeCheck(int devdbid, int type) {
        return CloudSettings.devUpgradeCheck(devdbid, type);
    }

    @Implementation
    public static int devUpgradeReq(int devdbid, int type) {
        return CloudSettings.devUpgradeReq(devdbid, type);
    }

    @Implementation
    public static int devSetTime(int devdbid, int time) {
        return CloudSettings.devSetTime(devdbid, time);
    }

    @Implementation
    public static int reqRecord(int devdbid, int channel) {
        return CloudMedia.reqRecord(devdbid, channel);
    }

    @Implementation
    public static int getEventLink() {
        return CloudLinks.getEventLink();
    }

    @Implementation
    public static int getAppUpdateUrl() {
        return CloudStandIn.appUpdateUrl();
    }

    @Implementation
    public static int getDevices(int limit, int skip, int groupid) {
        return CloudDevices.getDevices(limit, skip, groupid);
    }

    @Implementation
    public static int allocateGroup(int groupId, int devId) {
        return CloudDevices.allocateGroup(groupId, devId);
    }

    @Implementation
    public static int getDevGroup() {
        return CloudDevices.getDevGroup();
    }

    @Implementation
    public static int addDevGroup(byte[] groupName) {
        return CloudDevices.addDevGroup(groupName);
    }

    @Implementation
    public static int deleteGroup(int groupId) {
        return CloudDevices.deleteGroup(groupId);
    }

    @Implementation
    public static int modifyGroupName(int groupId, byte[] groupName) {
        return CloudDevices.modifyGroupName(groupId, groupName);
    }

    @Implementation
    public static int recordSnapUrlTrans(int devdbid, String forLookCloudUri) {
        return CloudMedia.recordSnapUrlTrans(devdbid, forLookCloudUri) != 0 ? 1 : CloudEvents.recordSnapUrlTrans(devdbid, forLookCloudUri);
    }

    @Implementation
    public static int queryEvent(int type, int devdbid, boolean issnap, byte[] userdatas) {
        return CloudEvents.queryEvent(type, devdbid, issnap, userdatas);
    }

    @Implementation
    public static int applyDevBind(String account, int devdbid) {
        return CloudDevices.applyDevBind(account, devdbid);
    }

    @Implementation
    public static int authDevBind(HTCloudUtil.AuthDevBind bindauthinfo) {
        return CloudSettings.authDevBind(bindauthinfo);
    }

    @Implementation
    public static int delDevBind(int devbindid, int caller) {
        // the 2nd argument picks the screen that asked: 1 the home list, 2 the share list
        return caller == 2 ? CloudSettings.delShare(devbindid) : CloudDevices.delDevBind(devbindid);
    }

    @Implementation
    public static int modDevBind(HTCloudUtil.ModDevBind mModInfo, int devDbId) {
        return CloudSettings.modDevBind(mModInfo, devDbId);
    }

    @Implementation
    public static int getDevBindState(int devbindid, int devdbid) {
        return CloudSettings.getDevBindState(devbindid, devdbid);
    }

    @Implementation
    public static int moveOutGroup(int devdbid) {
        return CloudDevices.moveOutGroup(devdbid);
    }

    @Implementation
    public static int saveRelation(int devdbid, int devId) {
        return CloudSettings.saveRelation(devdbid, devId);
    }

    @Implementation
    public static int rebootDev(int devdbid, int rebootdevType) {
        return CloudSettings.rebootDev(devdbid, rebootdevType);
    }

    @Implementation
    public static int queryEventRecordFile(long timestamp) {
        return CloudEvents.queryEventRecordFile(timestamp);
    }

    @Implementation
    public static int queryEventByTime(int devdbid, int srcid, int limit, String startTime, String endTime) {
        return CloudMedia.queryEventByTime(devdbid, srcid, limit, startTime, endTime);
    }

    @Implementation
    public static int getFestival() {
        return CloudPlans.getFestival();
    }

    @Implementation
    public static int netSdkCleanup() {
        return CloudMedia.netSdkCleanup();
    }

    @Implementation
    public static int deleteEventLink(int id) {
        return CloudLinks.deleteEventLink(id);
    }

    @Implementation
    public static int saveEventLink(int id, String entname, int type, int devdbid, int chan, String url, int errlv, String env) {
        return CloudLinks.saveEventLink(id, entname, type, devdbid, chan, url, errlv, env);
    }

    @Implementation
    public static int updateEventLink(int id, int enable, String by, int create, int update, int errlv, String parenv, String prienv) {
        return CloudLinks.updateEventLink(id, enable, by, create, update, errlv, parenv, prienv);
    }

    @Implementation
    public static int toggleEventLink(int id, int index) {
        return CloudLinks.toggleEventLink(id, index);
    }

    @Implementation
    public static int getCustomDefendDays() {
        return CloudPlans.getCustomDefendDays();
    }

    @Implementation
    public static int addCustomDefendDay(String type, int days, byte[] name) {
        return CloudPlans.addCustomDefendDay(type, days, name);
    }

    @Implementation
    public static int modifyCustomDefendDay(int id, int days, byte[] name) {
        return CloudPlans.modifyCustomDefendDay(id, days, name);
    }

    @Implementation
    public static int deleteCustomDefendDay(int id) {
        return CloudPlans.deleteCustomDefendDay(id);
    }

    @Implementation
    public static int getDevCapacityAction(int devdbid, int version) {
        return CloudLinks.getDevCapacityAction(devdbid, version);
    }

    @Implementation
    public static int getDevCapacityEvent(int devdbid, int version) {
        return CloudLinks.getDevCapacityEvent(devdbid, version);
    }

    @Implementation
    public static int getDefendPlans(int devdbid) {
        return CloudPlans.getDefendPlans(devdbid);
    }

    @Implementation
    public static int addDefendPlans(DefendPlanResult.DefendPlan data, byte[] name) {
        return CloudPlans.addDefendPlans(data, name);
    }

    @Implementation
    public static int modifyDefendPlan(DefendPlanResult.DefendPlan data, byte[] name) {
        return CloudPlans.modifyDefendPlan(data, name);
    }

    @Implementation
    public static int deleteDefendPlan(int id) {
        return CloudPlans.deleteDefendPlan(id);
    }

    @Implementation
    public static int switchDefendPlan(int id, int enable) {
        return CloudPlans.switchDefendPlan(id, enable);
    }

    @Implementation
    public static int getContact(String keyword, int group) {
        return CloudSettings.getContact(keyword, group);
    }

    @Implementation
    public static int getOneMonthDays() {
        return CloudPlans.getOneMonthDays();
    }

    @Implementation
    public static int delayRealPlay(int operate, int channel, int time) {
        return CloudMedia.delayRealPlay(operate, channel, time);
    }

    @Implementation
    public static int getDevRecordList(int devdbid, int channel, int type, int streamType, String date, String timeSlot, int limit, int mSelectPage, int back) {
        return CloudMedia.getDevRecordList(devdbid, channel, type, streamType, date, timeSlot, limit, mSelectPage, back);
    }

    @Implementation
    public static int offlineReport(int devdbid, int flag) {
        return CloudSettings.offlineReport(devdbid, flag);
    }

    @Implementation
    public static int addContact(String name, String phone, String remark) {
        return CloudSettings.addContact(name, phone, remark);
    }

    @Implementation
    public static int modContact(String query, int id, String name, String phone) {
        return CloudSettings.modContact(query, id, name, phone);
    }

    @Implementation
    public static int deleteRelation(int devdbid) {
        return CloudSettings.deleteRelation(devdbid);
    }

    @Implementation
    public static int modVideoChan(int devdbid, int channel, int type, byte[] name) {
        return CloudSettings.modVideoChan(devdbid, channel, type, name);
    }

    @Implementation
    public static int toggleHeart(int enable) {
        CloudStandIn.heartbeat = enable != 0;
        return 0;
    }

    @Implementation
    public static int getDevRecordMonthList(int channel, int month, int day, int devdbid, int type) {
        return CloudMedia.getDevRecordMonthList(channel, month, day, devdbid, type);
    }
}
