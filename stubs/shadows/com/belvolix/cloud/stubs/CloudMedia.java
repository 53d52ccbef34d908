package com.belvolix.cloud.stubs;

import android.graphics.Bitmap;

import com.belvolix.cloud.activity.DeviceActivity;
import com.belvolix.cloud.fragment.CloudRecordFragment;
import com.belvolix.cloud.fragment.DeviceRecordFragment;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the stream side of the htcloud cloud and its stream server (not to be had here):
 * live streams, the SD-card recordings of the cameras ({@link CloudCamera}) and the cloud
 * recordings (events with a snapshot and a clip) that the cameras upload.
 */
public class CloudMedia {

    static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter T1 = CloudCamera.T1;

    /** A cloud recording: an event of a camera with its snapshot and its clip. */
    public static class CloudRec {
        public int dbid;
        public CloudDevices.Dev dev;
        public int channel;
        public String descri;
        public LocalDateTime begin;
        public LocalDateTime end;

        public String video() {
            return "cloud/" + dev.devdbid + "/" + channel + "/" + begin.format(T1) + ".mp4";
        }

        public String snap() {
            return "cloud/" + dev.devdbid + "/" + channel + "/" + begin.format(T1) + ".jpg";
        }
    }

    /** A resource the stream server handed out (a token for a live stream or a recording). */
    static class Res {
        String kind;        // live, sd, cloud
        int devdbid;
        int channel;
    }

    public static final List<CloudRec> cloud = new ArrayList<>();
    static final Map<String, Res> resources = new HashMap<>();
    /** The resource opened on the player's session, and the cloud file picked on it. */
    static Res open;
    static CloudRec file;
    /** When the stream server ends the live preview unless delayRealPlay extends it. */
    public static volatile long liveUntil;

    /** The channel of the live stream open on the player's session, or -1. */
    public static synchronized int liveChannel() {
        return open != null && "live".equals(open.kind) ? open.channel : -1;
    }

    public static synchronized void clear() {
        cloud.clear();
        resources.clear();
        open = null;
        file = null;
        CloudCamera.clear();
    }

    /** The camera uploads an event with its snapshot and clip. */
    public static synchronized CloudRec upload(CloudDevices.Dev d, int channel, String descri, LocalDateTime begin, LocalDateTime end) {
        CloudRec r = new CloudRec();
        r.dbid = CloudDevices.ids.incrementAndGet();
        r.dev = d;
        r.channel = channel;
        r.descri = descri;
        r.begin = begin;
        r.end = end;
        cloud.add(r);
        // the snapshot is the camera's picture at the event, as a JPEG on the file server
        Bitmap bm = Bitmap.createBitmap(CloudCamera.WIDTH, CloudCamera.HEIGHT, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < CloudCamera.HEIGHT; y++) {
            for (int x = 0; x < CloudCamera.WIDTH; x++) {
                int l = CloudCamera.luma(x, y, begin, 0);
                bm.setPixel(x, y, 0xff000000 | l << 16 | l << 8 | l);
            }
        }
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        AccountServer.start();
        AccountServer.publish(snapName(r), jpg.toByteArray());
        return r;
    }

    static String snapName(CloudRec r) {
        return "snap_" + r.dbid + ".jpg";
    }

    private static CloudDevices.Dev myDevice(int devdbid) {
        Accounts.Account a = CloudStandIn.session;
        return a == null || CloudDevices.bindOf(a, devdbid) == null ? null : CloudDevices.findDev(devdbid);
    }

