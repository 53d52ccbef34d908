/*
 * Drives the arming-plan and custom-day screens end to end against the stub cloud. Each test seeds
 * CloudPlans with plans or days for the one camera that setUp binds to a fresh account, then logs
 * in through App. It walks the UI through long-press menus, menu items, dialogs and calendar
 * touches, and checks both what the screens show and what the stubs now hold. Screens go through
 * open, which records them in screens and in App's list, so tearDown's App.closeAll and
 * customDaysScreen can close them. The helpers at the end find views by id, text or position and
 * feed taps and long presses through the main looper.
 */
package com.belvolix.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.belvolix.cloud.activity.CustomDefendDateActivity;
import com.belvolix.cloud.activity.DefendEditActivity;
import com.belvolix.cloud.activity.DefendsActivity;
import com.belvolix.cloud.activity.MainActivity;
import com.belvolix.cloud.stubs.Accounts;
import com.belvolix.cloud.stubs.CloudDevices;
import com.belvolix.cloud.stubs.CloudPlans;
import com.belvolix.cloud.stubs.CloudStandIn;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Arming plans of a device (Home) and the account's custom arming days (Me). */
@RunWith(RobolectricTestRunner.class)
public class ArmingTest {

    /**
     * Controllers built by open in this test. customDaysScreen closes them so that MainActivity is
     * in front again before it switches tabs. The list is never cleared, which is harmless because
     * App.close skips screens already destroyed.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Made afresh in each setUp: acc is passed to the custom-day helpers, and cam.devdbid keys
     * every plan.
     */
    private Accounts.Account acc;
    private CloudDevices.Dev cam;

    @Before
    public void setUp() {
        // The stub stores are static and outlive a test, so they are emptied before the new
        // account, camera and binding are made.
        Accounts.clear();
        CloudDevices.clear();
        CloudPlans.clear();
        acc = App.account("ana01", "", "", "secret1");
        cam = CloudDevices.camera("SN0001", "客厅", 1);
        // Binding gives the account exactly one device, which plansScreen relies on when it waits
        // for a single card.
        CloudDevices.bind(acc, cam, 0);
    }

