package com.belvolix.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.belvolix.cloud.activity.DeviceActivity;
import com.belvolix.cloud.activity.MainActivity;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.fragment.MessageFragment;
import com.belvolix.cloud.pojo.EventResult;
import com.belvolix.cloud.pojo.EventStatus;
import com.belvolix.cloud.pojo.PushMessage;
import com.belvolix.cloud.receiver.AliMessageActivity;
import com.belvolix.cloud.stubs.Accounts;
import com.belvolix.cloud.stubs.CloudDevices;
import com.belvolix.cloud.stubs.CloudEvents;
import com.belvolix.cloud.stubs.CloudMedia;
import com.belvolix.cloud.stubs.CloudStandIn;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Message tab and push jobs: alarm events, filter, an event's recording, pushes arriving and opened. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /**
     * Logs in with no phone or email; the tests use only the account name and password.
     */
    private Accounts.Account acc;
    private CloudDevices.Dev cam;
    /**
     * Controllers built here, outside App; tearDown finishes and destroys any still alive.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        Accounts.clear();
        CloudDevices.clear();
        CloudEvents.clear();
        CloudMedia.clear();
        CloudStandIn.requests.clear();
        acc = App.account("mei001", "", "", "secret1");
        // The camera's name 客厅 is what the rows show as the device name, and devtype 1 is passed
        // on to the player screen.
        cam = CloudDevices.camera("SN0001", "客厅", 1);
        CloudDevices.bind(acc, cam, 0);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            if (!c.get().isDestroyed()) {
                c.get().finish();
                c.pause().stop().destroy();
            }
        }
        App.closeAll();
    }

    /** Logs in and waits until the Home tab has the bound devices. */
    private MainActivity login(int devices) {
        MainActivity a = App.loggedIn("mei001", "secret1").get();
        // The Message tab lists events of bound devices, so tests wait for the Home tab's device
        // list before opening it.
        Waits.until("devices loaded", () -> HomeFragment.thiz.deviceList.size() == devices);
        return a;
    }

    private static void tab(Activity a, int position) {
        // Taps a tab by its index in the bar's item container: 0 is Home and 1 is Message.
        ViewGroup tabs = a.findViewById(com.ashokvarma.bottomnavigation.R.id.bottom_navigation_bar_item_container);
        tabs.getChildAt(position).performClick();
    }

    /** Taps the Message tab and waits for the given number of rows. */
    private static RecyclerView messages(Activity a, int rows) {
        tab(a, 1);
        return rows(a, rows);
    }

    private static RecyclerView rows(Activity a, int rows) {
        // The row count alone is not enough: the list must also be shown, laid out, and have no
        // adapter changes pending. At least one child must be laid out when rows is above zero,
        // and none when it is zero, so an empty result is not read too early.
        Waits.until(rows + " rows", () -> {
            RecyclerView list = a.findViewById(R.id.recycler_view_message);
            return list != null && list.isShown() && !list.isLayoutRequested() && !list.hasPendingAdapterUpdates()
                    && list.getAdapter().getItemCount() == rows && list.getChildCount() > 0 == rows > 0;
        });
        return a.findViewById(R.id.recycler_view_message);
    }

    private static String text(RecyclerView list, int row, int id) {
        // getChildAt counts laid-out children, so the row matches the adapter position only while
        // the list is scrolled to its top.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static boolean unread(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.view_message_unread).getVisibility() == View.VISIBLE;
    }

    private static String day(int d, String time) {
        // Fixed-width March dates, e.g. day(5, "10:00:00") gives "2026-03-05 10:00:00".
        return String.format(Locale.US, "2026-03-%02d %s", d, time);
    }

    @Test
    public void browseEvents() {
        CloudEvents.alarm(cam, day(5, "10:00:00"), "移动侦测", 30);
        CloudEvents.alarm(cam, day(5, "11:00:00"), "人形检测", 30);
        MainActivity a = login(1);
        RecyclerView list = messages(a, 2);
        assertEquals("客厅", text(list, 0, R.id.tv_message_dev_name));
        // Rows come newest first, so the 11:00 event is row 0 and is shown unread.
        assertEquals(day(5, "11:00:00"), text(list, 0, R.id.tv_message_time));
        assertEquals("人形检测", text(list, 0, R.id.tv_message_descri));
        assertTrue(unread(list, 0));
        // Snapshots load later and separately, so the wait lasts until the image view holds a
        // bitmap.
        Waits.until("snapshot shown", () -> ((ImageView) list.getChildAt(1).findViewById(R.id.iv_message_snap))
                .getDrawable() instanceof BitmapDrawable);

        CloudEvents.alarm(cam, day(6, "08:00:00"), "移动侦测", 30);
        ((SmartRefreshLayout) a.findViewById(R.id.pull_refresh_layout_message)).autoRefresh();
        // A pull to refresh must pick up the event added after the first load and put it at the
        // top.
        rows(a, 3);
        assertEquals(day(6, "08:00:00"), text(list, 0, R.id.tv_message_time));
    }

    @Test
    public void loadsPagesOfTenUntilNoMoreData() {
        for (int i = 1; i <= 23; i++) {
            CloudEvents.alarm(cam, day(i, "09:00:00"), "移动侦测", 30);
        }
        MainActivity a = login(1);
        // Twenty-three events load ten at a time, giving 10, then 20, then 23 rows.
        RecyclerView list = messages(a, 10);
        SmartRefreshLayout refresh = a.findViewById(R.id.pull_refresh_layout_message);
        loadMore(refresh);
        rows(a, 20);
        loadMore(refresh);
        rows(a, 23);
        list.scrollToPosition(22);
        Waits.until("last row laid out", () -> list.getLayoutManager().findViewByPosition(22) != null);
        // The last row holds the oldest event, day 1, which confirms the newest-first order across
        // pages.
        assertEquals(day(1, "09:00:00"), ((TextView) list.getLayoutManager().findViewByPosition(22)
                .findViewById(R.id.tv_message_time)).getText().toString());
        loadMore(refresh);
        // A pull after the last page shows no_more_data and adds no rows.
        Waits.until("no more data", () -> a.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(23, list.getAdapter().getItemCount());
    }

    /** Pulls up for more once the last pull has settled. */
    private static void loadMore(SmartRefreshLayout refresh) {
        // Waits until any refresh or load has ended, so the next load is not started while one is
        // still running.
        Waits.until("settled", () -> refresh.getState() == RefreshState.None);
        refresh.autoLoadMore();
    }

    /** Opens the search panel from the Message tab's menu. */
    private static void search(Activity a) {
        ViewGroup toolbar = a.findViewById(R.id.tool_bar_message);
        Waits.until("search menu", () -> toolbar.findViewById(R.id.action_search_event) != null);
        toolbar.findViewById(R.id.action_search_event).performClick();
    }

    private static void pickDate(Activity a, int year, int month, int dayOfMonth) {
        a.findViewById(R.id.tv_search_event_time).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker counts months from 0, so the 1-based month is reduced by one: pickDate(a,
        // 2026, 3, 6) sets March.
        dialog.getDatePicker().updateDate(year, month - 1, dayOfMonth);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void filterByDeviceAndDate() {
        CloudDevices.Dev door = CloudDevices.camera("SN0002", "门口", 1);
        CloudDevices.bind(acc, door, 0);
        CloudEvents.alarm(cam, day(5, "10:00:00"), "移动侦测", 30);
        CloudEvents.alarm(door, day(5, "12:00:00"), "移动侦测", 30);
        CloudEvents.alarm(door, day(6, "12:00:00"), "移动侦测", 30);
        MainActivity a = login(2);
        messages(a, 3);
        search(a);
        // The search panel filters by the spinner's device, and it starts on the first device, so
        // only 客厅's single event shows.
        RecyclerView list = rows(a, 1);
        assertEquals("客厅", text(list, 0, R.id.tv_message_dev_name));
        ((Spinner) a.findViewById(R.id.spinner_search_event)).setSelection(1);
        rows(a, 2);
        assertEquals("门口", text(list, 1, R.id.tv_message_dev_name));
        // back from the search and to the tab again: the spinner shows 客厅 again, and so does a search
        a.findViewById(R.id.ib_search_event_back).performClick();
        rows(a, 3);
        tab(a, 0);
        messages(a, 3);
        search(a);
        rows(a, 1);
        assertEquals("客厅", text(list, 0, R.id.tv_message_dev_name));
        ((Spinner) a.findViewById(R.id.spinner_search_event)).setSelection(1);
        rows(a, 2);
        pickDate(a, 2026, 3, 6);
        rows(a, 1);
        assertEquals(day(6, "12:00:00"), text(list, 0, R.id.tv_message_time));
        pickDate(a, 2026, 3, 7);
        // A date with no events leaves the list empty and shows data_null.
        rows(a, 0);
        assertEquals(a.getString(R.string.data_null), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dateFilterCoversTheWholeDay() {
        // Events at one second before and after 5 March check that the filter takes the whole day,
        // from 00:00:00 to 23:59:59.
        for (String t : new String[]{"2026-03-04 23:59:59", "2026-03-05 00:00:00", "2026-03-05 23:59:59", "2026-03-06 00:00:00"}) {
            CloudEvents.alarm(cam, t, "移动侦测", 30);
        }
        MainActivity a = login(1);
        messages(a, 4);
        search(a);
        pickDate(a, 2026, 3, 5);
        RecyclerView list = rows(a, 2);
        // The chosen date is shown without zero padding, unlike the event times.
        assertEquals("2026-3-5", ((TextView) a.findViewById(R.id.tv_search_event_time)).getText().toString());
        assertEquals("2026-03-05 23:59:59", text(list, 0, R.id.tv_message_time));
        assertEquals("2026-03-05 00:00:00", text(list, 1, R.id.tv_message_time));
    }

    @Test
    public void tapOpensTheRecordingAndMarksTheEventRead() {
        CloudEvents.Event e = CloudEvents.alarm(cam, day(5, "10:00:00"), "移动侦测", 30);
        // A zero length gives this event equal start and end times, so tapping it must not open
        // the player.
        CloudEvents.alarm(cam, day(5, "11:00:00"), "移动侦测", 0);
        MainActivity a = login(1);
        RecyclerView list = messages(a, 2);
        // Row 1 is the earlier, 30-second event e, because rows come newest first.
        list.getChildAt(1).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), started.getComponent().getClassName());
        // The player screen is told that it was opened from the Message tab, which device type it
        // shows, and which event it plays.
        assertEquals(MessageFragment.class.getSimpleName(), started.getStringExtra("activity"));
        assertEquals(cam.devtype, started.getIntExtra("devtype", -1));
        EventResult.Event event = started.getParcelableExtra("event");
        assertEquals(e.dbid, event.getDbid());
        assertTrue(event.getVideorecordfile().contains(e.video));
        Waits.until("row read", () -> !unread(list, 1));
        // The read flag is kept in the local database, by event dbid, as well as in the row.
        assertEquals(1, LitePal.where("dbid = ? and read = 1", String.valueOf(e.dbid)).find(EventStatus.class).size());

        shadowOf(a).clearNextStartedActivities();
        list.getChildAt(0).performClick();
        assertEquals("录像开始和结束时间一样,无法回放", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // the event came without its recording's times: the screen asks for them and plays with them
        event.setVideorecordfile(event.getVideorecordfile().replaceAll("\"(Begin|End)Time\":\"[^\"]*\",?", ""));
        started.putExtra("event", event);

        // the screen the tap started plays the event's recording (on wifi, the texture view given a surface)
        List<String> shown = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, (in, out) -> {
            String frame = StandardCharsets.ISO_8859_1.decode(in).toString();
            shown.add(frame.substring(frame.indexOf("TS") + 2, frame.indexOf("TS") + 16));
        }));
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi is set before the screen is created, and the texture view gets a surface before
        // start, so playback can begin.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ActivityController<DeviceActivity> d = Robolectric.buildActivity(DeviceActivity.class, started).create();
        opened.add(d);
        ((TextureView) d.get().findViewById(R.id.player_textureView)).setSurfaceTexture(new SurfaceTexture(0));
        d.start().postCreate(null).resume().visible();
        Waits.until("recording plays " + CloudStandIn.requests, () -> shown.size() >= 10);
        // Exactly one playback request shows that the missing times were fetched and playback was
        // started once.
        assertEquals(1, Collections.frequency(CloudStandIn.requests, "netSdkPlayBackPlay"));
        // The stamps are compared as fixed-width text, so string order is time order: the first
        // and last decoded frames must fall within the event's begin and end.
        assertTrue(shown.get(0).compareTo(e.begin) >= 0 && shown.get(shown.size() - 1).compareTo(e.end) <= 0);
    }

    @Test
    public void readStateOutlivesAReload() {
        CloudEvents.alarm(cam, day(5, "10:00:00"), "移动侦测", 30);
        CloudEvents.alarm(cam, day(5, "11:00:00"), "移动侦测", 30);
        ActivityController<MainActivity> c = App.launch();
        App.agreePrivacy();
        // the tab keeps read flags under the remembered account (see MessageFragment.initView)
        ((android.widget.CheckBox) c.get().findViewById(R.id.cb_remember_pwd)).setChecked(true);
        App.login(c.get(), "mei001", "secret1");
        Waits.until("devices loaded", () -> HomeFragment.thiz != null && HomeFragment.thiz.deviceList.size() == 1);
        MainActivity a = c.get();
        RecyclerView list = messages(a, 2);
        list.getChildAt(0).performClick();
        Waits.until("row read", () -> !unread(list, 0));
        ((SmartRefreshLayout) a.findViewById(R.id.pull_refresh_layout_message)).autoRefresh();
        // Waits for the second query, the one from the refresh, before reading rows, so the check
        // sees the reloaded list.
        Waits.until("reloaded", () -> CloudStandIn.requests.stream().filter("queryEvent"::equals).count() == 2);
        rows(a, 2);
        // The event read before the reload stays read, and the untouched one stays unread.
        assertFalse(unread(list, 0));
        assertTrue(unread(list, 1));
    }

    @Test
    public void arrivingPushIsStoredAndAcknowledgedWhenTheTabShows() {
        MainActivity a = login(1);
        // An alarm raised after login is pushed to the app and stored as an unread PushMessage
        // before the tab is opened.
        CloudEvents.alarm(cam, day(5, "10:00:00"), "移动侦测", 30);
        Waits.until("push stored", () -> LitePal.where("read = 0").find(PushMessage.class).size() == 1);
        CloudEvents.Push p = CloudEvents.pushes.get(0);
        PushMessage m = LitePal.where("read = 0").find(PushMessage.class).get(0);
        assertEquals(p.pushid, m.getPushid());
        assertEquals(cam.devdbid, m.getDevdbid());
        assertFalse(p.acked);
        messages(a, 1);
        Waits.until("push acknowledged", () -> p.acked);
        assertEquals(1, LitePal.where("read = 1").find(PushMessage.class).size());
    }

    private static Notification lastNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Takes the last notification posted; the tests raise one alarm each, so it belongs to
        // that alarm.
        return all.get(all.size() - 1);
    }

    private static Intent nextStarted() {
        // A pending intent sent from a notification starts from the application, so the started
        // intent is read there and not from an activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void openedPushShowsTheMessageTab() throws Exception {
        ActivityController<MainActivity> c = App.loggedIn("mei001", "secret1");
        BottomNavigationBar bar = c.get().findViewById(R.id.bottom_navigation_bar);
        // An ACTION_PUSH broadcast with no extras is enough to switch to the Message tab.
        c.get().sendBroadcast(new Intent(MainActivity.ACTION_PUSH).setPackage(c.get().getPackageName()));   // no extras
        Waits.until("message tab", () -> bar.getCurrentSelectedPosition() == 1);
        tab(c.get(), 0);
        CloudEvents.alarm(cam, day(5, "10:00:00"), "移动侦测", 30);
        lastNotification().contentIntent.send();
        // The notification's intent is delivered to the running MainActivity through newIntent,
        // which must switch it back to the Message tab.
        Waits.until("app opened", () -> {
            Intent i = nextStarted();
            if (i != null) {
                c.newIntent(i);
            }
            return i != null;
        });
        rows(c.get(), 1);
        assertEquals(1, bar.getCurrentSelectedPosition());
    }

    @Test
    public void pushOpenedThroughThePopupWhileTheAppIsClosed() throws Exception {
        login(1);
        // With every screen closed, the notification opens the AliMessageActivity popup, which
        // must finish at once and start MainActivity.
        App.closeAll();
        CloudEvents.alarm(cam, day(5, "10:00:00"), "移动侦测", 30);
        lastNotification().contentIntent.send();
        Intent popup = nextStarted();
        assertEquals(AliMessageActivity.class.getName(), popup.getComponent().getClassName());
        ActivityController<AliMessageActivity> pc = Robolectric.buildActivity(AliMessageActivity.class, popup).setup();
        opened.add(pc);
        assertTrue(pc.get().isFinishing());
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // Removing the stored update URL lets the wait below see the new MainActivity write it
        // again, which shows it has reached the server.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().remove("app_update_url").commit();
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, main).setup();
        opened.add(mc);
        Waits.until("connected", () -> !mc.get().getSharedPreferences("config", 0).getString("app_update_url", "").isEmpty());
        App.agreePrivacy();
        App.login(mc.get(), "mei001", "secret1");
        rows(mc.get(), 1);
        // After login the pushed event is listed and acknowledged, just as when the app was
        // running.
        Waits.until("push acknowledged", () -> CloudEvents.pushes.get(0).acked);
    }
}