    /** A stream-server resource for the device, as HtssStreamRsp JSON. */
    private static String resource(String kind, int devdbid, int channel) {
        Res r = new Res();
        r.kind = kind;
        r.devdbid = devdbid;
        r.channel = channel;
        String token = UUID.randomUUID().toString();
        resources.put(token, r);
        JsonObject o = new JsonObject();
        o.addProperty("streamserveraccesstoken", token);
        o.addProperty("resourceuri", kind + "/" + devdbid + "/" + channel);
        o.addProperty("streamserverip_lan", "127.0.0.1");
        o.addProperty("streamserverport_lan", 554);
        o.addProperty("streamserverip_wan", "127.0.0.1");
        o.addProperty("streamserverport_wan", 554);
        o.addProperty("streamserverip_lan_v6", "");
        o.addProperty("streamserverip_wan_v6", "");
        o.addProperty("reqid", resources.size());
        return o.toString();
    }

    static synchronized int requestVideo(HTCloudUtil.HtssStreamReq req) {
        CloudStandIn.requests.add("requestVideo");
        CloudDevices.Dev d = myDevice(req.devdbid);
        final String json = d == null ? AccountServer.error(404, "设备不存在")
                : d.status == 0 ? AccountServer.error(1101, "设备离线")
                : resource("live", req.devdbid, req.channel);
        CloudStandIn.reply(() -> DeviceActivity.videoRsp(CloudStandIn.msg(json)));
        return 1;
    }

    static synchronized int delayRealPlay(int devdbid, int devtype, int seconds) {
        CloudStandIn.requests.add("delayRealPlay");
        liveUntil = System.currentTimeMillis() + seconds * 1000L;
        return 1;
    }

    static synchronized int reqDevPlayback(int devdbid, int devtype, int one) {
        CloudStandIn.requests.add("reqDevPlayback");
        final String json = myDevice(devdbid) == null ? AccountServer.error(404, "设备不存在") : resource("sd", devdbid, 0);
        CloudStandIn.reply(() -> DeviceActivity.devRecordPlaybackCallback(json.getBytes(StandardCharsets.UTF_8)));
        return 1;
    }

    static synchronized int reqRecord(int devdbid, int devtype) {
        CloudStandIn.requests.add("reqRecord");
        final String json = myDevice(devdbid) == null ? AccountServer.error(404, "设备不存在") : resource("cloud", devdbid, 0);
        CloudStandIn.reply(() -> DeviceActivity.recordRsp(CloudStandIn.msg(json)));
        return 1;
    }

    static int netSdkInit() {
        CloudStandIn.requests.add("netSdkInit");
        return 0;
    }

    /** Opens the resource on the stream server (playType 1 live, 2 cloud file, 3 device record). */
    static synchronized int netSdkOpenRealPlay(HTCloudUtil.HtssStreamRsp rsp, int playType) {
        CloudStandIn.requests.add("netSdkOpenRealPlay");
        Res r = rsp == null ? null : resources.get(rsp.streamserveraccesstoken);
        open = r;
        final int err = r == null ? 401 : 0;
        CloudStandIn.reply(() -> DeviceActivity.htssResponse(err));
        return err == 0 ? 0 : -1;
    }

    static synchronized int netSdkStartRealPlay() {
        CloudStandIn.requests.add("netSdkStartRealPlay");
        if (open == null) {
            return -1;
        }
        if ("live".equals(open.kind)) {
            if (liveUntil < System.currentTimeMillis()) {
                liveUntil = System.currentTimeMillis() + 180_000L;
            }
            CloudCamera.stream(null, null, false);
        }
        return 0;
    }

    static int netSdkStopRealPlay() {
        CloudStandIn.requests.add("netSdkStopRealPlay");
        CloudCamera.stop();
        return 0;
    }

    static synchronized int netSdkCloseRealPlay() {
        CloudStandIn.requests.add("netSdkCloseRealPlay");
        CloudCamera.stop();
        open = null;
        return 0;
    }

    static synchronized int netSdkCleanup() {
        CloudStandIn.requests.add("netSdkCleanup");
        CloudCamera.stop();
        open = null;
        file = null;
        return 0;
    }

