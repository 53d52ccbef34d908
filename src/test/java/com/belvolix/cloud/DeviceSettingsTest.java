/*
 * Robolectric tests for a camera app's device screens: general settings, rename, firmware upgrade,
 * channel names, sharing, emergency contact and sensor-to-camera relations. Each test seeds the
 * static in-memory stores (Accounts, CloudDevices, CloudSettings) and logs in through
 * App.loggedIn. It then drives screens with home, cardMenu and next, which follow the Intent each
 * screen fires. Finally it checks both the stored state and what the views show.
 * CloudStandIn.requests records request names, so count can show that refused input sent nothing.
 * All of this shared state is emptied in setUp, so each test starts from the same single account,
 * camera and binding.
 */
package com.belvolix.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.belvolix.cloud.activity.DevBindStateActivity;
import com.belvolix.cloud.activity.MainActivity;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.stubs.Accounts;
import com.belvolix.cloud.stubs.CloudDevices;
import com.belvolix.cloud.stubs.CloudSettings;
import com.belvolix.cloud.stubs.CloudStandIn;
import com.github.lzyzsd.circleprogress.DonutProgress;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Device settings and sharing: general settings, rename, firmware, channels, sharing, emergency contact, video relation. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    /** Items of menu_device, in order. */
    private static final int SHARE = 0, CONTACT = 1, GENERAL = 3;

    /**
     * Owner account of cam; tests bind more devices to it.
     */
    private Accounts.Account ana;
    private CloudDevices.Dev cam;
    /**
     * Ana's binding of cam; the rename test reads its devname.
     */
    private CloudDevices.Bind anaCam;

    /**
     * The stores are static and outlive a test, so they are emptied here before the fixture is
     * rebuilt; otherwise accounts, binds or recorded requests from an earlier test would change
     * counts and lookups.
     */
    @Before
    public void setUp() {
        Accounts.clear();
        CloudDevices.clear();
        CloudSettings.clear();
        CloudStandIn.requests.clear();
        ana = App.account("ana001", "", "", "secret1");
        // Second account, never logged in here except by the sharing rule test; the share test
        // types its second argument into the account field and the share lands on ben002.
        App.account("ben002", "13900000002", "", "secret2");
        cam = CloudDevices.camera("SN0001", "客厅", 5);
        // Owner binding with 0 as last argument; shares in these tests carry 1, and the share test
        // asserts powertype 1.
        anaCam = CloudDevices.bind(ana, cam, 0);
    }

    /**
     * Also called mid-test by sharedUserSeesTheDeviceButIsRefusedChanges before the second login;
     * the stores are not cleared here, which is why the share made earlier is still seen.
     */
    @After
    public void tearDown() {
        App.closeAll();
    }

    // ---- steps ----

    private MainActivity home(String account, String pwd, int cards) {
        // Logs in and waits until the home grid exists and holds exactly cards laid-out children.
        MainActivity main = App.loggedIn(account, pwd).get();
        Waits.until("cards", () -> {
            GridView g = main.findViewById(R.id.grid_view_group);
            // Counts laid-out children, not adapter items, so it only suits fixtures whose cards
            // all fit; the 15-card test waits on the adapter count instead.
            return g != null && g.getChildCount() == cards;
        });
        return main;
    }

    /** Opens the screen from the Intent the activity fired. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
        // getNextStartedActivity takes the Intent off the shadow's queue, so each started screen
        // can be opened only once; with none queued the next line throws on null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The activity class comes from the Intent's component; the unchecked cast trusts the
        // caller's T to match it.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // Built with the fired Intent so its extras reach the screen; setup takes it through
        // create, start and resume.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        App.track(c);
        return c;
    }

    /** Long-presses the card and taps an item of its menu; returns the screen it opens. */
    private <T extends Activity> ActivityController<T> cardMenu(MainActivity main, int card, int item) throws Exception {
        GridView grid = main.findViewById(R.id.grid_view_group);
        // A long press on the card opens a popup window rather than a dialog, so the menu is found
        // through the application shadow's latest popup.
        grid.getChildAt(card).findViewById(R.id.card_view_device_item).performLongClick();
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // The item index is the position and id passed to the click; SHARE, CONTACT and GENERAL
        // give those positions.
        menu.performItemClick(null, item, item);
        return next(main);
    }

    /**
     * Depth-first search that checks v itself first and returns the first match in child order, or
     * null when the tree has none.
     */
    @SuppressWarnings("unchecked")
    private static <V extends View> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) {
            return (V) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V f = find(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The shown row, or the one the adapter makes if not laid out. */
    private static View row(AdapterView<?> list, int i) {
        // Child index is relative to the first visible position, so getChildAt returns null for
        // rows scrolled off or not yet laid out.
        View v = list.getChildAt(i - list.getFirstVisiblePosition());
        // Fallback builds a fresh unattached row from the adapter with no view to reuse.
        return v != null ? v : list.getAdapter().getView(i, null, list);
    }

    /**
     * Reads only the first card's name, so callers must have one card or want the first.
     */
    private static String card(MainActivity main) {
        View card = ((GridView) main.findViewById(R.id.grid_view_group)).getChildAt(0);
        return ((TextView) card.findViewById(R.id.tv_dev_name_item)).getText().toString();
    }

    private static EditText edit(Activity a, int til) {
        return ((TextInputLayout) a.findViewById(til)).getEditText();
    }

    private static void toast(String text) {
        // Matches only the latest toast, so a save that shows the same text twice needs
        // ShadowToast.reset in between or the wait passes on the old toast.
        Waits.until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Presses the positive button of the most recent dialog; the cast fails if that dialog is not
     * an androidx AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static int count(String request) {
        // Exact name matches only; the list is cleared in setUp, so counts cover one test.
        return (int) CloudStandIn.requests.stream().filter(request::equals).count();
    }

    // ---- jobs ----

    @Test
    public void generalSettingsAreAnswered() throws Exception {
        MainActivity main = home("ana001", "secret1", 1);
        Activity s = cardMenu(main, 0, GENERAL).get();
        Switch report = s.findViewById(R.id.switch_offline_report_device_general);
        // Turning the switch on is stored on the stub device as offlinereport 1 once the success
        // toast shows.
        report.performClick();
        toast(s.getString(R.string.modify_success));
        assertEquals(1, cam.offlinereport);

        View reboot = s.findViewById(R.id.tv_reboot_dev_device_general);
        reboot.performClick();
        // The reboot entry is disabled while its request runs and re-enabled after the result
        // toast, so a second tap cannot send a second reboot meanwhile.
        assertFalse(reboot.isEnabled());
        toast("重启成功");
        assertTrue(reboot.isEnabled());
        // reboots is keyed by devdbid and counts reboots, here exactly one.
        assertEquals(Integer.valueOf(1), CloudSettings.reboots.get(cam.devdbid));

        s.findViewById(R.id.tv_devsettime_device_general).performClick();
        toast("校时成功");
        assertTrue(CloudSettings.clocks.containsKey(cam.devdbid));

        // opened again with offline report on and left by the toolbar: the caller is told it is on
        s.finish();
        Activity again = cardMenu(main, 0, GENERAL).get();
        // The toolbar's back control has no id of its own, so the first ImageButton inside the
        // toolbar is taken.
        find(again.findViewById(R.id.tool_bar_device_general_setting), ImageButton.class).performClick();
        // Default -1 makes a missing extra fail rather than pass as 0.
        assertEquals(1, shadowOf(again).getResultIntent().getIntExtra("offlinereport", -1));
    }

    @Test
    public void renameShowsOnCardWithinEightCharacters() throws Exception {
        MainActivity main = home("ana001", "secret1", 1);
        Activity general = cardMenu(main, 0, GENERAL).get();
        general.findViewById(R.id.layout_item_device_info_device_general).performClick();
        Activity info = next(general).get();
        EditText name = edit(info, R.id.input_layout_name_device_info);
        // Nine characters, one over the limit; the refusal is shown at once and no modDevBind
        // request is sent.
        name.setText("一二三四五六七八九");
        shadowOf(info).clickMenuItem(R.id.save);
        assertEquals("名称长度不能超过8个", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("modDevBind"));

        // Exactly eight characters, the longest name accepted.
        name.setText("一楼客厅摄像头八");
        shadowOf(info).clickMenuItem(R.id.save);
        // Success closes the info screen; the stub binding then holds the name and the home card
        // shows it.
        Waits.until("renamed", info::isFinishing);
        assertEquals("一楼客厅摄像头八", anaCam.devname);
        Waits.until("card renamed", () -> "一楼客厅摄像头八".equals(card(main)));
    }

    @Test
    public void firmwareUpgradesToTheOfferedVersion() throws Exception {
        // Registered before login so the update screen's check finds the offer for cam's hosttype.
        CloudSettings.offerFirmware(cam.hosttype, "V1.1.0", "修复夜视");
        MainActivity main = home("ana001", "secret1", 1);
        Activity general = cardMenu(main, 0, GENERAL).get();
        general.findViewById(R.id.layout_item_device_update_device_general).performClick();
        Activity up = next(general).get();
        TextView current = up.findViewById(R.id.tv_current_version_device_update);
        TextView offered = up.findViewById(R.id.tv_new_version_device_update);
        Waits.until("versions", () -> offered.getText().toString().endsWith("V1.1.0"));
        // The stub camera starts at V1.0.0, as this assert relies on.
        assertEquals(up.getString(R.string.current_version) + "V1.0.0", current.getText().toString());
        View button = up.findViewById(R.id.state_button_device_update);
        // The upgrade button is visible while a newer version is offered and invisible once the
        // current version matches it.
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        DonutProgress ring = up.findViewById(R.id.donut_progress_device_update);
        // The ring reaching 100 marks the upgrade's end; the stub's fwversion is then the offered
        // one.
        Waits.until("ring full", () -> ring.getProgress() == 100);
        assertEquals("升级完成 V1.1.0", ((TextView) up.findViewById(R.id.tv_version_describe_device_update)).getText().toString());
        assertEquals("V1.1.0", cam.fwversion);

        up.finish();
        // The general screen is still alive after up.finish, so its entry is clicked again to open
        // a fresh update screen.
        general.findViewById(R.id.layout_item_device_update_device_general).performClick();
        Activity again = next(general).get();
        Waits.until("new version is current", () -> ((TextView) again.findViewById(R.id.tv_current_version_device_update))
                .getText().toString().endsWith("V1.1.0"));
        assertEquals(View.INVISIBLE, again.findViewById(R.id.state_button_device_update).getVisibility());
    }

    @Test
    public void channelRenamedButNotEmptied() throws Exception {
        MainActivity main = home("ana001", "secret1", 1);
        Activity general = cardMenu(main, 0, GENERAL).get();
        general.findViewById(R.id.layout_item_mod_channel_device_general).performClick();
        Activity ch = next(general).get();
        ListView list = ch.findViewById(R.id.list_view_dev_channel);
        // Row 1 is the second channel; its name is stored at vchannel index 1.
        row(list, 1).findViewById(R.id.tv_item_dev_channel).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TextInputLayout input = d.findViewById(R.id.input_layout_dev_channel_name);
        input.getEditText().setText("");
        d.findViewById(R.id.btn_ok_dev_channel).performClick();
        // An empty name sets an error on the input, keeps the dialog open and sends no
        // modVideoChan.
        assertEquals(ch.getString(R.string.name_null), input.getError().toString());
        assertTrue(d.isShowing());
        assertEquals(0, count("modVideoChan"));

        input.getEditText().setText("后门");
        d.findViewById(R.id.btn_ok_dev_channel).performClick();
        toast(ch.getString(R.string.modify_success));
        assertEquals("后门", cam.vchannel.get(1).cameraname);
        assertEquals("后门", ((TextView) row(list, 1).findViewById(R.id.tv_item_dev_channel)).getText().toString());
    }

    @Test
    public void shareAddedModifiedAndDeleted() throws Exception {
        MainActivity main = home("ana001", "secret1", 1);
        ActivityController<DevBindStateActivity> states = cardMenu(main, 0, SHARE);
        ListView list = states.get().findViewById(R.id.list_view_dev_bind_state);
        // Only the owner's own row exists at first.
        Waits.until("owner row", () -> list.getAdapter().getCount() == 1);
        // The owner row refuses both modify and delete with a toast.
        row(list, 0).findViewById(R.id.modify_dev_bind_state_item).performClick();
        assertEquals(states.get().getString(R.string.can_not_mod_power_dev), ShadowToast.getTextOfLatestToast());
        row(list, 0).findViewById(R.id.delete_dev_bind_state_item).performClick();
        assertEquals(states.get().getString(R.string.can_not_del_power_dev), ShadowToast.getTextOfLatestToast());

        shadowOf(states.get()).clickMenuItem(R.id.share);
        Activity add = next(states.get()).get();
        edit(add, R.id.input_layout_dev_name_add_dev_bind).setText("阿娜家客厅");
        // Saving without an account sets an error on the account field and sends no authDevBind.
        shadowOf(add).clickMenuItem(R.id.save);
        TextInputLayout account = add.findViewById(R.id.input_layout_account_add_dev_bind);
        assertEquals(add.getString(R.string.input_auth_account_phone), account.getError().toString());
        assertEquals(0, count("authDevBind"));

        // ben002's second setup argument, which the save resolves to that account.
        account.getEditText().setText("13900000002");
        // Custom expiry: the date is next year so it lies in the future, and DatePicker months are
        // zero-based, so month 2 is March, giving year-03-07 00:00:00.
        add.findViewById(R.id.radio_button_custom_add_dev_bind).performClick();
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        ((DatePicker) add.findViewById(R.id.date_picker_add_dev_bind)).updateDate(year, 2, 7);
        shadowOf(add).clickMenuItem(R.id.save);
        Waits.until("shared", add::isFinishing);
        CloudDevices.Bind share = CloudDevices.bindOf(Accounts.find("ben002", null, null), cam.devdbid);
        assertEquals(1, share.powertype);
        assertEquals("阿娜家客厅", share.devname);
        assertEquals(year + "-03-07 00:00:00", share.limittime);

        // Pausing and resuming the screen makes it load rows again, as the wait for two rows
        // shows.
        states.pause().resume();
        Waits.until("share row", () -> list.getAdapter().getCount() == 2);
        row(list, 1).findViewById(R.id.modify_dev_bind_state_item).performClick();
        Activity mod = next(states.get()).get();
        // Switching to the follow option clears the expiry: limittimetype 0 and limittime empty.
        mod.findViewById(R.id.radio_button_follow_add_dev_bind).performClick();
        shadowOf(mod).clickMenuItem(R.id.save);
        Waits.until("modified", mod::isFinishing);
        assertEquals(0, share.limittimetype);
        assertEquals("", share.limittime);

        states.pause().resume();
        // Three loads: one at setup, one after each of the two resumes; waiting for the third
        // keeps the delete off a stale row.
        Waits.until("rows reloaded", () -> count("getDevBindState") == 3);
        row(list, 1).findViewById(R.id.delete_dev_bind_state_item).performClick();
        toast(states.get().getString(R.string.delete_success));
        // The bind object itself leaves the store, and the next reload shows only the owner row.
        assertFalse(CloudDevices.binds.contains(share));
        states.pause().resume();
        Waits.until("share gone", () -> list.getAdapter().getCount() == 1);
    }

    /** Rows reused by scrolling delete the share or relation they show. */
    @Test
    public void scrolledRowsDeleteTheShareOrRelationTheyShow() throws Exception {
        // The sensor's last argument is passed as the other sensor tests pass it.
        CloudDevices.Dev smoke = CloudDevices.sensor("SN0002", "烟感", 0x08006111);
        CloudDevices.bind(ana, smoke, 0);
        // Each of the 13 passes adds a shared user of cam, a new camera owned by ana and a
        // relation from smoke to that camera. Totals: 15 cards (cam, smoke, 13 cameras), 14 share
        // rows (owner plus 13) and 13 related cameras.
        for (int i = 0; i < 13; i++) {
            CloudDevices.bind(App.account("user" + (10 + i), "", "", "secret"), cam, 1);
            CloudDevices.Dev c = CloudDevices.camera("SN1" + (10 + i), "机" + (10 + i), 4);
            CloudDevices.bind(ana, c, 0);
            CloudDevices.Rel r = new CloudDevices.Rel();
            r.id = 100 + i;
            r.relatedevdbid = c.devdbid;
            r.relatecameraid = 1;
            smoke.relate.add(r);
        }
        MainActivity main = App.loggedIn("ana001", "secret1").get();
        // Adapter count, since 15 cards are more than the grid lays out.
        Waits.until("cards", () -> main.findViewById(R.id.grid_view_group) != null
                && ((GridView) main.findViewById(R.id.grid_view_group)).getAdapter().getCount() == 15);
        ListView shares = cardMenu(main, 0, SHARE).get().findViewById(R.id.list_view_dev_bind_state);
        Waits.until("share rows", () -> shares.getAdapter().getCount() == 14);
        // Five scrolls of 1000 pixels reach the end, so the last child is a reused row far from
        // position 0.
        for (int i = 0; i < 5; i++) {
            shares.scrollListBy(1000);
        }
        Waits.until("laid out", () -> true);
        View last = shares.getChildAt(shares.getChildCount() - 1);
        // The name is read from the row before deleting, so the check names the share that row
        // showed.
        String user = ((TextView) last.findViewById(R.id.tv_authname_dev_bind_state_item)).getText().toString();
        last.findViewById(R.id.delete_dev_bind_state_item).performClick();
        toast(main.getString(R.string.delete_success));
        // The message is the user, so a failure shows whose share survived.
        assertNull(user, CloudDevices.bindOf(Accounts.find(user, null, null), cam.devdbid));

        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(3);
        Waits.until("me tab", () -> main.findViewById(R.id.layout_me_relation) != null
                && main.findViewById(R.id.layout_me_relation).isShown());
        main.findViewById(R.id.layout_me_relation).performClick();
        Activity relation = next(main).get();
        // The first cell of the relation grid is smoke, the only sensor bound here.
        row((GridView) relation.findViewById(R.id.grid_view_relation), 0).performClick();
        ListView related = next(relation).get().findViewById(R.id.list_view_video_relate);
        Waits.until("related cameras", () -> related.getAdapter().getCount() == 13);
        for (int i = 0; i < 5; i++) {
            related.scrollListBy(1000);
        }
        Waits.until("laid out", () -> true);
        last = related.getChildAt(related.getChildCount() - 1);
        String camName = ((TextView) last.findViewById(R.id.tv_dev_name_relate_swipe_layout)).getText().toString();
        last.findViewById(R.id.delete_relate_item).performClick();
        confirm();
        toast("删除成功");
        // Exactly one of the 13 relations is gone, and none left points at the camera the deleted
        // row showed.
        assertEquals(12, smoke.relate.size());
        for (CloudDevices.Rel r : smoke.relate) {
            assertFalse(camName, camName.equals(CloudDevices.findDev(r.relatedevdbid).devname));
        }
    }

    @Test
    public void emergencyContactSavedThenChanged() throws Exception {
        MainActivity main = home("ana001", "secret1", 1);
        Activity c = cardMenu(main, 0, CONTACT).get();
        // Waits for the screen's single contact fetch before typing, so the loaded contact cannot
        // replace the typed text.
        Waits.until("loaded", () -> count("getContact") == 1);
        EditText name = edit(c, R.id.text_input_contact_name);
        EditText phone = edit(c, R.id.text_input_contact_phone);
        phone.setText("13800000009");
        // Phone filled but name empty: refused with a toast.
        c.findViewById(R.id.btn_save_contact).performClick();
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
        name.setText("王阿姨");
        c.findViewById(R.id.btn_save_contact).performClick();
        toast("保存成功");
        assertEquals("王阿姨", CloudSettings.contacts.get(0).nickname);
        // Saving also sets cam's emergencycontact to the new contact's id.
        assertEquals(CloudSettings.contacts.get(0).id, cam.emergencycontact);
        // the list reloads with the device's new contact, so the card opens it
        Waits.until("list reloaded", () -> ((DevBind.Device) ((GridView) main.findViewById(R.id.grid_view_group))
                .getAdapter().getItem(0)).getEmergencycontact() == cam.emergencycontact);
        // saved again on the same screen: the contact just added changes
        phone.setText("13800000010");
        ShadowToast.reset();
        c.findViewById(R.id.btn_save_contact).performClick();
        toast("保存成功");
        // Still one contact: a second save on the same screen changes the contact just added
        // instead of adding another.
        assertEquals(1, CloudSettings.contacts.size());
        assertEquals("13800000010", CloudSettings.contacts.get(0).phonenum);
        c.finish();
        Activity again = cardMenu(main, 0, CONTACT).get();
        EditText name2 = edit(again, R.id.text_input_contact_name);
        EditText phone2 = edit(again, R.id.text_input_contact_phone);
        // A fresh contact screen loads the saved contact into both fields.
        Waits.until("contact shown", () -> "王阿姨".equals(name2.getText().toString()));
        assertEquals("13800000010", phone2.getText().toString());
        phone2.setText("13800000011");
        ShadowToast.reset();
        again.findViewById(R.id.btn_save_contact).performClick();
        toast("保存成功");
        assertEquals("13800000011", CloudSettings.contacts.get(0).phonenum);
        // Saving from the reopened screen also changes the stored contact rather than adding one.
        assertEquals(1, CloudSettings.contacts.size());
    }

    @Test
    public void sensorRelatedToAtMostFourChannels() throws Exception {
        CloudDevices.Dev smoke = CloudDevices.sensor("SN0002", "烟感", 0x08006111);
        CloudDevices.bind(ana, smoke, 0);
        // Two cards: cam and smoke.
        MainActivity main = home("ana001", "secret1", 2);
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(3);
        Waits.until("me tab", () -> main.findViewById(R.id.layout_me_relation) != null
                && main.findViewById(R.id.layout_me_relation).isShown());
        main.findViewById(R.id.layout_me_relation).performClick();
        ActivityController<Activity> relation = next(main);
        GridView sensors = relation.get().findViewById(R.id.grid_view_relation);
        // Only sensors appear in the relation grid, so cam is not listed.
        assertEquals(1, sensors.getAdapter().getCount());
        row(sensors, 0).performClick();
        Activity vr = next(relation.get()).get();

        shadowOf(vr).clickMenuItem(R.id.add_relate);
        RecyclerView options = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_relate_option);
        // The offer dialog lists cam, the only camera.
        Waits.until("cameras offered", () -> options.getChildCount() == 1);
        GridView chans = options.getChildAt(0).findViewById(R.id.grid_view_relate_chan);
        // Channel rows 0 to 3 each set one bit, giving 0b1111 (15) on the new relation.
        for (int k = 0; k < 4; k++) {
            row(chans, k).performClick();
        }
        confirm();
        toast("新增成功");
        assertEquals(0b1111, smoke.relate.get(0).relatecameraid);
        assertEquals(cam.devdbid, smoke.relate.get(0).relatedevdbid);

        ListView related = vr.findViewById(R.id.list_view_video_relate);
        GridView relChans = row(related, 0).findViewById(R.id.grid_view_relate_swipe_layout);
        // A fifth channel, row 4, is refused with a toast, since four are already related.
        row(relChans, 4).performClick();
        assertEquals("最多关联4个通道", ShadowToast.getTextOfLatestToast());
        shadowOf(vr).clickMenuItem(R.id.add_relate);   // the related camera is no longer offered
        // No camera is offered once cam is related.
        assertEquals(0, ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_relate_option)).getAdapter().getItemCount());
        ShadowDialog.getLatestDialog().dismiss();

        // the screen holds the relation as loaded; it is changed after coming back to it, once Home has reloaded it
        Waits.until("home reloaded", () -> HomeFragment.thiz.deviceList.stream()
                .anyMatch(x -> x.getDevdbid() == smoke.devdbid && x.getRelate() != null && !x.getRelate().isEmpty()));
        // Leaving only after Home's list holds the relation lets the reopened screen load it.
        vr.finish();
        relation.pause().resume();
        row((GridView) relation.get().findViewById(R.id.grid_view_relation), 0).performClick();
        Activity vr2 = next(relation.get()).get();
        ListView related2 = vr2.findViewById(R.id.list_view_video_relate);
        Waits.until("related camera", () -> related2.getAdapter().getCount() == 1);
        GridView grid2 = row(related2, 0).findViewById(R.id.grid_view_relate_swipe_layout);
        // Row 3 shows the fourth related channel as checked.
        assertTrue(((CheckBox) row(grid2, 3).findViewById(R.id.cb_item_channel)).isChecked());
        // Unchecking channel 0 and checking channel 4 gives bits 1 to 4: 0b11110 (30).
        row(grid2, 0).performClick();
        grid2 = row(related2, 0).findViewById(R.id.grid_view_relate_swipe_layout);
        row(grid2, 4).performClick();
        shadowOf(vr2).clickMenuItem(R.id.save_relate);
        confirm();
        toast("保存成功");
        assertEquals(0b11110, smoke.relate.get(0).relatecameraid);

        row(related2, 0).findViewById(R.id.delete_relate_item).performClick();
        confirm();
        toast("删除成功");
        // Deleting the only relation leaves the sensor's list empty.
        assertTrue(smoke.relate.isEmpty());
    }

    @Test
    public void eachSensorScreenListsEveryCamera() throws Exception {
        // Second camera, so each of the two sensors has one camera related and one left to offer.
        CloudDevices.Dev door = CloudDevices.camera("SN0004", "门口", 1);
        CloudDevices.bind(ana, door, 0);
        for (CloudDevices.Dev camera : new CloudDevices.Dev[] {cam, door}) {
            // Serial and name are built from the camera's devdbid, so each sensor is distinct.
            CloudDevices.Dev sensor = CloudDevices.sensor("SN1" + camera.devdbid, "烟感" + camera.devdbid, 0x08006111);
            CloudDevices.bind(ana, sensor, 0);
            CloudDevices.Rel r = new CloudDevices.Rel();
            r.relatedevdbid = camera.devdbid;
            sensor.relate.add(r);
        }
        // Four cards: two cameras and two sensors.
        MainActivity main = home("ana001", "secret1", 4);
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(3);
        Waits.until("me tab", () -> main.findViewById(R.id.layout_me_relation) != null
                && main.findViewById(R.id.layout_me_relation).isShown());
        main.findViewById(R.id.layout_me_relation).performClick();
        Activity relation = next(main).get();
        GridView sensors = relation.findViewById(R.id.grid_view_relation);
        // each sensor's screen shows its camera as related and the other one as offered
        for (int i = 0; i < 2; i++) {
            row(sensors, i).performClick();
            Activity vr = next(relation).get();
            // Exactly its own camera is related and exactly the other one is offered.
            assertEquals(1, ((ListView) vr.findViewById(R.id.list_view_video_relate)).getAdapter().getCount());
            shadowOf(vr).clickMenuItem(R.id.add_relate);
            RecyclerView options = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_relate_option);
            assertEquals(1, options.getAdapter().getItemCount());
            ShadowDialog.getLatestDialog().dismiss();
            vr.finish();
        }
    }

    @Test
    public void sensorPreviewPlaysItsRelatedCamera() throws Exception {
        CloudDevices.Dev smoke = CloudDevices.sensor("SN0002", "烟感", 0x08006111);
        CloudDevices.bind(ana, smoke, 0);
        CloudDevices.Rel r = new CloudDevices.Rel();
        r.relatedevdbid = cam.devdbid;
        r.relatecameraid = 1;
        smoke.relate.add(r);
        // A second sensor with no relation.
        CloudDevices.Dev flame = CloudDevices.sensor("SN0003", "火焰", 0x08006101);
        CloudDevices.bind(ana, flame, 0);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network is reported before the previews are opened.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity main = home("ana001", "secret1", 3);
        GridView grid = main.findViewById(R.id.grid_view_group);

        // Card 2 is flame, the sensor without a relation: its screen shows a toast and requests no
        // video.
        grid.getChildAt(2).findViewById(R.id.card_view_device_item).performClick();
        Activity unrelated = next(main).get();
        assertTrue(ShadowToast.showedToast(unrelated.getString(R.string.no_relation_preview)));
        assertEquals(0, count("requestVideo"));
        unrelated.finish();

        // Card 1 is smoke, related to cam's channel; opening its screen sends one requestVideo.
        grid.getChildAt(1).findViewById(R.id.card_view_device_item).performClick();
        next(main);
        assertEquals(1, count("requestVideo"));
    }

    // ---- rules ----

    @Test
    public void sharedUserSeesTheDeviceButIsRefusedChanges() throws Exception {
        MainActivity main = home("ana001", "secret1", 1);
        ActivityController<Activity> states = cardMenu(main, 0, SHARE);
        // ana shares by account name, with no expiry chosen.
        shadowOf(states.get()).clickMenuItem(R.id.share);
        Activity add = next(states.get()).get();
        edit(add, R.id.input_layout_dev_name_add_dev_bind).setText("阿娜家");
        edit(add, R.id.input_layout_account_add_dev_bind).setText("ben002");
        shadowOf(add).clickMenuItem(R.id.save);
        Waits.until("shared", add::isFinishing);
        // Closes ana's screens before logging in as ben002; the share stays in the store.
        tearDown();

        MainActivity benMain = home("ben002", "secret2", 1);
        // ben002's card shows the name ana gave the share.
        assertEquals("阿娜家", card(benMain));
        Activity general = cardMenu(benMain, 0, GENERAL).get();
        String refused = general.getString(R.string.power_type_zero);
        Switch report = general.findViewById(R.id.switch_offline_report_device_general);
        report.performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // The refused switch stays off.
        assertFalse(report.isChecked());
        ShadowToast.reset();
        general.findViewById(R.id.layout_item_device_update_device_general).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());

        Activity contact = cardMenu(benMain, 0, CONTACT).get();
        edit(contact, R.id.text_input_contact_name).setText("李四");
        edit(contact, R.id.text_input_contact_phone).setText("13700000000");
        contact.findViewById(R.id.btn_save_contact).performClick();
        assertEquals("子权限无法修改", ShadowToast.getTextOfLatestToast());

        Activity benStates = cardMenu(benMain, 0, SHARE).get();
        shadowOf(benStates).clickMenuItem(R.id.share);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // None of the refused changes sent a request: the four counts sum to 0.
        assertEquals(0, count("offlineReport") + count("devUpgradeCheck") + count("addContact") + count("modContact"));
    }
}
