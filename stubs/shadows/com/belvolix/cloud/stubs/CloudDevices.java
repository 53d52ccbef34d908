package com.belvolix.cloud.stubs;

import com.belvolix.cloud.activity.ConnectPIRActivity;
import com.belvolix.cloud.activity.DevGroupActivity;
import com.belvolix.cloud.activity.DeviceTypeActivity;
import com.belvolix.cloud.activity.GroupingActivity;
import com.belvolix.cloud.fragment.HomeFragment;
import com.google.gson.JsonArray;
import com.hisilicon.hisilinkapi.HisiLibApi;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the devices side of the htcloud cloud (not to be had here): the devices that exist
 * (each a plain stand-in of the camera or sensor itself), the binds of accounts to devices (owner,
 * powertype 0, or shared, powertype 1) and each account's groups. The device calls of
 * {@link ShadowHTCloudUtil} are answered over this state.
 */
public class CloudDevices {

    /** A camera channel. */
    public static class Chan {
        public int cameraid;
        public String cameraname;
    }

    /** A video relation of a sensor to a camera's channels (mask of 1 << cameraid). */
    public static class Rel {
        public int id;
        public int relatedevdbid;
        public int relatecameraid;
    }

    /** A device, as the device stand-in itself keeps it. */
    public static class Dev {
        public int devdbid;
        public String sn;
        public int devtype;
        public int hosttype;
        public String devname;
        public int status = 1;
        public int sleep;
        public int battery = 100;
        public int arm;
        public int offlinereport;
        public int emergencycontact;
        public String lastregtime;
        public String lat;
        public String lng;
        public String fwversion = "V1.0.0";
        public final List<Chan> vchannel = new ArrayList<>();
        public final List<Rel> relate = new ArrayList<>();
        /** Sensor states, keyed as DevState's JSON (devstate_smoke, ...); null for cameras. */
        public JsonObject devstate;
    }

    /** An account's bind to a device. */
    public static class Bind {
        public int dbid;
        public Accounts.Account account;
        public Dev dev;
        public String devname;
        public int powertype;
        public int power;
        public String limittime = "";
        public int limittimetype;
        public int groupid;
    }

    public static class Group {
        public int groupid;
        public String groupname;
        public Accounts.Account account;
    }

    /** Host type of the PIR sensors added over Wi-Fi: a sensor type (host type & 0xF7FF9000 == 0). */
    public static final int PIR_HOSTTYPE = 0x8006201;
    /** Channels of a camera that comes into being by a QR bind. */
    public static final int CAMERA_CHANNELS = 4;

    public static final List<Dev> devices = new ArrayList<>();
    public static final List<Bind> binds = new ArrayList<>();
    public static final List<Group> groups = new ArrayList<>();
    static final AtomicInteger ids = new AtomicInteger(100);

    public static synchronized void clear() {
        devices.clear();
        binds.clear();
        groups.clear();
        pairing.clear();
    }

    public static synchronized Dev findDev(int devdbid) {
        for (Dev d : devices) {
            if (d.devdbid == devdbid) {
                return d;
            }
        }
        return null;
    }

    public static synchronized Bind findBind(int dbid) {
        for (Bind b : binds) {
            if (b.dbid == dbid) {
                return b;
            }
        }
        return null;
    }

    /** The bind of an account to a device, or null. */
    public static synchronized Bind bindOf(Accounts.Account a, int devdbid) {
        for (Bind b : binds) {
            if (b.account == a && b.dev.devdbid == devdbid) {
                return b;
            }
        }
        return null;
    }

    public static synchronized List<Bind> bindsOf(Accounts.Account a) {
        List<Bind> out = new ArrayList<>();
        for (Bind b : binds) {
            if (b.account == a) {
                out.add(b);
            }
        }
        return out;
    }

    public static synchronized List<Group> groupsOf(Accounts.Account a) {
        List<Group> out = new ArrayList<>();
        for (Group g : groups) {
            if (g.account == a) {
                out.add(g);
            }
        }
        return out;
    }

    /** A camera with the given channels comes into being (what a QR bind reads off it). */
    public static synchronized Dev camera(String sn, String name, int channels) {
        Dev d = new Dev();
        d.devdbid = ids.incrementAndGet();
        d.sn = sn;
        d.devtype = 1;
        d.hosttype = 0x01000001;
        d.devname = name;
        for (int i = 0; i < channels; i++) {
            Chan c = new Chan();
            c.cameraid = i;
            c.cameraname = "通道" + (i + 1);
            d.vchannel.add(c);
        }
        devices.add(d);
        return d;
    }

