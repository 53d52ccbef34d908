package com.belvolix.cloud.stubs;

import com.belvolix.cloud.activity.CustomDefendDateActivity;
import com.belvolix.cloud.activity.DefendEditActivity;
import com.belvolix.cloud.activity.DefendsActivity;
import com.belvolix.cloud.pojo.DefendPlanResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the arming side of the htcloud cloud (not to be had here): each device's arming
 * plans, each account's custom days (extra workdays, days off) and the cloud's own public holidays.
 * Plan changes need the owner's bind (powertype 0) to the device; custom days belong to the account
 * logged in on the link.
 */
public class CloudPlans {

    /** An arming plan of a device. Times are kept as "HH:MM:SS". */
    public static class Plan {
        public int planId;
        public String createTime;
        public int devdbid;
        public String alias;
        public String startTime;
        public String endTime;
        /** 1 no repeat, 2 workdays, 3 every day, 4 weekdays of week, 5 holidays. */
        public int repeat;
        /** 0x01 Monday ... 0x20 Saturday, 0x40 Sunday. */
        public int week;
        public int status;
    }

    /** A custom day of an account: type 1 extra workday (overtime), 2 day off. */
    public static class Day {
        public int id;
        public Accounts.Account account;
        public String day;
        public int type;
        public String remark;
    }

    public static final List<Plan> plans = new ArrayList<>();
    public static final List<Day> days = new ArrayList<>();

    public static synchronized void clear() {
        plans.clear();
        days.clear();
    }

    /** A plan as the device keeps it (state a test starts from). */
    public static synchronized Plan plan(int devdbid, String alias, String start, String end, int repeat, int week, int status) {
        Plan p = new Plan();
        p.planId = CloudDevices.ids.incrementAndGet();
        p.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        p.devdbid = devdbid;
        p.alias = alias;
        p.startTime = seconds(start);
        p.endTime = seconds(end);
        p.repeat = repeat;
        p.week = week;
        p.status = status;
        plans.add(p);
        return p;
    }

    /** A custom day of an account (state a test starts from). */
    public static synchronized Day day(Accounts.Account a, String date, int type, String remark) {
        Day d = new Day();
        d.id = CloudDevices.ids.incrementAndGet();
        d.account = a;
        d.day = date;
        d.type = type;
        d.remark = remark;
        days.add(d);
        return d;
    }

    public static synchronized Plan findPlan(int planId) {
        for (Plan p : plans) {
            if (p.planId == planId) {
                return p;
            }
        }
        return null;
    }

    public static synchronized List<Plan> plansOf(int devdbid) {
        List<Plan> out = new ArrayList<>();
        for (Plan p : plans) {
            if (p.devdbid == devdbid) {
                out.add(p);
            }
        }
        return out;
    }

    public static synchronized List<Day> daysOf(Accounts.Account a) {
        List<Day> out = new ArrayList<>();
        for (Day d : days) {
            if (d.account == a) {
                out.add(d);
            }
        }
        return out;
    }

    private static Day findDay(Accounts.Account a, int id) {
        for (Day d : days) {
            if (d.account == a && d.id == id) {
                return d;
            }
        }
        return null;
    }

    /** "HH:MM" (as the editor sends) or "HH:MM:SS" to "HH:MM:SS"; null for anything else. */
    static String seconds(String time) {
        if (time == null || !time.matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
            return null;
        }
        String[] f = time.split(":");
        int h = Integer.parseInt(f[0]);
        int m = Integer.parseInt(f[1]);
        int s = f.length > 2 ? Integer.parseInt(f[2]) : 0;
        if (h > 23 || m > 59 || s > 59) {
            return null;
        }
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
    }

    /** True when the logged-in account owns (powertype 0) the device. */
    private static boolean owns(int devdbid) {
        Accounts.Account a = CloudStandIn.session;
        CloudDevices.Bind b = a == null ? null : CloudDevices.bindOf(a, devdbid);
        return b != null && b.powertype == 0;
    }


    // ------------------------------------------------------------------ plans

    static int getDefendPlans(int devdbid) {
        CloudStandIn.requests.add("getDefendPlans");
        Accounts.Account a = CloudStandIn.session;
        final String json;
        synchronized (CloudPlans.class) {
            if (a == null || CloudDevices.bindOf(a, devdbid) == null) {
                json = AccountServer.error(403, "无此设备");
            } else {
                JsonArray arr = new JsonArray();
                for (Plan p : plansOf(devdbid)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("PlanID", p.planId);
                    o.addProperty("CreateTime", p.createTime);
                    o.addProperty("Devdbid", p.devdbid);
                    o.addProperty("Alias", p.alias);
                    o.addProperty("StartTime", p.startTime);
                    o.addProperty("EndTime", p.endTime);
                    o.addProperty("Repeat", p.repeat);
                    o.addProperty("Week", p.week);
                    o.addProperty("Status", p.status);
                    arr.add(o);
                }
                JsonObject o = new JsonObject();
                o.add("DefendPlans", arr);
                json = o.toString();
            }
        }
        CloudStandIn.reply(() -> DefendsActivity.defendPlansCallback(CloudStandIn.bytes(json)));
        return 1;
    }

