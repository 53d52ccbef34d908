/*
 * Binds Java to the native htcloud library. Nested classes carry fields to and from native code,
 * and static native methods issue cloud, device, streaming, playback, grouping, event, defence
 * plan and contact requests, each returning an int whose meaning the library defines. The library
 * loads when the class is first initialized, for example on the first native call. No state is
 * kept on the Java side, so any call order the library expects is not checked here.
 */
package com.belvolix.cloud.utils;

import com.belvolix.cloud.pojo.DefendPlanResult;

public class HTCloudUtil {

    static {
        // If the library cannot be found, loadLibrary throws UnsatisfiedLinkError during class
        // initialization, and later uses of the class fail with NoClassDefFoundError.
        System.loadLibrary("htcloud");
    }

    //视频通道
    public static class HtssStreamReq {
        /**
         * An instance of this class goes to requestVideo. JNI reads object fields by name and
         * type, so renaming or retyping a field breaks the binding.
         */
        public int devdbid;
        public int devtype;
        public int channel;
        public int streamtype;
        public int protocoltype;
        public int idletimeout;
        public int talkmode;
    }

    //视频响应
    public static class HtssStreamRsp {
        /**
         * Holds LAN and WAN addresses for IPv4 and IPv6 and is the input of netSdkOpenRealPlay.
         * The IPv6 entries have no port fields of their own.
         */
        public String streamserveraccesstoken;
        public String resourceuri;
        public String streamserverip_lan;
        public int streamserverport_lan;
        public String streamserverip_wan;
        public int streamserverport_wan;
        public String streamserverip_lan_v6;
        public String streamserverip_wan_v6;
        public int reqid;
    }

    //绑定授权
    public static class AuthDevBind {
        public String account; //被授权者账号 String
        public int devdbid; //设备id int
        /**
         * Names travel as raw bytes, so the caller chooses the text encoding and native code
         * receives the bytes as given.
         */
        public byte[] devname; //设备别名 charx
        public int power; //权限 int
        public int devtype; //设备类型 digit
        public String limittime; //使用到期时间 String
        public int limittimetype; //时间类型
    }

    //修改绑定
    public static class ModDevBind {
        public int devbindid; //绑定id
        /**
         * Raw bytes here as well, with the encoding left to the caller.
         */
        public byte[] devname; //设备昵称 charx
        public int power; //权限 int
        public int powertype; //权限类型 digit
        public String limittime; //使用到期时间 String
        public int limittimetype; //时间类型
    }

    //mp4流信息
    public static class HtcNetMediaFormat {
        /**
         * Java byte and short are signed, so unsigned values above 127 or 32767 read as negative.
         * For example, a video_width of 40000 appears as -25536 unless masked with 0xFFFF.
         */
        public byte media_format;
        public short media_version;
        public int video_clockrate;
        public short video_width; //视频信息
        public short video_height;
        public int video_tick_per_frame;
        public int video_format;
        public int audio_samplesrate; //音频基本信息
        public byte audio_channels;
        public byte audio_bits_per_sample;
        public short audio_format;
        public int audio_bitrate;
        public short audio_cbsize;
        public short audio_blockalign;
    }

    public static class ResponseMsg {
        /**
         * nMsgLen is a separate count and can differ from szMsg.length; nothing here keeps the two
         * in step.
         */
        public int nMsgLen;
        public byte[] szMsg;
    }

    /**
     * 设置设备ID
     *
     * @param mDeviceId
     * @return
     */
    public native static int modDeviceId(String mDeviceId);

    /**
     * 获取 登录/注册accessToken
     *
     * @param mUserName
     * @param mPassWord
     * @param mType
     * @return
     */
    public native static int getAccessToken(String mUserName, String mPassWord, int mType);

    /**
     * 登录H2C服务器
     *
     * @param mHostIp
     * @param mPort
     * @return
     */
    public native static int loginTH2CServer(String mHostIp, int mPort);


