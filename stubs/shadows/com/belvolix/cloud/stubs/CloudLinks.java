package com.belvolix.cloud.stubs;

import com.belvolix.cloud.activity.LinkCapacityActionActivity;
import com.belvolix.cloud.activity.LinkCapacityEventActivity;
import com.belvolix.cloud.activity.LinkageActivity;
import com.belvolix.cloud.fragment.LinkedFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the linkage side of the htcloud cloud (not to be had here): each account's linkage rules and the devices' capacities.
 * A rule is "when this device reports this event, do this action" (telnotify, smsnotify, or videorecord on a camera). What a
 * device can report and do follows from its kind (host type) and, for a camera, its channels, as the devices of
 * {@link CloudDevices} hold them. The app passes its own argument order; each method names the real meaning of the declared slots.
 */
public class CloudLinks {

    /** A linkage rule of an account. */
    public static class Link {
        public int dbid;
        public Accounts.Account account;
        public int devdbid;
        public String cid;
        public int subsystem;
        public int channel;
        public int linkdevdbid;
        public String linkaction;
        public int enable = 1;
        public String actionparam = "";
    }

    /** An event a device kind reports. */
    public static class Event {
        public final String cid;
        public final String reportcontent;
        public final int subsystem;
        public final int channel;

        Event(String cid, String reportcontent, int subsystem, int channel) {
            this.cid = cid;
            this.reportcontent = reportcontent;
            this.subsystem = subsystem;
            this.channel = channel;
        }
    }

    public static final List<Link> links = new ArrayList<>();
    private static final AtomicInteger ids = new AtomicInteger(500);

    public static synchronized void clear() {
        links.clear();
    }

    /** Keeps a rule for an account, as if saved earlier. */
    public static synchronized Link add(Accounts.Account a, int devdbid, Event e, int linkdevdbid, String linkaction, String actionparam) {
        Link l = new Link();
        l.dbid = ids.incrementAndGet();
        l.account = a;
        l.devdbid = devdbid;
        l.cid = e.cid;
        l.subsystem = e.subsystem;
        l.channel = e.channel;
        l.linkdevdbid = linkdevdbid;
        l.linkaction = linkaction;
        l.actionparam = actionparam == null ? "" : actionparam;
        links.add(l);
        return l;
    }

    static boolean isCamera(int hosttype) {
        return (hosttype & 0xf7ff9000) != 0;
    }

    /** The events a device reports: a camera motion on each channel; a sensor its alarm (by kind) and low battery, on zone 1. */
    public static List<Event> events(CloudDevices.Dev d) {
        List<Event> out = new ArrayList<>();
        if (isCamera(d.hosttype)) {
            for (CloudDevices.Chan c : d.vchannel) {
                out.add(new Event("E130", c.cameraname + " 移动侦测", 0, c.cameraid));
            }
            return out;
        }
        switch (d.hosttype) {
            case 0x8006111:
                out.add(new Event("E111", "烟雾报警", 0, 1));
                break;
            case 0x8006101:
            case 0x8006301:
                out.add(new Event("E110", "火焰报警", 0, 1));
                break;
            case 0x800630C:
                out.add(new Event("E113", "水压异常", 0, 1));
                break;
            case 0x8006303:
                out.add(new Event("E134", "门磁打开", 0, 1));
                break;
            case 0x8006305:
                out.add(new Event("E120", "紧急按钮", 0, 1));
                break;
            case 0x800630D:
                out.add(new Event("E131", "地磁报警", 0, 1));
                break;
            default:
                out.add(new Event("E130", "报警", 0, 1));
                break;
        }
        out.add(new Event("E302", "电池电量低", 0, 1));
        return out;
    }

    static Event event(CloudDevices.Dev d, String cid, int subsystem, int channel) {
        for (Event e : events(d)) {
            if (e.cid.equals(cid) && e.subsystem == subsystem && e.channel == channel) {
                return e;
            }
        }
        return null;
    }

    /** The actions a device kind can take: a camera records video; a sensor takes none. */
    static List<String> actions(int hosttype) {
        List<String> out = new ArrayList<>();
        if (isCamera(hosttype)) {
            out.add("videorecord");
        }
        return out;
    }