    /** The error of a plan as sent, or null when it can be kept. */
    private static String check(DefendPlanResult.DefendPlan data, String alias) {
        if (data == null || !owns(data.getDevdbid())) {
            return AccountServer.error(403, "无权限");
        }
        if (seconds(data.getStartTime()) == null || seconds(data.getEndTime()) == null
                || data.getRepeat() < 1 || data.getRepeat() > 5
                || (data.getRepeat() == 4 && (data.getWeek() & 0x7f) == 0) || alias.isEmpty()) {
            return AccountServer.error(400, "参数错误");
        }
        return null;
    }

    private static void fill(Plan p, DefendPlanResult.DefendPlan data, String alias) {
        p.devdbid = data.getDevdbid();
        p.alias = alias;
        p.startTime = seconds(data.getStartTime());
        p.endTime = seconds(data.getEndTime());
        p.repeat = data.getRepeat();
        p.week = data.getRepeat() == 4 ? data.getWeek() & 0x7f : 0;
        p.status = data.getStatus() == 1 ? 1 : 0;
    }

    static int addDefendPlans(DefendPlanResult.DefendPlan data, byte[] name) {
        CloudStandIn.requests.add("addDefendPlans");
        String alias = name == null ? "" : new String(name, StandardCharsets.UTF_8);
        String json;
        synchronized (CloudPlans.class) {
            json = check(data, alias);
            if (json == null) {
                Plan p = plan(data.getDevdbid(), alias, data.getStartTime(), data.getEndTime(), 0, 0, 0);
                fill(p, data, alias);
                json = AccountServer.ok();
            }
        }
        final String reply = json;
        CloudStandIn.reply(() -> DefendEditActivity.addPlanCallback(CloudStandIn.bytes(reply)));
        return 1;
    }

    static int modifyDefendPlan(DefendPlanResult.DefendPlan data, byte[] name) {
        CloudStandIn.requests.add("modifyDefendPlan");
        String alias = name == null ? "" : new String(name, StandardCharsets.UTF_8);
        String json;
        synchronized (CloudPlans.class) {
            json = check(data, alias);
            Plan p = data == null ? null : findPlan(data.getPlanID());
            if (json == null && (p == null || p.devdbid != data.getDevdbid())) {
                json = AccountServer.error(404, "计划不存在");
            }
            if (json == null) {
                fill(p, data, alias);
                json = AccountServer.ok();
            }
        }
        final String reply = json;
        CloudStandIn.reply(() -> DefendEditActivity.modifyPlanCallback(CloudStandIn.bytes(reply)));
        return 1;
    }

    static int deleteDefendPlan(int id) {
        CloudStandIn.requests.add("deleteDefendPlan");
        final String json;
        synchronized (CloudPlans.class) {
            Plan p = findPlan(id);
            if (p == null) {
                json = AccountServer.error(404, "计划不存在");
            } else if (!owns(p.devdbid)) {
                json = AccountServer.error(403, "无权限");
            } else {
                plans.remove(p);
                json = AccountServer.ok();
            }
        }
        CloudStandIn.reply(() -> DefendsActivity.deletePlanCallback(CloudStandIn.bytes(json)));
        return 1;
    }

    static int switchDefendPlan(int id, int enable) {
        CloudStandIn.requests.add("switchDefendPlan");
        final String json;
        synchronized (CloudPlans.class) {
            Plan p = findPlan(id);
            if (p == null) {
                json = AccountServer.error(404, "计划不存在");
            } else if (!owns(p.devdbid)) {
                json = AccountServer.error(403, "无权限");
            } else {
                p.status = enable == 1 ? 1 : 0;
                json = AccountServer.ok();
            }
        }
        CloudStandIn.reply(() -> DefendsActivity.switchPlanCallback(CloudStandIn.bytes(json)));
        return 1;
    }