    /**
     * 登录H2C服务器
     *
     * @param accessToken
     * @param pushDeviceId
     * @param popupActivity
     * @param mPort
     * @return
     */
    public native static int loginTH2CServerEx(String accessToken, String pushDeviceId, String popupActivity, int mPort);

    /**
     * 连接H2C服务器
     *
     * @return
     */
    public native static int connectHT2CServer();

    /**
     * 启动H2C消息接收线程
     *
     * @return
     */
    public native static int startHT2CRecv();

    /**
     * 关闭H2C消息接收线程
     *
     * @return
     */
    public native static int stopHT2CRecv();


    /**
     * 登出H2C服务器
     *
     * @return
     */
    public native static int logoutHT2CServer();

    /**
     * 关闭H2C服务器
     *
     * @return
     */
    public native static int closeHT2CServer();


    /**
     * 开启设备推流
     *
     * @param mHtssStreamReq  请求视频数据类
     * @return
     */
    public native static int requestVideo(HtssStreamReq mHtssStreamReq);

    /**
     * Unless the library registers its methods explicitly, each native method is found by a symbol
     * built from the package, class and method name. Renaming or moving any of these needs a
     * matching change in the library.
     */
    public native static int eventPushNotify(int devdbid, int index);

    /**
     * @param devdbid   待关联的设备id
     * @param channel
     * @param mDevType  待关联的设备类型
     * @return
     */
    public native static int videoRelation(int devdbid, int channel, int mDevType);

    //初始化
    public native static int netSdkInit();

    //打开设备
    public native static int netSdkOpenDevice(int devdbid);

    //开始实时播放
    public native static int netSdkOpenRealPlay(HtssStreamRsp media_rsp_info, int channel);

    //停止实时播放
    public native static int netSdkCloseRealPlay();

    /**
     * netSdkStartRealPlay and netSdkStopRealPlay are named as a pair, but no Java state records
     * whether decoding runs, so repeated starts or stops go straight to native code.
     */
    public native static int netSdkStartRealPlay(); //开启解码线程

    public native static int netSdkStopRealPlay();  //停止解码线程

    //开启回放
    public native static int netSdkPlayBackPlay(String startTime, String endTime, int channel);

    /**
     * The close, pause and three Sem calls take no arguments, so any playback they act on is held
     * by the library, not passed from Java.
     */
    public native static int netSdkPlayBackClose();

    public native static int netSdkPlayBackPause();

    public native static int netSdkPlayBackSemPause();

    public native static int netSdkPlayBackSemWait();

    public native static int netSdkPlayBackSemPost();

    public native static int netSdkPlayBackSendReordFile(String remoteUri);

    public native static int reqDevPlayback(int devdbid, int checkStart, int checkEnd);

    public native static int devUpgradeCheck(int devdbid, int type);

    public native static int devUpgradeReq(int devdbid, int type);

    /**
     * 设置设备时间
     *
     * @param devdbid
     * @param time
     * @return
     */
    public native static int devSetTime(int devdbid, int time);

    //设备录像查看
    public native static int reqRecord(int devdbid, int channel);

    public native static int getEventLink();

    public native static int getAppUpdateUrl();

    public native static int getDevices(int limit, int skip, int groupid);

    public native static int allocateGroup(int groupId, int devId);

    public native static int getDevGroup();

    /**
     * Group names go as bytes, as do the names given to modifyGroupName, addCustomDefendDay,
     * modifyCustomDefendDay, addDefendPlans, modifyDefendPlan and modVideoChan; the caller picks
     * the encoding.
     */
    public native static int addDevGroup(byte[] groupName);

    public native static int deleteGroup(int groupId);

    public native static int modifyGroupName(int groupId, byte[] groupName);

    public native static int recordSnapUrlTrans(int devdbid, String forLookCloudUri);

    /**
     * 事件查询
     *
     * @param type
     * @param devdbid   待查询的设备id
     * @param issnap
     * @param userdatas 用户自定义数据
     * @return
     */
    public native static int queryEvent(int type, int devdbid, boolean issnap, byte[] userdatas);