    private static synchronized Link find(Accounts.Account a, int dbid) {
        for (Link l : links) {
            if (l.account == a && l.dbid == dbid) {
                return l;
            }
        }
        return null;
    }

    /** Checks a rule as the cloud would keep it; null if fine, else the error reply. 1062 when another kept rule is the same. */
    private static synchronized String check(Accounts.Account a, Link self, int devdbid, String cid, int subsystem, int channel,
            int linkdevdbid, String linkaction) {
        CloudDevices.Bind trigger = CloudDevices.bindOf(a, devdbid);
        if (trigger == null || trigger.powertype != 0) {
            return AccountServer.error(403, "无权限");
        }
        if (cid == null || event(trigger.dev, cid, subsystem, channel) == null) {
            return AccountServer.error(400, "设备无此事件");
        }
        if ("videorecord".equals(linkaction)) {
            CloudDevices.Bind target = CloudDevices.bindOf(a, linkdevdbid);
            if (target == null || target.powertype != 0 || !actions(target.dev.hosttype).contains(linkaction)) {
                return AccountServer.error(400, "设备无此动作");
            }
        } else if (!"smsnotify".equals(linkaction) && !"telnotify".equals(linkaction)) {
            return AccountServer.error(400, "无此动作");
        }
        for (Link l : links) {
            if (l != self && l.account == a && l.devdbid == devdbid && l.cid.equals(cid) && l.subsystem == subsystem
                    && l.channel == channel && l.linkdevdbid == linkdevdbid && l.linkaction.equals(linkaction)) {
                return AccountServer.error(1062, "Duplicate entry");
            }
        }
        return null;
    }

