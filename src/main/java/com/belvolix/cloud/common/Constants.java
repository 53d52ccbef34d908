/*
 * Holds app-wide constants: string keys for stored settings and passed data, account service URL
 * parts, device capability names with display labels, activity request and result code pairs, and
 * device host type values. Most are compile-time constants. ROOT_PATH, ACCOUNT_SYSTEM_BASE_URL and
 * VERIFY_CODE_SYSTEM_URL are computed once, when Constants is first loaded.
 */
package com.belvolix.cloud.common;

import android.os.Environment;

public class Constants {

    /**
     * Not final, and read from Environment when the class loads, so it keeps the external storage
     * root as it was then; any code can reassign it.
     */
    public static String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * These keys are plain strings compared by text, so two keys with the same value would read
     * and write the same entry; each new key needs its own value.
     */
    public static final String SP_CONFIG = "config";
    public static final String REMEMBER_PASSWORD = "remember_password";//记住密码
    public static final String AUTO_LOGIN = "auto_login";//自动登录
    public static final String ACCOUNT = "account";//账号
    public static final String PASSWORD = "password";//密码
    public static final String ACCESS_TOKEN = "access_token";//令牌
    public static final String ACCESS_TOKENID = "access_tokenid";//令牌ID
    public static final String ACCESS_TOKEN_EXPIRES = "access_token_expires";//令牌过期时间
    public static final String APPLY_SALT = "apply_salt";//申请保存部分登陆字段
    public static final String DEFEND_PLAN = "defend_plan";//布防计划
    public static final String DEFEND_EDIT_TYPE = "defend_edit_type";
        public static final String DEVICE_POWER_TYPE = "powertype";
    public static final String DEVICE_DBID = "devdbid";
    public static final String APP_UPDATE_URL = "app_update_url";//app更新地址

    public static final String DEV_BIND_STATE_EDIT_TYPE = "devbindstate_edit_type";
    public static final String PIR_ELECTRIC_WARN = "pir_electric_warn";
    public static final String DEV_BIND_STATE_DATA = "devbindstate_data";


    /**
     * The trailing slash lets the relative paths below be joined without adding a separator.
     * VERIFY_CODE_SYSTEM_URL is the only one already joined to the base. The base is the setting
     * "belvolix.account.url" (a system property) where one is given.
     */
    public static final String ACCOUNT_SYSTEM_BASE_URL = System.getProperty("belvolix.account.url", "https://203.0.113.10:8080/");

    /**
     * The relative paths here are joined to ACCOUNT_SYSTEM_BASE_URL. For example, the base
     * followed by this value ends in account/login.
     */
    public static final String LOGIN_RUL = "account/login";//登陆
    public static final String APLY_SALT_RUL = "account/aplysalt";//申请
    public static final String GET_USER_MSG_URL = "account/getusermsg";
    public static final String CHANGE_USER_MSG_URL = "account/modusermsg";
    public static final String ADD_USER_URL = "account/adduser";
    public static final String CHANGE_PWD_URL = "account/modpwd";
    /**
     * Concatenated at class load, so setting belvolix.account.url after Constants is loaded
     * changes neither this value nor the base.
     */
    public static final String VERIFY_CODE_SYSTEM_URL = ACCOUNT_SYSTEM_BASE_URL + "verifycode/aply";
    public static final String RESET_PWD_URL = "account/resetpwd";

    public static final String NOTIFICATION_TITLE = "notification_title";
    public static final String NOTIFICATION_EXTRA = "notification_extra";
    public static final String DEV_GROUP = "dev_group";
    public static final String PUSH_TAG = "push_tag";
    public static final String USER_DATA = "user_data";
    public static final String DEVICE_DATA = "device_data";

    //设备能力项
    public static final String TEL_NOTIFY_EN = "telnotify";
    /**
     * Each capability has an _EN value and a _CH label in Chinese; the two must be kept as a pair
     * when one is added or renamed.
     */
    public static final String TEL_NOTIFY_CH = "电话通知";
    public static final String SMS_NOTIFY_EN = "smsnotify";
    public static final String SMS_NOTIFY_CH = "短信通知";
    public static final String VIDEO_RECORD_EN = "videorecord";
    public static final String VIDEO_RECORD_CH = "视频录像";

