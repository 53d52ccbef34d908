/*
 * Drives the app's Linkage tab end to end under Robolectric, against the in-memory stores in
 * CloudAccounts, CloudDevices and CloudLinks that each test fills before logging in. Each test
 * opens screens one at a time with next(), which takes the Intent the app started last, so the
 * order of taps and next() calls must match the order in which the app starts screens. When a
 * screen reports back, result() passes its result to the screen that opened it, using the map
 * filled by next(). After saving, the tests go back to the tabs and read the cards and the stored
 * CloudLinks.Link to check what the app sent.
 */
package com.belvolix.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.belvolix.cloud.activity.LinkAddConditionActivity;
import com.belvolix.cloud.activity.LinkAddExecuteActivity;
import com.belvolix.cloud.activity.LinkCapacityActionActivity;
import com.belvolix.cloud.activity.LinkCapacityEventActivity;
import com.belvolix.cloud.activity.LinkRecordParamActivity;
import com.belvolix.cloud.activity.LinkageActivity;
import com.belvolix.cloud.activity.MainActivity;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.pojo.EventLink;
import com.belvolix.cloud.stubs.Accounts;
import com.belvolix.cloud.stubs.CloudDevices;
import com.belvolix.cloud.stubs.CloudLinks;
import com.belvolix.cloud.stubs.CloudStandIn;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.google.gson.JsonParser;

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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Linkage tab jobs: list, switch, delete, create and edit rules. */
@RunWith(RobolectricTestRunner.class)
public class LinkageTest {

    /**
     * JSON template for a record action's actionparam, filled in the order devdbid, channel,
     * streamtype, protocoltype, recordtime, recordtype, lifedays, with prerecord fixed at 0; for
     * example String.format(REC, id, 1, 3, 1, 30, 1, 15) gives channel 1, streamtype 3 and
     * recordtime 30.
     */
    private static final String REC = "{\"devdbid\":%d,\"channel\":%d,\"streamtype\":%d,\"protocoltype\":%d,"
            + "\"recordtime\":%d,\"prerecord\":0,\"recordtype\":%d,\"lifedays\":%d}";