    /** Connects to the device of the opened SD-card resource. */
    static synchronized int netSdkOpenDevice(int channel) {
        CloudStandIn.requests.add("netSdkOpenDevice");
        Res r = open;
        final int err = r != null && "sd".equals(r.kind) && CloudDevices.findDev(r.devdbid) != null
                && CloudDevices.findDev(r.devdbid).status == 1 ? 0 : 1;
        if (r != null) {
            r.channel = channel;
        }
        CloudStandIn.reply(() -> DeviceActivity.openDeviceRsp(err, 0, null));
        return 1;
    }

    /**
     * The header of a cloud file of the opened cloud resource: a recording of its device or, for a
     * sensor (whose alarm events its related camera records), of a camera it is related to.
     */
    static synchronized int netSdkPlayBackSendReordFile(String uri) {
        CloudStandIn.requests.add("netSdkPlayBackSendReordFile");
        CloudRec found = null;
        if (open != null && "cloud".equals(open.kind)) {
            CloudDevices.Dev d = CloudDevices.findDev(open.devdbid);
            for (CloudRec c : cloud) {
                if (c.video().equals(uri) && (c.dev.devdbid == open.devdbid
                        || d != null && d.relate.stream().anyMatch(r -> r.relatedevdbid == c.dev.devdbid))) {
                    found = c;
                }
            }
        }
        file = found;
        if (found == null) {
            CloudStandIn.reply(() -> DeviceActivity.recordFileRsp(404, new byte[0]));
            return 1;
        }
        JsonObject o = new JsonObject();
        o.addProperty("Action", "DESCRIBE");
        o.addProperty("DESCRIBE", found.video());
        o.addProperty("ObjectSize", (int) java.time.Duration.between(found.begin, found.end).getSeconds() * 40_000);
        o.addProperty("BeginTime", found.begin.format(T1));
        o.addProperty("EndTime", found.end.format(T1));
        final byte[] json = o.toString().getBytes(StandardCharsets.UTF_8);
        CloudStandIn.reply(() -> DeviceActivity.recordFileRsp(0, json));
        return 1;
    }

    /** Plays the opened recording from start (T1) up to end (T1, or "" for the end of the day). */
    static synchronized int netSdkPlayBackPlay(String startTime, String endTime, int reqId) {
        CloudStandIn.requests.add("netSdkPlayBackPlay");
        Res r = open;
        if (r == null || startTime == null) {
            return -1;
        }
        LocalDateTime from;
        LocalDateTime until;
        try {
            from = LocalDateTime.parse(startTime, T1);
            until = endTime == null || endTime.isEmpty() ? from.toLocalDate().atTime(23, 59, 59)
                    : LocalDateTime.parse(endTime, T1);
        } catch (java.time.format.DateTimeParseException e) {
            return -1;
        }
        if ("cloud".equals(r.kind)) {
            if (file == null) {
                return -1;
            }
            from = from.isBefore(file.begin) ? file.begin : from;
            until = until.isAfter(file.end) ? file.end : until;
        } else if ("sd".equals(r.kind)) {
            // from the clip that holds the start time, or the next one, to the end of the clips
            CloudCamera.SdClip clip = null;
            LocalDateTime last = null;
            synchronized (CloudCamera.class) {
                for (CloudCamera.SdClip c : CloudCamera.sdcard) {
                    if (c.devdbid != r.devdbid || c.channel != r.channel || !c.stop.isAfter(from) || c.start.isAfter(until)) {
                        continue;
                    }
                    if (clip == null || c.start.isBefore(clip.start)) {
                        clip = c;
                    }
                    if (last == null || c.stop.isAfter(last)) {
                        last = c.stop;
                    }
                }
            }
            if (clip == null) {
                return -1;
            }
            from = from.isBefore(clip.start) ? clip.start : from;
            until = until.isAfter(last) ? last : until;
        } else {
            return -1;
        }
        CloudCamera.stream(from, until, true);
        return 0;
    }

