package com.belvolix.cloud.stubs;

import com.alibaba.sdk.android.push.noonesdk.PushChannel;
import com.belvolix.cloud.activity.DeviceActivity;
import com.belvolix.cloud.fragment.CloudRecordFragment;
import com.belvolix.cloud.fragment.MessageFragment;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the alarm-event side of the htcloud cloud (not to be had here): the events the bound
 * devices raised. A device stand-in raises an alarm with {@link #alarm}; the cloud stores it as an
 * event with the recording its camera made and uploaded to {@link CloudMedia} (a snapshot, served
 * under /app/ by {@link AccountServer}, and a clip), and pushes it through the push service to
 * every bound account that gave a push device id at login: over the app's own push channel while
 * that account is logged in on the link, else over the vendor channel that opens the popup
 * activity named at login. The event
 * calls of {@link ShadowHTCloudUtil} (queryEvent, recordSnapUrlTrans, queryEventRecordFile,
 * eventPushNotify) are answered over this state.
 */
public class CloudEvents {

    /** An event as the cloud keeps it. */
    public static class Event {
        public int dbid;
        public CloudDevices.Dev dev;
        public int channel;
        public int subsystem;
        public int eventtype = 1;
        public int eventcode = 1;
        public String eventdescri;
        public int deveventid;
        public int eventlevel = 1;
        /** yyyy-MM-dd HH:mm:ss */
        public String eventtime;
        /** The snapshot's file name, or null. */
        public String snap;
        /** The cloud recording the recorder uploaded (its snapshot and clip), or null. */
        public CloudMedia.CloudRec rec;
        /** The recording's file name, or null; its camera and channel; times as yyyyMMddHHmmss. */
        public String video;
        public CloudDevices.Dev recorder;
        public int recchannel;
        public String begin;
        public String end;
        public int filesize;
    }

    /** An event pushed to an account's phone. */
    public static class Push {
        public int pushid;
        public Accounts.Account account;
        public Event event;
        /** The push service had the account's phone (its device id). */
        public boolean delivered;
        /** The app reported it with eventPushNotify. */
        public boolean acked;
        Target to;
    }

    /** Where an account's pushes go, as given at login. */
    static class Target {
        String deviceId;
        String popupActivity;
    }

    public static final List<Event> events = new ArrayList<>();
    public static final List<Push> pushes = new ArrayList<>();
    static final Map<Accounts.Account, Target> targets = new HashMap<>();
    static final AtomicInteger ids = new AtomicInteger(5000);

    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    public static synchronized void clear() {
        events.clear();
        pushes.clear();
        targets.clear();
    }

    /** The login's push device id and popup activity (loginTH2CServerEx's 2nd and 3rd args) for the session's account. */
    static synchronized void pushTarget(String deviceId, String popupActivity) {
        Accounts.Account a = CloudStandIn.session;
        if (a != null && deviceId != null && !deviceId.isEmpty()) {
            Target t = new Target();
            t.deviceId = deviceId;
            t.popupActivity = popupActivity;
            targets.put(a, t);
        }
    }

    /**
     * The device raises an alarm at eventtime ("yyyy-MM-dd HH:mm:ss"). A camera takes a snapshot and
     * records channel 0 for the given seconds; a sensor does so through the first camera channel it
     * is related to, and has neither without a relation. The event is stored and pushed.
     */
    public static Event alarm(CloudDevices.Dev dev, String eventtime, String descri, int seconds) {
        Event e = new Event();
        List<Push> out = new ArrayList<>();
        synchronized (CloudEvents.class) {
            e.dbid = ids.incrementAndGet();
            e.deveventid = e.dbid;
            e.dev = dev;
            e.eventdescri = descri;
            e.eventtime = eventtime;
            if (!dev.vchannel.isEmpty()) {
                e.recorder = dev;
            } else if (!dev.relate.isEmpty()) {
                CloudDevices.Rel r = dev.relate.get(0);
                e.recorder = CloudDevices.findDev(r.relatedevdbid);
                e.recchannel = Integer.numberOfTrailingZeros(r.relatecameraid);
            }
            if (e.recorder != null) {
                LocalDateTime at = LocalDateTime.ofInstant(parse(eventtime).toInstant(), ZoneId.systemDefault());
                e.rec = CloudMedia.upload(e.recorder, e.recchannel, descri, at, at.plusSeconds(seconds));
                e.snap = e.rec.snap();
                e.begin = e.rec.begin.format(CloudMedia.T1);
                e.end = e.rec.end.format(CloudMedia.T1);
                e.video = e.rec.video();
                e.filesize = seconds * 64 * 1024;
            }
            events.add(e);
            for (CloudDevices.Bind b : bindsOf(dev)) {
                Target t = targets.get(b.account);
                if (t != null) {
                    Push p = new Push();
                    p.pushid = ids.incrementAndGet();
                    p.account = b.account;
                    p.event = e;
                    p.to = t;
                    pushes.add(p);
                    out.add(p);
                }
            }
        }
        for (Push p : out) {
            JsonObject extra = new JsonObject();
            extra.addProperty("devdbid", String.valueOf(dev.devdbid));
            extra.addProperty("eventpushid", String.valueOf(p.pushid));
            String title = CloudDevices.bindOf(p.account, dev.devdbid).devname + " " + descri;
            boolean appChannel = CloudStandIn.session == p.account;
            p.delivered = PushChannel.notify(p.to.deviceId, title, eventtime, extra.toString(),
                    appChannel ? null : p.to.popupActivity);
        }
        return e;
    }

    private static synchronized List<CloudDevices.Bind> bindsOf(CloudDevices.Dev dev) {
        List<CloudDevices.Bind> out = new ArrayList<>();
        synchronized (CloudDevices.class) {
            for (CloudDevices.Bind b : CloudDevices.binds) {
                if (b.dev == dev) {
                    out.add(b);
                }
            }
        }
        return out;
    }

    /** The app reports a push it received: actual args (pushid, devdbid). */
    static int eventPushNotify(int pushid, int devdbid) {
        CloudStandIn.requests.add("eventPushNotify");
        synchronized (CloudEvents.class) {
            for (Push p : pushes) {
                if (p.pushid == pushid && p.account == CloudStandIn.session && p.event.dev.devdbid == devdbid) {
                    p.acked = true;
                }
            }
        }
        return 1;
    }

    /** The HTTP address of an event's snapshot: actual args (event dbid, snapshot file name). */
    static int recordSnapUrlTrans(int dbid, String filename) {
        CloudStandIn.requests.add("recordSnapUrlTrans");
        Event e = visible(dbid);
        JsonObject o = new JsonObject();
        o.addProperty("dbid", dbid);
        if (e != null && e.snap != null && e.snap.equals(filename)) {
            o.addProperty("error_code", 0);
            o.addProperty("url", AccountServer.start() + "app/" + CloudMedia.snapName(e.rec));
        } else {
            o.addProperty("error_code", 1004);
            o.addProperty("error_msg", "没有抓拍文件");
        }
        final byte[] json = o.toString().getBytes(StandardCharsets.UTF_8);
        // one native callback per screen that asks: both match the reply by dbid
        CloudStandIn.reply(() -> {
            MessageFragment.onUrlCallback(json);
            CloudRecordFragment.snapUrlCallback(json);
        });
        return 1;
    }

    /**
     * One page of the session account's events, newest first: actual args (pageNo from 1, pageSize,
     * isFilter, filter JSON {"devdbid":N[,"starttime":"Y-M-D 00:00:00","endtime":"Y-M-D 23:59:59"]}).
     */
    static int queryEvent(int pageNo, int pageSize, boolean isFilter, byte[] filter) {
        CloudStandIn.requests.add("queryEvent");
        Accounts.Account a = CloudStandIn.session;
        if (a == null) {
            return 0;
        }
        JsonObject f = isFilter && filter != null
                ? new Gson().fromJson(new String(filter, StandardCharsets.UTF_8), JsonObject.class) : new JsonObject();
        Date from = f.has("starttime") ? parse(f.get("starttime").getAsString()) : null;
        Date to = f.has("endtime") ? parse(f.get("endtime").getAsString()) : null;
        JsonArray page = new JsonArray();
        int record;
        synchronized (CloudEvents.class) {
            List<Event> found = new ArrayList<>();
            for (Event e : events) {
                Date at = parse(e.eventtime);
                if (CloudDevices.bindOf(a, e.dev.devdbid) != null
                        && (!f.has("devdbid") || f.get("devdbid").getAsInt() == e.dev.devdbid)
                        && (from == null || !at.before(from)) && (to == null || !at.after(to))) {
                    found.add(e);
                }
            }
            found.sort((x, y) -> x.eventtime.equals(y.eventtime) ? y.dbid - x.dbid : y.eventtime.compareTo(x.eventtime));
            record = found.size();
            for (int i = (pageNo - 1) * pageSize; i >= 0 && i < Math.min(record, pageNo * pageSize); i++) {
                page.add(json(a, found.get(i)));
            }
        }
        JsonObject o = new JsonObject();
        o.add("events", page);
        o.addProperty("cmd", "queryevent");
        o.addProperty("pageno", String.valueOf(pageNo));
        o.addProperty("record", String.valueOf(record));
        final byte[] json = o.toString().getBytes(StandardCharsets.UTF_8);
        final int count = (record + pageSize - 1) / pageSize;
        final int total = record;
        CloudStandIn.reply(() -> MessageFragment.onQueryEventCallback(pageNo, pageSize, count, total, json));
        return 1;
    }

    /** The recording files of an event, with their times: actual arg (event dbid). */
    static int queryEventRecordFile(long dbid) {
        CloudStandIn.requests.add("queryEventRecordFile");
        Event e = visible((int) dbid);
        JsonObject o = new JsonObject();
        o.add("filelist", e == null ? new JsonArray() : files(e));
        final byte[] json = o.toString().getBytes(StandardCharsets.UTF_8);
        CloudStandIn.reply(() -> DeviceActivity.eventRecordFileCallback(json));
        return 1;
    }

    /** An event of a device the session's account is bound to, or null. */
    private static synchronized Event visible(int dbid) {
        Accounts.Account a = CloudStandIn.session;
        for (Event e : events) {
            if (e.dbid == dbid && a != null && CloudDevices.bindOf(a, e.dev.devdbid) != null) {
                return e;
            }
        }
        return null;
    }

    /** An event as the app's EventResult.Event JSON, for an account (its name for the device). */
    static JsonObject json(Accounts.Account a, Event e) {
        JsonObject o = new JsonObject();
        o.addProperty("devname", CloudDevices.bindOf(a, e.dev.devdbid).devname);
        o.addProperty("dbid", e.dbid);
        o.addProperty("devdbid", e.dev.devdbid);
        o.addProperty("subsystem", e.subsystem);
        o.addProperty("channel", e.channel);
        o.addProperty("eventtype", e.eventtype);
        o.addProperty("eventcode", e.eventcode);
        o.addProperty("eventdescri", e.eventdescri);
        o.addProperty("deveventid", e.deveventid);
        o.addProperty("eventlevel", e.eventlevel);
        o.addProperty("eventtime", e.eventtime);
        o.addProperty("read", 0);
        JsonArray files = files(e);
        if (files.size() == 0) {
            o.addProperty("videorecordfile", "");
        } else {
            JsonObject rec = new JsonObject();
            rec.add("filelist", files);
            o.addProperty("videorecordfile", rec.toString());
        }
        return o;
    }

    /** The videorecordfile file list: the recording, then the snapshot. */
    static JsonArray files(Event e) {
        JsonArray list = new JsonArray();
        if (e.video != null) {
            JsonObject v = new JsonObject();
            v.addProperty("filetype", "video");
            v.addProperty("filename", e.video);
            v.addProperty("devid", e.recorder.devdbid);
            v.addProperty("channel", String.valueOf(e.recchannel));
            v.addProperty("BeginTime", e.begin);
            v.addProperty("EndTime", e.end);
            v.addProperty("FileSize", String.valueOf(e.filesize));
            list.add(v);
        }
        if (e.snap != null) {
            JsonObject s = new JsonObject();
            s.addProperty("filetype", "snap");
            s.addProperty("filename", e.snap);
            list.add(s);
        }
        return list;
    }

    /** "yyyy-MM-dd HH:mm:ss", also unpadded ("2026-3-5 00:00:00", as the app's filter sends it). */
    private static Date parse(String time) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("y-M-d H:m:s", Locale.US);
            f.setLenient(false);
            return f.parse(time);
        } catch (ParseException ex) {
            throw new IllegalArgumentException("bad time: " + time, ex);
        }
    }
}