    /**
     * Request codes are 1000 + n and result codes 100 + n, with the same n for each screen. For
     * example, change password uses request 1001 and result 101. n runs from 1 to 13, so the
     * ranges 1001–1013 and 101–113 never overlap, and the next free n is 14.
     */
    public static final int REQUEST_CODE_CHANGE_PWD_ACTIVITY = 1000 + 1;
    public static final int REQUEST_CODE_INFORMATION_ACTIVITY = 1000 + 2;
    public static final int RESULT_CODE_CHANGE_PWD_ACTIVITY = 100 + 1;
    public static final int RESULT_CODE_INFORMATION_ACTIVITY = 100 + 2;
    public static final int REQUEST_CODE_NICK_NAME_ACTIVITY = 1000 + 3;
    public static final int RESULT_CODE_NICK_NAME_ACTIVITY = 100 + 3;
    public static final int REQUEST_CODE_PHONE_ACTIVITY = 1000 + 4;
    public static final int RESULT_CODE_PHONE_ACTIVITY = 100 + 4;
    public static final int REQUEST_CODE_EMAIL_ACTIVITY = 1000 + 5;
    public static final int RESULT_CODE_EMAIL_ACTIVITY = 100 + 5;

    public static final int REQUEST_CODE_CONNECT_PIR_ACTIVITY = 1000 + 6;
    public static final int RESULT_CODE_CONNECT_PIR_ACTIVITY = 100 + 6;

    public static final int REQUEST_CODE_DEVICE_TYPE_ACTIVITY = 1000 + 7;
    public static final int RESULT_CODE_DEVICE_TYPE_ACTIVITY = 100 + 7;

    public static final int REQUEST_CODE_DEVICE_GENERAL_SETTING = 1000 + 8;
    public static final int RESULT_CODE_DEVICE_GENERAL_SETTING = 100 + 8;

    public static final int REQUEST_CODE_LINKAEG_TO_CONDITION = 1000 + 9;
    public static final int RESULT_CODE_LINKAEG_TO_CONDITION = 100 + 9;

    public static final int REQUEST_CODE_LINKAEG_TO_EXECUTE = 1000 + 10;
    public static final int RESULT_CODE_LINKAEG_TO_EXECUTE = 100 + 10;
    public static final int REQUEST_CODE_LINK_CAPACITY_EVENT_TO_EXECUTE = 1000 + 11;
    public static final int RESULT_CODE_LINK_CAPACITY_EVENT_TO_EXECUTE = 100 + 11;
    public static final int REQUEST_CODE_LINK_EXECUTE_TO_ACTION = 1000 + 12;
    public static final int RESULT_CODE_LINK_EXECUTE_TO_ACTION = 100 + 12;

    public static final int REQUEST_CODE_LINKAGE_TO_RECORD_PARAM = 1000 + 13;
    public static final int RESULT_CODE_LINKAGE_TO_RECORD_PARAM = 100 + 13;

    // 设备类型定义
    public static final int MASK_HOSTTYPE = 0xF7FF9000;
    /**
     * MASK_HOSTTYPE above has its top bit set, so as a Java int it is negative. Use == or bitwise
     * operators on host types, because < and > would rank the mask below every type here.
     */
    public static final int HOST_TYPE_IPC = 0x01005000;//   0000 0001 0000... 网络摄像机
    public static final int HOST_TYPE_HT_IOT_CLASS = 0x08006000;//0000 1000 0000... 物联类设备
    public static final int HOST_TYPE_HT_ACS = 0x04001300;
    /**
     * The two NB values differ only in the second-to-last hex digit, which the mask's three zero
     * low digits drop. ANDing either with MASK_HOSTTYPE gives the same value, so only a full-value
     * comparison tells them apart.
     */
    public static final int HOST_TYPE_HT_UFD_NB = 0x08006101;
    public static final int HOST_TYPE_HT_SD_NB = 0x08006111;

}
