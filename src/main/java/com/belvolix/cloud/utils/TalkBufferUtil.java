/*
 * Keeps talk audio in a 512 KiB ring. write copies bytes in and wraps at the end, and read always
 * returns the next fixed 440-byte block and advances readPos. getReadableLen gives the bytes
 * between the positions, so a caller can check for at least 440 before reading.
 */
package com.belvolix.cloud.utils;

public class TalkBufferUtil {

    private static final int MAX_SIZE = 512 * 1024;

    private byte[] audioBuffer = new byte[MAX_SIZE];
    private int writePos = 0;
    private int readPos = 0;

    public void write(byte[] buf, int len) {
        int tmpLen = MAX_SIZE - writePos;
        if (len <= tmpLen) {
            System.arraycopy(buf, 0, audioBuffer, writePos, len);
        } else {
            System.arraycopy(buf, 0, audioBuffer, writePos, tmpLen);
            System.arraycopy(buf, tmpLen, audioBuffer, 0, len - tmpLen);
        }
        writePos += len;
        if (writePos >= MAX_SIZE) {
            writePos -= MAX_SIZE;
        }
    }

    public byte[] read() {
        int tmpLen = MAX_SIZE - readPos;
        byte[] out = new byte[440];
        // Example: with readPos at MAX_SIZE-100, 100 bytes come from the end and 340 from the
        // start, and readPos becomes 340.
        if (tmpLen >= 440) {
            System.arraycopy(audioBuffer, readPos, out, 0, 440);
        } else {
            System.arraycopy(audioBuffer, readPos, out, 0, MAX_SIZE - readPos);
            System.arraycopy(audioBuffer, 0, out, MAX_SIZE - readPos, 440 - (MAX_SIZE - readPos));
        }
        readPos += 440;
        if (readPos >= MAX_SIZE) {
            readPos -= MAX_SIZE;
        }
        return out;
    }

    public int getReadableLen() {
        return (readPos > writePos) //有环状
                ? ((MAX_SIZE - readPos) + writePos) : (writePos - readPos);
    }

    public void clear() {
        // Allocates a fresh array instead of zeroing, so earlier bytes cannot be read back from
        // this buffer.
        audioBuffer = new byte[MAX_SIZE];
        readPos = 0;
        writePos = 0;
    }

}
