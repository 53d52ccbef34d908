package com.belvolix.cloud.stubs;

import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.view.MediaPlayerView;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the camera itself (a device, not rebuilt): it films a plain picture that it encodes
 * itself as H.264 (Baseline, every frame an IDR slice of I_PCM macroblocks), with a G.711 A-law
 * tone as sound, keeps the clips on its SD card per day, and streams through the stream server:
 * mediaHeader, then whole "$HT=" records to MediaPlayerView.writeVideoBuffer and audioDecoder at
 * the header's frame rate until the stream is closed.
 * <p>
 * The picture is a grey ramp with a bar that moves with the time, and in the top-left corner the
 * time it shows as a strip of 16 luma samples "TS" + yyyyMMddHHmmss (ASCII), so a frame tells
 * which moment it is.
 */
public class CloudCamera {

    public static final int WIDTH = 176;
    public static final int HEIGHT = 144;
    /** 90 kHz clock, 3600 ticks a frame: 25 frames a second. */
    public static final int CLOCKRATE = 90000;
    public static final int TICKS = 3600;
    public static final int FPS = CLOCKRATE / TICKS;
    static final int MAGIC = 0x3D544824;
    static final DateTimeFormatter T1 = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /** A clip on the SD card. */
    public static class SdClip {
        public int devdbid;
        public int channel;
        public LocalDateTime start;
        public LocalDateTime stop;

        public String filename() {
            return String.format("/mnt/sd/ch%d/%s.h264", channel, start.format(T1));
        }
    }

    /** The SD-card clips of every camera, by devdbid. */
    public static final List<SdClip> sdcard = new ArrayList<>();

    public static synchronized void clear() {
        sdcard.clear();
        stop();
    }

    /** The camera records a clip to its SD card. */
    public static synchronized SdClip record(CloudDevices.Dev d, int channel, LocalDateTime start, LocalDateTime stop) {
        SdClip c = new SdClip();
        c.devdbid = d.devdbid;
        c.channel = channel;
        c.start = start;
        c.stop = stop;
        sdcard.add(c);
        return c;
    }

    // ------------------------------------------------------------------ the picture, as H.264

    static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int cur;
        int n;

        void bit(int b) {
            cur = (cur << 1) | (b & 1);
            if (++n == 8) {
                out.write(cur);
                cur = 0;
                n = 0;
            }
        }

        void u(int bits, int v) {
            for (int i = bits - 1; i >= 0; i--) {
                bit(v >>> i);
            }
        }

        void ue(int v) {
            int x = v + 1;
            int len = 32 - Integer.numberOfLeadingZeros(x);
            u(len - 1, 0);
            u(len, x);
        }

        void se(int v) {
            ue(v <= 0 ? -2 * v : 2 * v - 1);
        }

        void align() {
            while (n != 0) {
                bit(0);
            }
        }

