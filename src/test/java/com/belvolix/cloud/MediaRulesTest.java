/*
 * Tests the buffers and helpers the player reads media through, without any screen. Video and
 * audio records are written into ring buffers with a little-endian header made by le() and read
 * back step by step as the decoder does: read a field, then move the read position past it. One
 * test puts a record across the end of the ring and checks the positions. Others check that the
 * talk buffers work again after clear, the G.711 sample values, and how DateUtils parses, formats
 * and compares times.
 */
package com.belvolix.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvolix.cloud.utils.AudioBufferUtil;
import com.belvolix.cloud.utils.AudioBufferUtils;
import com.belvolix.cloud.utils.DateUtils;
import com.belvolix.cloud.utils.G711Code;
import com.belvolix.cloud.utils.TalkBufferUtil;
import com.belvolix.cloud.utils.VideoBufferUtil;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

/** The rules the player rests on: "$HT=" record framing, G.711 decoding and the date formats. */
public class MediaRulesTest {

    /**
     * The four marker bytes that start each record, as a little-endian int; le() writes it back
     * out in the same byte order.
     */
    private static final int MAGIC = 0x3D544824;
    /**
     * The test takes this as VideoBufferUtil's ring size: the wrap case below places a record
     * exactly 10 bytes before this end.
     */
    private static final int RING = 10 * 1024 * 1024;

    private static byte[] le(int... v) {
        // Four bytes per int, lowest byte first: le(1) gives {1, 0, 0, 0}.
        byte[] b = new byte[v.length * 4];
        for (int i = 0; i < v.length; i++) {
            for (int k = 0; k < 4; k++) {
                b[i * 4 + k] = (byte) (v[i] >> (8 * k));
            }
        }
        return b;
    }

