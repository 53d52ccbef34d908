/*
 * Tests the device screen against stub cloud, camera and media services by checking what reaches a
 * fake H.264 decoder. setUp registers a ShadowMediaCodec for video/avc that copies each queued
 * access unit into decoded, and each unit is dated by the "TS" timestamp the stub frames carry.
 * open logs in, taps the single camera card and builds DeviceActivity from the Intent it fires,
 * giving its TextureView a surface before start. Tests then count requests in
 * CloudStandIn.requests, wait on decoded growing, and drive the screen's views, fragments and
 * fields. The last two tests build the timeline views alone in a column and check their drawing
 * pixel by pixel and their touch handling.
 */
package com.belvolix.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belvolix.cloud.activity.DeviceActivity;
import com.belvolix.cloud.activity.MainActivity;
import com.belvolix.cloud.fragment.CloudRecordFragment;
import com.belvolix.cloud.fragment.DeviceRecordFragment;
import com.belvolix.cloud.pojo.DevRecordResult;
import com.belvolix.cloud.stubs.Accounts;
import com.belvolix.cloud.stubs.CloudCamera;
import com.belvolix.cloud.stubs.CloudDevices;
import com.belvolix.cloud.stubs.CloudMedia;
import com.belvolix.cloud.stubs.CloudStandIn;
import com.belvolix.cloud.utils.ContextUtil;
import com.belvolix.cloud.view.CloudRecordView;
import com.belvolix.cloud.view.DeviceRecordView;
import com.belvolix.cloud.view.MediaPlayerView;
import com.google.android.material.tabs.TabLayout;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/** Device screen jobs: live video, preview limit, snapshot, clip, player controls, SD-card and cloud recordings, back to live. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {

    /**
     * The pattern of the 14 digits read after "TS" in a frame, and of clip begin and end times in
     * cloud event JSON.
     */
    private static final DateTimeFormatter T1 = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    /**
     * The format of SD-card recording start and stop times in DevRecordResult.
     */
    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** What the host's H.264 decoder was given, access unit by access unit. */
    private static final List<byte[]> decoded = Collections.synchronizedList(new ArrayList<>());
    /**
     * Built outside App.track, so tearDown destroys it itself.
     */
    private ActivityController<DeviceActivity> screen;
    private CloudDevices.Dev cam;

    @Before
    public void setUp() {
        // The static stub stores, the request log and the decoded units are reset so counts start
        // from zero in each test.
        Accounts.clear();
        CloudDevices.clear();
        CloudMedia.clear();
        CloudStandIn.requests.clear();
        decoded.clear();
        // Input and output buffers are 256 KB each. The callback ignores out and copies only in's
        // remaining bytes, so decoded holds exactly what the app queued, in order.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            in.get(b);
            decoded.add(b);
        }));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives the connectivity service a connected Wi-Fi network as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Accounts.Account acc = App.account("cam01", "", "", "secret1");
        cam = CloudDevices.camera("SN0601", "门口", 1);
        // A single bound camera, so Home shows a single card.
        CloudDevices.bind(acc, cam, 0);
    }

    @After
    public void tearDown() {
        // Destroys the screen if the test left it running; App.closeAll then closes the screens
        // App tracks, including the MainActivity from App.loggedIn.
        if (screen != null && !screen.get().isDestroyed()) {
            screen.get().finish();
            screen.pause().stop().destroy();
        }
        App.closeAll();
        // Media state is cleared again once no screen can still use it.
        CloudMedia.clear();
    }

    private DeviceActivity open() {
        return open(true);
    }

    /** Logs in, taps the camera's card on Home and opens the screen from the Intent the app fires. */
    private DeviceActivity open(boolean surface) {
        MainActivity a = App.loggedIn("cam01", "secret1").get();
        Waits.until("card shown", () -> {
            GridView g = a.findViewById(R.id.grid_view_group);
            return g != null && g.getChildCount() == 1;
        });
        GridView g = a.findViewById(R.id.grid_view_group);
        g.getChildAt(0).findViewById(R.id.card_view_device_item).performClick();
        // Asserting the Intent's target catches a tap that opened some other screen.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), i.getComponent().getClassName());
        // Only created, so that a surface can be set before start.
        screen = Robolectric.buildActivity(DeviceActivity.class, i).create();
        // the display gives the player's texture view its surface (Robolectric's TextureView has none)
        if (surface) {
            ((TextureView) screen.get().findViewById(R.id.player_textureView)).setSurfaceTexture(new SurfaceTexture(0));
        }
        // The rest of the lifecycle, up to being visible.
        screen.start().postCreate(null).resume().visible();
        return screen.get();
    }

    /**
     * A naive search for the first position of what in b; it returns -1 when absent and 0 for an
     * empty pattern.
     */
    private static int indexOf(byte[] b, byte[] what) {
        outer:
        for (int i = 0; i + what.length <= b.length; i++) {
            for (int k = 0; k < what.length; k++) {
                if (b[i + k] != what[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The moment a camera frame shows (its picture carries it in the corner). */
    private static LocalDateTime shows(byte[] frame) {
        // Fails the test for a unit without the marker; the 14 bytes after "TS" parse with T1.
        int i = indexOf(frame, "TS".getBytes(StandardCharsets.US_ASCII));
        assertTrue("a camera picture", i >= 0);
        return LocalDateTime.parse(new String(frame, i + 2, 14, StandardCharsets.US_ASCII), T1);
    }

    private static LocalDateTime lastShown() {
        // Reads the newest unit; callers guard with !decoded.isEmpty() where it could be empty.
        return shows(decoded.get(decoded.size() - 1));
    }

    private static void waitFrames(String what, int more) {
        // Counts from the size at call time; the request log in the message shows how far the
        // exchange got if the wait fails.
        int n = decoded.size();
        Waits.until(what + " " + CloudStandIn.requests, () -> decoded.size() >= n + more);
    }

    private static int count(String request) {
        return Collections.frequency(CloudStandIn.requests, request);
    }

    private static int icon(ImageView v) {
        // The resource id the drawable was created from, compared with mipmap ids.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** Drags a timeline so its selection line stands at the given distance above hour 0, and lets go. */
    private static void pick(View timeline, int pxAboveMidnight) {
        // Presses at y 2000, then drags up by height - 200 - p and lets go. With p = 0 on a height
        // H view, the finger moves H - 200.
        int d = timeline.getHeight() - 200 - pxAboveMidnight;
        long t = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 2000, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 2000 - d, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 10, 2000 - d, 0));
    }

    /** A timeline as its screen holds it: full width in a column, not yet laid out. */
    private static <V extends View> V inColumn(V timeline) {
        // The column is not laid out here; layOut does that later.
        LinearLayout column = new LinearLayout(timeline.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(timeline, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return timeline;
    }

    private static void layOut(View timeline) {
        View column = (View) timeline.getParent();
        // The column is exactly 1080 by 2000, but the asserts show the timeline takes its own,
        // taller height for the full axis.
        column.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        column.layout(0, 0, 1080, 2000);
    }

    /** Whether the timeline's axis is drawn as recorded (orange) at the given distance above hour 0. */
    private static boolean recordedAt(View timeline, int pxAboveMidnight) {
        Bitmap b = Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888);
        timeline.draw(new Canvas(b));
        // The x of 48 sp lies on the axis, and y sits p above a point 100 px over the bottom. The
        // pixel counts as orange when red is over 200 and blue under 100.
        int px = b.getPixel(ContextUtil.sp2px(timeline.getContext(), 48), timeline.getHeight() - 100 - pxAboveMidnight);
        return Color.red(px) > 200 && Color.blue(px) < 100;
    }

    private static Date date(LocalDateTime t) {
        // Converts in the JVM's default zone, so the Date holds that local time.
        return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Audio threads the players run. */
    private static Set<Thread> audioThreads() {
        Set<Thread> found = new HashSet<>();
        Thread.getAllStackTraces().forEach((th, st) -> {
            // Keeps threads with a run() of a MediaPlayerView inner class on their stack. Threads
            // also inside a record method, and java.util.Timer threads, are passed over.
            if (Arrays.stream(st).anyMatch(e -> e.getClassName().startsWith(MediaPlayerView.class.getName() + "$") && e.getMethodName().equals("run"))
                    && Arrays.stream(st).noneMatch(e -> e.getMethodName().equals("record") || e.getClassName().equals("java.util.TimerThread"))) {
                found.add(th);
            }
        });
        return found;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static View dayView(View root, CalendarDay day) throws Exception {
        // The day view is matched by simple class name and read through getDate by reflection.
        // Only shown views count, so hidden copies of the same date elsewhere in the calendar are
        // passed over.
        if (root.getClass().getSimpleName().equals("DayView") && root.isShown()) {
            Method m = root.getClass().getMethod("getDate");
            m.setAccessible(true);
            if (day.equals(m.invoke(root))) {
                return root;
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = dayView(((ViewGroup) root).getChildAt(i), day);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    @Test
    public void liveVideoPlays() {
        // A second channel with cameraid 1; the popup lists it at position 1.
        CloudDevices.Chan second = new CloudDevices.Chan();
        second.cameraid = 1;
        second.cameraname = "通道2";
        cam.vchannel.add(second);
        DeviceActivity d = open();
        waitFrames("live frames decoded", 10);
        byte[] first = decoded.get(0);
        // After the 4-byte start code, 0x67 is an H.264 SPS header, and 0x68 and 0x65 mark a PPS
        // and an IDR slice. The first unit must carry all three so decoding can begin.
        assertEquals("SPS first", 0x67, first[4]);
        assertTrue("PPS and IDR", indexOf(first, new byte[] {0, 0, 0, 1, 0x68}) > 0 && indexOf(first, new byte[] {0, 0, 0, 1, 0x65}) > 0);
        // A frame dated within 5 s of now is live, not recorded.
        assertTrue("live, not recorded", Math.abs(Duration.between(lastShown(), LocalDateTime.now()).getSeconds()) < 5);
        assertEquals(View.GONE, d.findViewById(R.id.rl_player_status).getVisibility());
        assertTrue(d.mIvCapture.isEnabled() && d.mIvRecord.isEnabled());
        assertEquals(0, CloudMedia.liveChannel());

        // another channel picked in the pop-up plays instead
        TextView channel = d.findViewById(R.id.tv_dev_camera);
        channel.performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
        assertEquals("通道2", channel.getText().toString());
        // One video request is made on open and one for the switch.
        assertEquals(2, count("requestVideo"));
        // The stub reports the picked channel's cameraid.
        Waits.until("channel 2 requested", () -> CloudMedia.liveChannel() == 1);
        waitFrames("channel 2 frames", 10);
    }

    @Test
    public void offlineCameraSaysSoAndRequestsNothing() {
        // With status 0 the screen toasts device_offline and asks for no video.
        cam.status = 0;
        DeviceActivity d = open();
        Waits.until("replies in", () -> true);
        assertTrue(ShadowToast.showedToast(d.getString(R.string.device_offline)));
        assertEquals(0, count("requestVideo"));
    }

    @Test
    public void previewLimitWarnsThenExtendsOrCloses() throws Exception {
        // With this preference set, the screen starts timerCount at just under a minute, as the
        // next assert checks. It is committed before open so the screen sees it from the start.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putInt("pir_electric_warn", 1).commit();
        DeviceActivity d = open();
        waitFrames("live", 1);
        Field left = DeviceActivity.class.getDeclaredField("timerCount");
        left.setAccessible(true);
        assertTrue("a minute to go", left.getInt(d) > 45 && left.getInt(d) <= 60);
        left.setInt(d, 12); // the minute goes by
        Waits.until("warning shown", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog warn = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delayRealPlay requests are counted before the tap so the wait can see the negative
        // button send one.
        int delays = count("delayRealPlay");
        warn.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Waits.until("extended", () -> count("delayRealPlay") > delays);
        // After the extension, the stub's liveUntil lies 50 to 60 s ahead.
        long extended = CloudMedia.liveUntil - System.currentTimeMillis();
        assertTrue("extended by the minute: " + extended, extended > 50_000 && extended <= 60_000);
        assertFalse(warn.isShowing());
        assertFalse(d.isFinishing());
        // Running the counter down again shows the same dialog; its positive button closes the
        // screen and the camera stops sending.
        left.setInt(d, 12);
        Waits.until("warning again", warn::isShowing);
        warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("closed", d::isFinishing);
        assertFalse(CloudCamera.streaming());
    }

    @Test
    public void captureSavesAJpegUnderPictures() throws Exception {
        DeviceActivity d = open();
        waitFrames("live", 5);
        // Full screen brings up the capture control, as the assert below checks.
        d.findViewById(R.id.iv_fullScreen).performClick();
        View capture = d.findViewById(R.id.iv_capture);
        assertEquals(View.VISIBLE, capture.getVisibility());
        capture.performClick();
        assertEquals("抓拍完成,已保存到系统相册", ShadowToast.getTextOfLatestToast());
        // There must be exactly one .jpg in the public Pictures folder, beginning with the JPEG
        // marker FF D8.
        File[] jpgs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles((dir, n) -> n.endsWith(".jpg"));
        assertEquals(1, jpgs.length);
        byte[] jpg = Files.readAllBytes(jpgs[0].toPath());
        assertTrue(jpg.length > 100 && jpg[0] == (byte) 0xFF && jpg[1] == (byte) 0xD8);
    }

    @Test
    public void recordingAClipMakesAnMp4OfTheCamerasFrames() throws Exception {
        DeviceActivity d = open();
        waitFrames("live", 5);
        d.findViewById(R.id.iv_fullScreen).performClick();
        View rec = d.findViewById(R.id.iv_record);
        // Three seconds of slack before the tap let frames decoded just before recording began
        // pass the order check.
        LocalDateTime from = LocalDateTime.now().minusSeconds(3);
        rec.performClick();
        assertEquals("开始录制", ShadowToast.getTextOfLatestToast());
        // Waits for 25 more units before stopping.
        waitFrames("a second filmed", 25);
        rec.performClick();
        Waits.until("clip saved", () -> "结束录制,已保存到系统相册".equals(ShadowToast.getTextOfLatestToast()));
        LocalDateTime to = LocalDateTime.now();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File[] mp4 = dir.listFiles((x, n) -> n.endsWith(".mp4"));
        assertEquals(1, mp4.length);
        // No raw .h264 file may be left beside the MP4.
        assertEquals(0, dir.listFiles((x, n) -> n.endsWith(".h264")).length);
        // On Linux, /proc/self/fd lists this process's open descriptors, and none may point at a
        // deleted .h264 file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            String open = fd.exists() ? Files.readSymbolicLink(fd.toPath()).toString() : "";
            assertFalse("the stream's file is closed: " + open, open.endsWith(".h264 (deleted)"));
        }
        // mp4parser reads the clip back; its first track must be video.
        Movie movie = MovieCreator.build(mp4[0].getPath());
        assertEquals("vide", movie.getTracks().get(0).getHandler());
        List<Sample> samples = movie.getTracks().get(0).getSamples();
        assertTrue("frames: " + samples.size(), samples.size() >= 20);
        LocalDateTime prev = from;
        for (Sample s : samples) {
            ByteBuffer bb = s.asByteBuffer();
            byte[] b = new byte[bb.remaining()];
            bb.get(b);
            LocalDateTime t = shows(b);
            // Frame dates never go backwards and stay between from and to.
            assertFalse("in order, from the recording", t.isBefore(prev) || t.isAfter(to));
            // The last 16 bytes of each sample must equal those of some decoded unit. Comparing
            // only tails leaves aside how each unit's start is framed.
            assertTrue("a camera frame, nothing more", decoded.stream().anyMatch(f -> Arrays.equals(f, f.length - 16, f.length, b, b.length - 16, b.length)));
            prev = t;
        }

        // paused, a clip catches up with the last frame shown and still ends when asked
        rec.performClick();
        waitFrames("filmed", 5);
        d.findViewById(R.id.iv_play_pause).performClick();
        // A second of pause lets the clip fall behind the last frame shown before the stop tap.
        Thread.sleep(1000);
        Waits.until("caught up", () -> true);
        rec.performClick();
        Waits.until("second clip saved", () -> dir.listFiles((x, n) -> n.endsWith(".mp4")).length == 2);
    }

    @Test
    public void fullScreenLockMuteAndPauseWork() throws Exception {
        DeviceActivity d = open();
        MediaPlayerView p = d.mediaPlayerView;
        waitFrames("live", 5);
        d.findViewById(R.id.iv_fullScreen).performClick();
        assertTrue(p.isFullScreen());
        // Full screen turns the requested orientation to landscape; leaving it turns it back to
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, d.getRequestedOrientation());
        View lock = d.findViewById(R.id.player_iv_lock);
        lock.performClick();
        assertTrue(p.isLockScreen());
        // The lock turns accelerometer rotation off in system settings, and unlocking sets it back
        // to 1.
        assertEquals(0, Settings.System.getInt(d.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        d.onBackPressed();
        assertTrue("locked: back does nothing", p.isFullScreen() && !d.isFinishing());
        lock.performClick();
        assertFalse(p.isLockScreen());
        assertEquals(1, Settings.System.getInt(d.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        d.onBackPressed();
        assertFalse(p.isFullScreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, d.getRequestedOrientation());
        assertFalse(d.isFinishing());

        // the sound starts muted; the mute icon turns it on once it plays
        ImageView mute = d.findViewById(R.id.iv_play_mute);
        assertEquals(R.mipmap.player_mute, icon(mute));
        // The tap is repeated until the icon flips, because it only takes effect once sound is
        // playing.
        Waits.until("sound on", () -> {
            mute.performClick();
            return icon(mute) == R.mipmap.player_unmute;
        });
        mute.performClick();
        assertEquals(R.mipmap.player_mute, icon(mute));

        View pause = d.findViewById(R.id.iv_play_pause);
        // The audio threads are recorded before the pause; after resuming, none may be new.
        Set<Thread> audio = audioThreads();
        pause.performClick();
        // Pausing stops the camera's stream at once.
        assertFalse("the camera stops sending", CloudCamera.streaming());
        Waits.until("settled", () -> true);
        int n = decoded.size();
        SystemClock.sleep(300);
        Waits.until("settled", () -> true);
        // Within 300 ms after the pause, at most one more unit may reach the decoder.
        assertTrue(decoded.size() <= n + 1);
        LocalDateTime resumed = LocalDateTime.now();
        pause.performClick();
        waitFrames("playing again", 5);
        assertTrue(Math.abs(Duration.between(lastShown(), LocalDateTime.now()).getSeconds()) < 5);
        // A frame dated after the resume tap shows that the new stream, not a leftover of the old
        // one, is on screen.
        Waits.until("the new stream shown", () -> lastShown().isAfter(resumed));
        assertTrue("no second audio thread", audio.containsAll(audioThreads()));
    }

    @Test
    public void liveVideoShowsWhenTheSurfaceComesAfterTheStream() {
        // Opened without a surface. The status overlay hides once the stream header has arrived,
        // before any surface exists.
        DeviceActivity d = open(false);
        Waits.until("stream header in", () -> d.findViewById(R.id.rl_player_status).getVisibility() == View.GONE);
        ((TextureView) d.findViewById(R.id.player_textureView)).setSurfaceTexture(new SurfaceTexture(0));
        View pause = d.findViewById(R.id.iv_play_pause);
        // Pausing and playing again with the surface now present must bring decoded frames.
        pause.performClick();
        pause.performClick();
        waitFrames("frames shown", 5);
    }

    @Test
    public void sdCardRecordingsPlayBackThenBackToLive() throws Exception {
        LocalDate today = LocalDate.now();
        // Yesterday, or tomorrow on the 1st, so the day stays in the current month; on the 1st the
        // test uses the 2nd.
        LocalDate day = today.getDayOfMonth() > 1 ? today.minusDays(1) : today.plusDays(1);
        // Two recordings, 11:00 to 13:00 and 18:00 to 18:30, so the day's list has two entries.
        CloudCamera.record(cam, 0, day.atTime(11, 0), day.atTime(13, 0));
        CloudCamera.record(cam, 0, day.atTime(18, 0), day.atTime(18, 30));
        DeviceActivity d = open();
        // Today has no recordings, so the screen's first load toasts.
        Waits.until("today has none", () -> "无设备录像文件".equals(ShadowToast.getTextOfLatestToast()));
        DeviceRecordFragment sd = DeviceRecordFragment.mthiz;
        assertTrue(sd.mDevRecordResultList.isEmpty());

        // the calendar marks the days with recordings; a marked day shows its timeline
        ((TabLayout) d.findViewById(R.id.tab_layout_record_device)).getTabAt(0).select();
        // Tapping the title opens the calendar dialog and asks for the month's recording days.
        sd.getView().findViewById(R.id.layout_dev_record_title).performClick();
        Waits.until("month asked", () -> count("getDevRecordMonthList") > 0);
        AlertDialog cal = (AlertDialog) ShadowDialog.getLatestDialog();
        // CalendarDay.from takes a zero-based month, hence getMonthValue() - 1.
        View dayView = dayView(cal.getWindow().getDecorView(), CalendarDay.from(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth()));
        assertNotNull(dayView);
        dayView.performClick();
        cal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("day's timeline", () -> sd.mDevRecordResultList.size() == 2);
        // The title shows month and day without zero padding, followed by its label.
        assertEquals((day.getMonthValue()) + "-" + day.getDayOfMonth() + "录像", ((TextView) sd.getView().findViewById(R.id.tv_dev_record_title)).getText().toString());

        // picking 12:00 plays the SD card from there
        View timeline = sd.mDeviceRecordView;
        // One hour is 60 dp, and the full day's height is 24 hours plus 200 px.
        int hour = ContextUtil.dip2px(d, 60);
        Waits.until("full day", () -> timeline.getHeight() == ContextUtil.dip2px(d, 24 * 60) + 200);
        // Twelve hours above midnight is 12:00, inside the 11:00 to 13:00 recording.
        pick(timeline, 12 * hour);
        // the screen draws the timeline as it shows it
        timeline.draw(new Canvas(Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888)));
        Waits.until("played back " + CloudStandIn.requests, () -> !decoded.isEmpty() && lastShown().toLocalDate().equals(day));
        // With minutes and seconds zeroed, the check is that playback starts within the 12:00
        // hour.
        assertEquals(day.atTime(12, 0), shows(decoded.get(decoded.size() - 1)).withMinute(0).withSecond(0));
        // One device open and one playback start, with no repeats.
        assertTrue(count("netSdkOpenDevice") == 1 && count("netSdkPlayBackPlay") == 1);
        View pause = d.findViewById(R.id.iv_play_pause);
        pause.performClick();
        assertEquals(1, count("netSdkPlayBackPause"));
        // Clearing decoded lets the next wait see only frames sent after the resume.
        decoded.clear();
        pause.performClick();
        Waits.until("played on", () -> !decoded.isEmpty() && lastShown().toLocalDate().equals(day));

        d.findViewById(R.id.btn_go_preview).performClick();
        Waits.until("live again", () -> Math.abs(Duration.between(lastShown(), LocalDateTime.now()).getSeconds()) < 5);
        // Back on live, RecordFragmentType is 0.
        assertEquals(0, d.RecordFragmentType);

        // paused and resumed, the screen loads again the day its title shows
        int asked = count("getDevRecordList");
        // After pause and resume, the screen asks again for the day its title shows and gets both
        // entries.
        screen.pause().resume();
        Waits.until("the day's timeline again", () -> count("getDevRecordList") > asked && sd.mDevRecordResultList.size() == 2);
    }

    @Test
    public void cloudRecordingsShowWithSnapshotsAndPlayAtSpeeds() throws Exception {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        // Begins 40 minutes back if it is past 01:00, else at midnight, so the two-minute event
        // lies inside today; at 00:30 it begins at 00:00.
        LocalDateTime begin = now.toLocalTime().toSecondOfDay() > 3600 ? now.minusMinutes(40) : now.toLocalDate().atStartOfDay();
        CloudMedia.upload(cam, 0, "移动侦测", begin, begin.plusMinutes(2));
        DeviceActivity d = open();
        ((TabLayout) d.findViewById(R.id.tab_layout_record_device)).getTabAt(1).select();
        CloudRecordFragment cloud = CloudRecordFragment.mthiz;
        @SuppressWarnings("unchecked")
        List<CloudRecordFragment.Event> events = (List<CloudRecordFragment.Event>) field(cloud, "eventList");
        // Waits for both the event and its loaded snapshot.
        Waits.until("event with its snapshot", () -> events.size() == 1 && events.get(0).getBitmap() != null);

        View timeline = cloud.mCloudRecordView;
        // drawn 120 dp an hour, and 2 dp a minute from the hour's line
        LocalDateTime at = begin.plusMinutes(1);
        // Today's axis runs to the end of the current hour, at 120 dp an hour plus 200 px; at
        // 14:xx that makes 15 hours.
        Waits.until("today's timeline", () -> timeline.getHeight() == 200 + ContextUtil.dip2px(d, 120 * (LocalDateTime.now().getHour() + 1)));
        // One minute into the event: hours at 120 dp each and minutes at 2 dp each.
        pick(timeline, at.getHour() * ContextUtil.dip2px(d, 120) + at.getMinute() * ContextUtil.dip2px(d, 2));
        // The frames shown must fall inside the event, with one second of slack past its end.
        Waits.until("recording plays " + CloudStandIn.requests, () -> !decoded.isEmpty() && !lastShown().isBefore(begin) && lastShown().isBefore(begin.plusMinutes(2).plusSeconds(1)));
        TextView speed = d.findViewById(R.id.tv_video_speed_btn);
        // Each pair gives a speed option's id and its factor; 1x comes last so playback ends at
        // normal speed.
        for (int[] s : new int[][] {{R.id.tv_player_2x_speed, 2}, {R.id.tv_player_4x_speed, 4}, {R.id.tv_player_1x_speed, 1}}) {
            speed.performClick();
            d.findViewById(s[0]).performClick();
            assertEquals(s[1] + "x", speed.getText().toString());
            LocalDateTime shown = lastShown();
            waitFrames(s[1] + "x plays on", 10);
            // At each speed, playback keeps moving forward and never passes the event's end.
            assertFalse(lastShown().isBefore(shown));
            assertFalse(lastShown().isAfter(begin.plusMinutes(2)));
        }

        // a day without events shows none
        LocalDate today = LocalDate.now();
        // The same choice of another day in this month as in the SD-card test.
        LocalDate day = today.getDayOfMonth() > 1 ? today.minusDays(1) : today.plusDays(1);
        int asked = count("queryEventByTime");
        cloud.getView().findViewById(R.id.layout_cloud_record_title).performClick();
        AlertDialog cal = (AlertDialog) ShadowDialog.getLatestDialog();
        CalendarDay other = CalendarDay.from(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        Waits.until("calendar shown", () -> dayView(cal.getWindow().getDecorView(), other) != null);
        dayView(cal.getWindow().getDecorView(), other).performClick();
        cal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The query for that day goes out and the event list empties.
        Waits.until("no events", () -> count("queryEventByTime") > asked && events.isEmpty());
    }

    @Test
    public void cloudTimelineDrawsAndPicksClipsAtItsScale() {
        Context c = RuntimeEnvironment.getApplication();
        CloudRecordView v = inColumn(new CloudRecordView(c));
        // today's axis reaches the current hour, whatever time of day the date carries; set before the first layout
        v.setDate(date(LocalDate.now().atStartOfDay()));
        layOut(v);
        assertEquals(1080, v.getWidth());
        // Width follows the column, and height covers today up to the end of the current hour.
        assertEquals(200 + ContextUtil.dip2px(c, 120 * (LocalDateTime.now().getHour() + 1)), v.getHeight());

        // an event of two clips, 02:00-02:20 and 02:30-02:40, drawn 120 dp an hour and 2 dp a minute
        LocalDate day = LocalDate.now().minusDays(1);
        // Yesterday gets a full-day axis; layOut runs again after the new date.
        v.setDate(date(day.atStartOfDay()));
        layOut(v);
        CloudRecordFragment.Event e = new CloudRecordFragment.Event();
        String clip = "{\"filetype\":\"video\",\"filename\":\"%s\",\"BeginTime\":\"%s\",\"EndTime\":\"%s\"}";
        // Two clips in JSON, their times written with T1.
        e.setVideorecord("{\"filelist\":[" + String.format(clip, "a", day.atTime(2, 0).format(T1), day.atTime(2, 20).format(T1)) + ","
                + String.format(clip, "b", day.atTime(2, 30).format(T1), day.atTime(2, 40).format(T1)) + "]}");
        v.setEventList(new ArrayList<>(Collections.singletonList(e)));
        // 02:35 at 120 dp an hour and 2 dp a minute is 240 + 70 = 310 dp; 02:25, at 290 dp, falls
        // in the gap between the clips.
        int at235 = ContextUtil.dip2px(c, 120 * 2 + 35 * 2);
        assertTrue(recordedAt(v, at235));
        assertFalse(recordedAt(v, ContextUtil.dip2px(c, 120 * 2 + 25 * 2)));

        // picking 02:35 picks the second clip
        AtomicReference<String> picked = new AtomicReference<>();
        // The listener stores the filename when a clip is selected, else "none".
        v.setCloudRecordListener((selected, event, filename, begin, end) -> picked.set(selected ? filename : "none"));
        pick(v, at235);
        Waits.until("picked", () -> picked.get() != null);
        assertEquals("b", picked.get());
    }

    @Test
    public void sdCardTimelineDrawsAClipPastMidnightAndTakesATapOnItsTime() {
        Context c = RuntimeEnvironment.getApplication();
        DeviceRecordView v = inColumn(new DeviceRecordView(c));
        // back to live before the timeline was ever drawn
        v.resetSelectPosition();
        // Yesterday's axis covers all 24 hours.
        LocalDate day = LocalDate.now().minusDays(1);
        v.setDate(date(day.atStartOfDay()));
        layOut(v);
        assertEquals(1080, v.getWidth());

        // 23:00 to 01:00 the next day: drawn up to the day's end, not down over the day
        DevRecordResult r = new DevRecordResult();
        r.setStarttime(day.atTime(23, 0).format(DAY_TIME));
        r.setStoptime(day.plusDays(1).atTime(1, 0).format(DAY_TIME));
        v.setDevRecordList(new ArrayList<>(Collections.singletonList(r)));
        // At 60 dp an hour (1 dp a minute), 23:30 sits at 1410 dp and must be marked, while 12:00
        // at 720 dp must not.
        assertTrue(recordedAt(v, ContextUtil.dip2px(c, 60 * 23 + 30)));
        assertFalse(recordedAt(v, ContextUtil.dip2px(c, 60 * 12)));

        // a tap on the selected time, drawn centred above the selection line
        AtomicReference<String> tapped = new AtomicReference<>();
        // Only onSelectTimeClick records anything; the other callbacks do nothing.
        v.setDeviceRecordListener(new DeviceRecordView.DeviceRecordListener() {
            @Override
            public void onDeviceRecordActionUp(boolean isExist, DevRecordResult result, String currentTimer) {
            }

            @Override
            public void onDeviceRecordActionDown() {
            }

            @Override
            public void onSelectTimeClick(String time) {
                tapped.set(time);
            }
        });
        // Down and up at one point with no move in between, at x = 2 × 48 sp and y = 74 px.
        int x = 2 * ContextUtil.sp2px(c, 48);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 74, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 74, 0));
        assertNotNull(tapped.get());
    }
}