        void trailing() {
            bit(1);
            align();
        }
    }

    /** A NAL unit with its start code, the RBSP escaped against start-code emulation. */
    static void nal(ByteArrayOutputStream out, int header, byte[] rbsp) {
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte b : rbsp) {
            int v = b & 0xff;
            if (zeros >= 2 && v <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
    }

    static byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66);           // Baseline
        b.u(8, 0xC0);         // constraint_set0/1
        b.u(8, 30);           // level 3.0
        b.ue(0);              // seq_parameter_set_id
        b.ue(0);              // log2_max_frame_num_minus4
        b.ue(2);              // pic_order_cnt_type
        b.ue(1);              // max_num_ref_frames
        b.u(1, 0);            // gaps_in_frame_num_value_allowed_flag
        b.ue(WIDTH / 16 - 1);
        b.ue(HEIGHT / 16 - 1);
        b.u(1, 1);            // frame_mbs_only_flag
        b.u(1, 1);            // direct_8x8_inference_flag
        b.u(1, 0);            // frame_cropping_flag
        b.u(1, 0);            // vui_parameters_present_flag
        b.trailing();
        return b.out.toByteArray();
    }

    static byte[] pps() {
        Bits b = new Bits();
        b.ue(0);              // pic_parameter_set_id
        b.ue(0);              // seq_parameter_set_id
        b.u(1, 0);            // entropy_coding_mode_flag (CAVLC)
        b.u(1, 0);            // bottom_field_pic_order_in_frame_present_flag
        b.ue(0);              // num_slice_groups_minus1
        b.ue(0);              // num_ref_idx_l0_default_active_minus1
        b.ue(0);              // num_ref_idx_l1_default_active_minus1
        b.u(1, 0);            // weighted_pred_flag
        b.u(2, 0);            // weighted_bipred_idc
        b.se(0);              // pic_init_qp_minus26
        b.se(0);              // pic_init_qs_minus26
        b.se(0);              // chroma_qp_index_offset
        b.u(1, 1);            // deblocking_filter_control_present_flag
        b.u(1, 0);            // constrained_intra_pred_flag
        b.u(1, 0);            // redundant_pic_cnt_present_flag
        b.trailing();
        return b.out.toByteArray();
    }

    /** Luma of the picture at (x, y) for the moment t (frame index within the second: sub). */
    static int luma(int x, int y, LocalDateTime t, int sub) {
        int bar = ((t.getSecond() * FPS + sub) * 2) % WIDTH;
        if (Math.abs(x - bar) < 6) {
            return 235;
        }
        return 40 + (x + y) * 150 / (WIDTH + HEIGHT);
    }

    /** One access unit: SPS, PPS and an IDR slice showing moment t (frame sub of its second). */
    public static byte[] frame(LocalDateTime t, int sub, int idrPicId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        nal(out, 0x67, sps());
        nal(out, 0x68, pps());
        Bits b = new Bits();
        b.ue(0);              // first_mb_in_slice
        b.ue(7);              // slice_type: I (all slices)
        b.ue(0);              // pic_parameter_set_id
        b.u(4, 0);            // frame_num
        b.ue(idrPicId & 1);   // idr_pic_id
        b.u(1, 0);            // no_output_of_prior_pics_flag
        b.u(1, 0);            // long_term_reference_flag
        b.se(0);              // slice_qp_delta
        b.ue(1);              // disable_deblocking_filter_idc
        byte[] stamp = ("TS" + t.format(T1)).getBytes();
        for (int my = 0; my < HEIGHT / 16; my++) {
            for (int mx = 0; mx < WIDTH / 16; mx++) {
                b.ue(25);     // mb_type I_PCM
                b.align();    // pcm_alignment_zero_bit
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        int v = (mx == 0 && my == 0 && y == 0) ? stamp[x] : luma(mx * 16 + x, my * 16 + y, t, sub);
                        b.u(8, v);
                    }
                }
                for (int c = 0; c < 2 * 64; c++) {
                    b.u(8, c < 64 ? 110 : 150);
                }
            }
        }
        b.trailing();
        nal(out, 0x65, b.out.toByteArray());
        return out.toByteArray();
    }

    /** A record of the stream: magic, length, length, payload (little-endian ints). */
    static byte[] htRecord(byte[] payload, boolean video) {
        int head = video ? 12 : 8;
        byte[] r = new byte[head + payload.length];
        le(r, 0, MAGIC);
        le(r, 4, payload.length);
        if (video) {
            le(r, 8, payload.length);
        }
        System.arraycopy(payload, 0, r, head, payload.length);
        return r;
    }

    static void le(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    /** G.711 A-law of a 16-bit sample. */
    static byte alaw(int pcm) {
        int mask;
        int v = pcm >> 3;
        if (v >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            v = -v - 1;
        }
        int seg = 0;
        while (seg < 8 && v > (0x1F << seg)) {
            seg++;
        }
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        int a = seg << 4;
        a |= (seg < 2 ? v >> 1 : v >> seg) & 0x0F;
        return (byte) (a ^ mask);
    }

    /** 40 ms of a 440 Hz tone at 8 kHz, A-law. */
    static byte[] tone(long packet) {
        byte[] p = new byte[8000 / FPS];
        for (int i = 0; i < p.length; i++) {
            long n = packet * p.length + i;
            p[i] = alaw((int) (6000 * Math.sin(2 * Math.PI * 440 * n / 8000.0)));
        }
        return p;
    }

    static HTCloudUtil.HtcNetMediaFormat header() {
        HTCloudUtil.HtcNetMediaFormat f = new HTCloudUtil.HtcNetMediaFormat();
        f.video_width = WIDTH;
        f.video_height = HEIGHT;
        f.video_clockrate = CLOCKRATE;
        f.video_tick_per_frame = TICKS;
        f.video_format = 96;
        f.audio_format = 6;
        f.audio_samplesrate = 8000;
        f.audio_channels = 1;
        f.audio_bits_per_sample = 16;
        f.audio_bitrate = 64000;
        return f;
    }

    // ------------------------------------------------------------------ streaming

    private static Feeder feeder;

    /** Streams from moment from (live when null: the clock's now) up to until (null: no end). */
    static synchronized void stream(LocalDateTime from, LocalDateTime until, boolean playback) {
        stop();
        feeder = new Feeder(from, until, playback);
        feeder.start();
    }

    static synchronized void stop() {
        if (feeder != null) {
            feeder.running = false;
            feeder.interrupt();
            feeder = null;
        }
    }

    /** The app's flow control of a playback: held while it has too many frames buffered. */
    static synchronized void hold(boolean held) {
        if (feeder != null) {
            feeder.held = held;
        }
    }

    public static synchronized boolean streaming() {
        return feeder != null && feeder.running;
    }

    static final class Feeder extends Thread {
        volatile boolean running = true;
        volatile boolean held;
        final LocalDateTime from;
        final LocalDateTime until;
        final boolean playback;

        Feeder(LocalDateTime from, LocalDateTime until, boolean playback) {
            super("camera-stream");
            setDaemon(true);
            this.from = from;
            this.until = until;
            this.playback = playback;
        }

        @Override
        public void run() {
            try {
                // the player's surface must be there before the header
                Thread.sleep(300);
                if (!running) {
                    return;
                }
                if (playback) {
                    MediaPlayerView.sendPlayForRecvDataCallBack();
                }
                MediaPlayerView.mediaHeader(header());
                Thread.sleep(100);
                long n = 0;
                long next = System.currentTimeMillis();
                while (running) {
                    if (held) {
                        Thread.sleep(20);
                        next = System.currentTimeMillis();
                        continue;
                    }
                    LocalDateTime t = from == null ? LocalDateTime.now()
                            : from.plusNanos(n * 1_000_000_000L / FPS);
                    if (until != null && t.isAfter(until) || !playback && System.currentTimeMillis() > CloudMedia.liveUntil) {
                        break;
                    }
                    int sub = (int) (n % FPS);
                    MediaPlayerView.writeVideoBuffer(htRecord(frame(t.withNano(0), sub, (int) n), true), 1, 0);
                    MediaPlayerView.audioDecoder(htRecord(tone(n), false));
                    n++;
                    // a recording goes as fast as the app takes it (4x at most, held by its flow control)
                    next += playback ? 1000 / FPS / 4 : 1000 / FPS;
                    long wait = next - System.currentTimeMillis();
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                }
            } catch (InterruptedException e) {
                // stream closed
            } catch (Exception e) {
                e.printStackTrace();
            }
            running = false;
        }
    }
}
