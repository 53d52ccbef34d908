package com.belvolix.cloud.utils;

/**
 * A ring buffer of 10 MiB (10,485,760 bytes) per instance for framed video records, with a count
 * of the complete frames written and not yet decoded. Same design as AudioBufferUtil: read()
 * only copies data at the read position, and moveReadPos() consumes it.
 * <p>
 * Record layout written by the stream callback (all ints little-endian): magic 0x3D544824,
 * int, payload length, payload. The writer calls addFrames(1) after the last byte of a frame is
 * in, and the decoder calls subtractFrames(1) after taking one, so bStartDecode() tells whether a
 * whole frame is waiting.
 * <p>
 * readByPos() and moveDataPos() work on a caller-held position and never touch the read
 * position; the recorder uses them to walk the records already decoded. Every method is
 * synchronized, because the stream handler (main thread), the decode timer and the recorder
 * thread use one instance together.
 */
public class VideoBufferUtil {
    private static final int MAX_SIZE = 1024 * 1024 * 10;

    private final byte[] mBuffer = new byte[MAX_SIZE];
    private int writePos = 0;
    private int readPos = 0;
    private int frames = 0;

    /**
     * len must not exceed MAX_SIZE or srcBuf.length. Wrap example: with writePos at MAX_SIZE-4
     * and len 10, 4 bytes go at the end, 6 go at the start, and writePos becomes 6. The method
     * does not look at readPos.
     */
    public synchronized void write(byte[] srcBuf, int len) {
        int tmpLen = MAX_SIZE - writePos;
        if (len <= tmpLen) {
            System.arraycopy(srcBuf, 0, mBuffer, writePos, len);
        } else {
            System.arraycopy(srcBuf, 0, mBuffer, writePos, tmpLen);
            System.arraycopy(srcBuf, tmpLen, mBuffer, 0, len - tmpLen);
        }
        writePos += len;
        if (writePos >= MAX_SIZE) {
            writePos -= MAX_SIZE;
        }
    }

    public synchronized void addFrames(int count) {
        frames += count;
    }

    /**
     * Never goes below 0: a clear() between a decoder's check and its subtract would otherwise
     * leave the count one short of the frames really buffered.
     */
    public synchronized void subtractFrames(int count) {
        frames -= count;
        if (frames < 0) {
            frames = 0;
        }
    }

    /**
     * Complete frames written and not yet decoded.
     */
    public synchronized int getFrames() {
        return frames;
    }

    /**
     * True when at least one complete frame is buffered, so decoding can take a whole record.
     */
    public synchronized boolean bStartDecode() {
        return frames > 0;
    }

    /**
     * Equal positions count as empty. Returns true only when more than 8 bytes are pending.
     */
    public synchronized boolean getReadable() {
        int buf = (readPos > writePos) //有环状
                ? ((MAX_SIZE - readPos) + writePos) : (writePos - readPos);
        return buf > 8;
    }

    /**
     * Copies len bytes from readPos, wrapping past the end, and leaves readPos unchanged.
     */
    public synchronized byte[] read(int len) {
        return copy(readPos, len);
    }

    public synchronized void moveReadPos(int len) {
        readPos = moveDataPos(readPos, len);
    }

    public synchronized int getReadPos() {
        return readPos;
    }

    public synchronized int getWritePos() {
        return writePos;
    }

    /**
     * Copies len bytes starting at pos, wrapping past the end. pos may lie outside
     * [0, MAX_SIZE) (e.g. pos + 4 near the end); it is taken modulo the buffer size. No position
     * changes.
     */
    public synchronized byte[] readByPos(int pos, int len) {
        return copy(moveDataPos(pos, 0), len);
    }

    /**
     * Returns pos moved by delta bytes around the ring, in [0, MAX_SIZE). delta may be negative:
     * moveDataPos(2, -12) is MAX_SIZE - 10. Nothing in the buffer changes.
     */
    public int moveDataPos(int pos, int delta) {
        long newPos = ((long) pos + delta) % MAX_SIZE;
        if (newPos < 0) {
            newPos += MAX_SIZE;
        }
        return (int) newPos;
    }

    public synchronized void clear() {
        readPos = 0;
        writePos = 0;
        frames = 0;

        // Only the first 1024 bytes are zeroed. The rest keep old data.
        for (int i = 0; i < 1024; i++) {
            mBuffer[i] = 0;
        }
    }

    private byte[] copy(int pos, int len) {
        int tmpLen = MAX_SIZE - pos;
        byte[] out = new byte[len];
        if (tmpLen >= len) {
            System.arraycopy(mBuffer, pos, out, 0, len);
        } else {
            System.arraycopy(mBuffer, pos, out, 0, tmpLen);
            System.arraycopy(mBuffer, 0, out, tmpLen, len - tmpLen);
        }
        return out;
    }
}