    /** A sensor of the given host type comes into being (e.g. 0x8006111 smoke). */
    public static synchronized Dev sensor(String sn, String name, int hosttype) {
        Dev d = new Dev();
        d.devdbid = ids.incrementAndGet();
        d.sn = sn;
        d.devtype = 2;
        d.hosttype = hosttype;
        d.devname = name;
        d.devstate = new JsonObject();
        devices.add(d);
        return d;
    }

    /** Binds a device to an account; powertype 0 for the owner, 1 for a share. */
    public static synchronized Bind bind(Accounts.Account a, Dev d, int powertype) {
        Bind b = new Bind();
        b.dbid = ids.incrementAndGet();
        b.account = a;
        b.dev = d;
        b.devname = d.devname;
        b.powertype = powertype;
        binds.add(b);
        return b;
    }

    /** One page of the logged-in account's bound devices, with all its groups (the app passes (0, skip, pageSize)). */
    static int getDevices(int limit, int skip, int pageSize) {
        CloudStandIn.requests.add("getDevices");
        Accounts.Account a = CloudStandIn.session;
        if (a == null) {
            return 0;
        }
        JsonObject o = new JsonObject();
        synchronized (CloudDevices.class) {
            List<Bind> mine = bindsOf(a);
            JsonArray devs = new JsonArray();
            for (int i = skip; i < Math.min(mine.size(), skip + pageSize); i++) {
                devs.add(json(mine.get(i)));
            }
            o.addProperty("recordcount", mine.size());
            o.add("devices", devs);
            o.add("groups", groupsJson(a));
        }
        final String json = o.toString();
        CloudStandIn.reply(() -> HomeFragment.getDevicesRsp(CloudStandIn.msg(json)));
        return 1;
    }

    /** Puts the account's device into one of its groups (the app passes (devdbid, groupid)). */
    static int allocateGroup(int devdbid, int groupid) {
        CloudStandIn.requests.add("allocateGroup");
        final String json;
        synchronized (CloudDevices.class) {
            Bind b = bindOf(CloudStandIn.session, devdbid);
            Group g = groupOf(CloudStandIn.session, groupid);
            if (b == null || g == null) {
                json = AccountServer.error(404, b == null ? "设备不存在" : "分组不存在");
            } else {
                b.groupid = groupid;
                json = AccountServer.ok();
            }
        }
        CloudStandIn.reply(() -> GroupingActivity.allocateGroupCallback(CloudStandIn.bytes(json)));
        return 1;
    }

    static int getDevGroup() {
        CloudStandIn.requests.add("getDevGroup");
        JsonObject o = new JsonObject();
        o.add("groups", groupsJson(CloudStandIn.session));
        final String json = o.toString();
        CloudStandIn.reply(() -> DevGroupActivity.devGroupCallback(CloudStandIn.bytes(json)));
        return 1;
    }

    static int addDevGroup(byte[] groupName) {
        CloudStandIn.requests.add("addDevGroup");
        final String json;
        synchronized (CloudDevices.class) {
            if (CloudStandIn.session == null) {
                json = AccountServer.error(401, "未登录");
            } else {
                Group g = new Group();
                g.groupid = ids.incrementAndGet();
                g.groupname = new String(groupName, StandardCharsets.UTF_8);
                g.account = CloudStandIn.session;
                groups.add(g);
                json = AccountServer.ok();
            }
        }
        CloudStandIn.reply(() -> DevGroupActivity.addDevGroupCallback(CloudStandIn.bytes(json)));
        return 1;
    }

    /** Removes the group; its devices become ungrouped. */
    static int deleteGroup(int groupId) {
        CloudStandIn.requests.add("deleteGroup");
        final String json;
        synchronized (CloudDevices.class) {
            Group g = groupOf(CloudStandIn.session, groupId);
            if (g == null) {
                json = AccountServer.error(404, "分组不存在");
            } else {
                groups.remove(g);
                for (Bind b : bindsOf(g.account)) {
                    if (b.groupid == groupId) {
                        b.groupid = 0;
                    }
                }
                json = AccountServer.ok();
            }
        }
        CloudStandIn.reply(() -> DevGroupActivity.deleteGroupCallback(CloudStandIn.bytes(json)));
        return 1;
    }

