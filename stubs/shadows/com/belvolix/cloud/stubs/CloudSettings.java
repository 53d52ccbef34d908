/*
 * Imitates the cloud's device-settings requests against the shared models in CloudDevices, plus
 * its own tables of offered firmware, contacts, reboot counts and clock times, which clear()
 * empties. Each request method logs its name in CloudStandIn.requests, works under the
 * CloudDevices class lock and returns 1. Most then post a JSON answer to an activity callback
 * through CloudStandIn.reply, though devUpgradeCheck posts nothing when the session has no bind to
 * the device. Changes to a device, its shares, channels or relations pass only when the session's
 * bind has powertype 0.
 */
package com.belvolix.cloud.stubs;

import com.belvolix.cloud.activity.DevBindStateActivity;
import com.belvolix.cloud.activity.DevChannelActivity;
import com.belvolix.cloud.activity.DeviceGeneralSettingActivity;
import com.belvolix.cloud.activity.DeviceInfoActivity;
import com.belvolix.cloud.activity.DeviceUpdateActivity;
import com.belvolix.cloud.activity.EditDevBindActivity;
import com.belvolix.cloud.activity.EmergencyContactActivity;
import com.belvolix.cloud.activity.VideoRelationActivity;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the device-settings side of the htcloud cloud (not to be had here): settings, firmware, channels, sharing, contacts, video relations.
 * What these calls change is kept in {@link CloudDevices}' models (Dev, Bind, Chan, Rel); the cloud's own
 * firmware offers and the accounts' emergency contacts are kept here. Each call acts for the logged-in
 * account ({@link CloudStandIn#session}) and refuses what that account may not do: only the owner
 * (powertype 0) changes the device itself, its shares, channels and relations.
 */
public class CloudSettings {

    /** An emergency contact of an account. */
    public static class Contact {
        public int id;
        public Accounts.Account account;
        public String nickname;
        public String phonenum;
    }

    /** Firmware the cloud offers, by host type: {version, message}. */
    static final Map<Integer, String[]> firmware = new HashMap<>();
    public static final List<Contact> contacts = new ArrayList<>();
    /** How often each device (by devdbid) was rebooted, and the time its clock was last set to (ms). */
    public static final Map<Integer, Integer> reboots = new HashMap<>();
    public static final Map<Integer, Long> clocks = new HashMap<>();

    public static synchronized void clear() {
        firmware.clear();
        contacts.clear();
        reboots.clear();
        clocks.clear();
    }

    /** The cloud offers this firmware to devices of the host type. */
    public static synchronized void offerFirmware(int hosttype, String version, String msg) {
        firmware.put(hosttype, new String[]{version, msg});
    }

    private static final String NO_DEVICE = AccountServer.error(404, "设备不存在");
    private static final String NOT_OWNER = AccountServer.error(403, "无操作权限");

    /** The session's bind to the device, or null. */
    private static CloudDevices.Bind mine(int devdbid) {
        Accounts.Account a = CloudStandIn.session;
        return a == null ? null : CloudDevices.bindOf(a, devdbid);
    }

    /** null when the session owns the device, else the error to answer. */
    private static String ownerError(int devdbid) {
        CloudDevices.Bind b = mine(devdbid);
        return b == null ? NO_DEVICE : b.powertype != 0 ? NOT_OWNER : null;
    }

    private static void answer(Consumer<byte[]> callback, String json) {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        CloudStandIn.reply(() -> callback.accept(bytes));
    }

    private static String text(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    // ---- general settings ----

    static int offlineReport(int devdbid, int flag) {
        CloudStandIn.requests.add("offlineReport");
        String err;
        synchronized (CloudDevices.class) {
            err = ownerError(devdbid);
            if (err == null) {
                CloudDevices.findDev(devdbid).offlinereport = flag;
            }
        }
        answer(DeviceGeneralSettingActivity::onOfflineCallback, err == null ? AccountServer.ok() : err);
        return 1;
    }

    /** (devdbid, devtype): the device restarts. */
    static int rebootDev(int devdbid, int rebootdevType) {
        CloudStandIn.requests.add("rebootDev");
        String err;
        synchronized (CloudDevices.class) {
            err = mine(devdbid) == null ? NO_DEVICE : null;
            if (err == null) {
                reboots.merge(devdbid, 1, Integer::sum);
            }
        }
        answer(DeviceGeneralSettingActivity::onDevRebootCallback, err == null ? "{\"error_code\":0}" : err);
        return 1;
    }

    /** Actual args (devdbid, devtype): the device's clock is set to the cloud's time. */
    static int devSetTime(int devdbid, int time) {
        CloudStandIn.requests.add("devSetTime");
        String err;
        synchronized (CloudDevices.class) {
            err = mine(devdbid) == null ? NO_DEVICE : null;
            if (err == null) {
                clocks.put(devdbid, System.currentTimeMillis());
            }
        }
        answer(DeviceGeneralSettingActivity::onDevSetTimeCallback, err == null ? "{\"error_code\":0}" : err);
        return 1;
    }

    // ---- binds: rename, shares ----

    /**
     * Selector 1 (DeviceInfoActivity): the account renames its own bind. Selector 2
     * (EditDevBindActivity): the owner changes a share's limit.
     */
    static int modDevBind(HTCloudUtil.ModDevBind md, int selector) {
        CloudStandIn.requests.add("modDevBind");
        String err = null;
        synchronized (CloudDevices.class) {
            CloudDevices.Bind b = CloudDevices.findBind(md.devbindid);
            String name = text(md.devname);
            if (b == null) {
                err = NO_DEVICE;
            } else if (selector == 1) {
                if (b.account != CloudStandIn.session) {
                    err = NOT_OWNER;
                } else if (name.isEmpty()) {
                    err = AccountServer.error(400, "名称不能为空");
                } else {
                    b.devname = name;
                }
            } else {
                err = ownerError(b.dev.devdbid);
                if (err == null && b.powertype == 0) {
                    err = NOT_OWNER;
                }
                if (err == null) {
                    if (!name.isEmpty()) {
                        b.devname = name;
                    }
                    b.power = md.power;
                    b.limittimetype = md.limittimetype;
                    b.limittime = limit(md.limittime);
                }
            }
        }
        String json = err == null ? AccountServer.ok() : err;
        answer(selector == 1 ? DeviceInfoActivity::modifyDevBindCallback : EditDevBindActivity::editDevBindState, json);
        return 1;
    }

    /** "2027-3-7 00:00:00" as the app sends it, stored as "2027-03-07 00:00:00". */
    private static String limit(String s) {
        if (s == null) {
            return "";
        }
        String[] p = s.trim().split("[- :]");
        if (p.length != 6) {
            return s;
        }
        try {
            return String.format("%04d-%02d-%02d %02d:%02d:%02d", Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                    Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]), Integer.parseInt(p[5]));
        } catch (NumberFormatException e) {
            return s;
        }
    }

    /** Actual args (devdbid, devtype): the owner sees every bind of the device, others their own. */
    static int getDevBindState(int devdbid, int devtype) {
        CloudStandIn.requests.add("getDevBindState");
        JsonObject o = new JsonObject();
        JsonArray states = new JsonArray();
        synchronized (CloudDevices.class) {
            CloudDevices.Bind me = mine(devdbid);
            for (CloudDevices.Bind b : CloudDevices.binds) {
                if (me == null || b.dev.devdbid != devdbid || (me.powertype != 0 && b != me)) {
                    continue;
                }
                JsonObject s = new JsonObject();
                s.addProperty("loginname", b.account.loginname);
                s.addProperty("phone", b.account.phonenum);
                s.addProperty("nickname", b.account.nickname);
                s.addProperty("dbid", b.dbid);
                s.addProperty("devname", b.devname);
                s.addProperty("powertype", b.powertype);
                s.addProperty("power", b.power);
                s.addProperty("limittimetype", b.limittimetype);
                s.addProperty("limittime", b.limittime);
                states.add(s);
            }
        }
        o.add("states", states);
        answer(DevBindStateActivity::devBindStateCallback, o.toString());
        return 1;
    }

    /** The owner shares the device with another account (by login name, phone or e-mail), powertype 1. */
    static int authDevBind(HTCloudUtil.AuthDevBind a) {
        CloudStandIn.requests.add("authDevBind");
        String err;
        synchronized (CloudDevices.class) {
            err = ownerError(a.devdbid);
            String who = a.account == null ? "" : a.account.trim();
            Accounts.Account to = who.isEmpty() ? null : Accounts.find(who, who, who);
            if (err == null && to == null) {
                err = AccountServer.error(404, "帐号不存在");
            } else if (err == null && CloudDevices.bindOf(to, a.devdbid) != null) {
                err = AccountServer.error(1062, "该帐号已绑定此设备");
            }
            if (err == null) {
                CloudDevices.Bind b = CloudDevices.bind(to, CloudDevices.findDev(a.devdbid), 1);
                String name = text(a.devname);
                if (!name.isEmpty()) {
                    b.devname = name;
                }
                b.power = a.power;
                b.limittimetype = a.limittimetype;
                b.limittime = limit(a.limittime);
            }
        }
        answer(EditDevBindActivity::editDevBindState, err == null ? AccountServer.ok() : err);
        return 1;
    }

    /** delDevBind(dbid, 2): the owner takes a share back. */
    static int delShare(int devbindid) {
        CloudStandIn.requests.add("delShare");
        String err;
        synchronized (CloudDevices.class) {
            CloudDevices.Bind b = CloudDevices.findBind(devbindid);
            err = b == null ? NO_DEVICE : ownerError(b.dev.devdbid);
            if (err == null && b.powertype == 0) {
                err = NOT_OWNER;
            }
            if (err == null) {
                CloudDevices.binds.remove(b);
            }
        }
        answer(DevBindStateActivity::delDevBindStateCallback, err == null ? AccountServer.ok() : err);
        return 1;
    }

    // ---- firmware ----

    /** Whether version a is newer than b ("V1.2.10" > "V1.2.9"). */
    static boolean newer(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p > q;
            }
        }
        return false;
    }

    /** The firmware offered to the device if newer than its own, else null. */
    private static String[] offer(CloudDevices.Dev d) {
        String[] f = firmware.get(d.hosttype);
        return f != null && newer(f[0], d.fwversion) ? f : null;
    }

    /** (devdbid, devtype): the device's version and the newer firmware offered for it, if any. */
    static int devUpgradeCheck(int devdbid, int type) {
        CloudStandIn.requests.add("devUpgradeCheck");
        JsonObject o = new JsonObject();
        synchronized (CloudDevices.class) {
            if (mine(devdbid) == null) {
                return 1;
            }
            CloudDevices.Dev d = CloudDevices.findDev(devdbid);
            String[] f = offer(d);
            o.addProperty("command", "devupgradecheck");
            o.addProperty("devdbid", devdbid);
            o.addProperty("devtype", d.devtype);
            o.addProperty("fwfileenable", f == null ? 0 : 1);
            o.addProperty("fwfilemsg", f == null ? "" : f[1]);
            o.addProperty("fwfileversion", f == null ? d.fwversion : f[0]);
            o.addProperty("devversion", d.fwversion);
        }
        byte[] bytes = o.toString().getBytes(StandardCharsets.UTF_8);
        CloudStandIn.reply(() -> DeviceUpdateActivity.devUpgradeCheckCallback(bytes.length, bytes));
        return 1;
    }

    /**
     * (devdbid, devtype): the owner's device loads the offered firmware and reports its progress
     * to 100, then runs the new version.
     */
    static int devUpgradeReq(int devdbid, int type) {
        CloudStandIn.requests.add("devUpgradeReq");
        final CloudDevices.Dev d;
        final String[] f;
        String refused = null;
        synchronized (CloudDevices.class) {
            d = CloudDevices.findDev(devdbid);
            f = d == null ? null : offer(d);
            if (ownerError(devdbid) != null) {
                refused = "无升级权限";
            } else if (f == null) {
                refused = "已是最新版本";
            }
        }
        if (refused != null) {
            progress(devdbid, d == null ? type : d.devtype, 0, refused);
            return 1;
        }
        for (int p = 0; p <= 100; p += 20) {
            final int at = p;
            CloudStandIn.reply(() -> {
                if (at == 100) {
                    synchronized (CloudDevices.class) {
                        d.fwversion = f[0];
                    }
                }
            });
            progress(devdbid, d.devtype, p, p < 100 ? "升级中" : "升级完成 " + f[0]);
        }
        return 1;
    }

    private static void progress(int devdbid, int devtype, int progress, String describe) {
        JsonObject o = new JsonObject();
        o.addProperty("devdbid", devdbid);
        o.addProperty("devtype", devtype);
        o.addProperty("command", "devupgrade");
        o.addProperty("describe", describe);
        o.addProperty("progress", progress);
        byte[] bytes = o.toString().getBytes(StandardCharsets.UTF_8);
        CloudStandIn.reply(() -> DeviceUpdateActivity.devUpgradeCallback(bytes.length, bytes));
    }

    // ---- channels ----

    /** Actual args (devdbid, devtype, cameraid, name). */
    static int modVideoChan(int devdbid, int devtype, int cameraid, byte[] name) {
        CloudStandIn.requests.add("modVideoChan");
        String err;
        synchronized (CloudDevices.class) {
            err = ownerError(devdbid);
            CloudDevices.Chan chan = null;
            if (err == null) {
                for (CloudDevices.Chan c : CloudDevices.findDev(devdbid).vchannel) {
                    if (c.cameraid == cameraid) {
                        chan = c;
                    }
                }
                if (chan == null) {
                    err = AccountServer.error(404, "通道不存在");
                } else if (text(name).trim().isEmpty()) {
                    err = AccountServer.error(400, "名称不能为空");
                } else {
                    chan.cameraname = text(name);
                }
            }
        }
        answer(DevChannelActivity::onModVideoChan, err == null ? AccountServer.ok() : err);
        return 1;
    }

    // ---- emergency contacts ----

    private static Contact contact(int id) {
        for (Contact c : contacts) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** Actual args (access_token, contact id): the contact, if it is the account's or one of its devices'. */
    static int getContact(String token, int id) {
        CloudStandIn.requests.add("getContact");
        JsonObject o = new JsonObject();
        Accounts.Account a = Accounts.byToken(token);
        synchronized (CloudDevices.class) {
            Contact c = contact(id);
            boolean visible = c != null && a != null && c.account == a;
            for (CloudDevices.Bind b : a == null ? new ArrayList<CloudDevices.Bind>() : CloudDevices.bindsOf(a)) {
                visible |= c != null && b.dev.emergencycontact == id;
            }
            if (visible) {
                o.addProperty("nickname", c.nickname);
                o.addProperty("phonenum", c.phonenum);
            }
        }
        answer(EmergencyContactActivity::contactCallback, o.toString());
        return 1;
    }

    /**
     * Actual args (access_token, name, phone): a new contact of the account; the devices it owns
     * that have none take it as their emergency contact.
     */
    static int addContact(String token, String name, String phone) {
        CloudStandIn.requests.add("addContact");
        Accounts.Account a = Accounts.byToken(token);
        String err = null;
        synchronized (CloudDevices.class) {
            if (a == null) {
                err = AccountServer.error(401, "令牌无效");
            } else if (name == null || name.trim().isEmpty() || phone == null || phone.trim().isEmpty()) {
                err = AccountServer.error(400, "姓名和号码不能为空");
            } else {
                Contact c = new Contact();
                c.id = CloudDevices.ids.incrementAndGet();
                c.account = a;
                c.nickname = name;
                c.phonenum = phone;
                contacts.add(c);
                for (CloudDevices.Bind b : CloudDevices.bindsOf(a)) {
                    if (b.powertype == 0 && b.dev.emergencycontact == 0) {
                        b.dev.emergencycontact = c.id;
                    }
                }
            }
        }
        answer(EmergencyContactActivity::addContactCallback, err == null ? "{\"error_code\":0}" : err);
        return 1;
    }

    /** Actual args (access_token, contact id, name, phone): the account changes its own contact. */
    static int modContact(String token, int id, String name, String phone) {
        CloudStandIn.requests.add("modContact");
        Accounts.Account a = Accounts.byToken(token);
        String err = null;
        synchronized (CloudDevices.class) {
            Contact c = contact(id);
            if (c == null) {
                err = AccountServer.error(404, "联系人不存在");
            } else if (a == null || c.account != a) {
                err = NOT_OWNER;
            } else if (name == null || name.trim().isEmpty() || phone == null || phone.trim().isEmpty()) {
                err = AccountServer.error(400, "姓名和号码不能为空");
            } else {
                c.nickname = name;
                c.phonenum = phone;
            }
        }
        answer(EmergencyContactActivity::modContactCallback, err == null ? "{\"error_code\":0}" : err);
        return 1;
    }

    // ---- video relations ----

    /** null when the mask names 1 to 4 existing channels of the camera, else the error. */
    private static String maskError(CloudDevices.Dev cam, int mask) {
        int all = 0;
        for (CloudDevices.Chan c : cam.vchannel) {
            all |= 1 << c.cameraid;
        }
        if (mask == 0 || (mask & ~all) != 0) {
            return AccountServer.error(400, "通道不存在");
        }
        return Integer.bitCount(mask) > 4 ? AccountServer.error(400, "最多关联4个通道") : null;
    }

    private static CloudDevices.Dev relOwner(int relId) {
        for (CloudDevices.Dev d : CloudDevices.devices) {
            for (CloudDevices.Rel r : d.relate) {
                if (r.id == relId) {
                    return d;
                }
            }
        }
        return null;
    }

    private static CloudDevices.Rel rel(CloudDevices.Dev d, int relId) {
        for (CloudDevices.Rel r : d.relate) {
            if (r.id == relId) {
                return r;
            }
        }
        return null;
    }

    /** Actual args (sensor devdbid, camera devdbid, channel mask 1 << cameraid). */
    static int videoRelation(int devdbid, int relatedDevdbid, int mask) {
        CloudStandIn.requests.add("videoRelation");
        String err;
        synchronized (CloudDevices.class) {
            err = ownerError(devdbid);
            if (err == null && mine(relatedDevdbid) == null) {
                err = NO_DEVICE;
            }
            if (err == null) {
                CloudDevices.Dev sensor = CloudDevices.findDev(devdbid);
                err = maskError(CloudDevices.findDev(relatedDevdbid), mask);
                for (CloudDevices.Rel r : sensor.relate) {
                    if (err == null && r.relatedevdbid == relatedDevdbid) {
                        err = AccountServer.error(1062, "已关联");
                    }
                }
                if (err == null) {
                    CloudDevices.Rel r = new CloudDevices.Rel();
                    r.id = CloudDevices.ids.incrementAndGet();
                    r.relatedevdbid = relatedDevdbid;
                    r.relatecameraid = mask;
                    sensor.relate.add(r);
                }
            }
        }
        answer(VideoRelationActivity::onVideoRelationCallback, err == null ? AccountServer.ok() : err);
        return 1;
    }

    /** Actual args (relation id, channel mask). */
    static int saveRelation(int relId, int mask) {
        CloudStandIn.requests.add("saveRelation");
        String err;
        synchronized (CloudDevices.class) {
            CloudDevices.Dev sensor = relOwner(relId);
            err = sensor == null ? NO_DEVICE : ownerError(sensor.devdbid);
            if (err == null) {
                CloudDevices.Rel r = rel(sensor, relId);
                err = maskError(CloudDevices.findDev(r.relatedevdbid), mask);
                if (err == null) {
                    r.relatecameraid = mask;
                }
            }
        }
        answer(VideoRelationActivity::saveRelateCallback, err == null ? AccountServer.ok() : err);
        return 1;
    }

    /** Actual arg: the relation id. */
    static int deleteRelation(int relId) {
        CloudStandIn.requests.add("deleteRelation");
        String err;
        synchronized (CloudDevices.class) {
            CloudDevices.Dev sensor = relOwner(relId);
            err = sensor == null ? NO_DEVICE : ownerError(sensor.devdbid);
            if (err == null) {
                sensor.relate.remove(rel(sensor, relId));
            }
        }
        answer(VideoRelationActivity::deleteRelateCallback, err == null ? AccountServer.ok() : err);
        return 1;
    }
}
