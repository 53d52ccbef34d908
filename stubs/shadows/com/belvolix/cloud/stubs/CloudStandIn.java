package com.belvolix.cloud.stubs;

import com.belvolix.cloud.activity.MainActivity;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the htcloud cloud server that the native library talks to (not to be had here). It
 * keeps the session (connection, heartbeat, logged-in account) over the accounts of {@link Accounts},
 * and answers each request later through the app's static callbacks, from one "recv" thread, as the
 * native library does. {@link ShadowHTCloudUtil} routes the native calls here.
 */
public class CloudStandIn {

    private static ExecutorService recv = Executors.newSingleThreadExecutor();
    static volatile boolean connected;
    static volatile boolean heartbeat = true;
    static volatile Accounts.Account session;
    /** The requests the app made, by native method name, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    /** Delivers a reply on the recv thread. */
    static void reply(Runnable r) {
        recv.execute(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    /** Waits until every reply queued so far has been delivered. */
    public static void drain() {
        try {
            recv.submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A reply as the byte[] callbacks take it. */
    static byte[] bytes(String json) {
        return json.getBytes(StandardCharsets.UTF_8);
    }

    static HTCloudUtil.ResponseMsg msg(String json) {
        HTCloudUtil.ResponseMsg m = new HTCloudUtil.ResponseMsg();
        m.szMsg = json.getBytes(StandardCharsets.UTF_8);
        m.nMsgLen = m.szMsg.length;
        return m;
    }

    static int connect() {
        AccountServer.start();
        connected = true;
        return 0;
    }

    static int close() {
        connected = false;
        session = null;
        return 0;
    }

    static int appUpdateUrl() {
        final String url = AccountServer.start() + "app/version.json";
        reply(() -> MainActivity.appUpdateUrlCallback(url.getBytes(StandardCharsets.UTF_8)));
        return 1;
    }

    /** Checks the user by login name (0), e-mail (1) or phone (2) and the password as typed. */
    static int accessToken(String user, String pwd, int type) {
        if (!connected) {
            return 0;
        }
        Accounts.Account a = type == 2 ? Accounts.find(null, user, null)
                : type == 1 ? Accounts.find(null, null, user) : Accounts.find(user, null, null);
        final String json;
        if (a == null || !Accounts.passwordMatches(a, pwd)) {
            json = AccountServer.error(1006, "帐号或密码错误");
        } else {
            JsonObject o = new JsonObject();
            o.addProperty("accesstoken", Accounts.issueToken(a));
            o.addProperty("expires_in", 7200);
            o.addProperty("salt", a.salt);
            json = o.toString();
        }
        reply(() -> MainActivity.accessTokenCallback(msg(json)));
        return 1;
    }

    static int login(String token) {
        if (!connected) {
            return 0;
        }
        Accounts.Account a = Accounts.byToken(token);
        session = a;
        final String json = a == null ? AccountServer.error(401, "令牌无效") : AccountServer.ok();
        reply(() -> MainActivity.loginHT2CCallback(msg(json)));
        return 1;
    }

    static int logout() {
        session = null;
        reply(() -> MainActivity.logoutCallback("{\"error_code\":0}".getBytes(StandardCharsets.UTF_8)));
        return 1;
    }

    /** The cloud's side of a dropped link: the session ends and the app is told to log in again. */
    public static void dropLink() {
        session = null;
        reply(MainActivity::reloginCallback);
    }

    /** The account logged in on the link, or null. */
    public static Accounts.Account session() {
        return session;
    }

    public static boolean heartbeat() {
        return heartbeat;
    }
}