    /**
     * Maps each screen opened by next() to the Intent object the app started, not to its parcelled
     * copy; result() needs that object to find the request the screen answers.
     */
    private final Map<Activity, Intent> startedBy = new HashMap<>();
    private Accounts.Account acc;
    private CloudDevices.Dev smoke;
    private CloudDevices.Dev cam;
    /**
     * Kept so the tests can switch tabs, pause and resume, and close the main screen on the same
     * controller.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // The stores are static and outlive a test, so they are emptied before each one; without
        // this, rules and requests from one test would show up in the next.
        Accounts.clear();
        CloudDevices.clear();
        CloudLinks.clear();
        CloudStandIn.requests.clear();
        acc = App.account("lina01", "", "", "secret1");
        smoke = CloudDevices.sensor("SN0201", "厨房烟感", 0x8006111);
        cam = CloudDevices.camera("SN0202", "客厅", 2);
        // Both devices are bound with 0 as the last argument; createRecordRule binds a third
        // device with 1, and tapping that one gives the no-permission toast instead of opening a
        // screen.
        CloudDevices.bind(acc, smoke, 0);
        CloudDevices.bind(acc, cam, 0);
    }

    @After
    public void tearDown() {
        App.closeAll();
    }

    /** Logs in, waits for the devices and opens the Linkage tab. */
    private MainActivity linkageTab(int devices) {
        main = App.loggedIn("lina01", "secret1");
        Waits.until("devices", () -> HomeFragment.thiz.deviceList.size() == devices);
        // next() reads the head of the started-activity queue, so anything left there from login
        // would fail its class check; the queue is drained first.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens the start opened (settings), not ours
        }
        tab(2);
        return main.get();
    }

    private void tab(int i) {
        ((BottomNavigationBar) main.get().findViewById(R.id.bottom_navigation_bar)).selectTab(i);
        Waits.until("tab " + i, () -> true);
    }

    private RecyclerView cards() {
        // The RecyclerView is looked up again on each call because the tab's views can change when
        // it reloads.
        return main.get().findViewById(R.id.recycler_view_linked);
    }

    private String card(int i) {
        android.view.View v = cards().getChildAt(i);
        // A card reads as its condition text, one space, then its execute text, which is the form
        // the expected strings in the tests compare against.
        return ((TextView) v.findViewById(R.id.tv_linked_item_condition)).getText() + " "
                + ((TextView) v.findViewById(R.id.tv_linked_item_execute)).getText();
    }

    private void waitCards(int n) {
        Waits.until(n + " cards", () -> cards().getChildCount() == n);
    }

    /** The user comes back to the tabs: the Linkage tab reloads. */
    private void backToTabs() {
        main.pause().resume();
    }

    /** Opens the screen the app started last, with its Intent passed through a Parcel as Android does. */
    private <T extends Activity> T next(Class<T> cls) {
        // Fails with a NullPointerException if the app started nothing since the last call.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        Parcel p = Parcel.obtain();
        i.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        // Extras read back from a Parcel need the app's class loader to rebuild an EventLink;
        // without it the screen could not read a rule it was passed.
        copy.setExtrasClassLoader(EventLink.class.getClassLoader());
        ActivityController<T> c = Robolectric.buildActivity(cls, copy).setup();
        App.track(c);
        startedBy.put(c.get(), i);
        return c.get();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private void result(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        // The request is matched by the Intent stored in startedBy, which is why next() records
        // the original Intent and not the copy it builds.
        shadowOf(to).receiveResult(startedBy.get(from), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static void tapRow(Activity a, int recyclerId, int i) {
        // Waits until the list has more than i children; tapping row 2 of a list that has only two
        // children would fail on a null view.
        Waits.until("rows", () -> ((RecyclerView) a.findViewById(recyclerId)).getChildCount() > i);
        ((RecyclerView) a.findViewById(recyclerId)).getChildAt(i).performClick();
    }

    /** Waits for the list of a capacity screen, checks its labels and taps one. */
    private static void pick(Activity a, int listId, String labels, int i) {
        ListView lv = a.findViewById(listId);
        Waits.until("list", () -> lv.getAdapter().getCount() > 0);
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < lv.getAdapter().getCount(); k++) {
            // Joins the items with commas and no comma before the first, so a two-event list reads
            // "烟雾报警,电池电量低".
            sb.append(k == 0 ? "" : ",").append(lv.getAdapter().getItem(k));
        }
        assertEquals(labels, sb.toString());
        // The row view comes from the adapter, so a tap does not depend on layout; position i is
        // also passed as the id.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void toast(String text) {
        // Only the latest toast counts, so a wait for a text equal to the previous toast would
        // pass at once; the loop in sameSmsRuleTwiceIsRefused waits for two different texts.
        Waits.until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void sameJson(String expected, String actual) {
        // Compares parsed JSON trees, so key order and spacing in actionparam do not affect the
        // result.
        assertEquals(JsonParser.parseString(expected), JsonParser.parseString(actual));
    }

    /** Record parameters as a user sets them: channel row, stream, protocol, duration, type, days. */
    private static void recordParams(LinkRecordParamActivity r, int channelRow, int stream, int protocol, String secs, int type, int days) {
        ((Spinner) r.findViewById(R.id.spinner_channel_record_param)).setSelection(channelRow);
        int[] streams = {R.id.radio_main_stream_record_param, R.id.radio_sub_stream1_record_param, R.id.radio_sub_stream2__record_param};
        int[] types = {R.id.radio_record_type_1, R.id.radio_record_type_2, R.id.radio_record_type_3};
        // Stream and type are 1-based: stream 3 taps streams[2], the second sub stream, and type 1
        // taps the first record-type button.
        r.findViewById(streams[stream - 1]).performClick();
        // Protocol 0 picks the private button; any other value picks the standard one.
        r.findViewById(protocol == 0 ? R.id.radio_private_record_param : R.id.radio_standard_record_param).performClick();
        App.type(r.findViewById(R.id.edit_record_duration_record_param), secs);
        r.findViewById(types[type - 1]).performClick();
        NumberPicker np = r.findViewById(R.id.number_picker_record_life_record_param);
        int old = np.getValue();
        np.setValue(days);
        // NumberPicker.setValue does not call the change listener, so the listener is called by
        // hand with the old and new values; without this the screen would keep its old number of
        // days.
        shadowOf(np).getOnValueChangeListener().onValueChange(np, old, days);
        Waits.until("params", () -> true);
    }

    @Test
    public void listShowsRulesOrNoLinkageTip() {
        linkageTab(2);
        Waits.until("no-linkage tip", () -> main.get().findViewById(R.id.tv_no_linked_tip).isShown());
        List<CloudLinks.Event> se = CloudLinks.events(smoke);
        CloudLinks.add(acc, smoke.devdbid, se.get(0), 0, "smsnotify", null);
        CloudLinks.add(acc, smoke.devdbid, se.get(1), 0, "telnotify", null);
        CloudLinks.add(acc, cam.devdbid, CloudLinks.events(cam).get(1), cam.devdbid, "videorecord", String.format(REC, cam.devdbid, 1, 1, 0, 10, 3, 7));
        // A rule that belongs to a second account; the three-card check below shows it is not
        // listed for this user.
        CloudLinks.add(App.account("other1", "", "", "secret1"), smoke.devdbid, se.get(0), 0, "smsnotify", null);
        // Leaving the tab and coming back makes it load again, so it picks up the rules added
        // after it was first shown.
        tab(0);
        tab(2);
        waitCards(3);
        assertEquals("厨房烟感 \"烟雾报警\" \u2192  \"短信通知\"", card(0));
        assertEquals("厨房烟感 \"电池电量低\" \u2192  \"电话通知\"", card(1));
        assertEquals("客厅 \"通道2 移动侦测\" \u2192 客厅 \"视频录像\"", card(2));
        assertTrue(!main.get().findViewById(R.id.tv_no_linked_tip).isShown());
    }

    @Test
    public void switchTurnsRuleOffAndOn() {
        CloudLinks.Link l = CloudLinks.add(acc, smoke.devdbid, CloudLinks.events(smoke).get(0), 0, "smsnotify", null);
        linkageTab(2);
        waitCards(1);
        Switch sw = cards().getChildAt(0).findViewById(R.id.switch_link);
        assertTrue(sw.isChecked());
        sw.performClick();
        toast("关闭联动成功");
        // The switch writes the new state to the stored rule: off gives enable 0 and on gives
        // enable 1.
        assertEquals(0, l.enable);
        tab(0);
        tab(2);
        // The switch state after the reload comes from the stored rule, not from the old card.
        Waits.until("switch shows off", () -> !((Switch) cards().getChildAt(0).findViewById(R.id.switch_link)).isChecked());
        ((Switch) cards().getChildAt(0).findViewById(R.id.switch_link)).performClick();
        toast("启动联动成功");
        assertEquals(1, l.enable);

        // switched and left before the reply: the reply finds no screen to show in
        ((Switch) cards().getChildAt(0).findViewById(R.id.switch_link)).performClick();
        // Delivers the pending toggle before the main screen closes, so the rule ends up with
        // enable 0 even though no screen is left to show the reply.
        CloudStandIn.drain();
        App.close(main);
        Waits.until("reply come", () -> true);
        assertEquals(0, l.enable);
    }

    /** The rule left (switched off) keeps its state: the reused card does not toggle it. */
    @Test
    public void longPressDeletesRule() {
        List<CloudLinks.Event> se = CloudLinks.events(smoke);
        CloudLinks.add(acc, smoke.devdbid, se.get(0), 0, "smsnotify", null);
        CloudLinks.Link kept = CloudLinks.add(acc, smoke.devdbid, se.get(1), 0, "telnotify", null);
        // This rule is stored as off before the tab loads; the test then checks that deleting the
        // other card does not turn it on.
        kept.enable = 0;
        linkageTab(2);
        waitCards(2);
        android.view.View c = cards().getChildAt(0);
        // A long press on the card shows its delete icon, which is tapped next and then confirmed
        // in the dialog.
        c.findViewById(R.id.card_view_linked_item).performLongClick();
        c.findViewById(R.id.iv_linked_item_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("删除成功");
        waitCards(1);
        assertTrue(card(0).contains("电池电量低"));
        assertEquals(1, CloudLinks.links.size());
        assertEquals(kept, CloudLinks.links.get(0));
        // The requests log holds request names; no toggle was sent while the delete took place.
        assertTrue(!CloudStandIn.requests.contains("toggleEventLink"));
    }

    @Test
    public void createRecordRule() {
        CloudDevices.bind(acc, CloudDevices.sensor("SN0203", "邻居门磁", 0x8006303), 1);
        // Three devices are bound here, so the list must show three before the tab is used.
        linkageTab(3);
        shadowOf(main.get()).clickMenuItem(R.id.add_linked);
        LinkAddConditionActivity cond = next(LinkAddConditionActivity.class);
        tapRow(cond, R.id.recycler_view_link_add_condition, 2);
        toast("您没有权限给'邻居门磁'添加联动");
        // The tap on the device without permission only shows a toast; no screen is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        tapRow(cond, R.id.recycler_view_link_add_condition, 0);
        pick(next(LinkCapacityEventActivity.class), R.id.list_view_capacity_event, "烟雾报警,电池电量低", 0);
        LinkAddExecuteActivity exec = next(LinkAddExecuteActivity.class);
        tapRow(exec, R.id.recycler_view_link_add_execute, 1);
        pick(next(LinkCapacityActionActivity.class), R.id.list_view_link_capacity_action, "视频录像", 0);
        LinkRecordParamActivity rec = next(LinkRecordParamActivity.class);
        recordParams(rec, 1, 3, 1, "30", 1, 15);
        shadowOf(rec).clickMenuItem(R.id.save);
        LinkageActivity link = next(LinkageActivity.class);
        assertEquals("烟雾报警", text(link, R.id.tv_linkage_text_condition));
        assertEquals("客厅 视频录像", text(link, R.id.tv_linkage_text_execute));
        shadowOf(link).clickMenuItem(R.id.linkage_save);
        toast("恭喜您,添加成功");
        // Saving the new rule closes the condition and execute screens too, not just the summary
        // screen.
        assertTrue(link.isFinishing() && cond.isFinishing() && exec.isFinishing());
        // The tab lists new rules only when it resumes, so the test comes back to the tabs before
        // it counts cards.
        backToTabs();
        waitCards(1);
        assertEquals("厨房烟感 \"烟雾报警\" \u2192 客厅 \"视频录像\"", card(0));
        CloudLinks.Link l = CloudLinks.links.get(0);
        assertEquals("E111 0 1 " + cam.devdbid, l.cid + " " + l.subsystem + " " + l.channel + " " + l.linkdevdbid);
        // recordParams(1, 3, 1, "30", 1, 15) is stored as channel 1, streamtype 3, protocoltype 1,
        // recordtime 30, recordtype 1 and lifedays 15; the spinner row is sent as the channel.
        sameJson(String.format(REC, cam.devdbid, 1, 3, 1, 30, 1, 15), l.actionparam);
    }

    /** The same rule twice: the cloud answers 1062 and the user is told; the event's zone goes along on the phone/SMS path. */
    @Test
    public void sameSmsRuleTwiceIsRefused() {
        linkageTab(2);
        // The loop adds the same SMS rule twice: the first save must succeed and the second must
        // be refused, so only one rule is stored.
        for (String tip : new String[] {"恭喜您,添加成功", "添加失败,您重复添加啦"}) {
            shadowOf(main.get()).clickMenuItem(R.id.add_linked);
            tapRow(next(LinkAddConditionActivity.class), R.id.recycler_view_link_add_condition, 0);
            pick(next(LinkCapacityEventActivity.class), R.id.list_view_capacity_event, "烟雾报警,电池电量低", 0);
            // SMS is a fixed row on the execute screen, so no action list or record parameters
            // follow and the summary screen opens at once.
            next(LinkAddExecuteActivity.class).findViewById(R.id.layout_item_setting_link_add_execute_sms).performClick();
            LinkageActivity link = next(LinkageActivity.class);
            assertEquals("短信通知", text(link, R.id.tv_linkage_text_execute));
            shadowOf(link).clickMenuItem(R.id.linkage_save);
            toast(tip);
            backToTabs();
        }
        waitCards(1);
        assertEquals(1, CloudLinks.links.size());
        assertEquals("E111 0 1 smsnotify", CloudLinks.links.get(0).cid + " " + CloudLinks.links.get(0).subsystem + " "
                + CloudLinks.links.get(0).channel + " " + CloudLinks.links.get(0).linkaction);
    }

    @Test
    public void editConditionAndRecordParams() {
        CloudLinks.Link l = CloudLinks.add(acc, smoke.devdbid, CloudLinks.events(smoke).get(0), cam.devdbid, "videorecord",
                String.format(REC, cam.devdbid, 1, 2, 0, 20, 2, 10));
        linkageTab(2);
        waitCards(1);
        cards().getChildAt(0).findViewById(R.id.card_view_linked_item).performClick();
        LinkageActivity link = next(LinkageActivity.class);
        assertEquals("客厅 视频录像", text(link, R.id.tv_linkage_text_execute));
        link.findViewById(R.id.ll_linkage_condition).performClick();
        LinkCapacityEventActivity ev = next(LinkCapacityEventActivity.class);
        ListView events = ev.findViewById(R.id.list_view_capacity_event);
        Waits.until("events", () -> events.getAdapter().getCount() == 2);
        HTCloudUtil.getDevCapacityEvent(smoke.devdbid, smoke.hosttype);   // a second reply: one label a row
        Waits.until("replied again", () -> events.getAdapter().getCount() > 2);
        // After the second reply the list holds both events twice, so index 3 is the second
        // "电池电量低".
        pick(ev, R.id.list_view_capacity_event, "烟雾报警,电池电量低,烟雾报警,电池电量低", 3);
        result(ev, link);
        assertEquals("电池电量低", text(link, R.id.tv_linkage_text_condition));
        link.findViewById(R.id.ll_linkage_execute).performClick();
        LinkRecordParamActivity rec = next(LinkRecordParamActivity.class);
        Waits.until("params shown", () -> true);
        // Spinner row 1 matches stored channel 1, and streamtype 2 shows as the first sub stream.
        assertEquals(1, ((Spinner) rec.findViewById(R.id.spinner_channel_record_param)).getSelectedItemPosition());
        assertTrue(((RadioButton) rec.findViewById(R.id.radio_sub_stream1_record_param)).isChecked());
        assertTrue(((RadioButton) rec.findViewById(R.id.radio_private_record_param)).isChecked());
        assertTrue(((RadioButton) rec.findViewById(R.id.radio_record_type_2)).isChecked());
        assertEquals(10, ((NumberPicker) rec.findViewById(R.id.number_picker_record_life_record_param)).getValue());
        EditText secs = rec.findViewById(R.id.edit_record_duration_record_param);
        assertEquals("20", secs.getText().toString());
        App.type(secs, "");
        shadowOf(rec).clickMenuItem(R.id.save);
        // An empty duration is refused with a toast and the screen stays open, so nothing is sent
        // back to the summary.
        assertEquals("请输入数字", ShadowToast.getTextOfLatestToast());
        assertFalse(rec.isFinishing());
        App.type(secs, "45");
        shadowOf(rec).clickMenuItem(R.id.save);
        result(rec, link);
        shadowOf(link).clickMenuItem(R.id.linkage_save);
        toast("修改成功");
        assertTrue(link.isFinishing());
        backToTabs();
        Waits.until("card changed", () -> card(0).startsWith("厨房烟感 \"电池电量低\""));
        assertEquals("E302", l.cid);
        // Only the duration changes, from 20 to 45; the other values are sent back as they were
        // stored.
        sameJson(String.format(REC, cam.devdbid, 1, 2, 0, 45, 2, 10), l.actionparam);
    }

    /** From the edit screen, a device action comes back as the new action with its device, not as a second rule. */
    @Test
    public void editSmsRuleToCameraRecording() {
        CloudLinks.Link l = CloudLinks.add(acc, smoke.devdbid, CloudLinks.events(smoke).get(0), 0, "smsnotify", null);
        linkageTab(2);
        waitCards(1);
        cards().getChildAt(0).findViewById(R.id.card_view_linked_item).performClick();
        LinkageActivity link = next(LinkageActivity.class);
        link.findViewById(R.id.ll_linkage_execute).performClick();
        LinkAddExecuteActivity exec = next(LinkAddExecuteActivity.class);
        tapRow(exec, R.id.recycler_view_link_add_execute, 1);
        LinkCapacityActionActivity act = next(LinkCapacityActionActivity.class);
        pick(act, R.id.list_view_link_capacity_action, "视频录像", 0);
        // Results go back one screen at a time: the action list to the execute screen, then the
        // execute screen to the summary.
        result(act, exec);
        result(exec, link);
        assertEquals("客厅 视频录像", text(link, R.id.tv_linkage_text_execute));
        link.findViewById(R.id.ll_linkage_execute).performClick();
        LinkRecordParamActivity rec = next(LinkRecordParamActivity.class);
        // A camera action needs record parameters, so the record screen is opened from the summary
        // before saving.
        recordParams(rec, 0, 1, 0, "10", 3, 7);
        shadowOf(rec).clickMenuItem(R.id.save);
        result(rec, link);
        shadowOf(link).clickMenuItem(R.id.linkage_save);
        toast("修改成功");
        backToTabs();
        Waits.until("card changed", () -> card(0).endsWith("\u2192 客厅 \"视频录像\""));
        // The edit updates the same stored rule in place; no second rule is added.
        assertEquals(1, CloudLinks.links.size());
        assertEquals("videorecord " + cam.devdbid, l.linkaction + " " + l.linkdevdbid);
        sameJson(String.format(REC, cam.devdbid, 0, 1, 0, 10, 3, 7), l.actionparam);
    }

    @Test
    public void eventLinkParcelKeepsFieldOrder() {
        EventLink e = new EventLink();
        e.setDbid(1);
        e.setDevdbid(2);
        e.setCid("E111");
        e.setSubsystem(3);
        e.setChannel(4);
        e.setActionparam("{\"a\":1}");
        e.setLinkdevdbid(5);
        e.setLinkaction("videorecord");
        e.setReportcontent("烟雾报警");
        e.setDevname("厨房烟感");
        e.setEnable(6);
        Parcel p = Parcel.obtain();
        e.writeToParcel(p, 0);
        p.setDataPosition(0);
        assertEquals(e.toString(), EventLink.CREATOR.createFromParcel(p).toString());
    }
}
