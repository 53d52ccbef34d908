/*
 * Robolectric tests that drive the Home tab of the logged-in main screen against in-process stubs.
 * Each test seeds accounts, devices, binds and groups in `Accounts` and `CloudDevices`, logs in,
 * then taps menus, pulls to refresh, feeds scan results and Wi-Fi state, and checks grid cards,
 * tabs, toasts, dialogs and the request names recorded in `CloudStandIn.requests`. `setUp` empties
 * those stores before each test and `tearDown` calls `App.closeAll`, so no stub data carries from
 * one test to the next. The private helpers find group pages by the name they display, read card
 * texts, and simulate gestures such as a pull or a long-press menu pick. Many checks wait instead
 * of asserting at once, because replies and view updates arrive later on the main looper.
 */
package com.belvolix.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.TextOptions;
import com.baoyz.widget.PullRefreshLayout;
import com.belvolix.cloud.activity.ConnectPIRActivity;
import com.belvolix.cloud.activity.DevGroupActivity;
import com.belvolix.cloud.activity.DeviceTypeActivity;
import com.belvolix.cloud.activity.GroupingActivity;
import com.belvolix.cloud.activity.MainActivity;
import com.belvolix.cloud.activity.MapActivity;
import com.belvolix.cloud.activity.ScanDeviceActivity;
import com.belvolix.cloud.activity.SearchPIRActivity;
import com.belvolix.cloud.fragment.GroupFragment;
import com.belvolix.cloud.stubs.Accounts;
import com.belvolix.cloud.stubs.CloudDevices;
import com.belvolix.cloud.stubs.CloudStandIn;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Home tab jobs: devices by group, live status, binding by QR and over Wi-Fi, groups, grouping, unbind, map. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {


    /**
     * All three stores are cleared because tests count requests by name and read binds by account.
     * Leftover entries would inflate counts such as `asked()` or add stray cards to the grid.
     */
    @Before
    public void setUp() {
        Accounts.clear();
        CloudDevices.clear();
        CloudStandIn.requests.clear();
    }

    /**
     * Runs after every test, including failed ones, so activities opened through `App` do not leak
     * into the next test.
     */
    @After
    public void tearDown() {
        App.closeAll();
    }

    // --- steps

    private MainActivity home(Accounts.Account acc, int cards) {
        // The password is fixed to "secret1" whatever the account was created with, so this helper
        // only works for accounts made with that password.
        MainActivity a = App.loggedIn(acc.loginname, "secret1").get();
        // Compares the adapter count, not the child count, so cards outside the visible area still
        // count. Callers that read child views wait again for layout.
        Waits.until(cards + " cards", () -> grid(a, "全部") != null && grid(a, "全部").getAdapter().getCount() == cards);
        return a;
    }

    /** The grid of the group page with the given name. */
    private static GridView grid(Activity a, String group) {
        // Pager pages are `GroupFragment`s that can only be told apart by the name shown in their
        // view. Fragments without a view, not yet created or already destroyed, are skipped.
        for (Fragment f : ((MainActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof GroupFragment && f.getView() != null
                    && group.equals(((TextView) f.getView().findViewById(R.id.tv_group_name)).getText().toString())) {
                // The first fragment in manager order wins if two pages show the same name.
                return f.getView().findViewById(R.id.grid_view_group);
            }
        }
        // Callers treat null as "no such page", for example after every device is unbound and Home
        // has no pages at all.
        return null;
    }

    private static View card(GridView grid, String name) {
        // The position comes from the laid-out children only. If the name is missing, `indexOf`
        // gives -1 and `getChildAt(-1)` returns null, so a later `findViewById` on the result
        // fails.
        return grid.getChildAt(cardNames(grid).indexOf(name));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Lists only children that are currently laid out, in screen order. With more cards than fit
     * on screen this is a visible slice, not the adapter's full contents.
     */
    private static List<String> cardNames(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(text(grid.getChildAt(i), R.id.tv_dev_name_item));
        }
        return names;
    }

    /** Taps an item of the Home toolbar's menu. */
    private static void homeMenu(MainActivity a, int itemId) {
        // The toolbar menu is inflated after the activity starts, so the item may not exist yet
        // when the test reaches this point.
        Toolbar toolbar = a.findViewById(R.id.tool_bar_home);
        Waits.until("home menu", () -> toolbar.getMenu().findItem(itemId) != null);
        // `performIdentifierAction` returns true only when some handler consumed the item, so a
        // menu tap that does nothing fails here.
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
    }


    /** Pulls the Home list down and lets go. */
    private static void pull(MainActivity a) {
        PullRefreshLayout pull = a.findViewById(R.id.pull_refresh_layout);
        // Every event shares down time `t`, so the sequence is one gesture.
        long t = SystemClock.uptimeMillis();
        // The gesture goes down at y=50, moves in 100 px steps from 100 to 900 at times t+100
        // through t+900, and lifts at 900 at t+1000. That is an 850 px downward drag.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 100; y <= 900; y += 100) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
    }

    /** The group name on the page that the Home pager shows (its primary item). */
    private static String shownGroup(MainActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Relies on the pager adapter marking only its primary page's fragment as
            // menu-visible. Pages kept alive beside it also have views but do not match.
            if (f instanceof GroupFragment && f.getView() != null && f.isMenuVisible()) {
                return text(f.getView(), R.id.tv_group_name);
            }
        }
        return null;
    }

    /**
     * The cast fails with a `ClassCastException` if the latest dialog is not an AppCompat
     * `AlertDialog`.
     */
    private static void positive(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void toast(String text) {
        // Only the most recent toast is compared. If an older toast had the same text, the wait
        // passes at once, and a later different toast makes it time out.
        Waits.until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static int iconRes(View card) {
        // `getCreatedFromResId` gives the resource the drawable was loaded from, so icons are
        // compared by resource id rather than by pixels.
        return shadowOf(((ImageView) card.findViewById(R.id.iv_device_item)).getDrawable()).getCreatedFromResId();
    }

    // --- jobs

    @Test
    public void devicesShowAsCards() {
        Accounts.Account acc = App.account("ivan01", "", "", "secret1");
        CloudDevices.bind(acc, CloudDevices.camera("SN0001", "客厅", 2), 0);
        MainActivity a = App.loggedIn("ivan01", "secret1").get();
        // Looks the grid up by id instead of by group name. With one bind and no groups there is a
        // single page, so the first match is that page.
        Waits.until("card shown", () -> {
            GridView grid = a.findViewById(R.id.grid_view_group);
            return grid != null && grid.getChildCount() == 1;
        });
        GridView grid = a.findViewById(R.id.grid_view_group);
        assertEquals("客厅", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_dev_name_item)).getText().toString());
    }

    @Test
    public void bindCameraByQrCode() {
        Accounts.Account acc = App.account("ivan01", "", "", "secret1");
        CloudDevices.bind(acc, CloudDevices.camera("SN0001", "客厅", 2), 0);
        // The existing card gives a baseline, so the bind can be seen to add a second card rather
        // than replace the first.
        MainActivity a = home(acc, 1);
        homeMenu(a, R.id.add_device);
        DeviceTypeActivity type = App.open(a, DeviceTypeActivity.class);

        type.findViewById(R.id.device_type_scan).performClick();
        // `getNextStartedActivity` removes the intent from the shadow's queue. The second scan's
        // intent is therefore read fresh after the second click.
        Intent scan = shadowOf(type).getNextStartedActivity();
        assertEquals(ScanDeviceActivity.class.getName(), scan.getComponent().getClassName());
        // A cancelled scan comes back with no data. The cancel toast must show and no bind request
        // may be sent.
        shadowOf(type).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals(type.getString(R.string.cancel_scan), ShadowToast.getTextOfLatestToast());
        assertFalse(CloudStandIn.requests.contains("applyDevBind"));

        type.findViewById(R.id.device_type_scan).performClick();
        scan = shadowOf(type).getNextStartedActivity();
        // The result is shaped like a zxing scanner reply: the scan action carrying text and
        // format extras. The serial SN0002 is not bound yet.
        shadowOf(type).receiveResult(scan, Activity.RESULT_OK,
                new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, "SN0002").putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        toast("绑定设备成功");
        Waits.until("new card", () -> grid(a, "全部").getAdapter().getCount() == 2);
        // The new device has no name of its own, so its card shows the serial. It is appended
        // after the existing card.
        assertEquals(Arrays.asList("客厅", "SN0002"), cardNames(grid(a, "全部")));
        // Binding adds no group, so there is still only the one tab.
        assertEquals(1, ((TabLayout) a.findViewById(R.id.tab_layout_home)).getTabCount());
        // Index 1 is the new bind, since `bindsOf` keeps bind order. Its device must carry the
        // full camera channel count.
        assertEquals(CloudDevices.CAMERA_CHANNELS, CloudDevices.bindsOf(acc).get(1).dev.vchannel.size());
    }

    @Test
    public void addPirSensorOverWifi() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Location permission is granted because reading Wi-Fi scan results and the current SSID
        // requires it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // The phone appears connected to HomeNet with the given BSSID and a loopback address.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        // `pairingSensor` returns the access-point SSID the sensor advertises. It sits between the
        // home network and an unrelated open network, and the search list must show exactly one
        // entry, so the other two have to be filtered out.
        String ap = CloudDevices.pairingSensor("A1B2C3D4E5F6", "PIR0001");
        shadowOf(wifi).setScanResults(Arrays.asList(network("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]"),
                network(ap, "a1:b2:c3:d4:e5:f6", "[ESS]"), network("Cafe", "66:77:88:99:aa:bb", "[ESS]")));
        Accounts.Account acc = App.account("ivan01", "", "", "secret1");
        MainActivity a = App.loggedIn("ivan01", "secret1").get();

        homeMenu(a, R.id.add_device);
        DeviceTypeActivity type = App.open(a, DeviceTypeActivity.class);
        type.findViewById(R.id.device_type_pir).performClick();
        // `peek` leaves the intent queued so `App.open` can still start it. The intent is kept so
        // the result can be delivered back to `type` at the end.
        Intent searchIntent = shadowOf(type).peekNextStartedActivity();
        SearchPIRActivity search = App.open(type, SearchPIRActivity.class);
        RecyclerView list = search.findViewById(R.id.recycler_view_search_pir);
        Waits.until("sensor listed", () -> list.getChildCount() == 1);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.cb_search_device)).setChecked(true);
        search.findViewById(R.id.btn_search_pir_next).performClick();
        Intent connectIntent = shadowOf(search).peekNextStartedActivity();
        ConnectPIRActivity connect = App.open(search, ConnectPIRActivity.class);
        // The connect screen must show the SSID of the current connection, read here through the
        // content root.
        assertEquals("HomeNet", text(connect.findViewById(android.R.id.content), R.id.tv_wifi_connect_pir));

        TextView log = connect.findViewById(R.id.tv_connect_pir_log);
        connect.findViewById(R.id.btn_connect_pir).performClick();
        // An empty password only writes a prompt line to the log and sends no bind request.
        assertEquals("请输入wifi密码\n", log.getText().toString());
        assertFalse(CloudStandIn.requests.contains("applyDevBind"));

        ((EditText) connect.findViewById(R.id.edit_connect_pir)).setText("homepass");
        connect.findViewById(R.id.btn_connect_pir).performClick();
        // The connect screen finishes itself once pairing and binding are done. Its log then holds
        // both success lines.
        Waits.until("sensor online", connect::isFinishing);
        assertTrue(log.getText().toString().contains("连接成功"));
        assertTrue(log.getText().toString().contains("PIR0001绑定成功"));
        // Robolectric does not pass results between activities, so the test relays them by hand.
        // Code 106 from the connect screen goes into search, which finishes with 107. Code 107
        // goes into the type screen, which then finishes.
        assertEquals(106, shadowOf(connect).getResultCode());
        shadowOf(search).receiveResult(connectIntent, 106, null);
        assertEquals(107, shadowOf(search).getResultCode());
        assertTrue(search.isFinishing());
        shadowOf(type).receiveResult(searchIntent, 107, null);
        assertTrue(type.isFinishing());
        // Home reloads after the flow and shows the sensor under its name, with the online icon.
        Waits.until("sensor card", () -> grid(a, "全部") != null && grid(a, "全部").getAdapter().getCount() == 1);
        View card = grid(a, "全部").getChildAt(0);
        assertEquals("PIR0001", text(card, R.id.tv_dev_name_item));
        assertEquals(R.drawable.ic_iot_on, iconRes(card));
    }

    /**
     * Only SSID, BSSID and capabilities are filled in. A capabilities string of "[ESS]" with no
     * security tags marks an open network.
     */
    private static ScanResult network(String ssid, String bssid, String caps) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = caps;
        return r;
    }

    @Test
    public void cardsShowStateByHostType() {
        Accounts.Account acc = App.account("ivan01", "", "", "secret1");
        CloudDevices.Dev cam = CloudDevices.camera("SN0001", "门口", 1);
        // An armed camera must show the arm label. Its last-registration text must show only the
        // date part of the stored timestamp after the label.
        cam.arm = 1;
        cam.battery = 0;
        cam.lastregtime = "2020-01-02 03:04:05";
        // The sensor is given a host type that must make its card use the smoke icon. A smoke
        // devstate of 1 is rendered as the alarm text.
        CloudDevices.Dev smoke = CloudDevices.sensor("SM01", "烟感", 0x8006111);
        smoke.devstate.addProperty("devstate_smoke", 1);
        smoke.sleep = 1;
        smoke.battery = 76;
        CloudDevices.Dev pir = CloudDevices.sensor("PIR01", "红外", CloudDevices.PIR_HOSTTYPE);
        // A PIR sensor with status 0 must show the off icon, and its battery/status row must be
        // hidden.
        pir.status = 0;
        for (CloudDevices.Dev d : Arrays.asList(cam, smoke, pir)) {
            CloudDevices.bind(acc, d, 0);
        }
        MainActivity a = home(acc, 3);
        GridView g = grid(a, "全部");
        // `card()` reads laid-out children, so all three cards must be on screen before any is
        // looked up.
        Waits.until("laid out", () -> g.getChildCount() == 3);

        View c = card(g, "门口");
        assertEquals(R.drawable.ic_camera_on, iconRes(c));
        assertEquals("布防", text(c, R.id.tv_dev_arm_item));
        assertEquals("上次传输时间:2020-01-02", text(c, R.id.tv_lastregtime_item));
        c = card(g, "烟感");
        assertEquals(R.drawable.ic_yangan_on, iconRes(c));
        assertEquals("电量:76", text(c, R.id.tv_dev_battery_item));
        assertEquals("休眠", text(c, R.id.tv_dev_status_item));
        assertEquals("报警状态:报警", text(c, R.id.tv_dev_state_item));
        c = card(g, "红外");
        assertEquals(R.drawable.ic_iot_off, iconRes(c));
        assertEquals(View.GONE, c.findViewById(R.id.ll_dev_battery_status_item).getVisibility());
    }

    @Test
    public void groupTabsShowTheirDevices() {
        Accounts.Account acc = App.account("ivan01", "", "", "secret1");
        CloudDevices.Bind b1 = CloudDevices.bind(acc, CloudDevices.camera("SN0001", "客厅", 1), 0);
        CloudDevices.Bind b2 = CloudDevices.bind(acc, CloudDevices.camera("SN0002", "车库", 1), 0);
        CloudDevices.bind(acc, CloudDevices.camera("SN0003", "后院", 1), 0);
        // The third camera keeps group id 0, so it appears only on the 全部 page. The first goes to
        // 楼上 and the second to 室外.
        CloudDevices.Group up = group(acc, "楼上");
        CloudDevices.Group out = group(acc, "室外");
        b1.groupid = up.groupid;
        b2.groupid = out.groupid;
        MainActivity a = home(acc, 3);
        TabLayout tabs = a.findViewById(R.id.tab_layout_home);
        // 全部 always comes first, followed by the groups in the order they were created.
        assertEquals(3, tabs.getTabCount());
        assertEquals("全部", tabs.getTabAt(0).getText().toString());
        assertEquals("楼上", tabs.getTabAt(1).getText().toString());
        assertEquals("室外", tabs.getTabAt(2).getText().toString());
        tabs.getTabAt(2).select();
        Waits.until("group page", () -> grid(a, "室外") != null && grid(a, "室外").getChildCount() == 1);
        assertEquals(Arrays.asList("车库"), cardNames(grid(a, "室外")));

        // 楼上 is deleted and 车棚 added: after a pull each tab shows its own page
        group(acc, "车棚");
        CloudDevices.groups.remove(up);
        b1.groupid = 0;
        pull(a);
        // After the pull the tabs become 全部, 室外, 车棚. The selected index stays 2.
        Waits.until("new tabs", () -> tabs.getTabCount() == 3 && "车棚".equals(String.valueOf(tabs.getTabAt(2).getText())));
        assertEquals("室外", tabs.getTabAt(1).getText().toString());
        // Index 2 now shows the 车棚 page, not the stale 室外 page, so pages are rebuilt from the new
        // group list. Selecting index 1 must then bring up 室外.
        Waits.until("车棚 page", () -> "车棚".equals(shownGroup(a)));
        tabs.getTabAt(1).select();
        Waits.until("室外 page", () -> "室外".equals(shownGroup(a)));
    }

    private static CloudDevices.Group group(Accounts.Account acc, String name) {
        CloudDevices.Group g = new CloudDevices.Group();
        // Ids are 500 plus the current list size, so the first three are 500, 501 and 502. They
        // stay distinct only while no group is removed before the next one is added.
        g.groupid = 500 + CloudDevices.groups.size();
        g.groupname = name;
        g.account = acc;
        CloudDevices.groups.add(g);
        return g;
    }

    @Test
    public void moreThanAPageLoadsInPagesOf20AndPullRefreshes() {
        Accounts.Account acc = App.account("ivan01", "", "", "secret1");
        // Creates 45 cameras named cam0 to cam44.
        for (int i = 0; i < 45; i++) {
            CloudDevices.bind(acc, CloudDevices.camera("SN" + i, "cam" + i, 1), 0);
        }
        MainActivity a = home(acc, 45);
        // With pages of 20, loading 45 devices takes ceil(45/20) = 3 `getDevices` requests, for
        // 20, 20 and 5 items.
        assertEquals(3, asked());
        GridView g = grid(a, "全部");
        // The last adapter item is cam44, so order holds across the pages.
        assertEquals("cam44", ((com.belvolix.cloud.pojo.DevBind.Device) g.getAdapter().getItem(44)).getDevname());

        // a device bound elsewhere shows after a pull; a pager layout while the later pages come holds
        CloudDevices.bind(acc, CloudDevices.camera("SN99", "cam99", 1), 0);
        pull(a);
        // the first page's reply is handled and the second page asked for
        for (long end = System.currentTimeMillis() + 15000; asked() < 5 && System.currentTimeMillis() < end; ) {
            CloudStandIn.drain();
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ViewPager pager = a.findViewById(R.id.view_pager_group);
        // A forced relayout at the current size while later pages are still pending. The load must
        // still complete to 46 cards.
        pager.requestLayout();
        pager.measure(View.MeasureSpec.makeMeasureSpec(pager.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(pager.getHeight(), View.MeasureSpec.EXACTLY));
        Waits.until("46 cards", () -> grid(a, "全部").getAdapter().getCount() == 46);
        TabLayout tabs = a.findViewById(R.id.tab_layout_home);
        assertEquals(1, tabs.getTabCount());

        // all unbound elsewhere: a pull empties Home and ends, so the next pull asks again
        CloudDevices.binds.clear();
        pull(a);
        // An empty reply removes every page and tab.
        Waits.until("no pages", () -> grid(a, "全部") == null && tabs.getTabCount() == 0);
        // A later pull must send another request. This shows the empty load ended instead of
        // staying in its loading state.
        long asked = asked();
        pull(a);
        Waits.until("asked again", () -> asked() > asked);
    }

    private static long asked() {
        // Only requests named `getDevices` are counted. Stream `count()` returns a long.
        return CloudStandIn.requests.stream().filter("getDevices"::equals).count();
    }

    @Test
    public void statusReportUpdatesTheCard() {
        Accounts.Account acc = App.account("ivan01", "", "", "secret1");
        CloudDevices.Dev cam = CloudDevices.camera("SN0001", "客厅", 1);
        CloudDevices.bind(acc, cam, 0);
        MainActivity a = home(acc, 1);
        Waits.until("laid out", () -> grid(a, "全部").getChildCount() == 1);
        // A freshly bound camera's card starts at battery 100.
        assertEquals("电量:100", text(grid(a, "全部").getChildAt(0), R.id.tv_dev_battery_item));

        // Judging by the assertions that follow, the four numbers drive online state, sleep,
        // battery and arm. Here that gives asleep, 40 and armed.
        CloudDevices.report(cam, 1, 1, 40, 1);
        Waits.until("asleep", () -> "休眠".equals(text(grid(a, "全部").getChildAt(0), R.id.tv_dev_status_item)));
        View c = grid(a, "全部").getChildAt(0);
        assertEquals("电量:40", text(c, R.id.tv_dev_battery_item));
        assertEquals("布防", text(c, R.id.tv_dev_arm_item));

        CloudDevices.report(cam, 1, 0, 40, 0);
        // Awake and disarmed both render as empty text, not as some other label.
        Waits.until("awake", () -> "".equals(text(grid(a, "全部").getChildAt(0), R.id.tv_dev_status_item)));
        assertEquals("", text(grid(a, "全部").getChildAt(0), R.id.tv_dev_arm_item));

        // Online 0 switches only the icon, to the camera's off drawable.
        CloudDevices.report(cam, 0, 0, 40, 0);
        Waits.until("offline", () -> iconRes(grid(a, "全部").getChildAt(0)) == R.drawable.ic_camera_off);
    }

    @Test
    public void groupsAreAddedRenamedAndDeleted() {
        Accounts.Account acc = App.account("ivan01", "", "", "secret1");
        MainActivity a = App.loggedIn("ivan01", "secret1").get();
        homeMenu(a, R.id.add_group);
        DevGroupActivity groups = App.open(a, DevGroupActivity.class);
        ListView list = groups.findViewById(R.id.list_view_dev_group);
        // With no groups, the empty tip is shown instead of list rows.
        Waits.until("no groups tip", () -> groups.findViewById(R.id.tv_no_dev_group).getVisibility() == View.VISIBLE);

        shadowOf(groups).clickMenuItem(R.id.add1);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextInputLayout) d.findViewById(R.id.input_layout_group_name)).getEditText().setText("楼上");
        d.findViewById(R.id.btn_ok_layout_group).performClick();
        toast(groups.getString(R.string.add_success));
        // Waits on both the adapter and a laid-out row, because the next steps click inside the
        // row.
        Waits.until("group listed", () -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        assertEquals("楼上", CloudDevices.groupsOf(acc).get(0).groupname);

        list.getChildAt(0).findViewById(R.id.modify_group_name_item).performClick();
        d = ShadowDialog.getLatestDialog();
        EditText name = ((TextInputLayout) d.findViewById(R.id.input_layout_group_name)).getEditText();
        assertEquals("楼上", name.getText().toString());
        // A name of only spaces is refused with the name_is_null toast and the dialog stays open,
        // so the name is trimmed before the empty check.
        name.setText("  ");
        d.findViewById(R.id.btn_ok_layout_group).performClick();
        // Asserted without waiting, because the refusal happens at the click itself and no request
        // is sent.
        assertEquals(groups.getString(R.string.name_is_null), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        name.setText("二楼");
        d.findViewById(R.id.btn_ok_layout_group).performClick();
        toast(groups.getString(R.string.modify_success));
        Waits.until("renamed", () -> "二楼".equals(text(list.getChildAt(0), R.id.tv_group_name_group_item)));
        assertEquals("二楼", CloudDevices.groupsOf(acc).get(0).groupname);

        list.getChildAt(0).findViewById(R.id.delete_group_item).performClick();
        // Deleting asks for confirmation first; the positive button confirms it.
        positive(ShadowDialog.getLatestDialog());
        toast(groups.getString(R.string.delete_success));
        assertTrue(CloudDevices.groupsOf(acc).isEmpty());
        Waits.until("tip again", () -> groups.findViewById(R.id.tv_no_dev_group).getVisibility() == View.VISIBLE);
    }

    @Test
    public void devicesArePutIntoAGroupAndTakenOut() {
        Accounts.Account acc = App.account("ivan01", "", "", "secret1");
        CloudDevices.Bind b1 = CloudDevices.bind(acc, CloudDevices.camera("SN0001", "客厅", 1), 0);
        CloudDevices.Bind b2 = CloudDevices.bind(acc, CloudDevices.camera("SN0002", "车库", 1), 0);
        CloudDevices.Group up = group(acc, "楼上");
        CloudDevices.Group out = group(acc, "室外");
        // 楼上 starts empty. 车库 sits in 室外 and 客厅 has no group.
        b2.groupid = out.groupid;
        MainActivity a = home(acc, 2);
        homeMenu(a, R.id.add_group);
        DevGroupActivity groups = App.open(a, DevGroupActivity.class);
        ListView list = groups.findViewById(R.id.list_view_dev_group);
        Waits.until("groups listed", () -> list.getChildCount() == 2);
        // Clicking the name of the first row, 楼上, opens its grouping screen.
        list.getChildAt(0).findViewById(R.id.tv_group_name_group_item).performClick();
        GroupingActivity grouping = App.open(groups, GroupingActivity.class);
        ListView members = grouping.findViewById(R.id.list_view_allocate_group);
        assertEquals(0, members.getAdapter().getCount());

        // a first pick is cancelled: it counts for nothing
        shadowOf(grouping).clickMenuItem(R.id.grouping_add_dev);
        Dialog cancelled = ShadowDialog.getLatestDialog();
        GridView first = cancelled.findViewById(R.id.grid_view_grouping_dialog);
        Waits.until("options", () -> first.getChildCount() == 2);
        ((CheckBox) first.getChildAt(0).findViewById(R.id.checkbox_grouping_item)).setChecked(true);
        cancelled.findViewById(R.id.btn_cancel_grouping_dialog).performClick();

        shadowOf(grouping).clickMenuItem(R.id.grouping_add_dev);
        Dialog pick = ShadowDialog.getLatestDialog();
        GridView options = pick.findViewById(R.id.grid_view_grouping_dialog);
        // Both devices are offered, including the one already in another group.
        Waits.until("options", () -> options.getChildCount() == 2);
        ((CheckBox) options.getChildAt(0).findViewById(R.id.checkbox_grouping_item)).setChecked(true);
        ((CheckBox) options.getChildAt(1).findViewById(R.id.checkbox_grouping_item)).setChecked(true);
        // 车库 is in 室外: moving it asks first
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains("已分配到室外"));
        positive(confirm);
        pick.findViewById(R.id.btn_ok_grouping_dialog).performClick();
        toast("分配成功");
        // Both binds now point at 楼上, so 车库 left 室外.
        assertEquals(up.groupid, b1.groupid);
        assertEquals(up.groupid, b2.groupid);
        Waits.until("members", () -> members.getChildCount() == 2);

        // Removing the first member, 客厅, sets its group id back to 0.
        members.getChildAt(0).findViewById(R.id.delete_allocate_item).performClick();
        positive(ShadowDialog.getLatestDialog());
        toast("移出成功");
        assertEquals(0, b1.groupid);
        // Only 客厅 is offered, because 车库 is already a member, and it comes unchecked, so earlier
        // checks are not kept.
        shadowOf(grouping).clickMenuItem(R.id.grouping_add_dev);   // offered again, not checked
        GridView again = ShadowDialog.getLatestDialog().findViewById(R.id.grid_view_grouping_dialog);
        Waits.until("offered again", () -> again.getChildCount() == 1);
        assertFalse(((CheckBox) again.getChildAt(0).findViewById(R.id.checkbox_grouping_item)).isChecked());
        // The Home tab for 楼上 updates without a pull and shows only 车库.
        Waits.until("home tab 楼上 has 车库", () -> grid(a, "楼上") != null
                && cardNames(grid(a, "楼上")).equals(Arrays.asList("车库")));
    }

    /** Rows reused by scrolling act on the group or device they show. */
    @Test
    public void scrolledGroupRowsActOnWhatTheyShow() {
        Accounts.Account acc = App.account("ivan01", "", "", "secret1");
        CloudDevices.Group last = null;
        // Creates 14 groups, 组10 to 组23. `last` ends as 组23.
        for (int i = 10; i < 24; i++) {
            last = group(acc, "组" + i);
        }
        for (int i = 10; i < 36; i++) {
            // Creates 26 cameras, 机10 to 机35. The first 8, 机10 to 机17, go into `last` and the rest
            // stay ungrouped.
            CloudDevices.bind(acc, CloudDevices.camera("SN" + i, "机" + i, 1), 0).groupid = i < 18 ? last.groupid : 0;
        }
        MainActivity a = home(acc, 26);
        homeMenu(a, R.id.add_group);
        DevGroupActivity groups = App.open(a, DevGroupActivity.class);
        ListView list = groups.findViewById(R.id.list_view_dev_group);
        Waits.until("groups listed", () -> list.getAdapter().getCount() == 14 && list.getChildCount() > 0);
        for (int i = 0; i < 5; i++) {
            // Scrolls well past the end so the last row is a recycled view, not the one first
            // created for that position.
            list.scrollListBy(1000);
        }
        // An always-true wait, placed here so pending layout settles after the scrolls.
        Waits.until("laid out", () -> true);
        View row = list.getChildAt(list.getChildCount() - 1);
        assertEquals("组23", text(row, R.id.tv_group_name_group_item));
        row.findViewById(R.id.modify_group_name_item).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The rename dialog must be prefilled with 组23, so the row's listener uses the group the
        // row now shows.
        assertEquals("组23", ((TextInputLayout) d.findViewById(R.id.input_layout_group_name)).getEditText().getText().toString());
        d.dismiss();

        row.findViewById(R.id.tv_group_name_group_item).performClick();
        GroupingActivity grouping = App.open(groups, GroupingActivity.class);
        ListView members = grouping.findViewById(R.id.list_view_allocate_group);
        Waits.until("members", () -> members.getChildCount() > 0);
        for (int i = 0; i < 5; i++) {
            members.scrollListBy(1000);
        }
        Waits.until("laid out", () -> true);
        // The member removed is the last visible one after scrolling; its name is kept for the
        // check below.
        View m = members.getChildAt(members.getChildCount() - 1);
        String out = text(m, R.id.tv_dev_name_allocate_swipe_layout);
        m.findViewById(R.id.delete_allocate_item).performClick();
        positive(ShadowDialog.getLatestDialog());
        toast("移出成功");
        for (CloudDevices.Bind b : CloudDevices.bindsOf(acc)) {
            // The names all have two digits, so string order matches number order: 机18 to 机35
            // compare at or above 机18 and are ungrouped. Of 机10 to 机17, only the removed one
            // becomes 0; the rest stay in `last`.
            assertEquals(b.devname, b.devname.equals(out) || b.devname.compareTo("机18") >= 0 ? 0 : last.groupid, b.groupid);
        }

        // a checked option stays checked when scrolling reuses its cell
        shadowOf(grouping).clickMenuItem(R.id.grouping_add_dev);
        Dialog pick = ShadowDialog.getLatestDialog();
        GridView options = pick.findViewById(R.id.grid_view_grouping_dialog);
        Waits.until("options", () -> options.getChildCount() > 0);
        // The first option's name is read before scrolling, because its cell may show another
        // device afterwards.
        String in = text(options.getChildAt(0), R.id.tv_dev_name_grouping_item);
        ((CheckBox) options.getChildAt(0).findViewById(R.id.checkbox_grouping_item)).setChecked(true);
        for (int i = 0; i < 5; i++) {
            options.scrollListBy(1000);
        }
        Waits.until("laid out", () -> true);
        // After scrolling and pressing OK, the device checked before the scroll must be in `last`,
        // so the check follows the item, not the reused cell.
        pick.findViewById(R.id.btn_ok_grouping_dialog).performClick();
        toast("分配成功");
        for (CloudDevices.Bind b : CloudDevices.bindsOf(acc)) {
            if (b.devname.equals(in)) {
                assertEquals(in, last.groupid, b.groupid);
            }
        }
    }

    @Test
    public void longPressDeleteUnbindsTheDevice() {
        Accounts.Account acc = App.account("ivan01", "", "", "secret1");
        Accounts.Account friend = App.account("olga01", "", "", "secret2");
        CloudDevices.Dev cam = CloudDevices.camera("SN0001", "客厅", 1);
        CloudDevices.bind(acc, cam, 0);
        // The same camera is also bound to a second account, with a different last argument.
        CloudDevices.bind(friend, cam, 1);
        CloudDevices.bind(acc, CloudDevices.camera("SN0002", "车库", 1), 0);
        MainActivity a = home(acc, 2);
        Waits.until("laid out", () -> grid(a, "全部").getChildCount() == 2);

        unbind(a, "客厅");
        Waits.until("card gone", () -> cardNames(grid(a, "全部")).equals(Arrays.asList("车库")));
        // Unbinding from the owner also removes the second account's bind, which the confirmation
        // warns about.
        assertNull(CloudDevices.bindOf(friend, cam.devdbid));

        // the last one: Home is empty as at a login with no devices, and a pull still works
        ShadowToast.reset();
        unbind(a, "车库");
        TabLayout tabs = a.findViewById(R.id.tab_layout_home);
        Waits.until("no pages", () -> grid(a, "全部") == null && tabs.getTabCount() == 0);
        // Counts every request, not just `getDevices`, so any reload request satisfies the wait.
        int asked = CloudStandIn.requests.size();
        pull(a);
        Waits.until("reloaded", () -> CloudStandIn.requests.size() > asked);
        // The reload finds no devices and Home stays without tabs.
        Waits.until("still no pages", () -> tabs.getTabCount() == 0);
    }

    /** Long-presses the card, picks delete and confirms. */
    private static void unbind(MainActivity a, String name) {
        // The long-press goes to the card view inside the grid item, not to the item root.
        card(grid(a, "全部"), name).findViewById(R.id.card_view_device_item).performLongClick();
        // The popup menu's list is found by a depth-first search of the latest popup window's
        // content.
        ListView menu = (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Adapter items are `MenuItem`s. Only the delete item is clicked, with a null view. If
            // it is absent nothing is clicked and the dialog read next is an older one.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.device_delete) {
                menu.performItemClick(null, i, i);
            }
        }
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation message mentions removing shared accounts.
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains("删除分享账号"));
        positive(confirm);
        toast(a.getString(R.string.delete_success));
    }

    /**
     * A depth-first, pre-order search that checks the root itself first and returns the first view
     * of the class. It returns null if there is none.
     */
    private static View find(View v, Class<?> cls) {
        if (cls.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    public void mapShowsUserAndDevices() {
        // The test sets these properties as the location to use, and the map's location data is
        // later expected to equal them. They are cleared at the end.
        System.setProperty("belvolix.location.lat", "31.2304");
        System.setProperty("belvolix.location.lng", "121.4737");
        Accounts.Account acc = App.account("ivan01", "", "", "secret1");
        CloudDevices.Dev cam = CloudDevices.camera("SN0001", "客厅", 1);
        cam.lat = "31.25";
        cam.lng = "121.5";
        CloudDevices.bind(acc, cam, 0);
        CloudDevices.bind(acc, CloudDevices.camera("SN0002", "车库", 1), 0);
        // Empty coordinates must yield no overlay. Of the three devices, only 客厅 produces one, as
        // a marker followed by a text label.
        CloudDevices.Dev blank = CloudDevices.camera("SN0003", "门口", 1);
        blank.lat = "";
        blank.lng = "";
        CloudDevices.bind(acc, blank, 0);
        MainActivity a = home(acc, 3);
        homeMenu(a, R.id.show_map);
        MapActivity map = App.open(a, MapActivity.class);
        BaiduMap m = ((MapView) map.findViewById(R.id.bmapView)).getMap();
        Waits.until("located", () -> m.getLocationData() != null);
        assertTrue(m.isMyLocationEnabled());
        // The location is compared almost exactly, at 1e-9. Marker positions are checked at 1e-4.
        assertEquals(31.2304, m.getLocationData().latitude, 1e-9);
        assertEquals(121.4737, m.getLocationData().longitude, 1e-9);

        List<Overlay> overlays = m.getOverlays();
        assertEquals(2, overlays.size());
        MarkerOptions marker = (MarkerOptions) overlays.get(0).getOptions();
        TextOptions label = (TextOptions) overlays.get(1).getOptions();
        assertEquals(31.25, marker.getPosition().latitude, 1e-4);
        assertEquals(121.5, marker.getPosition().longitude, 1e-4);
        assertEquals("客厅", label.getText());

        // the first fix centred the map on the user; the user pans to the device and the map stays there
        assertEquals(31.2304, m.getTarget().latitude, 1e-9);
        // Animates to the device, then advances the looper by 3 s. The target must stay at the
        // device rather than snap back to the user.
        m.animateMapStatus(MapStatusUpdateFactory.newLatLng(marker.getPosition()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(31.25, m.getTarget().latitude, 1e-4);
        // Clears the properties so later tests do not start with this location.
        System.clearProperty("belvolix.location.lat");
        System.clearProperty("belvolix.location.lng");
    }
}