    /** The logged-in account's rules, each with the trigger's name (the account's own) and what it reports. */
    static int getEventLink() {
        CloudStandIn.requests.add("getEventLink");
        Accounts.Account a = CloudStandIn.session;
        if (a == null) {
            return 0;
        }
        JsonArray arr = new JsonArray();
        synchronized (CloudLinks.class) {
            for (Link l : links) {
                if (l.account != a) {
                    continue;
                }
                CloudDevices.Bind b = CloudDevices.bindOf(a, l.devdbid);
                Event e = b == null ? null : event(b.dev, l.cid, l.subsystem, l.channel);
                JsonObject o = new JsonObject();
                o.addProperty("dbid", l.dbid);
                o.addProperty("devdbid", l.devdbid);
                o.addProperty("cid", l.cid);
                o.addProperty("subsystem", l.subsystem);
                o.addProperty("channel", l.channel);
                o.addProperty("actionparam", l.actionparam);
                o.addProperty("linkdevdbid", l.linkdevdbid);
                o.addProperty("linkaction", l.linkaction);
                o.addProperty("reportcontent", e == null ? l.cid : e.reportcontent);
                o.addProperty("devname", b == null ? "" : b.devname);
                o.addProperty("enable", l.enable);
                arr.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("links", arr);
        final String json = o.toString();
        CloudStandIn.reply(() -> LinkedFragment.onEventLinks(CloudStandIn.bytes(json)));
        return 1;
    }

    /** Removes a rule by its dbid. */
    static int deleteEventLink(int id) {
        CloudStandIn.requests.add("deleteEventLink");
        Accounts.Account a = CloudStandIn.session;
        if (a == null) {
            return 0;
        }
        final String json;
        synchronized (CloudLinks.class) {
            Link l = find(a, id);
            if (l == null) {
                json = AccountServer.error(404, "联动不存在");
            } else {
                links.remove(l);
                json = AccountServer.ok();
            }
        }
        CloudStandIn.reply(() -> LinkedFragment.onDeleteEventLink(CloudStandIn.bytes(json)));
        return 1;
    }

    /** What a rule is, as save and update both set it. */
    private static void set(Link l, int devdbid, String cid, int subsystem, int channel, int linkdevdbid,
                            String linkaction, String actionparam) {
        l.devdbid = devdbid;
        l.cid = cid;
        l.subsystem = subsystem;
        l.channel = channel;
        l.linkdevdbid = linkdevdbid;
        l.linkaction = linkaction;
        l.actionparam = actionparam == null ? "" : actionparam;
    }

    /** Adds a rule; the app passes (devdbid, cid, subsystem, channel, linkdevdbid, linkaction, enable, actionparam). */
    static int saveEventLink(int id, String entname, int type, int devdbid, int chan, String url, int errlv, String env) {
        CloudStandIn.requests.add("saveEventLink");
        Accounts.Account a = CloudStandIn.session;
        if (a == null) {
            return 0;
        }
        final String json;
        synchronized (CloudLinks.class) {
            String err = check(a, null, id, entname, type, devdbid, chan, url);
            if (err != null) {
                json = err;
            } else {
                Link l = new Link();
                l.dbid = ids.incrementAndGet();
                l.account = a;
                l.enable = errlv;
                set(l, id, entname, type, devdbid, chan, url, env);
                links.add(l);
                json = AccountServer.ok();
            }
        }
        CloudStandIn.reply(() -> LinkageActivity.onAddEventLink(CloudStandIn.bytes(json)));
        return 1;
    }

    /** Changes a rule; the app passes (dbid, devdbid, cid, subsystem, channel, linkdevdbid, linkaction, actionparam). */
    static int updateEventLink(int id, int enable, String by, int create, int update, int errlv, String parenv, String prienv) {
        CloudStandIn.requests.add("updateEventLink");
        Accounts.Account a = CloudStandIn.session;
        if (a == null) {
            return 0;
        }
        final String json;
        synchronized (CloudLinks.class) {
            Link l = find(a, id);
            String err = l == null ? AccountServer.error(404, "联动不存在") : check(a, l, enable, by, create, update, errlv, parenv);
            if (err != null) {
                json = err;
            } else {
                set(l, enable, by, create, update, errlv, parenv, prienv);
                json = AccountServer.ok();
            }
        }
        CloudStandIn.reply(() -> LinkageActivity.onUpdateEventLink(CloudStandIn.bytes(json)));
        return 1;
    }

    /** Turns a rule on (1) or off (0); the app passes (dbid, enable). The reply echoes the enable asked for. */
    static int toggleEventLink(int id, int index) {
        CloudStandIn.requests.add("toggleEventLink");
        Accounts.Account a = CloudStandIn.session;
        if (a == null) {
            return 0;
        }
        JsonObject o = new JsonObject();
        synchronized (CloudLinks.class) {
            Link l = find(a, id);
            if (l != null) {
                l.enable = index == 0 ? 0 : 1;
            }
            o.addProperty("error_code", l == null ? 404 : 0);
            o.addProperty("enable", index);
        }
        final String json = o.toString();
        CloudStandIn.reply(() -> LinkedFragment.onToggleEventLink(CloudStandIn.bytes(json)));
        return 1;
    }

    /** The actions of a device kind; the app passes (trigger devdbid, host type of the device to act). */
    static int getDevCapacityAction(int devdbid, int version) {
        CloudStandIn.requests.add("getDevCapacityAction");
        if (CloudStandIn.session == null) {
            return 0;
        }
        JsonArray arr = new JsonArray();
        int n = 0;
        for (String action : actions(version)) {
            JsonObject o = new JsonObject();
            o.addProperty("action", action);
            o.addProperty("dbid", ++n);
            o.addProperty("hosttype", version);
            arr.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("devcapacityactions", arr);
        final String json = o.toString();
        CloudStandIn.reply(() -> LinkCapacityActionActivity.onCapacityAction(CloudStandIn.bytes(json)));
        return 1;
    }

    /** The events of one of the account's devices; the app passes (devdbid, hosttype). */
    static int getDevCapacityEvent(int devdbid, int version) {
        CloudStandIn.requests.add("getDevCapacityEvent");
        Accounts.Account a = CloudStandIn.session;
        if (a == null) {
            return 0;
        }
        JsonArray arr = new JsonArray();
        CloudDevices.Bind b = CloudDevices.bindOf(a, devdbid);
        if (b != null) {
            for (Event e : events(b.dev)) {
                JsonObject o = new JsonObject();
                o.addProperty("cid", e.cid);
                o.addProperty("reportcontent", e.reportcontent);
                o.addProperty("subsystem", e.subsystem);
                o.addProperty("channel", e.channel);
                arr.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("devcapacityevents", arr);
        final String json = o.toString();
        CloudStandIn.reply(() -> LinkCapacityEventActivity.onCapacityEvent(CloudStandIn.bytes(json)));
        return 1;
    }
}