    static int netSdkPlayBackPause() {
        CloudStandIn.requests.add("netSdkPlayBackPause");
        CloudCamera.stop();
        return 0;
    }

    static int netSdkPlayBackClose() {
        CloudStandIn.requests.add("netSdkPlayBackClose");
        CloudCamera.stop();
        return 0;
    }

    static int netSdkPlayBackSemPause() {
        CloudStandIn.requests.add("netSdkPlayBackSemPause");
        return 0;
    }

    static int netSdkPlayBackSemWait() {
        CloudStandIn.requests.add("netSdkPlayBackSemWait");
        CloudCamera.hold(true);
        return 0;
    }

    static int netSdkPlayBackSemPost() {
        CloudStandIn.requests.add("netSdkPlayBackSemPost");
        CloudCamera.hold(false);
        return 0;
    }

    /** The SD-card clips of a day, asked as (devdbid, devtype, channel, 55, "yyyy-MM-dd 00:00:00", "yyyy-MM-dd 23:59:59", ...). */
    static int getDevRecordList(int devdbid, int devtype, int channel, int streamType, String start, String stop, int limit, int page, int back) {
        CloudStandIn.requests.add("getDevRecordList");
        LocalDateTime from = LocalDateTime.parse(start, DAY_TIME);
        LocalDateTime to = LocalDateTime.parse(stop, DAY_TIME);
        List<CloudCamera.SdClip> clips = new ArrayList<>();
        synchronized (CloudCamera.class) {
            for (CloudCamera.SdClip c : CloudCamera.sdcard) {
                if (c.devdbid == devdbid && c.channel == channel && !c.stop.isBefore(from) && !c.start.isAfter(to)) {
                    clips.add(c);
                }
            }
        }
        clips.sort((a, b) -> a.start.compareTo(b.start));
        if (myDevice(devdbid) == null) {
            final String json = "{\"reqslt\":1}";
            CloudStandIn.reply(() -> DeviceRecordFragment.devRecordListCallback(json.getBytes(StandardCharsets.UTF_8)));
            return 1;
        }
        if (clips.isEmpty()) {
            // the device finds no file: no final packet is sent
            final String json = "{\"reqslt\":0,\"filelist\":[]}";
            CloudStandIn.reply(() -> DeviceRecordFragment.devRecordListCallback(json.getBytes(StandardCharsets.UTF_8)));
            return 1;
        }
        for (int i = 0; i < clips.size(); i += 10) {
            JsonObject o = new JsonObject();
            o.addProperty("reqslt", 0);
            o.addProperty("finallypacket", i + 10 >= clips.size() ? 1 : 0);
            JsonArray files = new JsonArray();
            for (CloudCamera.SdClip c : clips.subList(i, Math.min(clips.size(), i + 10))) {
                JsonObject f = new JsonObject();
                f.addProperty("filename", c.filename());
                f.addProperty("starttime", c.start.format(DAY_TIME));
                f.addProperty("stoptime", c.stop.format(DAY_TIME));
                f.addProperty("filesize", (int) java.time.Duration.between(c.start, c.stop).getSeconds() * 40_000);
                f.addProperty("filetype", 0);
                files.add(f);
            }
            o.add("filelist", files);
            final byte[] json = o.toString().getBytes(StandardCharsets.UTF_8);
            CloudStandIn.reply(() -> DeviceRecordFragment.devRecordListCallback(json));
        }
        return 1;
    }