    static int modifyGroupName(int groupId, byte[] groupName) {
        CloudStandIn.requests.add("modifyGroupName");
        final String json;
        synchronized (CloudDevices.class) {
            Group g = groupOf(CloudStandIn.session, groupId);
            if (g == null) {
                json = AccountServer.error(404, "分组不存在");
            } else {
                g.groupname = new String(groupName, StandardCharsets.UTF_8);
                json = AccountServer.ok();
            }
        }
        CloudStandIn.reply(() -> DevGroupActivity.modifyGroupNameCallback(CloudStandIn.bytes(json)));
        return 1;
    }

    /**
     * Binds the device with the serial number to the logged-in account, as its owner (the app
     * passes (sn, selector)). Selector 1 is a QR bind: a device not yet known comes into being as
     * a camera with its channels; selector 2 a Wi-Fi added sensor, which comes into being as a PIR
     * sensor. A device that already has an owner can't be bound again.
     */
    static int applyDevBind(String sn, int selector) {
        CloudStandIn.requests.add("applyDevBind");
        final String json;
        synchronized (CloudDevices.class) {
            Accounts.Account a = CloudStandIn.session;
            Dev d = null;
            for (Dev x : devices) {
                if (x.sn.equals(sn)) {
                    d = x;
                }
            }
            Bind owner = null;
            for (Bind b : binds) {
                if (d != null && b.dev == d && b.powertype == 0) {
                    owner = b;
                }
            }
            if (a == null) {
                json = AccountServer.error(401, "未登录");
            } else if (owner != null) {
                json = AccountServer.error(1062, owner.account == a ? "设备已绑定" : "设备已被其他帐号绑定");
            } else {
                if (d == null) {
                    d = selector == 2 ? sensor(sn, sn, PIR_HOSTTYPE) : camera(sn, sn, CAMERA_CHANNELS);
                }
                d.lastregtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                bind(a, d, 0);
                json = AccountServer.ok();
            }
        }
        CloudStandIn.reply(() -> {
            if (selector == 2) {
                ConnectPIRActivity.applyDevBindRsp(CloudStandIn.msg(json));
            } else {
                DeviceTypeActivity.applyDevBindRsp(CloudStandIn.msg(json));
            }
        });
        return 1;
    }

    /** Puts the account's device out of its group. */
    static int moveOutGroup(int devdbid) {
        CloudStandIn.requests.add("moveOutGroup");
        final String json;
        synchronized (CloudDevices.class) {
            Bind b = bindOf(CloudStandIn.session, devdbid);
            if (b == null) {
                json = AccountServer.error(404, "设备不存在");
            } else {
                b.groupid = 0;
                json = AccountServer.ok();
            }
        }
        CloudStandIn.reply(() -> GroupingActivity.deleteFromGroupCallback(CloudStandIn.bytes(json)));
        return 1;
    }

    /**
     * Ends the logged-in account's bind (by bind dbid, selector 1); the owner's unbind ends the
     * shares of the device too. The device itself goes on existing, unbound.
     */
    static int delDevBind(int devbindid) {
        CloudStandIn.requests.add("delDevBind");
        final String json;
        synchronized (CloudDevices.class) {
            Bind b = findBind(devbindid);
            if (b == null || b.account != CloudStandIn.session) {
                json = AccountServer.error(404, "绑定不存在");
            } else {
                if (b.powertype == 0) {
                    binds.removeIf(x -> x.dev == b.dev);
                } else {
                    binds.remove(b);
                }
                json = AccountServer.ok();
            }
        }
        CloudStandIn.reply(() -> HomeFragment.delDevBindRsp(CloudStandIn.msg(json)));
        return 1;
    }

    /**
     * The device stand-in reports a status change (online, sleep, battery, arm); the cloud pushes it
     * to the logged-in account if it is bound to the device.
     */
    public static void report(Dev d, int online, int sleep, int battery, int arm) {
        JsonObject o = new JsonObject();
        synchronized (CloudDevices.class) {
            d.status = online;
            d.sleep = sleep;
            d.battery = battery;
            d.arm = arm;
            if (bindOf(CloudStandIn.session, d.devdbid) == null) {
                return;
            }
            o.addProperty("devdbid", d.devdbid);
            o.addProperty("devtype", d.devtype);
            o.addProperty("command", "devstatus");
            o.addProperty("online", online);
            o.addProperty("sleep", sleep);
            o.addProperty("battery", battery);
            o.addProperty("arm", arm);
        }
        final String json = o.toString();
        CloudStandIn.reply(() -> HomeFragment.devStatusRsp(CloudStandIn.msg(json)));
    }