    /** The holidays and the logged-in account's custom days from today to the same day next month. */
    static int getOneMonthDays() {
        CloudStandIn.requests.add("getOneMonthDays");
        Accounts.Account a = CloudStandIn.session;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar c = Calendar.getInstance();
        String from = f.format(c.getTime());
        c.add(Calendar.MONTH, 1);
        String to = f.format(c.getTime());
        JsonArray holidays = new JsonArray();
        for (int year = Integer.parseInt(from.substring(0, 4)); year <= Integer.parseInt(to.substring(0, 4)); year++) {
            for (String[] h : holidays(year)) {
                if (h[0].compareTo(from) >= 0 && h[0].compareTo(to) <= 0) {
                    JsonObject o = new JsonObject();
                    o.addProperty("holiday", h[0]);
                    holidays.add(o);
                }
            }
        }
        JsonArray custom = new JsonArray();
        synchronized (CloudPlans.class) {
            for (Day d : daysOf(a)) {
                if (d.day.compareTo(from) >= 0 && d.day.compareTo(to) <= 0) {
                    JsonObject o = new JsonObject();
                    o.addProperty("customday", d.day);
                    custom.add(o);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("Holidays", holidays);
        o.add("CustomDays", custom);
        final String json = o.toString();
        CloudStandIn.reply(() -> DefendsActivity.oneMonthDaysCallback(CloudStandIn.bytes(json)));
        return 1;
    }

    // ------------------------------------------------------------------ custom days, holidays

    /**
     * The cloud's public holidays of a year, each {"yyyy-MM-dd", name}: New Year's Day, Qingming
     * (the solar term, 4 or 5 April), Labour Day 1-3 May and National Day 1-7 October.
     */
    static List<String[]> holidays(int year) {
        List<String[]> out = new ArrayList<>();
        out.add(new String[] {String.format(Locale.US, "%04d-01-01", year), "元旦"});
        int y = year % 100;
        int qingming = (int) (y * 0.2422 + 4.81) - y / 4;
        out.add(new String[] {String.format(Locale.US, "%04d-04-%02d", year, qingming), "清明节"});
        for (int d = 1; d <= 3; d++) {
            out.add(new String[] {String.format(Locale.US, "%04d-05-%02d", year, d), "劳动节"});
        }
        for (int d = 1; d <= 7; d++) {
            out.add(new String[] {String.format(Locale.US, "%04d-10-%02d", year, d), "国庆节"});
        }
        return out;
    }

    /** The holidays of the year shown (the current year). */
    static int getFestival() {
        CloudStandIn.requests.add("getFestival");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        JsonArray arr = new JsonArray();
        int id = 1;
        for (String[] h : holidays(year)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id++);
            o.addProperty("dateday", h[0]);
            o.addProperty("type", 1);
            o.addProperty("holiday", h[1]);
            o.addProperty("remark", h[1] + "放假");
            arr.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("festivals", arr);
        final byte[] json = CloudStandIn.bytes(o.toString());
        CloudStandIn.reply(() -> CustomDefendDateActivity.FestivalCallback(json.length, json));
        return 1;
    }

    static int getCustomDefendDays() {
        CloudStandIn.requests.add("getCustomDefendDays");
        Accounts.Account a = CloudStandIn.session;
        JsonArray arr = new JsonArray();
        synchronized (CloudPlans.class) {
            for (Day d : daysOf(a)) {
                JsonObject o = new JsonObject();
                o.addProperty("ID", d.id);
                o.addProperty("CustomDay", d.day);
                o.addProperty("Type", d.type);
                o.addProperty("Remark", d.remark);
                arr.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("CustomDefendDay", arr);
        final String json = a == null ? AccountServer.error(401, "未登录") : o.toString();
        CloudStandIn.reply(() -> CustomDefendDateActivity.CustomDaysCallback(CloudStandIn.bytes(json)));
        return 1;
    }

    /** The app passes (date "yyyy-MM-dd", type, remark) under the declared names. */
    static int addCustomDefendDay(String type, int days, byte[] name) {
        CloudStandIn.requests.add("addCustomDefendDay");
        Accounts.Account a = CloudStandIn.session;
        String date = type;
        String json;
        synchronized (CloudPlans.class) {
            if (a == null) {
                json = AccountServer.error(401, "未登录");
            } else if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}") || (days != 1 && days != 2)) {
                json = AccountServer.error(400, "参数错误");
            } else {
                json = null;
                for (Day d : daysOf(a)) {
                    if (d.day.equals(date)) {
                        json = AccountServer.error(409, "日期已存在");
                    }
                }
                if (json == null) {
                    day(a, date, days, name == null ? "" : new String(name, StandardCharsets.UTF_8));
                    json = AccountServer.ok();
                }
            }
        }
        final String reply = json;
        CloudStandIn.reply(() -> CustomDefendDateActivity.EditDayCallback(CloudStandIn.bytes(reply)));
        return 1;
    }

    /** The app passes (ID, type, remark). */
    static int modifyCustomDefendDay(int id, int days, byte[] name) {
        CloudStandIn.requests.add("modifyCustomDefendDay");
        final String json;
        synchronized (CloudPlans.class) {
            Day d = findDay(CloudStandIn.session, id);
            if (d == null) {
                json = AccountServer.error(404, "日期不存在");
            } else if (days != 1 && days != 2) {
                json = AccountServer.error(400, "参数错误");
            } else {
                d.type = days;
                d.remark = name == null ? "" : new String(name, StandardCharsets.UTF_8);
                json = AccountServer.ok();
            }
        }
        CloudStandIn.reply(() -> CustomDefendDateActivity.EditDayCallback(CloudStandIn.bytes(json)));
        return 1;
    }

    static int deleteCustomDefendDay(int id) {
        CloudStandIn.requests.add("deleteCustomDefendDay");
        final String json;
        synchronized (CloudPlans.class) {
            Day d = findDay(CloudStandIn.session, id);
            if (d == null) {
                json = AccountServer.error(404, "日期不存在");
            } else {
                days.remove(d);
                json = AccountServer.ok();
            }
        }
        CloudStandIn.reply(() -> CustomDefendDateActivity.EditDayCallback(CloudStandIn.bytes(json)));
        return 1;
    }
}