    /**
     * 申请绑定设备
     *
     * @param account
     * @param devdbid
     * @return
     */
    public native static int applyDevBind(String account, int devdbid);

    /**
     * 生成设备绑定管理信息
     *
     * @param bindauthinfo
     * @return
     */
    public native static int authDevBind(AuthDevBind bindauthinfo);

    /**
     * 删除设备绑定信息
     *
     * @param devbindid
     * @param caller
     * @return
     */
    public native static int delDevBind(int devbindid, int caller);

    /**
     * 修改被授权者信息
     *
     * @param mModInfo
     * @param devDbId
     * @return
     */
    public native static int modDevBind(ModDevBind mModInfo, int devDbId);

    /**
     * 查询设备绑定信息
     *
     * @param devbindid
     * @param devdbid
     * @return
     */
    public native static int getDevBindState(int devbindid, int devdbid);

    //将设备移出分组
    public native static int moveOutGroup(int devdbid);


    /**
     * 保存设备关联
     *
     * @param devdbid
     * @param devId
     * @return
     */
    public native static int saveRelation(int devdbid, int devId);

    public native static int rebootDev(int devdbid, int rebootdevType);

    //查询事件录像文件
    public native static int queryEventRecordFile(long timestamp);

    public static native int queryEventByTime(int devdbid, int srcid, int limit, String startTime, String endTime);

    public native static int getFestival();

    /**
     * Named as the counterpart of netSdkInit; neither call records any state in Java.
     */
    public native static int netSdkCleanup();

    public native static int deleteEventLink(int id);

    /**
     * Arguments are positional, so swapping two ints such as devdbid and chan still compiles and
     * reaches native code unchanged.
     */
    public native static int saveEventLink(int id, String entname, int type, int devdbid, int chan, String url, int errlv, String env);

    public native static int updateEventLink(int id, int enable, String by, int create, int update, int errlv, String parenv, String prienv);

    public native static int toggleEventLink(int id, int index);

    public native static int getCustomDefendDays();

    public native static int addCustomDefendDay(String type, int days, byte[] name);

    public native static int modifyCustomDefendDay(int id, int days, byte[] name);

    public native static int deleteCustomDefendDay(int id);

    public native static int getDevCapacityAction(int devdbid, int version);

    public native static int getDevCapacityEvent(int devdbid, int version);

    public native static int getDefendPlans(int devdbid);

    public native static int addDefendPlans(DefendPlanResult.DefendPlan data, byte[] name);

    public native static int modifyDefendPlan(DefendPlanResult.DefendPlan data, byte[] name);

    public native static int deleteDefendPlan(int id);

    public native static int switchDefendPlan(int id, int enable);

    public native static int getContact(String keyword, int group);

    public native static int getOneMonthDays();

    public native static int delayRealPlay(int operate, int channel, int time);

    /**
     * Nine positional arguments; the formats of date and timeSlot are not defined on the Java
     * side.
     */
    public native static int getDevRecordList(int devdbid, int channel,
                                              int type, int streamType, String date,
                                              String timeSlot, int limit, int mSelectPage, int back);

    public native static int offlineReport(int devdbid, int flag);

    /**
     * 添加联系人
     *
     * @param name
     * @param phone
     * @param remark
     * @return
     */
    public native static int addContact(String name, String phone, String remark);

    /**
     * 修改联系人
     *
     * @param query
     * @param id     联系人id
     * @param name
     * @param phone
     * @return
     */
    public native static int modContact(String query, int id, String name, String phone);

    public native static int deleteRelation(int devdbid);

    public native static int modVideoChan(int devdbid, int channel, int type, byte[] name);

    /**
     * enable is an int rather than a boolean, so any value passes through unchecked.
     */
    public native static int toggleHeart(int enable);

    /**
     * Here channel comes before devdbid, unlike getDevRecordList, which takes devdbid first.
     */
    public native static int getDevRecordMonthList(int channel, int month, int day, int devdbid, int type);
}