    static synchronized Group groupOf(Accounts.Account a, int groupid) {
        for (Group g : groupsOf(a)) {
            if (g.groupid == groupid) {
                return g;
            }
        }
        return null;
    }

    static synchronized JsonArray groupsJson(Accounts.Account a) {
        JsonArray gs = new JsonArray();
        for (Group g : groupsOf(a)) {
            JsonObject go = new JsonObject();
            go.addProperty("groupid", g.groupid);
            go.addProperty("groupname", g.groupname);
            gs.add(go);
        }
        return gs;
    }


    /** A bind as the app's DevBind.Device JSON. */
    public static JsonObject json(Bind b) {
        Dev d = b.dev;
        JsonObject o = new JsonObject();
        o.addProperty("devdbid", d.devdbid);
        o.addProperty("devtype", d.devtype);
        o.addProperty("devname", b.devname);
        o.addProperty("hosttype", d.hosttype);
        o.addProperty("status", d.status);
        o.addProperty("sleep", d.sleep);
        o.addProperty("battery", d.battery);
        o.addProperty("arm", d.arm);
        o.addProperty("dbid", b.dbid);
        o.addProperty("power", b.power);
        o.addProperty("powertype", b.powertype);
        o.addProperty("limittime", b.limittime);
        o.addProperty("limittimetype", b.limittimetype);
        o.addProperty("emergencycontact", d.emergencycontact);
        o.addProperty("groupid", b.groupid);
        o.addProperty("offlinereport", d.offlinereport);
        if (d.lastregtime != null) {
            o.addProperty("lastregtime", d.lastregtime);
        }
        if (d.lat != null) {
            o.addProperty("lat", d.lat);
            o.addProperty("lng", d.lng);
        }
        JsonArray chans = new JsonArray();
        for (Chan c : d.vchannel) {
            JsonObject co = new JsonObject();
            co.addProperty("cameraid", c.cameraid);
            co.addProperty("cameraname", c.cameraname);
            chans.add(co);
        }
        o.add("vchannel", chans);
        // the cloud sends the relation list, empty where there is none
        JsonArray rels = new JsonArray();
        for (Rel r : d.relate) {
            JsonObject ro = new JsonObject();
            ro.addProperty("id", r.id);
            ro.addProperty("relatedevdbid", r.relatedevdbid);
            ro.addProperty("relatecameraid", r.relatecameraid);
            rels.add(ro);
        }
        o.add("relate", rels);
        if (d.devstate != null) {
            o.add("devstate", d.devstate);
        }
        return o;
    }

    /** PIR sensors waiting to be provisioned, by serial number: their MAC (12 hex digits). */
    static final Map<String, String> pairing = new ConcurrentHashMap<>();

    /**
     * A PIR sensor in pairing mode comes into range: it shows its access point, named
     * MAC_SN (the name returned, for the phone's Wi-Fi scan), and waits to be provisioned. When the
     * phone hands it the network (HisiLibApi.setNetworkInfo naming it by its serial), it joins, then
     * connects over TCP to the phone's address and port given and sends "online:" and its 6 MAC
     * bytes, and leaves pairing mode.
     */
    public static String pairingSensor(String mac, String sn) {
        pairing.put(sn, mac);
        HisiLibApi.listen(SENSORS);
        return mac + "_" + sn;
    }

    private static final HisiLibApi.Device SENSORS = (security, port, protocol, ip, ssid, pwd, devName) -> {
        String mac = pairing.remove(devName);
        if (mac == null || protocol != 1) {
            return;
        }
        byte[] msg = new byte[13];
        System.arraycopy("online:".getBytes(StandardCharsets.US_ASCII), 0, msg, 0, 7);
        for (int i = 0; i < 6; i++) {
            msg[7 + i] = (byte) Integer.parseInt(mac.substring(i * 2, i * 2 + 2), 16);
        }
        // the phone gives its address as Android's WifiInfo does: the first octet in the lowest byte
        String host = (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
        Thread t = new Thread(() -> {
            // the phone may start listening only after it has sent the network: keep trying a while
            for (int i = 0; i < 100; i++) {
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(host, port), 1000);
                    s.getOutputStream().write(msg);
                    s.getOutputStream().flush();
                    return;
                } catch (IOException e) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }, "pir-" + devName);
        t.setDaemon(true);
        t.start();
    };
}