    /** The days of a month that have SD-card clips, asked as (devdbid, devtype, channel, year, month 1-12). */
    static int getDevRecordMonthList(int devdbid, int devtype, int channel, int year, int month) {
        CloudStandIn.requests.add("getDevRecordMonthList");
        JsonObject days = new JsonObject();
        LocalDate first = LocalDate.of(year, month, 1);
        for (int d = 1; d <= first.lengthOfMonth(); d++) {
            LocalDateTime from = first.withDayOfMonth(d).atStartOfDay();
            LocalDateTime to = from.plusDays(1);
            int has = 0;
            synchronized (CloudCamera.class) {
                for (CloudCamera.SdClip c : CloudCamera.sdcard) {
                    if (c.devdbid == devdbid && c.channel == channel && c.stop.isAfter(from) && c.start.isBefore(to)) {
                        has = 1;
                    }
                }
            }
            days.addProperty("day" + d, has);
        }
        JsonObject o = new JsonObject();
        o.addProperty("reqslt", myDevice(devdbid) == null ? 1 : 0);
        o.addProperty("year", year);
        o.addProperty("month", month);
        o.add("monthlyrecord", days);
        final byte[] json = o.toString().getBytes(StandardCharsets.UTF_8);
        CloudStandIn.reply(() -> DeviceRecordFragment.devRecordMonthList(json));
        return 1;
    }

    /** The cloud recordings of a device's channel in a time range, asked as (devdbid, channel, 0, start, stop). */
    static synchronized int queryEventByTime(int devdbid, int channel, int limit, String start, String stop) {
        CloudStandIn.requests.add("queryEventByTime");
        LocalDateTime from = LocalDateTime.parse(start, DAY_TIME);
        LocalDateTime to = LocalDateTime.parse(stop, DAY_TIME);
        JsonArray events = new JsonArray();
        if (myDevice(devdbid) != null) {
            for (CloudRec c : cloud) {
                if (c.dev.devdbid != devdbid || c.channel != channel || c.begin.isBefore(from) || c.begin.isAfter(to)) {
                    continue;
                }
                JsonObject v = new JsonObject();
                v.addProperty("filetype", "video");
                v.addProperty("filename", c.video());
                v.addProperty("devid", devdbid);
                v.addProperty("channel", String.valueOf(channel));
                v.addProperty("BeginTime", c.begin.format(T1));
                v.addProperty("EndTime", c.end.format(T1));
                v.addProperty("FileSize", String.valueOf(java.time.Duration.between(c.begin, c.end).getSeconds() * 40_000));
                JsonObject s = new JsonObject();
                s.addProperty("filetype", "snap");
                s.addProperty("filename", c.snap());
                JsonArray files = new JsonArray();
                files.add(v);
                files.add(s);
                JsonObject rec = new JsonObject();
                rec.add("filelist", files);
                JsonObject e = new JsonObject();
                e.addProperty("dbid", c.dbid);
                e.addProperty("devdbid", devdbid);
                e.addProperty("devtype", c.dev.devtype);
                e.addProperty("channel", channel);
                e.addProperty("eventdescri", c.descri);
                e.addProperty("eventtime", c.begin.format(DAY_TIME));
                e.addProperty("videorecord", rec.toString());
                events.add(e);
            }
        }
        JsonObject o = new JsonObject();
        o.add("events", events);
        final byte[] json = o.toString().getBytes(StandardCharsets.UTF_8);
        CloudStandIn.reply(() -> CloudRecordFragment.devEventCallback(json));
        return 1;
    }

    /**
     * The snapshot URL of one of these cloud recordings (asked as (event dbid, snapshot file)), or 0
     * when the dbid is not one of them, so the event store answers.
     */
    static synchronized int recordSnapUrlTrans(int dbid, String snap) {
        for (CloudRec c : cloud) {
            if (c.dbid == dbid && c.snap().equals(snap)) {
                CloudStandIn.requests.add("recordSnapUrlTrans");
                JsonObject o = new JsonObject();
                o.addProperty("dbid", dbid);
                o.addProperty("url", AccountServer.baseUrl() + "app/" + snapName(c));
                final byte[] json = o.toString().getBytes(StandardCharsets.UTF_8);
                CloudStandIn.reply(() -> CloudRecordFragment.snapUrlCallback(json));
                return 1;
            }
        }
        return 0;
    }
}