    @After
    public void tearDown() {
        App.closeAll();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void plansListWithSwitchesAndSwitchIsKept() {
        // The arguments run alias, start, end, repeat, week bits and status, as the asserts on the
        // stored fields show. Repeat 3 is listed as every_day, and status 1 shows the switch on.
        // night is kept so the test can watch the stub object itself change.
        CloudPlans.Plan night = CloudPlans.plan(cam.devdbid, "夜间", "22:00", "06:30", 3, 0, 1);
        // Status 0 here, so the second row's switch shows off.
        CloudPlans.plan(cam.devdbid, "周末", "09:00:00", "18:00:00", 4, 0x41, 0);
        MainActivity a = App.loggedIn("ana01", "secret1").get();
        ActivityController<DefendsActivity> d = plansScreen(a);
        ListView list = d.get().findViewById(R.id.list_view_defend_plan);
        // Rows come from a reply, so the list is polled until both are laid out.
        Waits.until("plans listed", () -> list.getChildCount() == 2);
        assertEquals("夜间", text(list.getChildAt(0), R.id.tv_defend_item_alias));
        assertEquals("22:00—06:30", text(list.getChildAt(0), R.id.tv_defend_item_time));
        assertEquals(a.getString(R.string.every_day), text(list.getChildAt(0), R.id.tv_defend_item_week));
        assertTrue(switchOf(list, 0).isChecked());
        assertFalse(switchOf(list, 1).isChecked());

        // The wait is on the Plan's status in the stub, not on the switch, so a switch that
        // flipped only on screen would time out.
        switchOf(list, 0).performClick();
        Waits.until("switched off", () -> night.status == 0);
        // Closing and reopening the screen shows that the switch state comes back from the stub
        // rather than from the old row views.
        App.close(d);
        ListView again = plansScreen(a).get().findViewById(R.id.list_view_defend_plan);
        Waits.until("plans listed", () -> again.getChildCount() == 2);
        assertFalse(switchOf(again, 0).isChecked());
        switchOf(again, 0).performClick();
        Waits.until("switched on", () -> night.status == 1);
    }

    @Test
    public void addPlanRefusesMissingRepeatWeekdayAndName() {
        MainActivity a = App.loggedIn("ana01", "secret1").get();
        ActivityController<DefendsActivity> d = plansScreen(a);
        // settle lets the plan list arrive before the add item runs its check against it.
        settle();
        DefendEditActivity e = addScreen(d);

        // Each save fails one check in turn: no repeat type, then custom repeat with no weekday,
        // then no name. Each step fixes one problem and checks the next toast.
        save(e);
        assertEquals("请选择重复类型", ShadowToast.getTextOfLatestToast());
        e.findViewById(R.id.layout_item_defend_repeat).performClick();
        // Picking custom and confirming with no box ticked sets a repeat type but an empty week,
        // which gives the second refusal.
        latestDialog().findViewById(R.id.radio_defend_repeat_custom).performClick();
        latestDialog().findViewById(R.id.button_defend_custom_sure).performClick();
        save(e);
        assertEquals("自定义中未选择", ShadowToast.getTextOfLatestToast());

        e.findViewById(R.id.layout_item_defend_repeat).performClick();
        latestDialog().findViewById(R.id.radio_defend_repeat_custom).performClick();
        // The radio click opens the weekday dialog anew; its reference is kept because both boxes
        // and the confirm button are in it.
        Dialog week = latestDialog();
        ((CompoundButton) week.findViewById(R.id.checkbox_defend_custom_0)).setChecked(true);
        ((CompoundButton) week.findViewById(R.id.checkbox_defend_custom_1)).setChecked(true);
        week.findViewById(R.id.button_defend_custom_sure).performClick();
        save(e);
        assertEquals(e.getString(R.string.please_input_name), ShadowToast.getTextOfLatestToast());

        alias(e, "周末");
        TimePicker start = e.findViewById(R.id.timePickerStartTime);
        // 8:05 on the start picker is stored as "08:05:00", with seconds appended, as the assert
        // on startTime shows.
        start.setHour(8);
        start.setMinute(5);
        save(e);
        // The edit screen finishes only after a successful add, so isFinishing marks the reply.
        Waits.until("added", e::isFinishing);
        assertEquals(e.getString(R.string.add_success), ShadowToast.getTextOfLatestToast());
        CloudPlans.Plan p = CloudPlans.plansOf(cam.devdbid).get(0);
        // The two ticked boxes come out as week bits 0x41 (0x01 and 0x40), and choosing custom
        // stored repeat 4.
        assertEquals(0x41, p.week);
        assertEquals(4, p.repeat);
        assertEquals("08:05:00", p.startTime);

        // Pausing and resuming the list screen makes it load again, which picks up the plan added
        // from the other screen.
        d.pause().resume();
        ListView list = d.get().findViewById(R.id.list_view_defend_plan);
        Waits.until("plan listed", () -> list.getChildCount() == 1);
        assertEquals("周末", text(list.getChildAt(0), R.id.tv_defend_item_alias));
        // The weekday label lists each set day followed by a space, including a trailing one.
        assertEquals("周一 周日 ", text(list.getChildAt(0), R.id.tv_defend_item_week));
    }

    @Test
    public void modifyAndDeletePlanBySwipeActions() {
        // There are two plans so that the second row can be deleted while the modified first one
        // stays.
        CloudPlans.Plan night = CloudPlans.plan(cam.devdbid, "夜间", "22:00", "06:30", 3, 0, 1);
        CloudPlans.plan(cam.devdbid, "白天", "09:00", "18:00", 2, 0, 1);
        MainActivity a = App.loggedIn("ana01", "secret1").get();
        ActivityController<DefendsActivity> d = plansScreen(a);
        ListView list = d.get().findViewById(R.id.list_view_defend_plan);
        Waits.until("plans listed", () -> list.getChildCount() == 2);

        // The row's modify action starts the edit screen for that plan; the repeat row then shows
        // every_day for repeat 3.
        list.getChildAt(0).findViewById(R.id.modify_defend_plan_item).performClick();
        DefendEditActivity e = open(DefendEditActivity.class).get();
        assertEquals(e.getString(R.string.every_day), text(e.getWindow().getDecorView(), R.id.tv_item_defend_repeat));
        alias(e, "夜班");
        ((TimePicker) e.findViewById(R.id.timePickerEndTime)).setHour(7);
        // Only the end hour changes, so the minute 30 from 06:30 carries over, giving "07:30:00".
        save(e);
        Waits.until("modified", e::isFinishing);
        assertEquals("夜班", night.alias);
        assertEquals("07:30:00", night.endTime);
        d.pause().resume();
        // The row text is polled because the reloaded list comes in after the resume.
        Waits.until("change listed", () -> "夜班".equals(text(list.getChildAt(0), R.id.tv_defend_item_alias)));

        // Delete asks first; the AlertDialog's positive button sends the request.
        list.getChildAt(1).findViewById(R.id.delete_defend_plan_item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("deleted", () -> list.getChildCount() == 1);
        assertEquals(1, CloudPlans.plansOf(cam.devdbid).size());
    }

    /** Rows reused by scrolling change no plan's switch, and their delete takes the plan they show. */
    @Test
    public void scrolledPlansKeepTheirSwitchesAndDeleteTheShownPlan() {
        // Fourteen plans, switched on and off by i % 2, so there are more rows than fit and
        // recycled row views get bound to plans with other switch states.
        for (int i = 0; i < 14; i++) {
            CloudPlans.plan(cam.devdbid, "计划" + i, "09:00", "18:00", 3, 0, i % 2);
        }
        MainActivity a = App.loggedIn("ana01", "secret1").get();
        ListView list = plansScreen(a).get().findViewById(R.id.list_view_defend_plan);
        Waits.until("plans listed", () -> list.getChildCount() > 0);
        for (int i = 0; i < 5; i++) {
            // Five scrolls of 1000 px move the list towards its end so that row views get reused.
            list.scrollListBy(1000);
        }
        settle();
        for (CloudPlans.Plan p : CloudPlans.plansOf(cam.devdbid)) {
            // The digits after the two-character prefix give i back, so every plan must still have
            // status i % 2; for example, "计划7" must stay 1. Any status changed by rebinding a row
            // shows up here.
            assertEquals(p.alias, Integer.parseInt(p.alias.substring(2)) % 2, p.status);
        }
        // After the scroll the last visible row is a reused view; its delete must take the plan
        // whose alias it shows.
        View last = list.getChildAt(list.getChildCount() - 1);
        String shown = text(last, R.id.tv_defend_item_alias);
        last.findViewById(R.id.delete_defend_plan_item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Thirteen left means exactly one plan was deleted.
        Waits.until("deleted", () -> CloudPlans.plansOf(cam.devdbid).size() == 13);
        for (CloudPlans.Plan p : CloudPlans.plansOf(cam.devdbid)) {
            assertFalse(shown, shown.equals(p.alias));
        }
    }

    /** Holiday plans count on the account's custom days, which only getOneMonthDays brings. */
    @Test
    public void addCheckCountsTheMonthsCustomDays() {
        // Three active all-day plans already reach the daily limit the other rules test checks, so
        // one more plan on a day tips it over.
        for (int i = 0; i < 3; i++) {
            CloudPlans.plan(cam.devdbid, "全天" + i, "00:00", "23:59", 3, 0, 1);
        }
        // With repeat 5 and week 0, this plan sets no weekday bit; only the custom day below can
        // put it on a day, making four there.
        CloudPlans.plan(cam.devdbid, "假日", "08:00", "20:00", 5, 0, 1);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 3);
        // A custom day of type 2, three days from today. The US locale keeps the yyyy-MM-dd digits
        // ASCII.
        CloudPlans.day(acc, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()), 2, "出差");
        MainActivity a = App.loggedIn("ana01", "secret1").get();
        ActivityController<DefendsActivity> d = plansScreen(a);
        // settle lets the plans and the month's custom days arrive before the menu check runs.
        settle();
        shadowOf(d.get()).clickMenuItem(R.id.add_defend);
        assertEquals(a.getString(R.string.too_many_defend), ShadowToast.getTextOfLatestToast());
        // started finds no edit screen, so nothing was launched after the refusal.
        assertNull(started(DefendEditActivity.class));
    }

    @Test
    public void customDaysOnTheCalendar() {
        MainActivity a = App.loggedIn("ana01", "secret1").get();
        CustomDefendDateActivity c = customDaysScreen(a);
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        // Each click moves one month towards October, forward or back. From August (MONTH 7) that
        // is two forward clicks; from December (11) it is two back.
        for (int m = month; m != Calendar.OCTOBER; m += m < Calendar.OCTOBER ? 1 : -1) {
            clickText(c, m < Calendar.OCTOBER ? "下月" : "上月");
        }
        // Calendar.MONTH is zero-based, so the title's month is month + 1 here and below.
        assertEquals(year + "年10月", text(c.getWindow().getDecorView(), R.id.tv_title_defend_custom));
        // drawn collects the calendar's drawText calls, and October's include this holiday label.
        assertTrue(drawn(c).contains("国庆节"));
        clickText(c, "今天");
        assertEquals(year + "年" + (month + 1) + "月", text(c.getWindow().getDecorView(), R.id.tv_title_defend_custom));

        // First a short tap on day 20, then a long press on it, which opens the remark dialog that
        // remark fills and confirms.
        tapDay(c, 20, false);
        tapDay(c, 20, true);
        remark("值班");
        ((CompoundButton) c.findViewById(R.id.radio_custom_defend_date_takeoff)).setChecked(true);
        tapDay(c, 21, false);
        shadowOf(c).clickMenuItem(R.id.save);
        // Both days go out on save; the stub's list is polled until both are in.
        Waits.until("added", () -> CloudPlans.daysOf(acc).size() == 2);
        assertEquals(c.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        CloudPlans.Day overtime = CloudPlans.daysOf(acc).get(0);
        assertEquals(String.format(Locale.US, "%04d-%02d-20", year, month + 1), overtime.day);
        // Day 20 keeps type 1 with the remark from the dialog, while day 21, marked after the
        // radio change, has type 2.
        assertEquals(1, overtime.type);
        assertEquals("值班", overtime.remark);
        assertEquals(2, CloudPlans.daysOf(acc).get(1).type);
        // The add-request count is taken before a second save so the two can be compared.
        int sent = Collections.frequency(CloudStandIn.requests, "addCustomDefendDay");
        shadowOf(c).clickMenuItem(R.id.save);   // nothing pending: nothing sent again
        settle();
        assertEquals(sent, Collections.frequency(CloudStandIn.requests, "addCustomDefendDay"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // not a double tap
        // A tap on a day added on this visit takes it off, and the next save removes it from the
        // stub.
        tapDay(c, 21, false);   // a day just added is taken off on the same screen
        shadowOf(c).clickMenuItem(R.id.save);
        Waits.until("taken off", () -> CloudPlans.daysOf(acc).size() == 1);

        // Reopening draws the days as loaded from the stub: the kept day's label is there and the
        // taken-off day's label is not.
        c = customDaysScreen(a);
        List<String> labels = drawn(c);
        assertTrue(labels.contains("加班") && !labels.contains("休假"));
        tapDay(c, 20, true);
        remark("夜班");
        shadowOf(c).clickMenuItem(R.id.save);
        // The same Day object gets the new remark and the count stays at one, so the long press
        // edits the saved day instead of adding another.
        Waits.until("saved", () -> CloudPlans.daysOf(acc).size() == 1 && "夜班".equals(overtime.remark));

        // A third visit checks that the edit neither dropped the kept label nor brought back the
        // removed one.
        labels = drawn(customDaysScreen(a));
        assertTrue(labels.contains("加班") && !labels.contains("休假"));
    }

    // ------------------------------------------------------------------ rules

    /** The add check counts active plans per day, each weekday bit on its own day. */
    @Test
    public void addCheckCountsActivePlansPerDayByWeekdayBit() {
        // Two active all-day plans count on every day; "关闭" has status 0 and must not count.
        CloudPlans.plan(cam.devdbid, "全天1", "00:00", "23:59", 3, 0, 1);
        CloudPlans.plan(cam.devdbid, "全天2", "00:00", "23:59", 3, 0, 1);
        CloudPlans.plan(cam.devdbid, "关闭", "00:00", "23:59", 3, 0, 0);
        // A Sunday-only plan (bit 0x40) and a Monday-only plan (bit 0x01) bring those two days to
        // three active plans each, which still allows an add.
        CloudPlans.plan(cam.devdbid, "周日", "08:00", "20:00", 4, 0x40, 1);
        CloudPlans.Plan monday = CloudPlans.plan(cam.devdbid, "周一", "08:00", "20:00", 4, 0x01, 1);
        MainActivity a = App.loggedIn("ana01", "secret1").get();
        ActivityController<DefendsActivity> d = plansScreen(a);
        settle();
        shadowOf(d.get()).clickMenuItem(R.id.add_defend);
        assertNotNull("3 a day at most: allowed", started(DefendEditActivity.class));

        // Adding the Sunday bit puts four active plans on Sunday (two all-day, the Sunday plan and
        // this one), so the next add is refused.
        monday.week = 0x41;
        // pause/resume reloads the plans, so the screen sees the changed week.
        d.pause().resume();
        settle();
        shadowOf(d.get()).clickMenuItem(R.id.add_defend);
        assertEquals(a.getString(R.string.too_many_defend), ShadowToast.getTextOfLatestToast());
        assertNull(started(DefendEditActivity.class));
    }

    // ------------------------------------------------------------------ steps

    /** The screen of the given class the app started last, or null (other starts, e.g. permission requests, are passed over). */
    private static Intent started(Class<?> cls) {
        // Drains every queued start, so a later call sees only newer ones; if several match, the
        // last one is kept.
        Intent found = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Intents without a component are skipped.
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> cls) {
        // Fails at once if the app never started the class.
        Intent intent = started(cls);
        assertNotNull(cls.getSimpleName() + " started", intent);
        // setup() takes the screen through create, start and resume. App.track adds it to
        // closeAll's list, and screens keeps it for customDaysScreen.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(App.track(c));
        return c;
    }

    /** Lets the replies to the requests made so far arrive. */
    private static void settle() {
        Waits.until("replies", () -> true);
    }

    /** Home: long-press the device card and pick the arming plans item of its menu. */
    private ActivityController<DefendsActivity> plansScreen(MainActivity a) {
        // Polls until the grid exists and holds the one bound camera, since Home fills in after
        // login.
        Waits.until("card shown", () -> {
            GridView grid = a.findViewById(R.id.grid_view_group);
            return grid != null && grid.getChildCount() == 1;
        });
        GridView grid = a.findViewById(R.id.grid_view_group);
        // A long press on the card opens a popup whose content holds a ListView of MenuItems.
        grid.getChildAt(0).findViewById(R.id.card_view_device_item).performLongClick();
        ListView items = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // The item is found by id, not position. Every match is clicked, and the loop does not
        // stop at the first.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == R.id.device_defend) {
                items.performItemClick(null, i, i);
            }
        }
        return open(DefendsActivity.class);
    }

    private DefendEditActivity addScreen(ActivityController<DefendsActivity> d) {
        // If the add is refused with a toast instead, nothing is started and open's assert fails.
        shadowOf(d.get()).clickMenuItem(R.id.add_defend);
        return open(DefendEditActivity.class).get();
    }

    private CustomDefendDateActivity customDaysScreen(MainActivity a) {
        // Closing every screen this test opened leaves MainActivity in front; calling this again
        // is harmless because App.close skips destroyed screens.
        for (ActivityController<?> c : screens) {
            App.close(c);
        }
        ((BottomNavigationBar) a.findViewById(R.id.bottom_navigation_bar)).selectTab(3);
        Waits.until("me tab", () -> a.findViewById(R.id.layout_me_custom_defend_date) != null);
        a.findViewById(R.id.layout_me_custom_defend_date).performClick();
        CustomDefendDateActivity c = open(CustomDefendDateActivity.class).get();
        // settle lets the month's days arrive before the test taps or draws.
        settle();
        return c;
    }

    /**
     * Searches depth-first, since the popup may wrap the ListView in other groups; returns null if
     * there is none.
     */
    private static ListView listIn(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = listIn(((ViewGroup) v).getChildAt(i));
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    /**
     * Searches depth-first for exact text, returning the first match in child order. TextView
     * subclasses such as buttons match too.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void clickText(Activity a, String text) {
        withText(a.getWindow().getDecorView(), text).performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static CompoundButton switchOf(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.switch_defend_work);
    }

    /**
     * Robolectric's most recent dialog, which callers fetch right after the click that opened it.
     */
    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Both screens save through a menu item, clicked here through the activity's shadow.
     */
    private static void save(Activity a) {
        shadowOf(a).clickMenuItem(R.id.save);
    }

    /**
     * Opens the alias dialog, writes the name into its field and confirms it.
     */
    private static void alias(DefendEditActivity e, String name) {
        e.findViewById(R.id.layout_item_defend_alias).performClick();
        Dialog dialog = latestDialog();
        ((TextInputLayout) dialog.findViewById(R.id.input_layout_defends_alias)).getEditText().setText(name);
        dialog.findViewById(R.id.button_defend_alias_sure).performClick();
    }

    /** Types the remark in the dialog a long press opened and confirms. */
    private static void remark(String text) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((TextInputLayout) dialog.findViewById(R.id.input_layout_remark_custom_date)).getEditText().setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the dialog hands the click on through its handler
    }

    /** Taps (or long-presses) a day of the month the calendar shows, where the grid draws it. */
    private static void tapDay(Activity a, int day, boolean longPress) {
        View v = a.findViewById(R.id.calendarView_defend_custom);
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Gives the cell index in a grid that starts on Sunday: the 1st's offset from Sunday plus
        // day - 1. If the 1st is a Wednesday (DAY_OF_WEEK 4), day 20 gives 3 + 19 = 22, which is
        // column 1, row 3.
        int index = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1;
        float cw = (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 7f;
        // The inner height is split into 6.6 rows, a 0.6-row header plus six week rows; y then
        // skips the header and centres in the row.
        float ch = (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 6.6f;
        float x = v.getPaddingLeft() + cw * (index % 7 + 0.5f);
        float y = v.getPaddingTop() + ch * 0.6f + ch * (index / 7 + 0.5f);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding 1000 ms makes a long press and 50 ms a plain tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? 1000 : 50));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs whatever the up event posted before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the calendar draws (day numbers, holiday names, day-type labels). */
    private static List<String> drawn(Activity a) {
        View v = a.findViewById(R.id.calendarView_defend_custom);
        List<String> texts = new ArrayList<>();
        // Only drawText(String, float, float, Paint) is captured; text drawn through other
        // overloads is not listed.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }
}
