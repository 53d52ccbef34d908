package com.belvolix.cloud.stubs;

import com.belvolix.cloud.fragment.HomeFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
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

    public static final List<Dev> devices = new ArrayList<>();
    public static final List<Bind> binds = new ArrayList<>();
    public static final List<Group> groups = new ArrayList<>();
    static final AtomicInteger ids = new AtomicInteger(100);

    public static synchronized void clear() {
        devices.clear();
        binds.clear();
        groups.clear();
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
            JsonArray gs = new JsonArray();
            for (Group g : groupsOf(a)) {
                JsonObject go = new JsonObject();
                go.addProperty("groupid", g.groupid);
                go.addProperty("groupname", g.groupname);
                gs.add(go);
            }
            o.addProperty("recordcount", mine.size());
            o.add("devices", devs);
            o.add("groups", gs);
        }
        final String json = o.toString();
        CloudStandIn.reply(() -> HomeFragment.getDevicesRsp(CloudStandIn.msg(json)));
        return 1;
    }

    static int allocateGroup(int groupId, int devId) {
        CloudStandIn.requests.add("allocateGroup");
        return 1;
    }

    static int getDevGroup() {
        CloudStandIn.requests.add("getDevGroup");
        return 1;
    }

    static int addDevGroup(byte[] groupName) {
        CloudStandIn.requests.add("addDevGroup");
        return 1;
    }

    static int deleteGroup(int groupId) {
        CloudStandIn.requests.add("deleteGroup");
        return 1;
    }

    static int modifyGroupName(int groupId, byte[] groupName) {
        CloudStandIn.requests.add("modifyGroupName");
        return 1;
    }

    static int applyDevBind(String account, int devdbid) {
        CloudStandIn.requests.add("applyDevBind");
        return 1;
    }

    static int moveOutGroup(int devdbid) {
        CloudStandIn.requests.add("moveOutGroup");
        return 1;
    }

    static int delDevBind(int devbindid) {
        CloudStandIn.requests.add("delDevBind");
        return 1;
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
}
