/*
 * Keeps audio bytes in a 10 MiB ring. write copies in at writePos and wraps to the start; read
 * copies a block from readPos without moving it, so each read is followed by moveReadPos to
 * consume it. getReadable reports whether enough bytes lie between the positions, and clear resets
 * both. The package counters are only added to and zeroed here.
 */
package com.belvolix.cloud.utils;

public class AudioBufferUtil {
    private static final int MAX_SIZE = 1024 * 1024 * 10;

    private byte[] mBuffer = new byte[MAX_SIZE];
    private int writePos = 0;
    private long writePkg = 0;
    private int readPos = 0;
    private long readPkg = 0;

    public void addWritePkg(int pkg) {
        writePkg += pkg;
    }

    public void addReadPkg(int pkg) {
        readPkg += pkg;
    }

    public void write(byte[] srcBuf, int len) {
        // Example: with writePos at MAX_SIZE-100 and len 300, 100 bytes fill the end, 200 go to
        // the start, and writePos ends at 200.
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

    public byte[] read(int len) {
        int tmpLen = MAX_SIZE - readPos;
        byte[] out = new byte[len];
        if (tmpLen >= len) {
            System.arraycopy(mBuffer, readPos, out, 0, len);
        } else {
            System.arraycopy(mBuffer, readPos, out, 0, MAX_SIZE - readPos);
            System.arraycopy(mBuffer, 0, out, MAX_SIZE - readPos, len - (MAX_SIZE - readPos));
        }
        return out;
    }

    public void moveReadPos(int len) {
        if ((readPos + len) >= MAX_SIZE) {
            readPos = (readPos + len) - MAX_SIZE;
        } else {
            readPos += len;
        }
    }


    public boolean getReadable() {
        int buf = (readPos > writePos) //有环状
                ? ((MAX_SIZE - readPos) + writePos) : (writePos - readPos);
        // More than 8 bytes must be pending; equal positions count as empty.
        return buf > 8;
    }

    public void clear() {
        readPos = 0;
        writePos = 0;
        readPkg = 0;
        writePkg = 0;

        // Only the first 1024 bytes are zeroed; resetting the positions is what empties the
        // buffer.
        for (int i = 0; i < 1024; i++) {
            mBuffer[i] = 0;
        }
    }

}