    private static int leInt(byte[] b) {
        // Masking each byte with 0xff stops sign extension, so a byte such as 0x80 adds 128 and
        // does not spread ones through the higher bits.
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Reads one video record the way the decoder does, or null when none is whole. */
    private static byte[] takeVideo(VideoBufferUtil v) {
        // Returns null unless there are unread bytes and the buffer counts a whole frame; both are
        // needed before the header is read.
        if (!v.getReadable() || !v.bStartDecode()) {
            return null;
        }
        assertEquals(MAGIC, leInt(v.read(4)));
        v.moveReadPos(4);
        // A video header has three ints: the marker, a second field that must not be zero (the
        // tests write the payload length there), and the payload length.
        assertTrue(leInt(v.read(4)) != 0);
        v.moveReadPos(4);
        int len = leInt(v.read(4));
        v.moveReadPos(4);
        byte[] data = v.read(len);
        v.moveReadPos(len);
        // The frame count is kept by callers, not worked out from bytes, so each record taken must
        // be subtracted by hand.
        v.subtractFrames(1);
        return data;
    }

    @Test
    public void videoRecordsComeOutWholeAndInOrderAcrossTheRingEnd() {
        VideoBufferUtil v = new VideoBufferUtil();
        byte[] a = {0, 0, 0, 1, 0x67, 1, 2, 3};
        byte[] b = {0, 0, 0, 1, 0x65, 9, 8, 7, 6, 5};
        v.write(cat(le(MAGIC, a.length, a.length), a), 12 + a.length);
        // Bytes alone do not make a frame decodable; bStartDecode stays false until addFrames
        // counts the record.
        assertFalse("no whole frame yet", v.bStartDecode());
        v.addFrames(1);
        v.write(cat(le(MAGIC, b.length, b.length), b), 12 + b.length);
        v.addFrames(1);
        assertEquals(2, v.getFrames());
        assertArrayEquals(a, takeVideo(v));
        assertArrayEquals(b, takeVideo(v));
        assertEquals(0, v.getFrames());
        // Both records taken and both frames subtracted leave nothing readable.
        assertFalse(v.getReadable());

        // a record that straddles the end of the ring reads back whole, by read and by position
        v.clear();
        int fill = RING - 10;
        v.write(new byte[fill], fill);
        // Moving the read position over RING - 10 zero bytes leaves exactly 10 bytes before the
        // ring's end, so the 22-byte record wraps, with 12 bytes of it at the start.
        v.moveReadPos(fill);
        v.write(cat(le(MAGIC, b.length, b.length), b), 12 + b.length);
        v.addFrames(1);
        int start = v.getReadPos();
        // The payload starts at start + 12, which is RING + 2, so readByPos must wrap to offset 2
        // and join the pieces.
        assertArrayEquals(b, v.readByPos(start + 12, b.length));
        // Moving forward by a whole ring lands back on the same position, where the marker is.
        assertEquals(MAGIC, leInt(v.readByPos(v.moveDataPos(start, RING), 4)));
        assertArrayEquals(b, takeVideo(v));
        // Reading 22 bytes from RING - 10 wraps to 22 - 10 = 12.
        assertEquals(12 + b.length - 10, v.getReadPos());
        // Moving back works the same way: 2 - 12 = -10 wraps to RING - 10.
        assertEquals(RING - 10, v.moveDataPos(2, -12));
    }

    @Test
    public void audioPacketsComeOutWhole() {
        AudioBufferUtil au = new AudioBufferUtil();
        byte[] p1 = new byte[320];
        byte[] p2 = new byte[320];
        for (int i = 0; i < 320; i++) {
            p1[i] = (byte) i;
            p2[i] = (byte) (255 - i);
        }
        // An audio record has only the marker and a length ahead of its data, so 8 + 320 = 328
        // bytes.
        au.write(cat(le(MAGIC, 320), p1), 328);
        au.write(cat(le(MAGIC, 320), p2), 328);
        for (byte[] p : new byte[][] {p1, p2}) {
            assertTrue(au.getReadable());
            assertEquals(MAGIC, leInt(au.read(4)));
            au.moveReadPos(4);
            int len = leInt(au.read(4));
            au.moveReadPos(4);
            assertArrayEquals(p, au.read(len));
            au.moveReadPos(len);
        }
        assertFalse(au.getReadable());
    }

    @Test
    public void talkBuffersTakeAudioAgainAfterClear() {
        byte[] chunk = new byte[440];
        // A nonzero first byte makes sure a read after clear returns the written data and not an
        // empty array of the same length.
        chunk[0] = 7;
        AudioBufferUtils a = new AudioBufferUtils();
        TalkBufferUtil t = new TalkBufferUtil();
        a.write(chunk, 440);
        t.write(chunk, 440);
        a.clear();
        t.clear();
        // After clear both buffers must report nothing readable, and the next write must be read
        // back whole.
        assertEquals(0, a.getReadableLen());
        assertEquals(0, t.getReadableLen());
        a.write(chunk, 440);
        t.write(chunk, 440);
        assertArrayEquals(chunk, a.read());
        assertArrayEquals(chunk, t.read());
    }

    @Test
    public void g711DecodesToTheStandardLevels() {
        short[] out = new short[4];
        G711Code.alaw2linear(new byte[] {(byte) 0xD5, 0x55, 0x00, (byte) 0x80}, out, 4);
        // Codes that differ only in the top bit decode to the same level with opposite signs, for
        // example 0xD5 and 0x55 give 8 and -8.
        assertArrayEquals(new short[] {8, -8, -5504, 5504}, out);
        G711Code.alaw2linear(new byte[] {(byte) 0xAA, 0x2A}, out, 2);
        assertEquals(32256, out[0]);
        assertEquals(-32256, out[1]);
        G711Code.ulaw2linear(new byte[] {(byte) 0xFF, 0x7F, 0x00, (byte) 0x80}, out, 4);
        // In µ-law, 0xFF and 0x7F both give 0, and 0x00 and 0x80 give the largest levels with
        // opposite signs.
        assertArrayEquals(new short[] {0, 0, -32124, 32124}, out);
    }

    @Test
    public void dateFormatsAreFixedWidthAndRoundTrip() {
        Date t1 = DateUtils.getDateFormat1("20261217093005");
        Calendar c = Calendar.getInstance();
        c.setTime(t1);
        assertEquals(2026, c.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, c.get(Calendar.MONTH));
        assertEquals(17, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
        assertEquals(5, c.get(Calendar.SECOND));
        // The dashed format and the compact 14-digit format must parse to the same instant.
        assertEquals(t1, DateUtils.getDate("2026-12-17 09:30:05"));
        assertEquals("20261217093005", DateUtils.getStringDateFormat1(t1));
        // fixed width: text order is time order (the app compares these as strings)
        assertEquals("20260105000000", DateUtils.getStringDateFormat1(DateUtils.getDate("2026-01-05 00:00:00")));
        assertTrue(DateUtils.isSameDay(t1, DateUtils.getDate("2026-12-17 23:59:59")));
        assertFalse(DateUtils.isSameDay(t1, DateUtils.getDate("2026-12-18 00:00:00")));
        // Minutes and seconds are padded to two digits, and hours appear only from one hour up:
        // 65,000 ms is "01:05", while 3,725,000 ms is 1 h 2 min 5 s, shown as "01:02:05".
        assertEquals("01:05", DateUtils.stringForTime(65_000));
        assertEquals("01:02:05", DateUtils.stringForTime(3_725_000));
        // getTimesMillis(-1, 9) must give yesterday at 09:00, so the day of year is compared with
        // a calendar moved back by one day.
        c.setTimeInMillis(DateUtils.getTimesMillis(-1, 9));
        Calendar y = Calendar.getInstance();
        y.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(y.get(Calendar.DAY_OF_YEAR), c.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, c.get(Calendar.MINUTE));
    }
}
